/*
 * Wraps ContentResolver calls on DataProvider.uri to store and read text records keyed by a type
 * and a name, with the text kept in the content column. Every call goes to the provider's
 * whole-table URI, so rows are picked only by the type and name selections built here. The replace
 * and delete helpers first call the two-argument select to test whether matching rows exist, then
 * delete or insert as needed.
 */
package com.galravio.company.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Introduction:用于生成queryValues,并且插入到msqlite当中<p>
 */
public class QueryData {

  //上下文
  private final Context context;

  public QueryData(final Context context) {
    this.context = context;
  }

  /**
   * 插入数据工作
   *
   * @param type 类型
   * @param name 名字
   * @param update 内容
   */
  public void insert(final String type, final String name, final String update) {
    //声明ContentValues对象，将该对象的数据插入数据库中
    final ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("name", name);
    values.put("content", update);
    // Goes through the resolver, so DataProvider.uri must already have been set by the provider's
    // creation; the new row receives the next id_auto value.
    this.context.getContentResolver().insert(DataProvider.uri, values);
  }

  /**
   * 查询指定类型的所有内容
   *
   * @param type 类型
   * @return List<String> 该类型下所有记录的内容
   */
  public List<String> select(final String type) {
    final String[] column = { "type", "name", "content" };
    final String condition = "type = ? ";
    final String[] parm = { type };
    final List<String> list = new ArrayList<String>();
    final Cursor cursor = this.context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);
    if (cursor != null && cursor.getCount() > 0) {
      for (int j = 0; j < cursor.getCount(); j++) {
        cursor.moveToPosition(j);
        // Index 2 is content, the third entry of column; one string is added per matching row, and
        // no match gives an empty list.
        list.add(cursor.getString(2));
      }
    }
    cursor.close();
    return list;
  }

  /**
   * 是否存在指定类型和名字的数据
   *
   * @param type 类型
   * @param name 名字
   * @return 是否存在
   */
  public boolean select(final String type, final String name) {
    final String[] column = { "type", "name", "content" };
    final String condition = "type = ? and name = ?";
    final String[] parm = { type, name };
    boolean result;
    final Cursor cursor = this.context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);
    // Any row count above zero counts as present, whatever the stored content.
    if (cursor != null && cursor.getCount() > 0) {
      cursor.close();
      result = true;
    } else {
      cursor.close();
      result = false;
    }
    return result;
  }

  public String selectLast(final String type, final String name) {
    String result = null;
    final String[] column = { "type", "name", "content" };
    final String condition = "type = ? and name = ?";
    final String[] parm = { type, name };
    final Cursor cursor = this.context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);
    if (cursor != null && cursor.getCount() > 0) {
      // No sort order is passed, so this is the last row SQLite returns, not necessarily the
      // newest one; the result stays null when nothing matches.
      cursor.moveToLast();
      result = cursor.getString(2);
    }
    cursor.close();
    return result;
  }

  public void update(final String type, final String name, final String update) {
    // Before writing, rows of this type named "Login" are removed. After update("user", "Tom",
    // "x"), no user/Login row remains and exactly one user/Tom row holds "x", however many
    // user/Tom rows there were before.
    if (this.select(type, "Login")) {
      final String condition = "type = ? and name = ?";
      this.context.getContentResolver().delete(DataProvider.uri, condition, new String[] { type, "Login" });
    }
    if (this.select(type, name)) {
      final String condition = "type = ? and name = ?";
      this.context.getContentResolver().delete(DataProvider.uri, condition, new String[] { type, name });
      this.insert(type, name, update);
    } else {
      this.insert(type, name, update);
    }
  }

  public void delete(final String type, final String name) {
    // Removes every row with this type and name; nothing is sent to the provider when none exist.
    if (this.select(type, name)) {
      final String condition = "type = ? and name = ?";
      this.context.getContentResolver().delete(DataProvider.uri, condition, new String[] { type, name });
    }
  }

  public void deletePosition(final String type, final String name) {
    // Removes the rows of this type whose name is "LastPostion", if any exist.
    if (this.select(type, "LastPostion")) {
      final String condition = "type = ? and name = ?";
      this.context.getContentResolver().delete(DataProvider.uri, condition, new String[] { type, "LastPostion" });
    }
  }

}
