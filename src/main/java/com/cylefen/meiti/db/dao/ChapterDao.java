/*
 * Maps Chapter objects to rows of course_data_chapter and back, on top of the generic select,
 * insert and update helpers of BaseDao. Queries read the columns in PROJECTION, and
 * convert(Cursor) reads them back by position in that order, while convert(Chapter) and
 * bulkInsertChapter write them under the same names or in the same order. Each method stores a
 * database from the open helper in the inherited db field and holds an extra reference to it for
 * the call, then releases it in finally. Failures are logged and turned into null, -1 or false
 * rather than thrown.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.Chapter;

import java.util.ArrayList;
import java.util.List;

public class ChapterDao extends BaseDao<Chapter> {

    public static final String TABLE_NAME = "course_data_chapter";
    public static final String COLUMN_PK = "_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COURSE = "course";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_FREE_TRIAL = "free_trial";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_LEAF = "leaf";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_LIMIT_TIME = "limit_time";
    /**
     * Order matters: convert(Cursor) reads index 0 as id through index 9 as limit_time, and
     * bulkInsertChapter binds placeholders in this order, so a column added or moved here must
     * change in both. The _id key is not selected.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_ID, COLUMN_CODE, COLUMN_NAME,
            COLUMN_COURSE, COLUMN_TYPE, COLUMN_FREE_TRIAL,
            COLUMN_LEVEL, COLUMN_LEAF, COLUMN_COUNT, COLUMN_LIMIT_TIME
    };
    private static final String TAG = ChapterDao.class.getSimpleName();

    public ChapterDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Chapter load(String pk) {
        // Matches pk against the id column, not _id, and converts only the first matching row;
        // null means no match or a failed query.
        Chapter dto = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, COLUMN_ID, pk);
            if (cursor != null && cursor.moveToFirst()) {
                dto = convert(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return dto;
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return dto;
    }

    @Override
    public List<Chapter> loadList(String selection, String[] selectionArgs, String sort) {
        // Without an order from the caller, rows are sorted by the code column ascending.
        if (TextUtils.isEmpty(sort)) {
            sort = COLUMN_CODE + " ASC";
        }

        List<Chapter> dtolist = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, sort);
            // An empty result leaves dtolist null rather than an empty list, so callers must check
            // for null.
            if (cursor != null && cursor.moveToFirst()) {
                dtolist = new ArrayList<Chapter>();
                do {
                    dtolist.add(convert(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return dtolist;
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return dtolist;
    }

    @Override
    public long insert(Chapter dto) {
        long rowid = -1;
        // Values are built outside the try block, so an exception from convert reaches the caller
        // instead of being logged.
        ContentValues values = convert(dto);

        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();

            rowid = super.insert(db, values);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return rowid;
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return rowid;
    }

    @Override
    public int update(Chapter dto, String pk) {
        int result = -1;
        // Selects rows by the id column equal to pk; every column, id included, is overwritten
        // with the dto's values.
        String selection = COLUMN_ID + " = ? ";
        String[] selectionArgs = new String[]{pk};
        ContentValues values = convert(dto);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();

            result = super.update(db, values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return result;
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return result;
    }

    @Override
    public int update(Chapter dto, String selection, String[] selectionArgs) {
        int result = -1;
        // Every row matching the caller's clause receives all ten values of dto, so a filter
        // matching several rows gives them the same id too.
        ContentValues values = convert(dto);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();

            result = super.update(db, values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return result;
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return result;
    }

    @Override
    public Chapter convert(Cursor cursor) {
        Chapter dto = new Chapter();
        int index = 0;
        dto.setId(cursor.getLong(index++));
        dto.setCode(cursor.getString(index++));
        dto.setName(cursor.getString(index++));
        dto.setCourse(cursor.getLong(index++));
        dto.setType(cursor.getInt(index++));
        // free_trial and leaf are stored as integers, and any non-zero value reads as true: 1
        // gives true, 0 gives false.
        dto.setTrial(cursor.getInt(index++) != 0);
        dto.setLevel(cursor.getInt(index++));
        dto.setLeaf(cursor.getInt(index++) != 0);
        dto.setCount(cursor.getInt(index++));
        dto.setLimitTime(cursor.getInt(index++));
        return dto;
    }

    @Override
    public ContentValues convert(Chapter dto) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, dto.getId());
        values.put(COLUMN_CODE, dto.getCode());
        values.put(COLUMN_NAME, dto.getName());
        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_TYPE, dto.getType());
        values.put(COLUMN_FREE_TRIAL, dto.isTrial() ? 1 : 0);
        values.put(COLUMN_LEVEL, dto.getLevel());
        values.put(COLUMN_LEAF, dto.isLeaf() ? 1 : 0);
        values.put(COLUMN_COUNT, dto.getCount());
        values.put(COLUMN_LIMIT_TIME, dto.getLimitTime());
        return values;
    }

    /**
     * 批处理插入方式
     */
    public boolean bulkInsertChapter(List<Chapter> chapters) {
        // Inserts every chapter in one transaction with one compiled statement and returns true
        // only if all succeed; on the first failed insert or any exception it returns false, and
        // endTransaction without setTransactionSuccessful rolls back rows already written.
        SQLiteStatement stat = null;
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();

            String columns = TextUtils.join(",", PROJECTION);
            // PROJECTION has ten columns, so this yields ten "?" marks joined as
            // ?,?,?,?,?,?,?,?,?,? to match the column list.
            String[] placeholders = new String[PROJECTION.length];
            for( int i =0; i<PROJECTION.length; i++){
                placeholders[i] = "?";
            }
            String argument = TextUtils.join(",", placeholders);
            String sql = "insert into " + TABLE_NAME + " (" + columns + ")  values (" + argument + ")";
            stat = db.compileStatement(sql);

            db.beginTransaction();
            for (Chapter dto : chapters) {
                // Bind indexes start at 1 and follow PROJECTION order, from 1 for id to 10 for
                // limit_time; each row rebinds all ten. bindString rejects null, so a chapter
                // without a code or name ends the batch through the catch block.
                int i=1;
                stat.bindLong(i++, dto.getId());
                stat.bindString(i++, dto.getCode());
                stat.bindString(i++, dto.getName());
                stat.bindLong(i++, dto.getCourse());
                stat.bindLong(i++, dto.getType());
                stat.bindLong(i++, dto.isTrial() ? 1 : 0);
                stat.bindLong(i++, dto.getLevel());
                stat.bindLong(i++, dto.isLeaf() ? 1 : 0);
                stat.bindLong(i++, dto.getCount());
                stat.bindLong(i++, dto.getLimitTime());
                long insertId = stat.executeInsert();
                if (insertId < 0) {
                    Log.e(TAG, "failed to[" + sql + "] id:" + dto.getId());
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stat != null) {
                stat.close();
            }
            if (db != null) {
                db.endTransaction();
                db.releaseReference();
            }
        }
        return false;
    }
}
