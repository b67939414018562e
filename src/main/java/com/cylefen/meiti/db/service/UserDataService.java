/*
 * Keeps a learner's local records (course activations, favourites, mistakes and practice answers)
 * in four SQLite-backed DAOs that share one SQLiteOpenHelper, and joins them with chapter and
 * question content supplied by MtService. Read paths load rows by chapter, course or time, turn
 * the stored ids into Question or Chapter objects through MtService, and decrypt question text
 * with DES before returning it. Chapter summaries add up per-chapter counts into each child
 * chapter by code prefix and type, using computeCount or computeCount2. Write paths look up the
 * row for course, chapter and question, then update it if found or insert it if not. The track
 * variants turn an answered QuestionView into these writes, and merge and getPracticeData convert
 * to and from one PracticeData per question.
 */
package com.cylefen.meiti.db.service;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cylefen.meiti.db.dao.ActiveCodeDao;
import com.cylefen.meiti.db.dao.FavoriteDao;
import com.cylefen.meiti.db.dao.MistakeDao;
import com.cylefen.meiti.db.dao.PracticeDao;
import com.cylefen.meiti.model.ActiveCode;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.ChapterView4Favorite;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.model.Favorite;
import com.cylefen.meiti.model.Mistake;
import com.cylefen.meiti.model.MistakeTimes;
import com.cylefen.meiti.model.Practice;
import com.cylefen.meiti.model.PracticeStatistics;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.model.vo.PracticeData;
import com.cylefen.meiti.util.DES;
import com.cylefen.meiti.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state beyond its collaborators: the five fields are assigned only in the
 * public constructor, and every method receives the user, course or chapter ids it works on as
 * arguments.
 */
public class UserDataService {
    private static final String TAG = "UserDataService";

    /**
     * Each DAO wraps one local table, and the constructor builds all four on the same helper, so
     * they read and write the same database.
     */
    private ActiveCodeDao activeCodeDao;
    private FavoriteDao favoriteDao;
    private MistakeDao mistakeDao;
    private PracticeDao practiceDao;


    /**
     * Content source used to turn stored chapter and question ids into Chapter and Question
     * objects; none of the local tables hold question text.
     */
    private MtService mMtService;

    /**
     * Private, so an instance cannot be created without DAOs; the public constructor chains to it.
     */
    private UserDataService() {}

    /**
     * Must receive a ready helper and MtService, because every public method goes through one of
     * the DAOs or mMtService with no null check.
     */
    public UserDataService(SQLiteOpenHelper helper, MtService mtService) {
        this();
        activeCodeDao = new ActiveCodeDao(helper);
        favoriteDao = new FavoriteDao(helper);
        mistakeDao = new MistakeDao(helper);
        practiceDao = new PracticeDao(helper);
        mMtService = mtService;
    }

    /**
     * Counts active_course rows matching both ids; any count above zero, including several rows
     * left by repeated activations, reads as active.
     */
    public boolean isActiveCourse(long user, long course) {
        String whereClause = "course=? AND user=?";
        String[] args = new String[]{String.valueOf(course), String.valueOf(user)};
        int count = activeCodeDao.count(whereClause, args, null);
        return count > 0;
    }

    /**
     * Inserts one row per call without looking for an existing one, stamped with the current
     * wall-clock time. An insert result of -1 is only logged as a warning, so callers get no
     * signal that the save failed.
     */
    public void saveActivateCourse(long course, long user, String code) {
        ActiveCode activeCode = new ActiveCode();
        activeCode.setActiveCode(code);
        activeCode.setCourse(course);
        activeCode.setUser(user);
        activeCode.setUpdatetime(System.currentTimeMillis());
        long rs = activeCodeDao.insert(activeCode);
        if (rs > -1) {
            Log.d(TAG, "insert active_course user=" + activeCode.getUser() + ",course=" + activeCode.getCourse() + ",code=" + activeCode.getActiveCode());
        } else {
            Log.w(TAG, "error was raised when insert a active_course user=" + activeCode.getUser() + ",course=" + activeCode.getCourse() + ",code=" + activeCode.getActiveCode());
        }
    }

    /**
     * Deletes every activation row for the user, across all courses, and returns the number of
     * rows removed (0 if the user had none).
     */
    public int removeLocalActivateCourse(long userId) {
        String whereClause = "user=?";
        String[] whereArgs = {String.valueOf(userId)};
        int rs = activeCodeDao.delete(whereClause, whereArgs);
        Log.d(TAG, "delete "+rs+" record from active_course, user="+userId);
        return rs;
    }


    /**
     * True when at least one favourite row matches all three ids.
     */
    public boolean isFavoriteQuestion(long course, long chapter, long question) {
        String whereClause = "course=? AND chapter=? AND question=?";
        String [] whereArgs = new String[]{String.valueOf(course),String.valueOf(chapter),String.valueOf(question)};
        int count = favoriteDao.count(whereClause,whereArgs,null);
        return count > 0;
    }

    /**
     * Builds the favourites tree for one level: MtService gives the child chapters under the
     * parent, the DAO gives a map of chapter id to favourite count, and MtService then returns
     * Chapter objects for those ids so their code and type are known. computeCount then sums, for
     * each child, the counts of chapters whose code starts with the child's code and whose type
     * matches. Example: child code "01" with type 1, and counted chapters "0101" (2) and "0102"
     * (3), both type 1, gives the child a count of 5.
     */
    public List<ChapterView4Favorite> loadChapter4Favorite(long course, String parentChapterCode, int childLevel) {
        List<ChapterView4Favorite> chapterViewList = new ArrayList<>();
        List<Chapter> childChapters = mMtService.getChildChapterList2(course, parentChapterCode, childLevel);
        Map<Long, Integer> favoriteCountMap = favoriteDao.loadFavoriteCountList(course);
        // Either source missing yields an empty list instead of null, so callers can iterate the
        // result directly.
        if (favoriteCountMap == null || childChapters == null) {
            return chapterViewList;
        }

        // The map keys are the chapter ids that have favourites; only these chapters are fetched,
        // not the whole chapter tree.
        List<Chapter> chapterCounters = mMtService.getChapterList(favoriteCountMap.keySet().toArray(new Long[]{}));

        if (chapterCounters == null) {
            return chapterViewList;
        }

        // Writes each chapter's favourite count onto the Chapter itself, so computeCount can read
        // code, type and count from one object.
        for (Chapter chapter : chapterCounters) {
            chapter.setCount(favoriteCountMap.get(chapter.getId()));
        }

        // 统计每个章节相关的收藏题目总数,类型相同且code前缀匹配才算相关;
        chapterViewList = computeCount(childChapters, chapterCounters);
        return chapterViewList;
    }

    /**
     * Loads favourite rows for one chapter, newest first, and passes their question ids as strings
     * to loadQuestions, which fetches and decrypts the questions. Whether the newest-first order
     * survives in the result depends on how MtService.getQuestionList orders its output.
     */
    public List<Question> loadFavoriteQuestions(long chapter) {
        List<Question> questions = new ArrayList<Question>();
        String selection = "chapter =? ";
        String [] selectionArgs = new String[]{String.valueOf(chapter)};
        String orderBy = "update_time DESC";
        List<Favorite> favorites = favoriteDao.loadList(selection, selectionArgs, orderBy);
        if (favorites == null) {
            return questions;
        }
        List<String> qIds = new ArrayList<String>();
        for (Favorite f : favorites) {
            qIds.add(String.valueOf(f.getQuestion()));
        }
        List<Question> rs = loadQuestions(qIds.toArray(new String[] {}));
        // Unlike the empty-list return above, a null from loadQuestions reaches the caller as
        // null.
        if (rs == null) {
            return rs;
        }

        return rs;
    }

    /**
     * Wraps the favourites in the given time window into a list that is never null, even when the
     * lookup returns null.
     */
    public List<Question> loadMomo(long course, long from, long to) {
        List<Question> questions = new ArrayList<Question>();
        // 当前用户收藏的节点
        List<Question> q1 = loadFavoriteQuestionsByUpdatetime(course, from, to);
        if (q1 != null) {
            questions.addAll(q1);
        }
        return questions;
    }

    /**
     * Delegates to loadFavoriteCountByUpdatetime with the same window, so the count matches the
     * list loadMomo returns.
     */
    public int loadMomoCount(long course, long from, long to) {
        return loadFavoriteCountByUpdatetime(course, from, to);
    }

    /**
     * Builds the filter by concatenating numbers into the SQL text. A non-positive course means
     * all courses, and a negative from or to drops that bound. from is an exclusive upper bound
     * and to an inclusive lower bound: from=2000 and to=1000 select rows with 1000 <= update_time
     * < 2000.
     */
    public List<Question> loadFavoriteQuestionsByUpdatetime(long course, long from, long to) {
        List<Question> questions = new ArrayList<Question>();
        // The always-true "1=1" lets every optional clause below start with AND, whether or not an
        // earlier clause was added.
        String selection = " 1=1 ";
        if (course > 0) {
            selection += " AND course = " + course;
        }
        if (from >= 0) {
            selection += " AND update_time < " + from;
        }
        if (to >= 0) {
            selection += " AND update_time >= " + to;
        }
        String orderBy = "update_time DESC";
        List<Favorite> favorites = favoriteDao.loadList(selection, null, orderBy);
        if (favorites == null) {
            return questions;
        }
        List<String> qIds = new ArrayList<String>();
        for (Favorite f : favorites) {
            qIds.add(String.valueOf(f.getQuestion()));
        }
        List<Question> rs = loadQuestions(qIds.toArray(new String[] {}));
        if (rs == null) {
            return rs;
        }

        return rs;
    }

    /**
     * Uses the same clause building as loadFavoriteQuestionsByUpdatetime; the two must be changed
     * together, or counts and lists will disagree.
     */
    public int loadFavoriteCountByUpdatetime(long course, long from, long to) {
        String selection = " 1=1 ";
        if (course > 0) {
            selection += " AND course = " + course;
        }
        if (from >= 0) {
            selection += " AND update_time < " + from;
        }
        if (to >= 0) {
            selection += " AND update_time >= " + to;
        }
        return favoriteDao.count(selection,null, null);
    }

    /**
     * Same flow as loadChapter4Favorite but with mistake counts grouped by chapter. It returns
     * ChapterView4Favorite too, so both screens can share one view type.
     */
    public List<ChapterView4Favorite> loadChapter4Mistake(long course, String parentChapterCode, int childLevel) {
        List<ChapterView4Favorite> chapterViewList = new ArrayList<>();
        List<Chapter> childChapters = mMtService.getChildChapterList2(course, parentChapterCode, childLevel);
        Map<Long, Integer> mistakeCountMap = mistakeDao.loadMistakeCountListGroupByChapter(course);
        if (mistakeCountMap == null || childChapters == null) {
            return chapterViewList;
        }


        // Only chapters that have at least one mistake row are fetched to supply code and type for
        // the rollup.
        List<Chapter> chapterCounters = mMtService.getChapterList(mistakeCountMap.keySet().toArray(new Long[]{}));
        if (chapterCounters == null) {
            return chapterViewList;
        }

        for (Chapter chapter : chapterCounters) {
            chapter.setCount(mistakeCountMap.get(chapter.getId()));
        }

        // 统计每个章节相关的错题总数,类型相同且code前缀匹配才算相关;
        chapterViewList = computeCount(childChapters, chapterCounters);
        return chapterViewList;
    }

    /**
     * Passes straight through to the DAO's grouping by mistake count for the course.
     */
    public List<MistakeTimes> loadMistakeCountGroupByTimes(long course) {
        return mistakeDao.loadMistakeCountListGroupByTimes(course);
    }

    /**
     * Mistake rows for one chapter, newest first, turned into decrypted questions. A null from
     * loadQuestions becomes an empty list here.
     */
    public List<Question> loadMistakeQuestions(long chapter) {
        List<Question> questions = new ArrayList<Question>();
        String selection = "chapter =? ";
        String [] selectionArgs = new String[]{String.valueOf(chapter)};
        String orderBy = "update_time DESC";
        List<Mistake> mistakes = mistakeDao.loadList(selection, selectionArgs, orderBy);
        if (mistakes == null) {
            return questions;
        }
        List<String> qIds = new ArrayList<String>();
        for (Mistake m : mistakes) {
            qIds.add(String.valueOf(m.getQuestion()));
        }
        List<Question> rs = loadQuestions(qIds.toArray(new String[] {}));

        if (rs == null) {
            return questions;
        }
        return rs;
    }

    /**
     * Counts 1 and 2 match exactly, while 3 or more is an open bucket: times=2 selects "times =
     * 2", and times=5 selects every question missed 5 or more times. Zero or negative values also
     * take the exact branch.
     */
    public List<Question> loadMistakeQuestionsByTimes(int times) {
        List<Question> questions = new ArrayList<Question>();
        String selection = null;
        // This threshold should match the buckets produced by loadMistakeCountGroupByTimes, or a
        // bucket chosen there may list different questions here.
        if (times <= 2) {
            selection = "times =?";
        } else {
            selection = "times >=?";
        }
        String [] selectionArgs = new String[]{String.valueOf(times)};
        String orderBy = "update_time DESC";
        List<Mistake> mistakes = mistakeDao.loadList(selection, selectionArgs, orderBy);
        if (mistakes == null) {
            return questions;
        }
        List<String> qIds = new ArrayList<String>();
        for (Mistake m : mistakes) {
            qIds.add(String.valueOf(m.getQuestion()));
        }
        List<Question> rs = loadQuestions(qIds.toArray(new String[] {}));
        if (rs == null) {
            return questions;
        }

        return rs;
    }

    /**
     * Passes 0 where loadChapter4Exam passes 1 as the last argument of getChildChapterList2;
     * otherwise the two methods are the same. Every child chapter comes back, including those with
     * no practice, because computeCount2 keeps zero-count entries.
     */
    public List<ChapterView4Practice> loadChapter4Practice(long course, String parentChapterCode, int childLevel) {
        List<ChapterView4Practice> chapterViewList = new ArrayList<>();
        List<Chapter> childChapters = mMtService.getChildChapterList2(course, parentChapterCode, childLevel, 0);
        if (childChapters == null) {
            return chapterViewList;
        }
        Map<Long, PracticeStatistics> practiceStatisticsMap = practiceDao.loadPracticeCountList(course);
        // With no statistics, each child is still returned with completed and correct counts of
        // zero, not an empty list.
        if (practiceStatisticsMap == null || practiceStatisticsMap.size() == 0) {
            return computeCount2(childChapters, new ArrayList<PracticeStatistics>());
        }

        // 根据章节 ID 获取相关的章节列表
        List<Chapter> statisticsChapters   = mMtService.getChapterList(practiceStatisticsMap.keySet().toArray(new Long[]{}));
        if (statisticsChapters == null) {
            return computeCount2(childChapters, new ArrayList<PracticeStatistics>());
        }

        // 数据修正
        List<PracticeStatistics> practiceStatisticsList = new ArrayList<>();

        // Copies id, code and type from the MtService chapter onto each statistics entry, because
        // computeCount2 matches on the entry's chapter code and type.
        for (Chapter chapter : statisticsChapters) {
            long id = chapter.getId();
            PracticeStatistics practiceStatistics = practiceStatisticsMap.get(id);
            practiceStatistics.setChapter(id);
            practiceStatistics.setChapterCode(chapter.getCode());
            practiceStatistics.setChapterType(chapter.getType());

            practiceStatisticsList.add(practiceStatistics);
        }

        // 统计每个章节相关的练习完成数和正确数,类型相同且code前缀匹配才算相关;
        chapterViewList = computeCount2(childChapters, practiceStatisticsList);
        return chapterViewList;
    }

    /**
     * Exam counterpart of loadChapter4Practice; the practice statistics and the rollup are shared,
     * and only the child chapter query differs.
     */
    public List<ChapterView4Practice> loadChapter4Exam(long course, String parentChapterCode, int childLevel) {
        List<ChapterView4Practice> chapterViewList = new ArrayList<>();
        List<Chapter> childChapters = mMtService.getChildChapterList2(course, parentChapterCode, childLevel, 1);
        if (childChapters == null) {
            return chapterViewList;
        }
        Map<Long, PracticeStatistics> practiceStatisticsMap = practiceDao.loadPracticeCountList(course);
        if (practiceStatisticsMap == null || practiceStatisticsMap.size() == 0) {
            return computeCount2(childChapters, new ArrayList<PracticeStatistics>());
        }

        // 根据章节 ID 获取相关的章节列表
        List<Chapter> statisticsChapters   = mMtService.getChapterList(practiceStatisticsMap.keySet().toArray(new Long[]{}));
        if (statisticsChapters == null) {
            return computeCount2(childChapters, new ArrayList<PracticeStatistics>());
        }

        // 数据修正
        List<PracticeStatistics> practiceStatisticsList = new ArrayList<>();

        for (Chapter chapter : statisticsChapters) {
            long id = chapter.getId();
            PracticeStatistics practiceStatistics = practiceStatisticsMap.get(id);
            practiceStatistics.setChapter(id);
            practiceStatistics.setChapterCode(chapter.getCode());
            practiceStatistics.setChapterType(chapter.getType());

            practiceStatisticsList.add(practiceStatistics);
        }

        // 统计每个章节相关的练习完成数和正确数,类型相同且code前缀匹配才算相关;
        chapterViewList = computeCount2(childChapters, practiceStatisticsList);
        return chapterViewList;
    }

    /**
     * All practice rows of one chapter, newest first; returns whatever the DAO returns, including
     * null.
     */
    public List<Practice> loadQuestionPracticeList(long chapter) {
        String selection = "chapter =? ";
        String [] selectionArgs = new String[]{String.valueOf(chapter)};
        String orderBy = "update_time DESC";
        return practiceDao.loadList(selection, selectionArgs, orderBy);
    }

    /**
     * Indexes practice rows by question id. If a question had more than one row, the later put
     * wins, which with newest-first order is the oldest row. A null list gives an empty map.
     */
    public Map<Long, Practice> loadQuestionPracticeMap(long chapter) {
        Map<Long, Practice> practiceMap = new HashMap<>();
        List<Practice> practices = loadQuestionPracticeList(chapter);
        if (practices != null) {
            for (Practice p : practices) {
                practiceMap.put(p.getQuestion(), p);
            }
        }
        return practiceMap;
    }

    /**
     * Deletes by question id alone, so the question's favourite rows in every course and chapter
     * are removed; returns the row count.
     */
    public int removeLocalFavorite(long questionId) {
        String whereClause = "question=?";
        String [] whereArgs = new String[]{String.valueOf(questionId)};
        int rs = favoriteDao.delete(whereClause, whereArgs);
        Log.d(TAG,"delete "+rs+"favorites q="+questionId);
        return rs;
    }

    /**
     * Deletes by question id alone, in every course and chapter, and returns how many mistake rows
     * were removed.
     */
    public int removeLocalMistake(long questionId) {
        String whereClause = "question=?";
        String [] whereArgs = new String[]{String.valueOf(questionId)};
        int rs = mistakeDao.delete(whereClause, whereArgs);
        Log.d(TAG,"delete "+rs+"mistakes q="+questionId);
        return rs;
    }

    /**
     * Clears all practice rows for the chapter, which resets its completed and correct counts in
     * the chapter views to zero.
     */
    public int removeAllPracticeInChapter(long chapter) {
        String whereClause = "chapter=?";
        String [] whereArgs = new String[]{String.valueOf(chapter)};
        int rs = practiceDao.delete(whereClause, whereArgs);
        Log.d(TAG,"delete "+rs+" practice chapter="+chapter);
        return rs;
    }

    /**
     * Toggles a favourite: the lookup uses course, chapter and question, but removal matches on
     * question only. It returns true in every case, even when the insert fails.
     */
    public boolean favoriteOrNot(long course, long chapter, String chapterCode, long question) {
        Favorite favorite = favoriteDao.load(course, chapter, question);
        if (favorite != null) {
            // 存在则删除
            String whereClause = "question=?";
            String[] whereArgs = new String[]{String.valueOf(question)};
            int rs2 = favoriteDao.delete(whereClause, whereArgs);
            Log.d(TAG,"delete "+rs2+"favorites q="+favorite.getQuestion());
        } else {
            // 不存在则新插入
            Favorite fNew = new Favorite();
            fNew.setCourse(course);
            fNew.setChapter(chapter);
            fNew.setChapterCode(chapterCode);
            fNew.setQuestion(question);
            fNew.setUpdatetime(System.currentTimeMillis());
            long rs = favoriteDao.insert(fNew);
            // An insert result of 0 is also logged as an error here, since only values above 0
            // count as success.
            if (rs > 0) {
                Log.d(TAG, "insert a favorites q=" + fNew.getQuestion());
            } else {
                Log.d(TAG, "error was raised when insert a favorites q=" + fNew.getQuestion());
            }
        }

        return true;
    }

    /**
     * Upserts a favourite. An updateTime of -1 means "now"; any other value, such as a time from
     * merged data, is stored as given, so merged records keep their own times.
     */
    public void makeFavorite(long course, long chapter, String chapterCode, long question, long updateTime) {
        Favorite favorite = favoriteDao.load(course, chapter, question);
        if (favorite != null) {
            // 存在则修改
            favorite.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            String whereClause = "course=? AND chapter=? AND question=?";
            String[] whereArgs = new String[]{String.valueOf(course), String.valueOf(chapter), String.valueOf(question)};

            // Update matches the same three keys used by the load above, so only the row that was
            // found is changed.
            int rs2 = favoriteDao.update(favorite, whereClause, whereArgs);
            Log.d(TAG,"update "+rs2+" favorites q="+question);
        } else {
            // 不存在则新插入
            Favorite fNew = new Favorite();
            fNew.setCourse(course);
            fNew.setChapter(chapter);
            fNew.setChapterCode(chapterCode);
            fNew.setQuestion(question);
            fNew.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            long rs = favoriteDao.insert(fNew);
            if (rs > 0) {
                Log.d(TAG,"insert a favorites q="+question);
            } else {
                Log.d(TAG,"error was raised when insert a favorites q="+question);
            }
        }
    }

    /**
     * Records one more wrong answer: an existing row's times goes up by one (2 becomes 3), and a
     * new row starts at 1. updateTime of -1 means the current time.
     */
    public void makeMistake(long course, long chapter, String chapterCode, long question, long updateTime) {
        Mistake mistake = mistakeDao.load(course, chapter, question);
        if (mistake != null) {
            // 存在则修改
            mistake.setTimes(mistake.getTimes()+1); // 错误次数加1
            mistake.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            String whereClause = "course=? AND chapter=? AND question=?";
            String[] whereArgs = new String[]{String.valueOf(course), String.valueOf(chapter), String.valueOf(question)};

            int rs2 = mistakeDao.update(mistake, whereClause, whereArgs);
            Log.d(TAG,"update "+rs2+" mistakes q="+question);
        } else {
            // 不存在则新插入
            Mistake mNew = new Mistake();
            mNew.setCourse(course);
            mNew.setChapter(chapter);
            mNew.setChapterCode(chapterCode);
            mNew.setQuestion(question);
            mNew.setTimes(1); // 第一次错误
            mNew.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            long rs = mistakeDao.insert(mNew);
            if (rs > 0) {
                Log.d(TAG,"insert a mistake q="+question);
            } else {
                Log.d(TAG,"error was raised when insert a mistake q="+question);
            }
        }
    }

    /**
     * Unlike the overload above, sets times to the given value instead of adding one, so merged
     * data replaces the local count rather than adding to it.
     */
    public void makeMistake(long course, long chapter, String chapterCode, long question, int times, long updateTime) {
        Mistake mistake = mistakeDao.load(course, chapter, question);
        if (mistake != null) {
            // 存在则修改
            mistake.setTimes(times);
            mistake.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            String whereClause = "course=? AND chapter=? AND question=?";
            String[] whereArgs = new String[]{String.valueOf(course), String.valueOf(chapter), String.valueOf(question)};

            int rs2 = mistakeDao.update(mistake, whereClause, whereArgs);
            Log.d(TAG,"update "+rs2+" mistakes q="+question);
        } else {
            // 不存在则新插入
            Mistake mNew = new Mistake();
            mNew.setCourse(course);
            mNew.setChapter(chapter);
            mNew.setChapterCode(chapterCode);
            mNew.setQuestion(question);
            mNew.setTimes(times);
            mNew.setUpdatetime(updateTime == -1 ? System.currentTimeMillis() : updateTime);
            long rs = mistakeDao.insert(mNew);
            if (rs > 0) {
                Log.d(TAG,"insert a mistake q="+question);
            } else {
                Log.d(TAG,"error was raised when insert a mistake q="+question);
            }
        }
    }

    /**
     * correct is stored as a boolean: only 1 becomes true, and every other value, including the
     * NONE and WRONG codes, becomes false. updatetime is always set to the current time, so even
     * merged practice rows get the merge time, not their own.
     */
    public void makePractice(long course, long chapter, String chapterCode, long question, int correct, String myAnswer, long answerTime, double myScore) {
        Practice practice = practiceDao.load(course, chapter, question);
        if (practice != null) {
            // 存在则修改
            practice.setCorrect(correct == 1);
            practice.setMyanswer(myAnswer);
            practice.setMyanswerTime(answerTime);
            practice.setMyscore(myScore);
            practice.setUpdatetime(System.currentTimeMillis());
            String whereClause = "course=? AND chapter=? AND question=?";
            String[] whereArgs = new String[] {String.valueOf(course), String.valueOf(chapter), String.valueOf(question)};

            int rs2 = practiceDao.update(practice, whereClause, whereArgs);
            Log.d(TAG, "update " + rs2 + " practices q=" + question);
        } else {
            // 不存在则新插入
            Practice pNew = new Practice();
            pNew.setCourse(course);
            pNew.setChapter(chapter);
            pNew.setChapterCode(chapterCode);
            pNew.setQuestion(question);

            pNew.setCorrect(correct == 1);
            pNew.setMyanswer(myAnswer);
            pNew.setMyanswerTime(answerTime);
            pNew.setMyscore(myScore);
            pNew.setUpdatetime(System.currentTimeMillis());
            long rs = practiceDao.insert(pNew);
            if (rs > 0) {
                Log.d(TAG, "insert a practice q=" + question);
            } else {
                Log.d(TAG, "error was raised when insert a practice q=" + question);
            }
        }
    }

    /**
     * Saves one answer for a practice screen. NONE (skipped) writes nothing; WRONG writes a
     * mistake and a practice row; any other value writes only the practice row. The chapter id
     * comes from the question, but the chapter code comes from the chapter view.
     */
    public void track(QuestionView questionView, ChapterView4Practice chapterView) {

        {
            // === 保存练习纪录
            int correct = questionView.getCorrect();
            String myAnswer = questionView.getMyanswer();
            long answerTime = questionView.getMyanswerTime();
            double myScore = questionView.getMyscore();
            long question = questionView.getId();
            long chapter = questionView.getChapter();
            String chapterCode = chapterView.getCode();
            long course = questionView.getCourse();

            // Skipping without answering must not create a practice row, or the question would
            // count as completed in computeCount2.
            if (QuestionView.NONE == correct) {
                // 跳转到下一题，但没有答题
            } else {
                if (QuestionView.WRONG == correct) {
                    // 保存错题
                    makeMistake(course, chapter, chapterCode, question, answerTime);
                } else {
                    // 回答正确的不保存
                }

                // 保存练习纪录
                makePractice(course, chapter, chapterCode, question, correct, myAnswer, answerTime, myScore);
            }
        }
    }

    /**
     * Same rules as track, but both chapter id and code come from the Chapter argument, so the
     * rows are filed under that chapter even if the question belongs to another.
     */
    public void track2(QuestionView questionView, Chapter chapter) {

        {
            // === 保存练习纪录
            int correct = questionView.getCorrect();
            String myAnswer = questionView.getMyanswer();
            long answerTime = questionView.getMyanswerTime();
            double myScore = questionView.getMyscore();
            long question = questionView.getId();
            long chapterId = chapter.getId();
            String chapterCode = chapter.getCode();
            long course = questionView.getCourse();

            if (QuestionView.NONE == correct) {
                // 跳转到下一题，但没有答题
            } else {
                if (QuestionView.WRONG == correct) {
                    // 保存错题
                    makeMistake(course, chapterId, chapterCode, question, answerTime);
                } else {
                    // 回答正确的不保存
                }

                // 保存练习纪录
                makePractice(course, chapterId, chapterCode, question, correct, myAnswer, answerTime, myScore);
            }
        }
    }



    /**
     * Same rules as track, but takes only a chapter id. The Chapter is fetched from MtService only
     * when an answer exists, to supply the code the rows need, and the first element of the result
     * is used.
     */
    public void track(QuestionView questionView, long chapterId) {

        {
            // === 保存练习纪录
            int correct = questionView.getCorrect();
            String myAnswer = questionView.getMyanswer();
            long answerTime = questionView.getMyanswerTime();
            double myScore = questionView.getMyscore();
            long question = questionView.getId();

            long course = questionView.getCourse();

            if (QuestionView.NONE == correct) {
                // 跳转到下一题，但没有答题
            } else {
                List<Chapter> chapters = mMtService.getChapterList(new Long[] {chapterId});
                Chapter chapter = chapters.get(0);
                String chapterCode = chapter.getCode();

                if (QuestionView.WRONG == correct) {
                    // 保存错题
                    makeMistake(course, chapterId, chapterCode, question, answerTime);
                } else {
                    // 回答正确的不保存
                }

                // 保存练习纪录
                makePractice(course, chapterId, chapterCode, question, correct, myAnswer, answerTime, myScore);
            }
        }
    }

    /**
     * Applies records from another source one by one. Each write has its own try/catch, so a
     * failure is logged and the loop moves on to the next write and record. A favourite flag only
     * adds or refreshes a favourite and never removes one; NONE skips the mistake and practice
     * writes.
     */
    public void merge(long course, List<PracticeData> others) {
        if (others == null || others.size() == 0) {
            return;
        }

        for (PracticeData data : others) {
            long chapter = data.getChapter();
            String chapterCode = data.getChapterCode();
            long question = data.getQuestion();
            int correct =  data.getCorrect();
            int favorite = data.getFavorite();
            String myAnswers = data.getMyAnswers();
            double myScore = data.getMyScore();
            int wrongTimes = data.getWrongTimes();
            long myAnswerTime = data.getMyAnswerTime();
            long updateTime = data.getUpdateTime();

            if (PracticeData.FAVORITE == favorite) {
                try {
                    makeFavorite(course, chapter, chapterCode, question, updateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "makeFavorite failed.["+course+","+ chapterCode+","+question+","+ updateTime +"]");
                }
            }
            if (PracticeData.NONE != correct) {
                if (PracticeData.WRONG == correct) {
                    // 保存错题
                    try {
                        // Uses the absolute-count overload, so the merged wrongTimes replaces the
                        // local count instead of adding to it.
                        makeMistake(course, chapter, chapterCode, question, wrongTimes, updateTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "makeMistake failed.["+course+","+ chapterCode+","+question+","+ wrongTimes+","+ updateTime +"]");
                    }
                } else {
                    // 回答正确的不保存
                }
                // 保存练习纪录
                try {
                    makePractice(course, chapter, chapterCode, question, correct, myAnswers, myAnswerTime, myScore);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "makePractice failed.["+course+","+ chapterCode+","+question+","+ correct+","+ myAnswers+","+ myAnswerTime +","+ myScore+"]");
                }
            }
        }
    }

    /**
     * Flattens the three tables for one course into one PracticeData per question id. Practice
     * rows go in first, then mistakes and favourites either enrich an existing entry or add a new
     * one, keeping the later update time. Example: practice at 100, mistake at 150 (times 2) and
     * favourite at 120 give one entry with RIGHT or WRONG from the practice, wrongTimes 2,
     * FAVORITE and updateTime 150.
     */
    public Collection<PracticeData> getPracticeData(long course) {
        // 读取收藏列表
        String selection = "course =? ";
        String [] selectionArgs = new String[]{String.valueOf(course)};
        List<Favorite> favorites = favoriteDao.loadList(selection, selectionArgs, null);

        // 读取错题列表
        selection = "course =? ";
        selectionArgs = new String[]{String.valueOf(course)};
        List<Mistake> mistakes = mistakeDao.loadList(selection, selectionArgs, null);

        // 读取练习记录
        selection = "course =? ";
        selectionArgs = new String[]{String.valueOf(course)};
        List<Practice> practices = practiceDao.loadList(selection, selectionArgs, null);

        // 数据合并
        Map<Long, PracticeData> dataMap = new HashMap<>();
        if (practices == null) {
            practices = new ArrayList<>();
        }
        for (Practice practice : practices) {
            PracticeData data = new PracticeData();

            data.setChapter(practice.getChapter());
            data.setChapterCode(practice.getChapterCode());
            data.setQuestion(practice.getQuestion());
            data.setCorrect(practice.isCorrect() ? PracticeData.RIGHT : PracticeData.WRONG);
            // -1 marks "not favourited"; only the favourite loop below sets PracticeData.FAVORITE.
            data.setFavorite(-1);
            data.setMyAnswers(practice.getMyanswer());
            data.setMyScore(practice.getMyscore());
            // Starts at 0 and is replaced by the mistake count below if a mistake row exists for
            // the question.
            data.setWrongTimes(0);
            data.setMyAnswerTime(practice.getMyanswerTime());
            data.setUpdateTime(practice.getUpdatetime());

            dataMap.put(practice.getQuestion(), data);
        }

        if (mistakes == null) {
            mistakes = new ArrayList<Mistake>();
        }
        for (Mistake mistake : mistakes) {
            long question = mistake.getQuestion();
            if (dataMap.containsKey(question)) {
                PracticeData data = dataMap.get(question);
                long ut1 = mistake.getUpdatetime();
                long ut2 = data.getUpdateTime();
                // The practice row's own correct flag is kept; only the wrong count and the later
                // update time come from the mistake.
                data.setWrongTimes(mistake.getTimes());
                data.setUpdateTime(ut1 > ut2 ? ut1 : ut2);
            } else {
                PracticeData data = new PracticeData();

                data.setChapter(mistake.getChapter());
                data.setChapterCode(mistake.getChapterCode());
                data.setQuestion(question);
                data.setCorrect(PracticeData.WRONG);
                data.setFavorite(-1);
                data.setMyAnswers(null);
                data.setMyScore(0);
                data.setWrongTimes(mistake.getTimes());
                // With no practice row, the mistake's update time stands in for the answer time,
                // matching how track stamps mistakes with the answer time.
                data.setMyAnswerTime(mistake.getUpdatetime());
                data.setUpdateTime(mistake.getUpdatetime());

                dataMap.put(question, data);
            }
        }

        if (favorites == null) {
            favorites = new ArrayList<Favorite>();
        }
        for (Favorite favorite : favorites) {
            long question = favorite.getQuestion();
            if (dataMap.containsKey(question)) {
                PracticeData data = dataMap.get(question);
                long ut1 = favorite.getUpdatetime();
                long ut2 = data.getUpdateTime();
                data.setFavorite(PracticeData.FAVORITE);
                data.setUpdateTime(ut1 > ut2 ? ut1 : ut2);
            } else {
                PracticeData data = new PracticeData();

                data.setChapter(favorite.getChapter());
                data.setChapterCode(favorite.getChapterCode());
                data.setQuestion(favorite.getQuestion());
                // A question that is only favourited carries NONE, so merge on the other side
                // writes no mistake or practice for it.
                data.setCorrect(PracticeData.NONE);
                data.setFavorite(PracticeData.FAVORITE);
                data.setMyAnswers(null);
                data.setMyScore(0);
                data.setWrongTimes(0);
                // -1 here means no answer time exists for a question that was only favourited.
                data.setMyAnswerTime(-1);
                data.setUpdateTime(favorite.getUpdatetime());

                dataMap.put(question, data);
            }
        }

        // Returns the map's values view, one entry per distinct question id, in no defined order.
        return dataMap.values();
    }

    /**
     * Asks the DAO for up to limit recently practised chapters and returns their Chapter objects;
     * the result is never null. The order of the result is set by MtService, not by recency in the
     * keys.
     */
    public List<Chapter> loadChapter4Recent(long course, int limit) {
        List<Chapter> chapterList = new ArrayList<>();
        Map<Long, Chapter> recentChapterMap = practiceDao.loadPracticeChapterLimit(course, limit);
        if (recentChapterMap == null) {
            return chapterList;
        }
        chapterList = mMtService.getChapterList(recentChapterMap.keySet().toArray(new Long[]{}));
        if (chapterList == null) {
            chapterList = new ArrayList<>();
        }
        return chapterList;
    }

    /**
     * Builds view objects for every question in the chapter and fills in the answer state from
     * that chapter's practice rows. Returns null, not an empty list, when MtService returns null.
     */
    public List<QuestionView> loadQuestionWithPracticeRecord(long chapter) {
        List<Question> questions = mMtService.getQuestionList(chapter);
        if (questions == null) {
            return null;
        }
        Map<Long, Practice> practiceMap = loadQuestionPracticeMap(chapter);
        List<QuestionView> questionViews = new ArrayList<>();
        for (Question q : questions) {
            QuestionView qv = new QuestionView();

            // 原始数据解密
            long id   = q.getId();
            String title = q.getTitle();
            String options = q.getQuestion();
            String description = q.getDescription();
            // Empty fields become "" instead of being decrypted. If one decrypt throws, the fields
            // already done stay plain and the rest stay as stored: title decrypted and options
            // failing leaves options and description encrypted.
            try {
                title = StringUtils.isEmpty(title) ? "" : DES.decryptDES(title);
                options = StringUtils.isEmpty(options) ? "" : DES.decryptDES(options);
                description = StringUtils.isEmpty(description) ? "" : DES.decryptDES(description);
            } catch (Exception e) {
                e.printStackTrace();
            }

            qv.setId(id);
            qv.setType(q.getType());
            qv.setTitle(title);
            qv.setQuestion(options);
            qv.setDescription(description);
            qv.setAnswer(q.getAnswer());
            qv.setAnswerCount(q.getAnswerCount());

            qv.setChapter(q.getChapter());
            qv.setChapterType(q.getChapterType());
            qv.setCourse(q.getCourse());
            qv.setMytype(q.getMytype());
            qv.setScore(q.getScore());
            qv.setStopped(q.isStopped());
            qv.setUindex(q.getUindex());

            // Questions without a practice row keep QuestionView's default answer state, which the
            // track methods treat as no answer.
            if (practiceMap.containsKey(q.getId())) {
                Practice p = practiceMap.get(q.getId());
                qv.setCorrect(p.isCorrect() ? QuestionView.RIGHT : QuestionView.WRONG);
                qv.setMyanswer(p.getMyanswer());
                qv.setMyanswerTime(p.getMyanswerTime());
                qv.setMyscore(p.getMyscore());
            }
            questionViews.add(qv);
        }

        return questionViews;
    }

    /**
     * Same conversion as loadQuestionWithPracticeRecord without the practice lookup, so every view
     * starts with no answer state.
     */
    public List<QuestionView> loadQuestionWithOutPracticeRecord(long chapter) {
        List<Question> questions = mMtService.getQuestionList(chapter);
        if (questions == null) {
            return null;
        }
        List<QuestionView> questionViews = new ArrayList<>();
        for (Question q : questions) {
            QuestionView qv = new QuestionView();
            // 原始数据解密
            long id   = q.getId();
            String title = q.getTitle();
            String options = q.getQuestion();
            String description = q.getDescription();
            try {
                title = StringUtils.isEmpty(title) ? "" : DES.decryptDES(title);
                options = StringUtils.isEmpty(options) ? "" : DES.decryptDES(options);
                description = StringUtils.isEmpty(description) ? "" : DES.decryptDES(description);
            } catch (Exception e) {
                e.printStackTrace();
            }

            qv.setId(id);
            qv.setType(q.getType());
            qv.setTitle(title);
            qv.setQuestion(options);
            qv.setDescription(description);
            qv.setAnswer(q.getAnswer());
            qv.setAnswerCount(q.getAnswerCount());

            qv.setChapter(q.getChapter());
            qv.setChapterType(q.getChapterType());
            qv.setCourse(q.getCourse());
            qv.setMytype(q.getMytype());
            qv.setScore(q.getScore());
            qv.setStopped(q.isStopped());
            qv.setUindex(q.getUindex());

            questionViews.add(qv);
        }
        return questionViews;
    }

    /**
     * Compares each child with every counted chapter (children × counters checks). A child gets
     * the sum of counts from chapters of the same type whose code starts with the child's code.
     * Children with a total of 0 are left out, so the list shows only branches that have
     * favourites or mistakes.
     */
    private List<ChapterView4Favorite> computeCount(List<Chapter> childChapters, List<Chapter> chapterCounters) {
        ArrayList<ChapterView4Favorite> chapterViewList = new ArrayList<>();

        // 计算每个章节相关的题目总数
        // 简单粗暴的匹配," 遍历 "
        int len = childChapters.size();
        for (int i=0; i<len; i++) {
            Chapter childChapter = childChapters.get(i);
            String code = childChapter.getCode();
            int type    = childChapter.getType();

            int total = 0;
            int size = chapterCounters.size();
            for (int j=0; j<size; j++) {
                Chapter     chapterCounter = chapterCounters.get(j);
                String      leafCode = chapterCounter.getCode();
                int         leafType = chapterCounter.getType();
                int         count    = chapterCounter.getCount();
                // code 以子章节 code 开头且类型相同
                if (leafCode.indexOf(code) == 0 && leafType == type) {
                    total += count;
                }
            }

            if (total > 0)
            {
                // 满足条件, 保存到  chapterViewList
                ChapterView4Favorite chapterView = new ChapterView4Favorite();
                chapterView.setId(childChapter.getId());
                chapterView.setCode(childChapter.getCode());
                chapterView.setName(childChapter.getName());
                chapterView.setLevel(childChapter.getLevel());
                chapterView.setLeaf(childChapter.isLeaf());
                chapterView.setCount(total);

                chapterViewList.add(chapterView);
            }
        }
        return chapterViewList;
    }

    /**
     * Same prefix-and-type rollup as computeCount, but sums completed and correct counts from the
     * statistics entries. Every child is kept even at zero, because practice screens list all
     * chapters. A null statistics list is treated as empty.
     */
    private List<ChapterView4Practice> computeCount2(List<Chapter> childChapters, List<PracticeStatistics> practiceStatisticsList) {
        if (practiceStatisticsList == null) {
            practiceStatisticsList = new ArrayList<>();
        }
        ArrayList<ChapterView4Practice> chapterViewList = new ArrayList<>();

        // 计算每个章节相关的练习完成数和正确数
        // 简单粗暴的匹配," 遍历 "
        int len = childChapters.size();
        for (int i=0; i<len; i++) {
            Chapter childChapter = childChapters.get(i);
            String code = childChapter.getCode();
            int type    = childChapter.getType();

            int completedTotal = 0;
            int correctTotal = 0;

            int size = practiceStatisticsList.size();
            for (int j=0; j<size; j++) {
                PracticeStatistics ps   = practiceStatisticsList.get(j);
                String      leafCode = ps.getChapterCode();
                int         leafType = ps.getChapterType();
                // code 以子章节 code 开头且类型相同
                if (leafCode.indexOf(code) == 0 && leafType == type) {
                    completedTotal += ps.getCompletedCount();
                    correctTotal += ps.getCorrectCount();
                }
            }

            {
                // 保存到  chapterViewList
                ChapterView4Practice chapterView = new ChapterView4Practice();
                chapterView.setId(childChapter.getId());
                chapterView.setCode(childChapter.getCode());
                chapterView.setName(childChapter.getName());
                chapterView.setLevel(childChapter.getLevel());
                chapterView.setLeaf(childChapter.isLeaf());
                // count comes from the child chapter itself, not from the rollup, so it keeps
                // whatever total MtService supplied for that chapter.
                chapterView.setCount(childChapter.getCount());
                chapterView.setLimitTime(childChapter.getLimitTime());
                chapterView.setTrial(childChapter.isTrial());
                chapterView.setType(childChapter.getType());

                chapterView.setCompletedCount(completedTotal);
                chapterView.setCompletedCorrectCount(correctTotal);

                chapterViewList.add(chapterView);
            }
        }
        return chapterViewList;
    }

    /**
     * Fetches questions by id and decrypts title, options and description in place on the returned
     * objects. The three setters run only after all three decrypts succeed, so a failure leaves
     * that question's fields unchanged instead of half-decrypted. A null from MtService is
     * returned as null.
     */
    public List<Question> loadQuestions(String[] ids) {
        List<Question> questions = mMtService.getQuestionList(ids);

        if (questions != null) {
            for (Question question : questions) {
                // 原始数据解密
                String title = question.getTitle();
                String options = question.getQuestion();
                String description = question.getDescription();
                try {
                    title = StringUtils.isEmpty(title) ? "" : DES.decryptDES(title);
                    options = StringUtils.isEmpty(options) ? "" : DES.decryptDES(options);
                    description = StringUtils.isEmpty(description) ? "" : DES.decryptDES(description);

                    question.setTitle(title);
                    question.setQuestion(options);
                    question.setDescription(description);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return questions;
    }

}
