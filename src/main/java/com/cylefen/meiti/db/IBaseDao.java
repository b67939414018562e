package com.cylefen.meiti.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * BaseDao接口，T参数为实体类，接口的实现类需要指定
 * 
 * @param <T> BaseDao所要操作的实体类
 */
public interface IBaseDao<T> {

    /**
     * 根据指定字段的值查询记录。
     * 
     * @param db SQLiteDatabase
     * @param columns 需要获取的字段列表，如果想获取全部字段，赋null即可。
     * @param idName 根据哪一个字段来获取。
     * @param idValue 该字段的值
     * @return 查询到的记录集合
     */
    Cursor select(SQLiteDatabase db, String[] columns, String idName, String idValue);

    Cursor select(SQLiteDatabase db, String[] columns, String idName, long idValue);

    /**
     * 根据字段列表查询记录集。
     * 
     * @param db SQLiteDatabase
     * @param columns 需要获取的字段列表，如果想获取全部字段，赋null即可。
     * @param where select语句where部分（不包括where关键字）。通常设值为：id=? & num=?
     *            等等。其中的问号，会被selectionArgs中的值代替。如果无where条件，这里设置成null
     * @param selectionArgs 用于代替where中的问号，如果没有，设置成null即可。
     * @param orderBy Order By语句的字段列表。如" num, id " 就是以num和id两个字段排序，如果不需要排序，设置成null。
     * @return 从数据库中检索的记录集合。
     */
    Cursor select(SQLiteDatabase db, String[] columns, String where, String[] selectionArgs, String orderBy);

    /**
     * 根据字段列表查询记录集。支持Group By和Having。
     * 
     * @param db SQLiteDatabase
     * @param columns 需要获取的字段列表，如果想获取全部字段，赋null即可。
     * @param where select语句where部分（不包括where关键字）。通常设值为：id=? & num=?
     *            等等。其中的问号，会被selectionArgs中的值代替。如果无where条件，这里设置成null
     * @param selectionArgs 用于代替where中的问号，如果没有，设置成null即可。
     * @param groupBy Group By 语句
     * @param having Having 语句
     * @param orderBy Order By语句的字段列表。如" num, id " 就是以num和id两个字段排序，如果不需要排序，设置成null。
     * @return 从数据库中检索的记录集合。
     */
    Cursor select(SQLiteDatabase db, String[] columns, String where, String[] selectionArgs, String groupBy,
                  String having, String orderBy);

    /**
     * 向数据库中插入一条记录
     *
     * @param entity 要插入数据库的实体类实例。
     * @return long >0 新的记录在表中的id。新插入的记录所在行的id，这是一个能唯一确定记录的id。 -1
     *         插入失败
     */
    long insert(T entity);

    long insert(SQLiteDatabase db, ContentValues values);

    /**
     * 批量插库
     * @param sqls 批量sql
     * @return 是否执行成功
     */
    boolean execSQLInTransaction(String sqls[]);

    /**
     * 更新记录
     * 
     * @param entity 要更新到数据表的实体对象
     * @param where where 更新部分，如果参数使用问号( ? ) 则在第三个参数值
     * @param args 如果 where 语句中有问号，则整个存放在数据传值
     * @return int > 0 更新成功 -1 更新失败
     */
    int update(T entity, String where, String[] args);

    /**
     * 更新记录
     * 
     * @param entity 要更新到数据表的实体对象
     * @param idName 实体对象中指定作为更新条件的字段名。比如实体类中id字段是表的主键，
     *            你要根据id来更新所以这里需要填入"id"字符串。 如果多个字段需要作为更新条件填入字段之间以“,”隔开。
     *            如" id,year ",必须和属性字段名一致。
     * @return int > 0 更新成功 -1 更新失败
     */
    int update(T entity, String idName);

    int update(SQLiteDatabase db, ContentValues values, String idName, String idValue);

    int update(SQLiteDatabase db, ContentValues values, String where, String[] args);

    /**
     * 删除记录
     * 
     * @param idName 删除记录的字段名称。
     * @param idValue 删除记录的条件值。
     * @return 删除记录条数，-1 删除失败
     */
    int delete(String idName, String idValue);

    /**
     * 删除所有符合条件的记录
     *
     * @param where 条件字符串
     * @param whereArgs 替换条件字符串中的占位符
     * @return 删除记录条数
     */
    int delete(String where, String[] whereArgs);

    /**
     * 执行原始 SQL
     *
     * @param sql 查询语句
     * @param args 替换语句中的占位符
     * @return 查询结果
     */
	Cursor rawQuery(String sql, String... args);

    /**
     * 获取数据表中的总记录数
     *
     * @param where where语句(不包含where关键字)。如"year = 2011 and month = 1"。
     *            如果是无where语句的查询，设置成null即可，查询出该表的所有记录数。
     * @param selectionArgs 替换where语句中问号( ? )的参数值。问号值的位置顺序是从左至右，
     *            从上到下的顺序。即如果有两个问号需要填值出来，第一个参数对应左上角的问号计，第二个参数对应第一个问号右边的问号。
     * @param orderBy order by语句
     * @return 符合条件的记录数
     */
    int count(String where, String[] selectionArgs, String orderBy);

    /**
     * 从Cursor中读取出数据封装成实体对象
     * 
     * @param c 已指定需要数据的位置
     * @return 实体对象
     */
    T convert(Cursor c);

    /**
     * 把实体对象的属性转换成ContentValues对象
     * 
     * @param entity 待转换的实体对象
     * @return ContentValues
     */
    ContentValues convert(T entity);

    /**
     * 加载实体。 实体存在，返回实体对象。不存在，返回null。
     *
     * @param id 数据表id
     * @return 实体对象
     */
    T load(String id);

    /**
     * 条件查询数据列表
     *
     * @param where where语句(不包含where关键字)。如"year = 2011 and month = 1"。
     *            如果是无where语句的查询，设置成null即可，查询该表的所有记录。
     * @param selectionArgs 替换where语句中问号( ? )的参数值。问号值的位置顺序是从左至右，
     *            从上到下的顺序。即如果有两个问号需要填值出来，第一个参数对应左上角的问号计，第二个参数对应第一个问号右边的问号。
     * @param orderBy orderby语句(不包含orderby关键字)。如" year desc , month asc ,"
     *            注意要是正确的数据表字段名才有效。
     * @return 符合条件的实体对象集合
     */
    List<T> loadList(String where, String[] selectionArgs, String orderBy);
}
