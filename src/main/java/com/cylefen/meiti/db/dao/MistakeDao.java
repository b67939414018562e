/*
 * Stores and reads per-question wrong-answer records in the user_data_mistake table, and computes
 * per-course statistics from them. Each database method opens a database from the helper into the
 * inherited db field and takes a reference. In its finally block it closes any cursor, releases
 * the reference and clears the field, so all methods share that one field. Rows become Mistake
 * objects through the two convert methods, whose column positions follow PROJECTION. Errors are
 * logged and turned into null or -1 results rather than thrown, and lookups or updates by a single
 * record id always throw.
 */
package com.cylefen.meiti.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.BaseDao;
import com.cylefen.meiti.model.Mistake;
import com.cylefen.meiti.model.MistakeTimes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 错题记录Dao
 */
public class MistakeDao extends BaseDao<Mistake> {

    /**
     * Returned by getTableName and also concatenated directly into the raw SQL of the two
     * statistics queries.
     */
    public static final String TABLE_NAME = "user_data_mistake";

    // 主键名
    public static final String COLUMN_PK = BaseColumns._ID;

    // 科目ID
    public static final String COLUMN_COURSE = "course";

    // 章节ID
    public static final String COLUMN_CHAPTER = "chapter";

    // 章节码
    public static final String COLUMN_CHAPTER_CODE = "chapter_code";

    // 题目ID
    public static final String COLUMN_QUESTION = "question";

    // 做错次数
    public static final String COLUMN_TIMES= "times";

    // 更新日時
    public static final String COLUMN_UPDATE_TIME = "update_time";

    // 列名
    public static final String[] PROJECTION = {
        COLUMN_COURSE,
        COLUMN_CHAPTER,
        COLUMN_CHAPTER_CODE,
        COLUMN_QUESTION,
        COLUMN_TIMES,
        COLUMN_UPDATE_TIME
    };

    private static final String TAG = MistakeDao.class.getSimpleName();

    /**
     * コンストラクタ。
     *
     * @param dbOpenHelper 数据库openhelper
     */
    public MistakeDao(SQLiteOpenHelper dbOpenHelper) {
        // The helper is kept and asked for a database on every call, instead of holding one
        // database open between calls.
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
     * 不支持按主键获取，调用即抛出异常。
     *
     * @param recordId {@link String}记录id
     */
    @Override
    public Mistake load(String recordId) {
        throw new RuntimeException("unimplemented.");
    }

    /**
     * 根据科目ID,章节ID,题目ID 获取错题的做错 次数
     *
     * @param course 科目ID
     * @param chapter 章节ID
     * @param question 题目ID
     * @return 错题的做错 次数
     */
    public Mistake load(long course, long chapter, long question) {
        Mistake dto = null;
        Cursor cursor = null;
        // All three IDs must match, and chapter_code is not part of the condition. Example: course
        // 2, chapter 7, question 31 are bound as the strings "2", "7" and "31".
        String selection = COLUMN_COURSE + "=? AND " + COLUMN_CHAPTER
            + "=? AND " + COLUMN_QUESTION + "=?";
        String[] selectionArgs = {String.valueOf(course),
                String.valueOf(chapter), String.valueOf(question)};

        try {
            db = dbOpenHelper.getReadableDatabase();
            // The reference taken here is dropped in the finally block, one release for each
            // acquire, even when the query throws.
            db.acquireReference();

            cursor = select(db, PROJECTION, selection, selectionArgs, null);
            if (cursor != null) {
                // Only the first matching row is read, so if several rows share the three IDs the
                // rest are ignored. With no match, dto stays null.
                if (cursor.moveToFirst()) {
                    dto = convert(cursor);
                }
            }
        } catch (Exception e) {
            // Any failure is swallowed, and the caller gets null, the same result as a missing
            // record.
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.releaseReference();
                // Clearing the shared field means the next method call starts by fetching a fresh
                // handle from the helper.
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
    public List<Mistake> loadList(String selection, String[] selectionArgs, String orderBy) {
        List<Mistake> dtoList = null;
        Cursor cursor = null;

        // A null or empty orderBy falls back to the newest update time first, so the most recently
        // recorded mistakes lead the list.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = COLUMN_UPDATE_TIME + " DESC";
        }

        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            cursor = select(db, PROJECTION, selection, selectionArgs, orderBy);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The list is only created once a row exists, so no rows and a caught error
                    // both return null rather than an empty list. Callers must check for null.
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
     * group by 章节ID查询科目的错题数。
     *
     * @param courseId 科目ID
     * @return Map<Long, Integer>
     */
    public Map<Long, Integer> loadMistakeCountListGroupByChapter(long courseId) {
        Map<Long, Integer> map = null;
        Cursor cursor = null;

        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            // COUNT(chapter) in each group gives the number of mistake rows per chapter of the
            // course, and the course ID is bound as a parameter. Example: rows with chapters 3, 3
            // and 5 give {3=2, 5=1}.
            String sql = "SELECT " + COLUMN_CHAPTER + ", COUNT(" + COLUMN_CHAPTER + ")" + " FROM "
                    + TABLE_NAME + " WHERE " + COLUMN_COURSE +" =?  GROUP BY " + COLUMN_CHAPTER;
            Log.d(TAG, sql);

            cursor = rawQuery(sql, String.valueOf(courseId));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // As in loadList, a course with no mistake rows yields null, not an empty map.
                    map = new HashMap<>();
                    do {
                        Long chapterId = cursor.getLong(0);
                        int mistakeCount = cursor.getInt(1);
                        map.put(chapterId, mistakeCount);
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
        return map;
    }

    /**
     * 按做错次数（一次、两次、两次以上）统计科目的错题数。
     *
     * @param courseId 科目ID
     * @return List<MistakeTimes>
     */
    public List<MistakeTimes> loadMistakeCountListGroupByTimes(long courseId) {
        List<MistakeTimes> dtoList = null;
        Cursor cursor = null;

        try {
            db = dbOpenHelper.getReadableDatabase();
            db.acquireReference();
            // One aggregate row splits the course's records by times: exactly 1, exactly 2, and
            // more than 2. Records with times of 0 or less fall into none of the buckets. Example:
            // times 1, 1, 2 and 4 give once=2, twice=1, more_twice=1. Without GROUP BY the query
            // yields a single row.
            String sql = "SELECT SUM (CASE WHEN " + COLUMN_TIMES + "=1 THEN 1 ELSE 0 END) AS once,"
                    + " SUM (CASE WHEN " + COLUMN_TIMES + "=2 THEN 1 ELSE 0 END) AS twice,"
                    + " SUM (CASE WHEN " + COLUMN_TIMES + ">2 THEN 1 ELSE 0 END) AS more_twice"
                    + " FROM " + TABLE_NAME + "  WHERE " + COLUMN_COURSE + " = ?";
            Log.d(TAG, sql);

            cursor = rawQuery(sql, String.valueOf(courseId));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dtoList = new ArrayList<>();
                    do {
                        // Each cursor row yields three entries in the fixed order ONCE, TWICE,
                        // MORE_TWICE, read from result columns 0, 1 and 2.
                        MistakeTimes oneTime = new MistakeTimes();
                        oneTime.setTimes(MistakeTimes.Times.ONCE);
                        oneTime.setCount(cursor.getInt(0));
                        dtoList.add(oneTime);

                        MistakeTimes twoTimes = new MistakeTimes();
                        twoTimes.setTimes(MistakeTimes.Times.TWICE);
                        twoTimes.setCount(cursor.getInt(1));
                        dtoList.add(twoTimes);

                        MistakeTimes moreTimes = new MistakeTimes();
                        moreTimes.setTimes(MistakeTimes.Times.MORE_TWICE);
                        moreTimes.setCount(cursor.getInt(2));
                        dtoList.add(moreTimes);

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
    public long insert(Mistake dto) {
        // Conversion runs before the try block, so it also stamps a zero update time onto the
        // caller's dto. -1 remains the result if the database work throws.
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
     * 不支持按主键更新，调用即抛出异常。
     *
     * @param dto 更新内容对象
     * @param recordId 更新的 主键&记录id
     * @return Integer
     */
    @Override
    public int update(Mistake dto, String recordId) {
        throw new RuntimeException("unimplemented.");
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
    public int update(Mistake dto, String selection, String[] selectionArgs) {
        // Every row matching selection receives all six columns from dto, including its course,
        // chapter and question IDs. The dto must therefore carry the full record, not only the
        // changed fields. -1 signals a caught exception.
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
     * @return {@link Mistake} 转换后的对象
     */
    @Override
    public Mistake convert(Cursor cursor) {
        Mistake dto = new Mistake();

        // Indices 0 to 5 follow PROJECTION's order. Reordering that array without changing these
        // reads would shift every field.
        dto.setCourse(cursor.getLong(0));
        dto.setChapter(cursor.getLong(1));
        dto.setChapterCode(cursor.getString(2));
        dto.setQuestion(cursor.getLong(3));
        dto.setTimes(cursor.getInt(4));
        dto.setUpdatetime(cursor.getLong(5));

        return dto;
    }

    /**
     * dto对象转换成 db对象。
     *
     * @param dto {@link Mistake}需要转换的对象
     * @return {@link ContentValues} 转换后的对象
     */
    @Override
    public ContentValues convert(Mistake dto) {
        ContentValues values = new ContentValues();

        // The _ID column is not included, so neither insert nor update ever sets it.
        values.put(COLUMN_COURSE, dto.getCourse());
        values.put(COLUMN_CHAPTER, dto.getChapter());
        values.put(COLUMN_CHAPTER_CODE, dto.getChapterCode());
        values.put(COLUMN_QUESTION, dto.getQuestion());
        values.put(COLUMN_TIMES, dto.getTimes());

        // A zero update time is replaced with the current milliseconds and written back into dto,
        // so the caller's object holds the same stamp as the row. A nonzero time is kept as given.
        if (dto.getUpdatetime() == 0) {
            dto.setUpdatetime(System.currentTimeMillis());
        }
        values.put(COLUMN_UPDATE_TIME, dto.getUpdatetime());

        return values;
    }
}
