package com.cylefen.meiti.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.cylefen.meiti.App;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.dao.FavoriteDao;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.model.Course4Update;
import com.cylefen.meiti.model.MistakeTimes;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.QuestionView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cylefen.meiti.MeitiTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The course bank in course_data_<id>.db and the user's answers in the user database. */
@RunWith(MeitiTestRunner.class)
public class CourseDataTest {

    private static final long COURSE = 7;

    private Context context;
    private MtService mtService;
    private UserDataService userData;

    @Before
    public void importBank() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        Gson gson = new GsonBuilder().create();
        mtService = new MtService(App.getCourseSQLiteOpenHelper(context, COURSE));
        // as CourseDownloadActivity2 imports the unzipped bank: outlines, chapters, then questions
        mtService.import2db(write(dir, "outlines.json", "[{id:1,code:'01',name:'大纲',course:7,type:1,content:'内容',level:0,leaf:true}]"), gson, 0);
        mtService.import2db(write(dir, "chapters.json", "[{id:10,code:'01',name:'第一章',course:7,type:0,level:0,leaf:false,count:2},"
                + "{id:11,code:'0101',name:'第一节',course:7,type:0,trial:true,level:1,leaf:true,count:2}]"), gson, 1);
        mtService.import2db(write(dir, "questions.json", "[" + question(100, "1+1=?", "A.1 B.2", "B", 1) + ","
                + question(101, "2+2=?", "A.4 B.5", "A", 2) + "]"), gson, 2);
        userData = new UserDataService(App.getUserSQLiteOpenHelper(context), mtService);
    }

    @Test
    public void importedBankReadsBackDecrypted() {
        List<Chapter> children = mtService.getChildChapterList2(COURSE, "01", 1);
        assertEquals(1, children.size());
        assertEquals("第一节", children.get(0).getName());
        assertTrue(children.get(0).isTrial());

        List<QuestionView> questions = userData.loadQuestionWithPracticeRecord(11);
        assertEquals(2, questions.size());
        assertEquals("1+1=?", questions.get(0).getTitle());
        assertEquals("A.1 B.2", questions.get(0).getQuestion());
        assertEquals("解析100", questions.get(0).getDescription());
        assertEquals("B", questions.get(0).getAnswer());
        assertEquals(1, mtService.getCourseOutlineList(COURSE).size());
    }

    @Test
    public void changeSetUpdatesAddsAndDeletesRows() {
        Course4Update update = new GsonBuilder().create().fromJson("{course:7,response_time:99,questions:["
                + question(100, "1+2=?", "A.3 B.2", "A", 1) + ","
                + question(102, "3+3=?", "A.6 B.7", "A", 3) + ","
                + "{id:101,stopped:true}]}", Course4Update.class);
        mtService.mergeChapter(update.getChapters());
        mtService.mergeOutline(update.getOutlines());
        mtService.mergeQuestion(update.getQuestions());

        List<QuestionView> questions = userData.loadQuestionWithPracticeRecord(11);
        assertEquals(2, questions.size());
        assertEquals("1+2=?", questions.get(0).getTitle());
        assertEquals("A", questions.get(0).getAnswer());
        assertEquals(102, questions.get(1).getId());
        assertEquals("3+3=?", questions.get(1).getTitle());
    }

    @Test
    public void answersAreTrackedAndMistakesCounted() {
        Chapter chapter = mtService.getChapterList(new Long[]{11L}).get(0);
        List<QuestionView> questions = userData.loadQuestionWithPracticeRecord(11);
        QuestionView right = questions.get(0);
        right.setCorrect(QuestionView.RIGHT);
        right.setMyanswer("B");
        userData.track2(right, chapter);
        QuestionView wrong = questions.get(1);
        wrong.setCorrect(QuestionView.WRONG);
        wrong.setMyanswer("B");
        userData.track2(wrong, chapter);
        userData.track2(wrong, chapter);

        questions = userData.loadQuestionWithPracticeRecord(11);
        assertEquals(QuestionView.RIGHT, questions.get(0).getCorrect());
        assertEquals(QuestionView.WRONG, questions.get(1).getCorrect());
        assertEquals("B", questions.get(1).getMyanswer());

        List<MistakeTimes> times = userData.loadMistakeCountGroupByTimes(COURSE);
        assertEquals(0, times.get(0).getCount());
        assertEquals(1, times.get(1).getCount());
        List<Question> twice = userData.loadMistakeQuestionsByTimes(2);
        assertEquals(101, twice.get(0).getId());

        List<ChapterView4Practice> tree = userData.loadChapter4Practice(COURSE, "01", 1);
        assertEquals(2, tree.get(0).getCompletedCount());
    }

    @Test
    public void favouriteTogglesAndActivationNeedsARow() {
        assertFalse(userData.isFavoriteQuestion(COURSE, 11, 100));
        userData.favoriteOrNot(COURSE, 11, "0101", 100);
        assertTrue(userData.isFavoriteQuestion(COURSE, 11, 100));
        userData.favoriteOrNot(COURSE, 11, "0101", 100);
        assertFalse(userData.isFavoriteQuestion(COURSE, 11, 100));

        assertFalse(userData.isActiveCourse(1, COURSE));
        userData.saveActivateCourse(COURSE, 1, "CODE");
        assertTrue(userData.isActiveCourse(1, COURSE));
        assertFalse(userData.isActiveCourse(2, COURSE));
    }

    @Test
    public void userDatabaseHasItsUniqueIndexesAndEndsAFailedBatch() {
        SQLiteDatabase db = App.getUserSQLiteOpenHelper(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='index' AND name LIKE '%_uindex_question'", null);
        c.moveToFirst();
        assertEquals(3, c.getInt(0));
        c.close();

        FavoriteDao dao = new FavoriteDao(App.getUserSQLiteOpenHelper(context));
        assertFalse(dao.execSQLInTransaction(new String[]{"DELETE FROM user_data_favorite", "DELETE FROM no_such_table"}));
        assertFalse(db.inTransaction());
    }

    @Test
    public void courseDatabaseIsNamedByPlainIdAndStaysOpenAfterTheSwitch() {
        SQLiteOpenHelper helper = App.getCourseSQLiteOpenHelper(context, 1000);
        assertEquals("course_data_1000.db", helper.getDatabaseName());
        SQLiteDatabase db = helper.getReadableDatabase();
        assertTrue(DbManager.getInstance(context).getCourseSQLiteOpenHelper() == helper);
        assertTrue(db.isOpen());
    }

    private static String question(long id, String title, String options, String answer, int uindex) throws RuntimeException {
        return "{id:" + id + ",type:0,title:'" + encrypt(title) + "',question:'" + encrypt(options) + "',answer:'" + answer
                + "',description:'" + encrypt("解析" + id) + "',uindex:" + uindex + ",answerCount:2,score:1,mytype:'',course:7,chapter:11,chapterType:0}";
    }

    /** encrypts as the bank ships its question texts (util.DES decrypts them) */
    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("cylefen8".getBytes("UTF-8"))));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static File write(File dir, String name, String json) throws Exception {
        File file = new File(dir, name);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write(json);
        }
        return file;
    }
}
