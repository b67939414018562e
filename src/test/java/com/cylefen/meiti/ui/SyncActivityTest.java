package com.cylefen.meiti.ui;

import android.app.Application;
import android.content.Context;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.cylefen.meiti.TestSupport.COURSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** This course's practice records, favourites and mistakes uploaded, and brought back on a fresh install. */
@RunWith(MeitiTestRunner.class)
public class SyncActivityTest {

    @Test
    public void uploadThenDownloadOnAFreshInstallBringsThePracticeBack() throws Exception {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importBank(app);
        User user = TestSupport.login(app);
        TestSupport.activate(app, user.getId());
        syncClick(R.id.sync_up, "没有可上传的数据");

        UserDataService data = userData(app);
        Chapter chapter = new MtService(App.getCourseSQLiteOpenHelper(app, COURSE)).getChapterList(new Long[]{1002L}).get(0);
        List<QuestionView> questions = data.loadQuestionWithPracticeRecord(1002);
        QuestionView right = questions.get(0), wrong = questions.get(1);
        right.setCorrect(QuestionView.RIGHT);
        right.setMyanswer("A");
        data.track2(right, chapter);
        wrong.setCorrect(QuestionView.WRONG);
        wrong.setMyanswer("AB");
        data.track2(wrong, chapter);
        data.track2(wrong, chapter);
        data.favoriteOrNot(COURSE, 1002, "0101", questions.get(2).getId());
        syncClick(R.id.sync_up, "数据上传完成");

        // a fresh install: no databases, no settings; the user signs in again
        App.getUserSQLiteOpenHelper(app).close();
        App.getCourseSQLiteOpenHelper(app, COURSE).close();
        TestSupport.resetSingletons();
        for (String db : app.databaseList()) app.deleteDatabase(db);
        for (String prefs : new String[]{"meiti", "meiti_token"}) app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.importBank(app);
        App.saveLoginUser(app, user);
        TokenPersistent.saveToken(app, user.getUserToken());
        TestSupport.activate(app, user.getId());
        data = userData(app);
        assertFalse(data.isFavoriteQuestion(COURSE, 1002, questions.get(2).getId()));

        syncClick(R.id.sync_down, "数据下载完成");
        questions = data.loadQuestionWithPracticeRecord(1002);
        assertEquals(QuestionView.RIGHT, questions.get(0).getCorrect());
        assertEquals(QuestionView.WRONG, questions.get(1).getCorrect());
        assertEquals("AB", questions.get(1).getMyanswer());
        assertTrue(data.isFavoriteQuestion(COURSE, 1002, questions.get(2).getId()));
        assertEquals(1, data.loadMistakeCountGroupByTimes(COURSE).get(1).getCount()); // wrong twice
    }

    private static UserDataService userData(Context context) {
        return new UserDataService(App.getUserSQLiteOpenHelper(context), new MtService(App.getCourseSQLiteOpenHelper(context, COURSE)));
    }

    private static void syncClick(int button, final String toast) throws Exception {
        Robolectric.buildActivity(SyncActivity.class).setup().get().findViewById(button).performClick();
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
