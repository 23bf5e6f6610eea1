package com.galravio.company.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DataProvider extends ContentProvider {

  //数据库管理器
  private SqlHelper helper;
  //资源匹配器
  private UriMatcher matcher;
  //包名
  private String namePackage;
  //数据库表名
  private String nameTable;
  //URI
  public static Uri uri;

  /**
   * 获取资源类型
   */
  @Override
  public String getType(final Uri uri) {
    return uri.toString();
  }

  /**
   * onCreate方法在第一次调用ContentProvider时调用一次,也是第一个被调用的方法。
   * 一般都在该方法中完成初始化SQLite数据库的相关操作。
   */
  @Override
  public boolean onCreate() {
    // Building the helper also runs initData, so the matcher, the table name and uri exist from
    // here on; the database file itself is opened only on the first getReadableDatabase call.
    this.helper = new SqlHelper(this.getContext());
    return false;
  }

  /**
   * 插入数据
   */
  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    final SQLiteDatabase db = this.helper.getReadableDatabase();
    // insert returns the new id_auto value, or -1 if SQLite rejects the row, and that value
    // becomes the last path segment of the returned URI.
    final long id = db.insert(this.nameTable, null, values);
    final Uri resultUri = ContentUris.withAppendedId(uri, id);
    // Observers are told about the new row's URI, not the table URI passed in.
    this.getContext().getContentResolver().notifyChange(resultUri, null);
    return resultUri;
  }

  /**
   * 删除指定的数据
   */
  @Override
  public int delete(final Uri uri, String selection, final String[] selectionArgs) {
    final int match = this.matcher.match(uri);
    int row;
    String ids;
    final SQLiteDatabase db = this.helper.getReadableDatabase();
    switch (match) {
      // Code 2 comes from the "/#" pattern, so path segment 1 is the numeric id: for
      // .../BasicSir/5 with selection "type = ?" the result is "type = ? and id_auto=5". Code 1 or
      // no match leaves the selection as given, so a null selection deletes every row.
      case 2:
        ids = uri.getPathSegments().get(1);
        if (selection != null) {
          selection = selection + " and id_auto=" + ids;
        } else {
          selection = "id_auto=" + ids;
        }
        break;
    }
    row = db.delete(this.nameTable, selection, selectionArgs);
    this.getContext().getContentResolver().notifyChange(uri, null);
    return row;
  }

  /**
   * 是实现对应的查询工作的方法，其中selection和selectionArgs会被转换成相应的
   * WHERE语句，projection会告知哪些列需要被返回。该方法需要返回一个Cursor
   */
  @Override
  public Cursor query(final Uri uri, final String[] projection, String selection, final String[] selectionArgs, final String sortOrder) {
    // 声明SQLiteQueryBuilder类，用来执行查询工作
    final SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
    // 使用helper执行查询操作便是获取到数据的cursor对象
    final SQLiteDatabase db = this.helper.getReadableDatabase();
    // 设置查询表名
    sqb.setTables(this.nameTable);
    // 根据Uri匹配不同的操作
    switch (this.matcher.match(uri)) {
      case 1:
        // 查询多行数据
        break;
      // Same id handling as in delete; .../BasicSir/7 with no selection yields " id_auto=7".
      case 2:
        // 取出需要查询的行id
        final String ids = uri.getPathSegments().get(1);
        // 将该id加入到selection语句
        if (selection != null) {
          selection = selection + " and id_auto=" + ids;
        } else {
          selection = " id_auto=" + ids;
        }
        break;
      default:
        break;
    }

    // 执行查询
    return sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
  }

  /**
   * 提供对数据表的更新操作方法。资源操作方法中所使用的id操作，其实都是主键值的操作。
   */
  @Override
  public int update(final Uri uri, final ContentValues values, String selection, final String[] selectionArgs) {
    final SQLiteDatabase db = this.helper.getReadableDatabase();
    switch (this.matcher.match(uri)) {
      case 1:
        // 多个数据更新
        break;
      case 2:
        // 单个数据更新
        final String ids = uri.getPathSegments().get(1);
        if (selection != null) {
          selection = selection + " and id_auto=" + ids;
        } else {
          selection = " id_auto=" + ids;
        }
        break;
    }
    // With code 1 the caller's selection is used unchanged, so a null selection updates every row.
    final int row = db.update(this.nameTable, values, selection, selectionArgs);
    this.getContext().getContentResolver().notifyChange(uri, null);
    return row;
  }

  /**
   * 初始化参数
   */
  private void initData() {
    // The authority is the app's package name, so resolver calls on uri reach this provider only
    // if it is registered under that authority.
    this.namePackage = this.getContext().getPackageName();
    this.nameTable = "BasicSir";
    uri = Uri.parse("content://" + this.namePackage + "/" + this.nameTable);
    // With NO_MATCH, any other URI matches as -1, and each switch then takes the same path as the
    // whole-table code 1.
    this.matcher = new UriMatcher(UriMatcher.NO_MATCH);
    // 当传入“content://<包名>/BasicSir”时，匹配成功，并返回1
    this.matcher.addURI(this.namePackage, this.nameTable, 1);
    // 当传入“content://<包名>/BasicSir/#”时，匹配成功，并返回2
    this.matcher.addURI(this.namePackage, this.nameTable + "/#", 2);
  }

  // -------------------------------------- 数据库管理 --------------------------------------//
  private class SqlHelper extends SQLiteOpenHelper {

    public SqlHelper(final Context context) {
      // Database file radish.db at schema version 1; raising the version number makes
      // SQLiteOpenHelper call onUpgrade.
      super(context, "radish.db", null, 1);
      // initData has to run here, before onCreate below reads nameTable when the database is first
      // created.
      DataProvider.this.initData();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
      final String table = "create table if not exists " + DataProvider.this.nameTable + "(id_auto integer primary key autoincrement,type char(10), name char(20),content char(500))";
      db.execSQL(table);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
      // An upgrade drops the table with all its rows and then recreates it empty.
      db.execSQL("drop table " + DataProvider.this.nameTable);
      this.onCreate(db);
    }
  }
}
