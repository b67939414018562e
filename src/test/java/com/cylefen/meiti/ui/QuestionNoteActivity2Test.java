package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.Note2;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.ui.adapter.QuestionNoteAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes on a question: the list pages from the server, a note is written, liked and unliked. */
@RunWith(MeitiTestRunner.class)
public class QuestionNoteActivity2Test {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        TestSupport.importBank(context);
    }

    @Test
    public void notesPageAndAreWrittenAndLiked() throws Exception {
        for (int i = 0; i < 9; i++) { // nine readers noted question 3001 already: more than a page
            User reader = new Gson().fromJson(TestSupport.server("admin/user", "{\"password\":\"secret1\"}"), User.class);
            TestSupport.server("api/note/v2/save", "{\"question\":3001,\"userName\":\"" + reader.getName() + "\",\"noteText\":\"笔记" + i + "\"}");
        }
        ViewPager pager = PracticeQuestionTest.openChapter(0).get().findViewById(R.id.view_pager);
        View page = PracticeQuestionTest.page(pager, 0);
        PracticeQuestionTest.option(page, "A").performClick();
        page.findViewById(R.id.question_notes_view).performClick(); // the notes row under the answered question
        Intent notes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(3001, notes.getLongExtra("question", 0));

        QuestionNoteActivity2 guest = open(notes);
        guest.findViewById(R.id.action_btn).performClick();
        assertEquals(context.getString(R.string.note_write_require_login), ShadowToast.getTextOfLatestToast());
        final ListView guestList = guest.findViewById(R.id.list);
        ((com.scwang.smartrefresh.layout.api.RefreshLayout) guest.findViewById(R.id.refresh_layout)).autoLoadmore();
        TestSupport.waitFor(() -> guestList.getAdapter().getCount() > 8);

        User me = TestSupport.login(context);
        QuestionNoteActivity2 screen = open(notes);
        screen.findViewById(R.id.action_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View ok = dialog.findViewById(R.id.dialog_input_ok);
        assertEquals("0/500", ((TextView) dialog.findViewById(R.id.dialog_input_tips)).getText().toString());
        assertFalse(ok.isEnabled()); // empty: refused
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText("核算与监督是基本职能");
        assertTrue(ok.isEnabled());
        ok.performClick();
        TestSupport.waitFor(() -> context.getString(R.string.note_write_my_note_succeed).equals(ShadowToast.getTextOfLatestToast()));
        JsonElement mine = JsonParser.parseString(TestSupport.server("api/note/v2/question/3001/user/" + me.getId(), "{}"));
        assertEquals("核算与监督是基本职能", mine.getAsJsonObject().get("noteText").getAsString());

        final ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> "核算与监督是基本职能".equals(((QuestionNoteAdapter) list.getAdapter()).getItem(0).getNoteText())); // reloaded with it
        shadowOf(list).populateItems();
        Note2 note = ((QuestionNoteAdapter) list.getAdapter()).getItem(0);
        final String likes = String.valueOf(note.getLikeCount());
        final String liked = String.valueOf(note.getLikeCount() + 1);
        list.getChildAt(0).findViewById(R.id.item_practise_node_like_button).performClick();
        TestSupport.waitFor(() -> liked.equals(likeCount(list))); // shown once the server has it
        assertTrue(likedByMe(note.getId(), me.getId()));
        list.getChildAt(0).findViewById(R.id.item_practise_node_like_button).performClick();
        TestSupport.waitFor(() -> likes.equals(likeCount(list)));
        assertFalse(likedByMe(note.getId(), me.getId()));
    }

    private static String likeCount(ListView list) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(R.id.item_practise_node_like_count)).getText().toString();
    }

    private static QuestionNoteActivity2 open(Intent intent) throws Exception {
        final QuestionNoteActivity2 screen = Robolectric.buildActivity(QuestionNoteActivity2.class, intent).setup().get();
        TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount() == 8);
        return screen;
    }

    private static boolean likedByMe(long note, long me) throws Exception {
        String page = TestSupport.server("api/note/v2/question/3001?u=" + me, "{\"pageIndex\":0,\"pageSize\":100}");
        for (JsonElement n : JsonParser.parseString(page).getAsJsonObject().getAsJsonArray("pageContent")) {
            if (n.getAsJsonObject().get("id").getAsLong() == note) {
                return n.getAsJsonObject().get("like").getAsBoolean();
            }
        }
        throw new AssertionError("no note " + note);
    }
}
