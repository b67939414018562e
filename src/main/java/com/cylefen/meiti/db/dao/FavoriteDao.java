/*
 * Stores and queries Favorite records in user_data_favorite, each tied to a course, a chapter and
 * a question, together with the time it was saved. Lookups go by that course, chapter and question
 * triple, by chapter alone, by a caller-given filter ordered newest first by default, or as
 * per-chapter counts within one course. Like the chapter DAO it reads columns in PROJECTION order,
 * keeps the open database in the inherited db field only for one call, and logs failures instead
 * of throwing them. convert(Favorite) stamps the current time on records whose time is zero before
 * they are written.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.Favorite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteDao extends BaseDao<Favorite> {

    public static final String TABLE_NAME = "user_data_favorite";
    public static final String COLUMN_PK = "_id";
    public static final String COLUMN_COURSE = "course";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_CHAPTER_CODE = "chapter_code";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    /**
     * convert(Cursor) relies on this order: course, chapter, chapter_code, question, update_time
     * at indexes 0 to 4. The _id key is not selected.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_COURSE, COLUMN_CHAPTER, COLUMN_CHAPTER_CODE,
            COLUMN_QUESTION, COLUMN_UPDATE_TIME
    };
    private static final String TAG = FavoriteDao.class.getSimpleName();

    public FavoriteDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Favorite load(String pk) {
        throw new RuntimeException("unimplemented.");
    }

    /**
     * Returns the favorite for one question in one chapter of one course, or null when none exists
     * or the query fails; the long ids are passed as strings, and only the first row is used if
     * several match.
     */
    public Favorite load(long courseid, long chapterid, long question) {
        Favorite dto = null;
        Cursor cursor = null;
        String selection = COLUMN_COURSE + "=? AND " + COLUMN_CHAPTER + "=? AND " + COLUMN_QUESTION + "=?";
        String[] selectionArgs = new String[]{String.valueOf(courseid), String.valueOf(chapterid),
                String.valueOf(question)};
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, null);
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

    /**
     * Gathers favorites in one chapter regardless of course, with no sort passed; null instead of
     * an empty list when there are none.
     */
    public List<Favorite> load(long chapterid) {
        List<Favorite> dtolist = null;
        Cursor cursor = null;
        String selection = COLUMN_CHAPTER + " =? ";
        String[] selectionArgs = new String[]{String.valueOf(chapterid)};
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                dtolist = new ArrayList<Favorite>();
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
    public List<Favorite> loadList(String selection, String[] selectionArgs, String sort) {
        if (TextUtils.isEmpty(sort)) {
            // Without an explicit order, the most recently updated favorites come first.
            sort = COLUMN_UPDATE_TIME + " DESC";
        }

        List<Favorite> dtolist = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            cursor = super.select(db, PROJECTION, selection, selectionArgs, sort);
            if (cursor != null && cursor.moveToFirst()) {
                dtolist = new ArrayList<Favorite>();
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

    /**
     * Counts favorites per chapter for one course with a grouped raw query. For example, rows for
     * chapters 5, 5 and 7 give {5=2, 7=1}. Chapters without favorites are absent, and the map is
     * null when the course has none.
     */
    public Map<Long, Integer> loadFavoriteCountList(long courseid) {
        Map<Long, Integer> favoriteCounts = null;
        Cursor cursor = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            String sql = "SELECT " + COLUMN_CHAPTER + ", COUNT(" + COLUMN_CHAPTER + ") FROM " + TABLE_NAME
                    + " WHERE " + COLUMN_COURSE + " =? "
                    + " GROUP BY " + COLUMN_CHAPTER;
            Log.d(TAG, sql);
            cursor = super.rawQuery(sql, String.valueOf(courseid));
            if (cursor != null && cursor.moveToFirst()) {
                favoriteCounts = new HashMap<Long, Integer>();
                do {
                    // Columns follow the SELECT order: index 0 is the chapter id, index 1 its
                    // count.
                    int index = 0;
                    Long chapterid = cursor.getLong(index++);
                    int count = cursor.getInt(index++);
                    favoriteCounts.put(chapterid, count);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return favoriteCounts;
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return favoriteCounts;
    }

    @Override
    public long insert(Favorite dto) {
        long rowid = -1;
        // Built outside the try block, so an exception here reaches the caller; converting may
        // also set the dto's update time.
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
    public int update(Favorite dto, String pk) {
        throw new RuntimeException("unimplemented.");
    }

    @Override
    public int update(Favorite dto, String selection, String[] selectionArgs) {
        // Each row matching the caller's clause receives every value of dto, including its update
        // time.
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
    public Favorite convert(Cursor cursor) {
        // Reads by position, so it only suits cursors built from PROJECTION, which the grouped
        // count query is not.
        Favorite dto = new Favorite();
        int index = 0;
        dto.setCourse(cursor.getLong(index++));
        dto.setChapter(cursor.getLong(index++));
        dto.setChapterCode(cursor.getString(index++));
        dto.setQuestion(cursor.getLong(index++));
        dto.setUpdatetime(cursor.getLong(index++));
        return dto;
    }

    @Override
    public ContentValues convert(Favorite dto) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_CHAPTER, dto.getChapter());
        values.put(COLUMN_CHAPTER_CODE, dto.getChapterCode());
        values.put(COLUMN_QUESTION, dto.getQuestion());
        // A zero update time counts as unset and becomes the current time in milliseconds; the dto
        // passed in is changed as well, so the caller sees the stored stamp.
        if (dto.getUpdatetime() == 0) {
            dto.setUpdatetime(System.currentTimeMillis());
        }
        values.put(COLUMN_UPDATE_TIME, dto.getUpdatetime());

        return values;
    }
}
