/*
 * Callback with two overloads, each taking a string code and a menu number, where the second also
 * takes a name.
 */
package com.galravio.company.net;

public interface SelectReslut {
    void result(String code, int menu);

    void result(String code, String name, int menu);

}
