/*
 * Loads course outlines, chapters and questions from JSON array files into SQLite and applies
 * incremental update lists to those tables. It also answers the tree-shaped queries the screens
 * need. All three DAOs share the one SQLiteOpenHelper passed to the public constructor. Reads
 * build selection strings with ? placeholders and hand them to each DAO's loadList. Chapters and
 * outlines are found by course, by code prefix and by level, so children of a node are the rows
 * whose code starts with the parent's code at the next level down. The getChildChapterList2
 * variants call the plain lookups, and getRandomQuestions builds on getQuestionList.
 */
package com.cylefen.meiti.db.service;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cylefen.meiti.db.dao.ChapterDao;
import com.cylefen.meiti.db.dao.OutlineDao;
import com.cylefen.meiti.db.dao.QuestionDao;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Chapter4Update;
import com.cylefen.meiti.model.CourseOutline;
import com.cylefen.meiti.model.CourseOutline4Update;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.Question4Update;
import com.cylefen.meiti.util.ListUtils;
import com.cylefen.meiti.util.RandomUtils;
import com.cylefen.meiti.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MtService {

    private static final String TAG = "MtService";

    /**
     * Set only by the public constructor; an instance built through the private no-argument
     * constructor alone would hold null DAOs.
     */
    private OutlineDao outlineDao;
    private ChapterDao chapterDao;
    private QuestionDao questionDao;

    private MtService() {
    }

    public MtService(SQLiteOpenHelper helper) {
        this();
        this.outlineDao = new OutlineDao(helper);
        this.chapterDao = new ChapterDao(helper);
        this.questionDao = new QuestionDao(helper);
    }

    /**
     * Type selects the target table: 0 for outlines, 1 for chapters, 2 for questions; any other
     * value reads nothing. The whole array is parsed into a list before the bulk insert, so an
     * IOException while reading leaves the table untouched. That exception is printed and not
     * rethrown, so the caller cannot tell success from failure.
     */
    public void import2db(File file, Gson gson, int type) {
        FileInputStream fileIn = null;
        BufferedInputStream bufferIn = null;
        try {
            fileIn = new FileInputStream(file);
            bufferIn = new BufferedInputStream(fileIn);
            List<CourseOutline> outlineList = null;
            List<Chapter> chapterList = null;
            List<Question> questionList = null;
            // 读入json，存入数据库
            switch (type) {
                case 0:
                    outlineList = readOutlineJsonStream(gson, bufferIn);
                    outlineDao.bulkInsertOutline(outlineList);
                    break;
                case 1:
                    chapterList = readChapterJsonStream(gson, bufferIn);
                    chapterDao.bulkInsertChapter(chapterList);
                    break;
                case 2:
                    questionList = readQuestionJsonStream(gson, bufferIn);
                    questionDao.bulkInsertQuestion(questionList);
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close sits in its own try so a failure on one does not skip the other; close
            // errors are ignored. The reader helpers have already closed this stream chain, and
            // closing it again has no further effect.
            try {
                if (bufferIn != null)
                    bufferIn.close();
            } catch (IOException e) {
            }
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 从 JSON 数组读取大纲列表
     */
    private static List<CourseOutline> readOutlineJsonStream(Gson gson, InputStream in) throws IOException {
        // Decodes the stream as UTF-8 and expects a top-level JSON array; Gson binds one element
        // at a time, so only the growing result list stays in memory. Closing the JsonReader also
        // closes the InputStreamReader and the stream passed in.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        List<CourseOutline> outlines = new ArrayList<CourseOutline>();
        // Throws IOException when the top-level value is not an array, for example a single
        // object.
        reader.beginArray();
        while (reader.hasNext()) {
            CourseOutline outline = gson.fromJson(reader, CourseOutline.class);
            outlines.add(outline);
        }
        reader.endArray();
        reader.close();
        return outlines;
    }

    /**
     * 从 JSON 数组读取章节列表
     */
    private static List<Chapter> readChapterJsonStream(Gson gson, InputStream in) throws IOException {
        // Same streaming pattern as the outline reader, binding each element to Chapter.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        List<Chapter> chapters = new ArrayList<Chapter>();
        reader.beginArray();
        while (reader.hasNext()) {
            Chapter chapter = gson.fromJson(reader, Chapter.class);
            chapters.add(chapter);
        }
        reader.endArray();
        reader.close();
        return chapters;
    }

    /**
     * 从 JSON 数组读取问题列表
     */
    private static List<Question> readQuestionJsonStream(Gson gson, InputStream in) throws IOException {
        // Same streaming pattern as the outline reader, binding each element to Question.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        List<Question> questions = new ArrayList<Question>();
        reader.beginArray();
        while (reader.hasNext()) {
            Question question = gson.fromJson(reader, Question.class);
            questions.add(question);
        }
        reader.endArray();
        reader.close();
        return questions;
    }

    /**
     * Applies each update entry in list order: a stopped entry deletes rows with its id; otherwise
     * the row is loaded and then inserted if absent or updated if present. Because entries are
     * applied one by one, the same id appearing twice is first inserted and then updated by its
     * second entry. A null or empty list does nothing.
     */
    public void mergeChapter(List<Chapter4Update> chapterList) {
        if (null == chapterList || chapterList.size() == 0) {
            return;
        }
        for (Chapter4Update chapter : chapterList) {
            // The id is turned into its decimal text, for example 42 becomes "42", and used both
            // as the delete value and as the load and update key.
            String id = "" + chapter.getId();
            if (chapter.isStopped()) {
                // 执行删除操作
                int affectedRow = chapterDao.delete("id", id);
                Log.d(TAG, "delete " + affectedRow + " chapter, id = " + id);
            } else {
                // 执行查询操作
                Chapter storedChapter = chapterDao.load(id);
                if (null == storedChapter) {
                    // 执行insert操作
                    long rowId = chapterDao.insert(chapter);
                    Log.d(TAG, "insert a chapter, id = " + id + ", rowId = " + rowId);
                } else {
                    // 执行update操作
                    int affectedRow = chapterDao.update(chapter, id);
                    Log.d(TAG, "update " + affectedRow + " chapter, id = " + id);
                }
            }
        }
    }

    /**
     * Same delete, insert or update merge as mergeChapter, applied to outline rows.
     */
    public void mergeOutline(List<CourseOutline4Update> outlineList) {
        if (null == outlineList || outlineList.size() == 0) {
            return;
        }
        for (CourseOutline4Update item : outlineList) {
            String id = "" + item.getId();
            if (item.isStopped()) {
                // 执行删除操作
                int affectedRow = outlineDao.delete("id", id);
                Log.d(TAG, "delete " + affectedRow + " outline, id = " + id);
            } else {
                // 执行查询操作
                CourseOutline storedOutline = outlineDao.load(id);
                if (null == storedOutline) {
                    // 执行insert操作
                    long rowId = outlineDao.insert(item);
                    Log.d(TAG, "insert a outline, id = " + id + ", rowId = " + rowId);
                } else {
                    // 执行update操作
                    int affectedRow = outlineDao.update(item, id);
                    Log.d(TAG, "update " + affectedRow + " outline, id = " + id);
                }
            }
        }
    }

    /**
     * Same delete, insert or update merge as mergeChapter, applied to question rows.
     */
    public void mergeQuestion(List<Question4Update> questionList) {
        if (null == questionList || questionList.size() == 0) {
            return;
        }

        for (Question4Update item : questionList) {
            String id = "" + item.getId();
            if (item.isStopped()) {
                // 执行删除操作
                int affectedRow = questionDao.delete("id", id);
                Log.d(TAG, "delete " + affectedRow + " question, id = " + id);
            } else {
                // 执行查询操作
                Question storedQuestion = questionDao.load(id);
                if (null == storedQuestion) {
                    // 执行insert操作
                    long rowId = questionDao.insert(item);
                    Log.d(TAG, "insert a question, id = " + id + ", rowId = " + rowId);
                } else {
                    // 执行update操作
                    int affectedRow = questionDao.update(item, id);
                    Log.d(TAG, "update " + affectedRow + " question, id = " + id);
                }
            }
        }
    }

    public List<Chapter> getChapterList(Long[] chapters) {
        // Ids are written into the SQL text rather than bound as arguments, for example {3, 7}
        // gives "id IN (3,7)"; no sort order is requested.
        String selection = "id IN (" + TextUtils.join(",", chapters) + ")";
        return chapterDao.loadList(selection, null, null);
    }

    /**
     * 获取一级章节列表
     */
    public List<Chapter> getChildChapterList(long course) {
        // A null code with level 0 takes the branch that filters on course and level only, which
        // yields the course's top-level chapters.
        return getChildChapterList(course, null, 0);
    }

    public List<Chapter> getChildChapterList(long course, int cType) {
        return getChildChapterList(course, null, 0, cType);
    }

    /**
     * 获取某个章节的子章节列表
     *
     * @param course      课程id
     * @param chapterCode 父章节code值
     * @param childLevel  子章节等级
     */
    public List<Chapter> getChildChapterList(long course, String chapterCode, int childLevel) {
        // With no code and level 0 only course and level are matched. Otherwise the code is used
        // as a LIKE prefix: course 5, code "0102", level 2 gives args {"5", "0102%", "2"}. The
        // prefix matches every descendant, and the level filter keeps just the requested depth.
        // Results are sorted by code.
        String selection = "course = ? AND ";
        String[] selectionArgs = null;
        if (null == chapterCode && 0 == childLevel) {
            selection += "level = ?";
            selectionArgs = new String[]{String.valueOf(course), String.valueOf(childLevel)};
        } else {
            selection += "code LIKE ? AND level = ?";
            selectionArgs = new String[]{String.valueOf(course), chapterCode + "%", String.valueOf(childLevel)};
        }
        String orderBy = "code";
        return chapterDao.loadList(selection, selectionArgs, orderBy);
    }

    public List<Chapter> getChildChapterList(long course, String chapterCode, int childLevel, int cType) {
        // Same query as the three-argument overload plus a type filter; argument order must follow
        // the placeholders: course, type, optional prefix, level.
        String selection = "course = ? AND type = ? AND ";
        String[] selectionArgs = null;
        if (null == chapterCode && 0 == childLevel) {
            selection += "level = ?";
            selectionArgs = new String[]{String.valueOf(course), String.valueOf(cType), String.valueOf(childLevel)};
        } else {
            selection += "code LIKE ? AND level = ?";
            selectionArgs = new String[]{String.valueOf(course), String.valueOf(cType), chapterCode + "%", String.valueOf(childLevel)};
        }
        String orderBy = "code";
        return chapterDao.loadList(selection, selectionArgs, orderBy);
    }

    /**
     * Used for the top of the tree (empty code, level 0): when the course has exactly one root
     * chapter, that root is skipped and its level-plus-one children are returned instead. For
     * example, a single root with code "01" at level 0 yields the level 1 chapters whose codes
     * start with "01". Zero roots or several roots are returned unchanged.
     */
    public List<Chapter> getChildChapterList2(long course, String chapterCode, int childLevel) {
        List<Chapter> chapterList = null;
        if (StringUtils.isEmpty(chapterCode) && 0 == childLevel) {
            chapterList = getChildChapterList(course);
            if (ListUtils.isNotNull(chapterList) && chapterList.size() == 1) {
                chapterCode = chapterList.get(0).getCode();
                childLevel = chapterList.get(0).getLevel();
                chapterList = getChildChapterList(course, chapterCode, childLevel + 1);
            }
        } else {
            chapterList = getChildChapterList(course, chapterCode, childLevel);
        }
        return chapterList;
    }

    /**
     * Same single-root descent as the three-argument version, with the type filter applied to both
     * lookups.
     */
    public List<Chapter> getChildChapterList2(long course, String chapterCode, int childLevel, int cType) {
        List<Chapter> chapterList = null;
        if (StringUtils.isEmpty(chapterCode) && 0 == childLevel) {
            chapterList = getChildChapterList(course, cType);
            if (ListUtils.isNotNull(chapterList) && chapterList.size() == 1) {
                chapterCode = chapterList.get(0).getCode();
                childLevel = chapterList.get(0).getLevel();
                chapterList = getChildChapterList(course, chapterCode, childLevel + 1, cType);
            }
        } else {
            chapterList = getChildChapterList(course, chapterCode, childLevel, cType);
        }
        return chapterList;
    }

    /**
     * 获取问题列表
     */
    public List<Question> getQuestionList(long chapter) {
        // Returns every question of the chapter in whatever order the DAO yields, since no sort is
        // given.
        String selection = "chapter = ? ";
        String[] selectionArgs = {String.valueOf(chapter)};
        return questionDao.loadList(selection, selectionArgs, null);
    }

    /**
     * 获取问题列表
     */
    public List<Question> getQuestionList(long chapter, String[] questionIds) {
        // 每个 id 对应一个占位符
        String[] placeholders = new String[questionIds.length];
        // One placeholder per id, so three ids give "?,?,?", and the ids are bound as arguments
        // instead of being written into the SQL.
        Arrays.fill(placeholders, "?");
        String selection = "chapter = ? AND id IN (" + TextUtils.join(",", placeholders) + ")";
        // The chapter goes first and the ids follow from index 1 to match placeholder order;
        // chapter 9 with ids {"4", "8"} gives {"9", "4", "8"}.
        String[] selectionArgs = new String[questionIds.length + 1];
        selectionArgs[0] = String.valueOf(chapter);
        System.arraycopy(questionIds, 0, selectionArgs, 1, questionIds.length);
        return questionDao.loadList(selection, selectionArgs, null);
    }

    /**
     * 获取问题列表
     */
    public List<Question> getQuestionList(String[] questionIds) {
        // 每个 id 对应一个占位符
        String[] placeholders = new String[questionIds.length];
        // The id array itself serves as the argument array, since the only placeholders are the
        // ids.
        Arrays.fill(placeholders, "?");
        String selection = "id IN (" + TextUtils.join(",", placeholders) + ")";
        return questionDao.loadList(selection, questionIds, null);
    }

    /**
     * 获取某个课程的大纲列表
     *
     * @param course 课程id
     */
    public List<CourseOutline> getCourseOutlineList(long course) {
        // A null code with level 0 selects the course's top-level outline entries.
        return getCourseOutlineList(course, null, 0);
    }

    /**
     * 获取某个大纲的子大纲列表
     */
    public List<CourseOutline> getCourseOutlineList(long course, String code, int level) {
        // Builds the same course, code-prefix and level selection as getChildChapterList, against
        // the outline table and sorted by code.
        String selection = "course = ? AND ";
        String[] selectionArgs = null;
        if (null == code && 0 == level) {
            selection += "level = ?";
            selectionArgs = new String[]{String.valueOf(course), String.valueOf(level)};
        } else {
            selection += "code LIKE ? AND level = ?";
            selectionArgs = new String[]{String.valueOf(course), code + "%", String.valueOf(level)};
        }
        String orderBy = "code";
        return outlineDao.loadList(selection, selectionArgs, orderBy);
    }

    /**
     * 从某个章节获取随机题目列表
     */
    public List<Question> getRandomQuestions(long chapter, int count) {
        // Loads all of the chapter's questions and caps count at their number, so a count of 10
        // with 6 questions gives 6 and a count of 0 gives an empty list. The question ids go
        // through RandomUtils.randomIntArray, and the first count ids of its result are turned
        // back into questions.
        List<Question> oldList = getQuestionList(chapter);
        int oldLen = oldList.size();
        count = count > oldLen ? oldLen : count;
        // Maps each id to its question so the ids returned by RandomUtils can be turned back into
        // Question objects.
        HashMap<Long, Question> oldMap = new HashMap<Long, Question>();
        long[] oldArr = new long[oldLen];
        for (int i = 0; i < oldLen; i++) {
            Question question = oldList.get(i);
            long key = question.getId();
            oldArr[i] = key;
            oldMap.put(key, question);
        }
        long[] newArr = RandomUtils.randomIntArray(oldArr);
        List<Question> newList = new ArrayList<Question>();
        for (int i = 0; i < newArr.length; i++) {
            // Stops once count questions are taken, which keeps only a prefix of the reordered
            // ids.
            if (i == count) {
                break;
            }
            newList.add(oldMap.get(newArr[i]));
        }
        return newList;
    }
}
