/*
 * Callback interface that receives an integer return code together with two strings.
 */
package com.galravio.company.net;

public interface AREmuPlate {

    void content(int returnCode, String key, String netString);

}
