package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.MyNote;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static com.cylefen.meiti.TestSupport.COURSE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My notes on the course, paged from the server, edited and deleted in the list; a note opens its question. */
@RunWith(MeitiTestRunner.class)
public class MyNoteActivity2Test {

    private Application app;
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.importBank(app);
        user = TestSupport.login(app);
    }

    @Test
    public void notesAreListedEditedDeletedAndOpenTheirQuestion() throws Exception {
        save(3001, "第一条笔记");
        save(3002, "第二条笔记");

        MyNoteActivity2 screen = Robolectric.buildActivity(MyNoteActivity2.class).setup().get();
        final ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getCount() == 2);
        MyNote newest = (MyNote) list.getItemAtPosition(0);
        assertEquals("第二条笔记", text(row(list, 0), R.id.item_note_note));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.valueOf(newest.getNoteDate()))),
                text(row(list, 0), R.id.item_note_time));

        row(list, 0).findViewById(R.id.item_note_edit).performClick();
        View editing = row(list, 0);
        assertEquals(View.VISIBLE, editing.findViewById(R.id.item_note_inputwrapper).getVisibility());
        ((EditText) editing.findViewById(R.id.item_note_input)).setText("");
        editing.findViewById(R.id.item_note_inputok).performClick();
        assertEquals(app.getString(R.string.note_write_require_content), ShadowToast.getTextOfLatestToast());
        ((EditText) editing.findViewById(R.id.item_note_input)).setText("改过的笔记");
        editing.findViewById(R.id.item_note_inputok).performClick();
        confirm("修改成功");
        assertEquals("改过的笔记", text(row(list, 0), R.id.item_note_note));

        row(list, 1).findViewById(R.id.item_note_del).performClick();
        confirm("删除成功");
        assertEquals(1, list.getCount());
        JSONArray kept = new JSONObject(TestSupport.server("api/note/v2/course/" + COURSE + "/user/" + user.getId(), "{}")).getJSONArray("pageContent");
        assertEquals(1, kept.length());
        assertEquals("改过的笔记", kept.getJSONObject(0).getString("noteText"));

        list.performItemClick(null, 0, 0);
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        QuestionViewPagerAdapter pages = (QuestionViewPagerAdapter) ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter();
        assertEquals(1, pages.getCount());
        assertEquals(3002, pages.getItem(0).getId());
        assertEquals("下列各项中，属于会计基本假设的有（　）。", text(detail.findViewById(R.id.view_pager), R.id.question_title));
    }

    @Test
    public void moreNotesLoadAfterARefreshThoughTheLastPageWasReached() throws Exception {
        save(3001, "笔记3001");
        MyNoteActivity2 screen = Robolectric.buildActivity(MyNoteActivity2.class).setup().get();
        final ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getCount() == 1);
        RefreshLayout layout = screen.findViewById(R.id.refresh_layout);
        layout.autoLoadmore(); // a single page: no more data
        shadowOf(Looper.getMainLooper()).idle();

        for (long question = 3002; question <= 3010; question++) {
            save(question, "笔记" + question);
        }
        layout.autoRefresh(); // the first page of 8, then the rest
        TestSupport.waitFor(() -> list.getCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        layout.autoLoadmore();
        TestSupport.waitFor(() -> list.getCount() == 10);
    }

    /** the user's note on that question, written through the server */
    private void save(long question, String text) throws Exception {
        TestSupport.server("api/note/v2/save", "{\"userName\":\"" + user.getName() + "\",\"question\":" + question + ",\"noteText\":\"" + text + "\"}");
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** answers the confirmation with OK and waits for the server's answer */
    private static void confirm(final String toast) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }
}
