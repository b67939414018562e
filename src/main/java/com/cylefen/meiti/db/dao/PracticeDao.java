/*
 * Stores a user's answers to practice questions as rows of the practice table and reads them back,
 * either as Practice objects or as per-chapter aggregates for one course. Each public method takes
 * a readable or writable database from the open helper and holds a reference to it while the work
 * runs. It calls the inherited select, rawQuery, insert or update helper, then closes the cursor
 * and releases the reference in finally. Exceptions are logged and swallowed, so callers see null
 * or -1 instead of an exception. The two convert methods translate between rows and objects by
 * column position and by column name.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Practice;
import com.cylefen.meiti.model.PracticeStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PracticeDao extends BaseDao<Practice> {

    /**
     * 表名.
     */
    public static final String TABLE_NAME = "user_data_practice";

    public static final String COLUMN_PK = "_id";

    public static final String COLUMN_COURSE = "course";

    public static final String COLUMN_CHAPTER = "chapter";

    public static final String COLUMN_CHAPTER_CODE = "chapter_code";

    public static final String COLUMN_QUESTION = "question";

    public static final String COLUMN_CORRECT = "correct";

    public static final String COLUMN_MY_ANSWER = "my_answer";

    public static final String COLUMN_MY_ANSWER_TIME = "my_answer_time";

    public static final String COLUMN_MY_SCORE = "my_score";

    public static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * Order matters: convert(Cursor) reads indexes 0 to 8 positionally against this array. The _id
     * key is not selected, so loaded Practice objects carry no row id.
     */
    public static final String[] PROJECTION = {
    	COLUMN_COURSE, COLUMN_CHAPTER, COLUMN_CHAPTER_CODE,
    	COLUMN_QUESTION, COLUMN_CORRECT, COLUMN_MY_ANSWER, COLUMN_MY_ANSWER_TIME, COLUMN_MY_SCORE, COLUMN_UPDATE_TIME };

    private static final String TAG = PracticeDao.class.getSimpleName();

    /**
     * The helper is kept in the inherited field, and each call asks it again for a database
     * instead of holding one open between calls.
     */
    public PracticeDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Practice load(String id) {
        throw new RuntimeException("unimplemented.");
    }

    /**
     * Looks a record up by the course/chapter/question triple and converts only the first matching
     * row. Returns null when nothing matches or the query throws.
     */
    public Practice load(long course, long chapter, long question) {
        Practice dto = null;
        Cursor c = null;
        String selection = COLUMN_COURSE + "=? AND "+COLUMN_CHAPTER + "=? AND "+ COLUMN_QUESTION + "=?";
        String[] selectionArgs = { String.valueOf(course),String.valueOf(chapter),String.valueOf(question) };

        try {
            db = dbOpenHelper.getReadableDatabase();
            // The acquireReference/releaseReference pair keeps the database object's reference
            // count raised while the cursor is read. The release in finally runs on both the
            // success and exception paths.
            db.acquireReference();
            c = select(db, PROJECTION, selection, selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    dto = convert(c);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.releaseReference();
                // The shared db field is cleared so that no later code reuses a reference that has
                // already been released.
                db = null;
            }
        }
        return dto;
    }


    @Override
    public List<Practice> loadList(String selection, String[] selectionArgs, String sortOrder) {
        // With no explicit order, the most recently updated practices come first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = COLUMN_UPDATE_TIME + " DESC";
        }

        Cursor c = null;
        List<Practice> dtoList = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            c = select(db, PROJECTION, selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    // The list is created only after moveToFirst succeeds, so a query with zero
                    // matches returns null, not an empty list; callers must check for null.
                    dtoList = new ArrayList<>();
                    do {
                        dtoList.add(convert(c));
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return dtoList;
    }

    /**
     * Groups one course's rows by chapter: completed count is the number of rows, and correct
     * count is the number of rows whose correct column is 1. For example, chapter 5 with three
     * rows, two of them correct, gives key 5 mapped to completed 3, correct 2. Returns null when
     * the course has no rows, and a HashMap gives no ordering of chapters.
     */
    public Map<Long,PracticeStatistics> loadPracticeCountList(long course){
    	Cursor c = null;
        Map<Long,PracticeStatistics> dtoList = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            String sql = "SELECT " + COLUMN_CHAPTER
                    + ",  COUNT(" + COLUMN_CHAPTER + ") as practice_count"
                    + ", SUM(CASE WHEN " + COLUMN_CORRECT + "= 1 THEN 1 ELSE 0 END ) AS correct_count"
                    + "  FROM " + TABLE_NAME
                    + " WHERE " + COLUMN_COURSE + " =? "
                    + " GROUP BY " + COLUMN_CHAPTER;

            Log.d(TAG,sql);
            // The course id is bound to the single placeholder. The result columns are read by
            // position (0 chapter, 1 count, 2 correct count), not by their aliases.
            c = rawQuery(sql,String.valueOf(course));
            if (c != null) {
                if (c.moveToFirst()) {
                    dtoList = new HashMap<Long,PracticeStatistics>();
                    do {
                        PracticeStatistics ps = new PracticeStatistics();
                        ps.setCompletedCount(c.getInt(1));
                        ps.setCorrectCount(c.getInt(2));
                        long key = c.getLong(0);
                        dtoList.put(key, ps);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return dtoList;
    }

    /**
     * Picks the course's chapters most recently practised, ranked by each chapter's latest
     * update_time, and keeps at most limit of them. With limit 2 and chapters whose latest updates
     * are A=100, B=300, C=200, the map holds B then C. Only the row count is set on each Chapter.
     */
    public Map<Long, Chapter> loadPracticeChapterLimit(long course,int limit){
    	Cursor c = null;
        Map<Long,Chapter> dtoList = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            String sql = "SELECT " + COLUMN_CHAPTER
                    + ",  COUNT(" + COLUMN_CHAPTER + ") as practice_count"
                    + " FROM " + TABLE_NAME
                    + " WHERE " + COLUMN_COURSE + " =? "
                    + " GROUP BY " + COLUMN_CHAPTER
            		+ " ORDER BY MAX(" + COLUMN_UPDATE_TIME + ") DESC "
                    + " LIMIT " + limit;

            Log.d(TAG,sql);
            c = rawQuery(sql,String.valueOf(course));
            if (c != null) {
                if (c.moveToFirst()) {
                    // LinkedHashMap keeps the ORDER BY sequence when the map is iterated, which a
                    // HashMap would lose.
                    dtoList = new LinkedHashMap<Long,Chapter>();
                    do {
                        Chapter chapter = new Chapter();
                        chapter.setCount(c.getInt(1));
                        long key = c.getLong(0);
                        dtoList.put(key, chapter);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return dtoList;
    }

    @Override
    public long insert(Practice dto) {
    	// Stays -1 if opening the database or the insert throws; otherwise it holds whatever the
    	// inherited insert helper returns.
    	long id = -1L;
        ContentValues values = convert(dto);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            id = insert(db, values);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return id;
    }

    @Override
    public int update(Practice dto, String id) {
        throw new RuntimeException("unimplemented.");
    }

    @Override
    public int update(Practice dto, String where, String[] whereArgs) {
        // -1 marks an exception, which callers can tell apart from the helper's own result for a
        // where clause that matched nothing.
        int rows = -1;
        // Every column is written from the dto, including course, chapter and question, so the dto
        // must be fully populated before an update. Converting may also stamp the dto's update
        // time.
        ContentValues values = convert(dto);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            rows = update(db, values, where, whereArgs);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }
        return rows;
    }

    @Override
    public Practice convert(Cursor c) {
        Practice practice = new Practice();

        practice.setCourse(c.getLong(0));
        practice.setChapter(c.getLong(1));
        practice.setChapterCode(c.getString(2));
        practice.setQuestion(c.getLong(3));
        practice.setCorrect(c.getInt(4) != 0);
        practice.setMyanswer(c.getString(5));
        practice.setMyanswerTime(c.getLong(6));
        practice.setMyscore(c.getDouble(7));
        practice.setUpdatetime(c.getLong(8));

        return practice;
    }

    @Override
    public ContentValues convert(Practice dto) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_CHAPTER, dto.getChapter());
        values.put(COLUMN_CHAPTER_CODE, dto.getChapterCode());
        values.put(COLUMN_QUESTION, dto.getQuestion());
        values.put(COLUMN_CORRECT, (dto.isCorrect()) ? 1 : 0);
        values.put(COLUMN_MY_ANSWER, dto.getMyanswer());
        values.put(COLUMN_MY_ANSWER_TIME, dto.getMyanswerTime());
        values.put(COLUMN_MY_SCORE, dto.getMyscore());
        // An update time of 0 counts as unset and is replaced by the current epoch milliseconds.
        // The value is written back into the dto, so a later insert or update of the same object
        // keeps that timestamp instead of taking a new one.
        if ( dto.getUpdatetime() == 0 ) {
        	dto.setUpdatetime(System.currentTimeMillis());
        }
        values.put(COLUMN_UPDATE_TIME, dto.getUpdatetime());

        return values;
    }
}
