/*
 * Reads and writes course outline nodes in the course_data_outline table, mapping each row to a
 * CourseOutline through two convert methods that share PROJECTION's column order. The load, list,
 * insert and update calls each open a database from the helper into the inherited db field, take a
 * reference, and release it in finally. They log failures and return null or -1 instead of
 * throwing. bulkInsertOutline writes a whole list through one compiled statement inside a single
 * transaction, so a failed node leaves none of that call's nodes stored. Single-record lookups and
 * updates use the id column rather than _ID.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.CourseOutline;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程大纲/课程知识体系 Dao
 */
public class OutlineDao extends BaseDao<CourseOutline> {

    /**
     * Returned by getTableName and also concatenated directly into the insert SQL built by
     * bulkInsertOutline.
     */
    public static final String TABLE_NAME = "course_data_outline";

    // 主键名
    public static final String COLUMN_PK = BaseColumns._ID;

    // ID
    public static final String COLUMN_ID = "id";

    // 码
    public static final String COLUMN_CODE = "code";

    // 名称
    public static final String COLUMN_NAME = "name";

    // 科目ID
    public static final String COLUMN_COURSE = "course";

    // 类型
    public static final String COLUMN_TYPE = "type";

    // 内容
    public static final String COLUMN_CONTENT = "content";

    // URL
    public static final String COLUMN_URL = "url";

    // 层级
    public static final String COLUMN_LEVEL = "level";

    // 是否叶子
    public static final String COLUMN_LEAF = "leaf";

    // 列名
    public static final String[] PROJECTION = {
        COLUMN_ID,
        COLUMN_CODE,
        COLUMN_NAME,
        COLUMN_COURSE,
        COLUMN_TYPE,
        COLUMN_CONTENT,
        COLUMN_URL,
        COLUMN_LEVEL,
        COLUMN_LEAF
    };

    private static final String TAG = OutlineDao.class.getSimpleName();

    /**
     * コンストラクタ。
     *
     * @param dbOpenHelper 数据库openhelper
     */
    public OutlineDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    /**
     * 返回表名。
     *
     * @return the table name
     */
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 根据ID获取对应dto对象。
     *
     * @param id {@link String}课程大纲/知识体系ID
     */
    @Override
    public CourseOutline load(String id) {

        CourseOutline dto = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            // The id column name and the id value are passed to the inherited select overload.
            // Only the first returned row is converted, and no row or a caught error gives null.
            cursor = select(db, PROJECTION, COLUMN_ID, id);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dto = convert(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return dto;
    }

    /**
     * 根据查询条件列出所有符合条件对象。
     *
     * @param selection SQL WHERE 语文例如 userId=? and deviceId=? or deviceId is null
     * @param selectionArgs 替换selection里面?的字符值集，如果selection中没有?，该参数可同时为null
     * @param orderBy order例如 userId desc
     * @return 对象集合
     */
    @Override
    public List<CourseOutline> loadList(String selection, String[] selectionArgs, String orderBy) {
        List<CourseOutline> dtoList = null;
        Cursor cursor = null;

        // Without an explicit order, nodes come back sorted by their code column ascending.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = COLUMN_CODE + " ASC";
        }

        try {

            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            cursor = select(db, PROJECTION, selection, selectionArgs, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The list is built only after the first row is found, so an empty result or a
                    // failure returns null, not an empty list.
                    dtoList = new ArrayList<>();
                    do {
                        dtoList.add(convert(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return dtoList;
    }

    /**
     * 插入一条记录。
     *
     * @param dto 符合插入条件的对象
     * @return rowId
     */
    @Override
    public long insert(CourseOutline dto) {
        // -1 means the database work threw. The conversion above runs outside the try, so its own
        // errors reach the caller.
        long rowId = -1;

        // dto对象转换
        ContentValues contentValues = convert(dto);

        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            rowId = insert(db, contentValues);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return rowId;
    }

    /**
     * 更新一条记录。
     *
     * @param dto 更新内容对象
     * @param id 更新记录的ID
     * @return the number of rows affected
     */
    @Override
    public int update(CourseOutline dto, String id) {
        int rows = -1;

        // The row is chosen by the id column, not _ID. Because convert writes id too, dto.getId()
        // replaces the stored id whenever it differs from the id argument.
        String selection = COLUMN_ID + " = ? ";
        String[] selectionArgs = {id};

        // dto对象转换
        ContentValues contentValues = convert(dto);

        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            // 更新
            rows = update(db, contentValues, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return rows;
    }

    /**
     * 按条件更新一条记录。
     *
     * @param dto 更新内容对象
     * @param selection SQL WHERE 语文例如 userId=? and deviceId=? or deviceId is null
     * @param selectionArgs 替换selection里面?的字符值集
     * @return rows
     * 更新的行数
     */
    @Override
    public int update(CourseOutline dto, String selection, String[] selectionArgs) {
        // All nine columns from dto are written to every row matching selection. -1 signals a
        // caught exception.
        int rows = -1;
        // dto对象转换
        ContentValues contentValues = convert(dto);

        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            // 更新
            rows = update(db, contentValues, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return rows;
    }

    /**
     * db对象转换成dto对象。
     *
     * @param cursor {@link Cursor}需要转换的对象
     * @return {@link CourseOutline} 转换后的对象
     */
    @Override
    public CourseOutline convert(Cursor cursor) {
        CourseOutline dto = new CourseOutline();

        // Reads follow PROJECTION positions 0 to 8. leaf is stored as an integer, and any nonzero
        // value reads back as true.
        dto.setId(cursor.getLong(0));
        dto.setCode(cursor.getString(1));
        dto.setName(cursor.getString(2));
        dto.setCourse(cursor.getLong(3));
        dto.setType(cursor.getInt(4));
        dto.setContent(cursor.getString(5));
        dto.setUrl(cursor.getString(6));
        dto.setLevel(cursor.getInt(7));
        dto.setLeaf(cursor.getInt(8) != 0);

        return dto;
    }

    /**
     * dto对象转换成 db对象。
     *
     * @param dto {@link CourseOutline}需要转换的对象
     * @return {@link ContentValues} 转换后的对象
     */
    @Override
    public ContentValues convert(CourseOutline dto) {
        ContentValues values = new ContentValues();
        // id is written explicitly alongside the other eight columns, while _ID is left unset.
        values.put(COLUMN_ID, dto.getId());
        values.put(COLUMN_CODE, dto.getCode());
        values.put(COLUMN_NAME, dto.getName());
        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_TYPE, dto.getType());
        values.put(COLUMN_CONTENT, dto.getContent());
        values.put(COLUMN_URL, dto.getUrl());
        values.put(COLUMN_LEVEL, dto.getLevel());
        // leaf is stored as 1 or 0, matching the nonzero test in the cursor conversion.
        values.put(COLUMN_LEAF, dto.isLeaf() ? 1 : 0);

        return values;
    }

    /**
     * 批量插入课程大纲/课程知识体系。
     *
     * @param list 需要插入的课程大纲/课程知识体系集合
     * @return is success add
     */
    public boolean bulkInsertOutline(List<CourseOutline> list) {

        SQLiteStatement statement = null;
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();

            // Both the column list and the placeholders are built from PROJECTION, giving nine
            // columns and nine question marks, e.g. "(id,code,...,leaf)  values
            // (?,?,?,?,?,?,?,?,?)". The 1-based bind indices below follow that same order.
            String columns = TextUtils.join(",", PROJECTION);

            String[] bindArgs = new String[PROJECTION.length];

            for (int i = 0; i < PROJECTION.length; i++) {
                bindArgs[i] = "?";
            }
            String values = TextUtils.join(",", bindArgs);

            String sql = "insert into " + TABLE_NAME + " (" + columns + ") "
                + " values (" + values + ")";
            // The statement is compiled once and rebound for each node. Each bind overwrites the
            // value from the previous iteration.
            statement = db.compileStatement(sql);

            // One transaction around the loop commits all rows together, instead of a separate
            // commit for each insert.
            db.beginTransaction();

            for (CourseOutline s : list) {
                // Type, level and leaf are ints bound through bindLong, and leaf becomes 1 or 0
                // just as in convert.
                statement.bindLong(1, s.getId());
                statement.bindString(2, s.getCode());
                statement.bindString(3, s.getName());
                statement.bindLong(4, s.getCourse());
                statement.bindLong(5, s.getType());
                String content = s.getContent();
                // bindString does not accept null, so missing content and URL are stored as empty
                // strings. Later loads then read them back as empty rather than null.
                if (content == null) {
                    content = "";
                }
                statement.bindString(6, content);
                String url = s.getUrl();
                if (url == null) {
                    url = "";
                }
                statement.bindString(7, url);
                statement.bindLong(8, s.getLevel());
                statement.bindLong(9, s.isLeaf() ? 1 : 0);

                // executeInsert returns -1 when the row is not inserted. Returning here skips
                // setTransactionSuccessful, so endTransaction in finally rolls back every node
                // already inserted in this call.
                if (statement.executeInsert() < 0) {
                    Log.e(TAG, "failed to[" + sql + "] id:" + s.getId());
                    return false;
                }
            }
            // This is reached only after every node inserts. An empty list commits nothing and the
            // method returns true.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The stack trace is printed rather than logged under TAG. An exception after
            // beginTransaction also rolls the batch back through endTransaction.
            e.printStackTrace();
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful was called earlier, and
                // otherwise discards the batch.
                db.endTransaction();
                db.releaseReference();
            }
        }
        return true;
    }
}
