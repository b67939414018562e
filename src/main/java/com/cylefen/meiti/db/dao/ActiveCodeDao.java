/*
 * Stores and reads rows that pair a user id, a course id, an active code string and an update time
 * in one SQLite table, and maps them to and from ActiveCode objects. Each public operation gets a
 * database from the helper and takes a reference on it. It hands the SQL to the base class, then
 * in finally closes any cursor, releases the reference and sets db back to null. Errors are
 * logged, and the method then returns its starting value: null for reads, -1 for insert and
 * update. Both convert methods rely on the column order of PROJECTION.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.ActiveCode;

import java.util.ArrayList;
import java.util.List;

public class ActiveCodeDao extends BaseDao<ActiveCode> {

    public static final String TABLE_NAME = "user_data_active_code";
    public static final String COLUMN_PK = "_id";
    public static final String COLUMN_USER = "user";
    public static final String COLUMN_COURSE = "course";
    public static final String COLUMN_ACTIVE_CODE = "active_code";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    /**
     * The order here must match the index order read in convert(Cursor): user, course, code, then
     * time; _id is not selected.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_USER, COLUMN_COURSE, COLUMN_ACTIVE_CODE, COLUMN_UPDATE_TIME
    };
    private static final String TAG = ActiveCodeDao.class.getSimpleName();

    public ActiveCodeDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ActiveCode load(String pk) {
        throw new RuntimeException("unimplemented.");
    }

    /**
     * Returns the first row whose user and course both match, or null when no row matches or the
     * query throws; for example, userid 5 and courseid 12 bind "5" and "12" to the two
     * placeholders.
     */
    public ActiveCode load(long userid, long courseid) {
        ActiveCode dto = null;
        Cursor cursor = null;
        String selection = COLUMN_USER + "=? AND " + COLUMN_COURSE + "=?";
        String[] selectionArgs = new String[]{String.valueOf(userid), String.valueOf(courseid)};
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, null);
            // moveToFirst is false for an empty result, so dto stays null.
            if (cursor != null && cursor.moveToFirst()) {
                dto = convert(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return dto;
        } finally {
            if (cursor != null)
                cursor.close();
            // db is released and cleared on every path, including the early return from catch, so
            // no reference is held once the call ends.
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return dto;
    }

    @Override
    public List<ActiveCode> loadList(String selection, String[] selectionArgs, String sort) {
        // A null or empty sort falls back to newest first by update time.
        if (TextUtils.isEmpty(sort)) {
            sort = COLUMN_UPDATE_TIME + " DESC";
        }

        // Stays null rather than becoming an empty list when nothing matches or the query throws.
        List<ActiveCode> dtolist = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, sort);
            if (cursor != null && cursor.moveToFirst()) {
                dtolist = new ArrayList<ActiveCode>();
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
    public long insert(ActiveCode dto) {
        // Stays -1 if getting the database or the insert throws.
        long rowid = -1;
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
    public int update(ActiveCode dto, String pk) {
        throw new RuntimeException("unimplemented.");
    }

    @Override
    public int update(ActiveCode dto, String selection, String[] selectionArgs) {
        // Holds -1 on failure; otherwise it holds the count the base update returns.
        int result = -1;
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
    public ActiveCode convert(Cursor cursor) {
        ActiveCode dto = new ActiveCode();
        // The index runs 0 to 3 in PROJECTION order, so reordering either one breaks the mapping.
        int index = 0;
        dto.setUser(cursor.getLong(index++));
        dto.setCourse(cursor.getLong(index++));
        dto.setActiveCode(cursor.getString(index++));
        dto.setUpdatetime(cursor.getLong(index++));
        return dto;
    }

    @Override
    public ContentValues convert(ActiveCode dto) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_USER, dto.getUser());
        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_ACTIVE_CODE, dto.getActiveCode());
        // A zero time is replaced with the current milliseconds and written back to the dto, so
        // the caller's object carries the same stored time.
        if (dto.getUpdatetime() == 0) {
            dto.setUpdatetime(System.currentTimeMillis());
        }
        values.put(COLUMN_UPDATE_TIME, dto.getUpdatetime());

        return values;
    }
}
