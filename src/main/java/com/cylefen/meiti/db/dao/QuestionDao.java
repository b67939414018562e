/*
 * Reads and writes course questions in the question table, looking single records up by the id
 * column instead of the _id key. Single-row inserts and updates use the same pattern as the other
 * DAO: take a database from the helper, hold a reference, call the inherited helper, release in
 * finally, and log any exception. The result is then null or -1. Bulk loading compiles one
 * parameterised insert and reuses it for every question inside a single transaction. The
 * PROJECTION order is shared by reading, ContentValues conversion and bulk binding.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.Question;

import java.util.ArrayList;
import java.util.List;

public class QuestionDao extends BaseDao<Question> {

    /**
     * 表名.
     */
    public static final String TABLE_NAME = "course_data_question";

    public static final String COLUMN_PK = "_id";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_TITLE = "title";
    
    public static final String COLUMN_QUESTION = "question";

    public static final String COLUMN_ANSWER = "answer";

    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_UINDEX = "uindex";

    public static final String COLUMN_ANSWER_COUNT = "answer_count";
    public static final String COLUMN_SCORE = "score";

    public static final String COLUMN_MYTYPE = "mytype";

    public static final String COLUMN_COURSE = "course";

    public static final String COLUMN_CHAPTER = "chapter";

    public static final String COLUMN_CHAPTER_TYPE = "chapter_type";

    public static final String COLUMN_STOPPED = "stopped";

    /**
     * Fourteen columns; their order is matched by index 0 to 13 in convert(Cursor) and by bind
     * positions 1 to 14 in bulkInsertQuestion. A new column must be added consistently in all of
     * these places.
     */
    public static final String[] PROJECTION = { COLUMN_ID, COLUMN_TYPE, COLUMN_TITLE, COLUMN_QUESTION, COLUMN_ANSWER,
            COLUMN_DESCRIPTION, COLUMN_UINDEX, COLUMN_ANSWER_COUNT, COLUMN_SCORE, COLUMN_MYTYPE, COLUMN_COURSE, COLUMN_CHAPTER, COLUMN_CHAPTER_TYPE, COLUMN_STOPPED };

    private static final String TAG = QuestionDao.class.getSimpleName();

    public QuestionDao(SQLiteOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Matches on the id column, not _id, and converts only the first row found. Returns null when
     * none exists or an exception is logged.
     */
    @Override
    public Question load(String id) {
        Question question = null;
        Cursor c = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            c = select(db, PROJECTION, COLUMN_ID, id);
            if (c != null) {
                if (c.moveToFirst()) {
                    question = convert(c);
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

        return question;
    }

    @Override
    public List<Question> loadList(String selection, String[] selectionArgs, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            // Without an explicit order, questions come back sorted by uindex ascending.
            sortOrder = COLUMN_UINDEX + " ASC";
        }

        Cursor c = null;
        List<Question> dtoList = null;
        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();

            c = select(db, PROJECTION, selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    // The list is built only when there is a first row, so zero matches yield null
                    // rather than an empty list.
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

    @Override
    public long insert(Question question) {
        // -1 is returned when opening the database or inserting throws.
        long pk = -1L;
        ContentValues values = convert(question);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            pk = insert(db, values);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return pk;
    }

    @Override
    public int update(Question question, String id) {
        // All fourteen columns are overwritten, including id itself, for rows whose id column
        // equals the argument. -1 means an exception was caught.
        int result = -1;
        String where = COLUMN_ID + " = ? " ;
        String[] whereArgs = new String[] { id };
        ContentValues values = convert(question);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            result = update(db, values, where, whereArgs);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return result;
    }

    @Override
    public int update(Question question, String where, String[] whereArgs) {
        int result = -1;
        ContentValues values = convert(question);
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            result = update(db, values, where, whereArgs);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (db != null) {
                db.releaseReference();
                db = null;
            }
        }

        return result;
    }

    @Override
    public Question convert(Cursor c) {
        Question q = new Question();

        // The cursor positions must line up with PROJECTION; stopped becomes true for any non-zero
        // stored value.
        q.setId(c.getLong(0));
        q.setType(c.getInt(1));
        q.setTitle(c.getString(2));
        q.setQuestion(c.getString(3));
        q.setAnswer(c.getString(4));
        q.setDescription(c.getString(5));
        q.setUindex(c.getInt(6));
        q.setAnswerCount(c.getInt(7));
        q.setScore(c.getDouble(8));
        q.setMytype(c.getString(9));
        q.setCourse(c.getLong(10));
        q.setChapter(c.getLong(11));
        q.setChapterType(c.getInt(12));
        q.setStopped(c.getInt(13)!=0);


        return q;
    }

    @Override
    public ContentValues convert(Question question) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, question.getId());
        values.put(COLUMN_TYPE, question.getType());
        values.put(COLUMN_TITLE, question.getTitle());
        values.put(COLUMN_QUESTION, question.getQuestion());
        values.put(COLUMN_ANSWER, question.getAnswer());
        values.put(COLUMN_DESCRIPTION, question.getDescription());
        values.put(COLUMN_UINDEX, question.getUindex());
        values.put(COLUMN_ANSWER_COUNT, question.getAnswerCount());
        values.put(COLUMN_SCORE, question.getScore());
        values.put(COLUMN_MYTYPE, question.getMytype());
        values.put(COLUMN_COURSE, question.getCourse());
        values.put(COLUMN_CHAPTER, question.getChapter());
        values.put(COLUMN_CHAPTER_TYPE, question.getChapterType());
        // The boolean is stored as 1 or 0 because ContentValues is given an int here.
        values.put(COLUMN_STOPPED,question.isStopped() ? 1 : 0);

        return values;
    }
    /**
     * 批量插入题目.
     */
    public boolean bulkInsertQuestion(List<Question> questionList) {
        boolean successed = false;
        SQLiteStatement stat = null;
        try {
            db = dbOpenHelper.getWritableDatabase();
            db.acquireReference();
            String columns = TextUtils.join(",", PROJECTION);
            // One "?" per column, so fourteen columns become fourteen comma-joined placeholders.
            String[] array = new String[PROJECTION.length];
            for (int i=0; i< PROJECTION.length; i++) {
                array[i] = "?";
            }
            String values = TextUtils.join(",", array);

            String sql = "insert into " + TABLE_NAME + " (" + columns + ") "
                    + " values (" + values + ")";

            stat = db.compileStatement(sql);

            // Nothing is committed until setTransactionSuccessful runs, so the endTransaction call
            // in finally rolls back every row of this batch on any failure.
            db.beginTransaction();

            for (Question question:questionList) {
                stat.bindLong(1, question.getId());
                stat.bindLong(2, question.getType());
                // Null strings are bound as empty strings, because SQLiteStatement.bindString
                // rejects null.
                stat.bindString(3, question.getTitle() == null ? "" : question.getTitle());
                stat.bindString(4, question.getQuestion() == null ? "" : question.getQuestion());
                stat.bindString(5, question.getAnswer() == null ? "" : question.getAnswer());
                stat.bindString(6, question.getDescription() == null ? "" : question.getDescription());
                stat.bindLong(7, question.getUindex());
                stat.bindLong(8, question.getAnswerCount());
                stat.bindDouble(9, question.getScore());
                stat.bindString(10, question.getMytype() == null ? "" : question.getMytype());
                stat.bindLong(11, question.getCourse());
                stat.bindLong(12, question.getChapter());
                stat.bindLong(13, question.getChapterType());
                stat.bindLong(14, question.isStopped() ? 1:0);
                // executeInsert returns -1 when the row was not inserted. Returning here skips
                // setTransactionSuccessful, so the batch inserted so far is discarded.
                if (stat.executeInsert() < 0) {
                    Log.e(TAG, "failed to[" + sql + "] id:" + question.getId());
                    return false;
                }
            }
            db.setTransactionSuccessful();
            successed =true;
        } catch (Exception ex) {
            // The exception is printed, and successed stays false.
            ex.printStackTrace();
        } finally {
            if (stat != null) {
                stat.close();
            }
            if (db != null) {
                // endTransaction commits only when setTransactionSuccessful was reached, and rolls
                // back otherwise.
                db.endTransaction();
                db.releaseReference();
            }
        }

        return successed;
    }
}
