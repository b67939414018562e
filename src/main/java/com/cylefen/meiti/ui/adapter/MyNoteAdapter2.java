/*
 * Adapter for the user's notes that also edits and deletes them through the server. Each row shows
 * the question title, note text and time. mEditPosition marks the one row that shows an input box
 * instead; the edit button sets it, and cancel, a dialog's cancel, reset() or a successful request
 * clear it. Saving and deleting first ask for confirmation in a dialog, then post a JSON body with
 * AQuery and show a progress indicator until the callback. On a true "result" they update mItems
 * and refresh the list.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.MyNote;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.JSONResult;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNoteAdapter2 extends MyListAdapter<MyNote> {

    /**
     * Endpoints for saving an edited note and for deleting one, both relative to App.API_URI.
     */
    private static final String NOTE_SUBMIT = Uri.withAppendedPath(App.API_URI, "note/v2/save").toString();
    private static final String NOTE_DELETE = Uri.withAppendedPath(App.API_URI, "note/v2/del").toString();
    /**
     * Shows note times to the minute, without seconds.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Position of the row in edit mode; -1 means none, so every row shows its note text.
	 */
	private int mEditPosition = -1;
	/**
	 * Name of the logged-in user when the adapter was built, sent with every save and delete
	 * request.
	 */
	private String userName;

	public MyNoteAdapter2(Context context) {
		super(context);
        userName = App.getLoginUser(context).getName();
	}

	@Override
	public int getId() {
		return 0;
	}

	public final class ViewHolder {
		public View inputWrapper;
		public View noteWrapper;
		public TextView title;
		public TextView time;
		public TextView note;
		public View del;
		public View edit;

		public View inputcancel;
		public EditText input;
		public View inputok;
	}

	/**
	 * Only clears the edit position; callers that need the rows redrawn at once must call
	 * notifyDataSetChanged themselves.
	 */
	public void reset(){
		mEditPosition = -1;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final MyNote note = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_note, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_note_title);
			holder.time = (TextView) convertView.findViewById(R.id.item_note_time);
			holder.note = (TextView) convertView.findViewById(R.id.item_note_note);
			holder.del = convertView.findViewById(R.id.item_note_del);
			holder.edit = convertView.findViewById(R.id.item_note_edit);

			holder.input = (EditText) convertView.findViewById(R.id.item_note_input);
			holder.inputok = convertView.findViewById(R.id.item_note_inputok);
			holder.inputcancel = convertView.findViewById(R.id.item_note_cancel);

			holder.inputWrapper = convertView.findViewById(R.id.item_note_inputwrapper);
			holder.noteWrapper = convertView.findViewById(R.id.item_note_notewrapper);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Exactly one of the two wrappers is visible: the input box for the row at mEditPosition,
		// the note text for every other row.
		holder.inputWrapper.setVisibility(mEditPosition == position ? View.VISIBLE : View.GONE);
		holder.noteWrapper.setVisibility(mEditPosition == position ? View.GONE : View.VISIBLE);

		holder.title.setText(note.getQuestionTitle());
		holder.note.setText(note.getNoteText());
		// The note date is read as milliseconds since the epoch.
		holder.time.setText(SDF.format(new Date(Long.valueOf(note.getNoteDate()))));

		// The input is refilled with the stored text on each bind, so any rebind while editing,
		// such as scrolling, drops unsaved typing.
		holder.input.setText(note.getNoteText());

		// Captured for the OK handler, which reads the text typed into this row's box.
		final EditText et = holder.input;

		holder.edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only one row edits at a time; pointing mEditPosition here closes any other open
                // editor when the list refreshes.
                mEditPosition = position;
                notifyDataSetChanged();
            }
        });
		holder.del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion happens only after the user confirms in the dialog.
                BaseUtils.showDialog(mContext, R.string.tip_title, R.string.my_note_delete_msg, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        del(position);
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears edit mode without notifyDataSetChanged, so an open editor stays
                        // on screen until the list next redraws.
                        mEditPosition = -1;
                        dialog.dismiss();
                    }
                });
            }
        });

		holder.inputok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String noteText = et.getText().toString();
                // Rejects empty text and text over 500 characters: 500 passes, while 501 shows the
                // requirement alert and sends nothing.
                if (TextUtils.isEmpty(noteText) || noteText.length() > 500) {
                    BaseUtils.alert(mContext, R.string.note_write_require_content);
                    return;
                }
                BaseUtils.showDialog(mContext, R.string.tip_title, R.string.my_note_edit_msg, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the text as it was when OK was pressed, not as it is when the
                        // dialog is confirmed.
                        edit(position, noteText, note.getId());
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEditPosition = -1;
                        dialog.dismiss();
                    }
                });
            }
        });

		holder.inputcancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEditPosition = -1;
                notifyDataSetChanged();
            }
        });

		return convertView;
	}

	/**
	 * Posts the edited note to NOTE_SUBMIT; on success the item at index gets the new text and
	 * edit mode ends.
	 */
	private void edit(final int index, final String note, String id) {
		// The progress indicator stays up until the callback or the catch calls processed().
		BaseUtils.processing(mContext, "修改中...", false);
		try {
			final MyNote myNote = getItem(index);
            JSONObject params = new JSONObject();
            // The request body carries the question, the user name, the new text and the note id
            // under the key "note".
            params.put("question", myNote.getQuestion());
            params.put("userName", userName);
            params.put("noteText", note);
            params.put("note", id);
            aQuery.ajax(NOTE_SUBMIT, Collections.singletonMap(AQuery.POST_ENTITY, new StringEntity(params.toString(), ContentType.APPLICATION_JSON)), String.class, new AjaxCallback<String>() {

                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    BaseUtils.processed();
                    // A network error stops here with an alert and leaves both the note and edit
                    // mode unchanged.
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        BaseUtils.alert(mContext, R.string.failed_network);
                        return;
                    }

                    JSONResult result = new JSONResult(object);
                    // An error read from the response is shown as is; otherwise the boolean
                    // "result" field decides success.
                    if (result.getError() != null) {
                        BaseUtils.alert(result.getError());
                    } else {
                        if (result.getJSON().getBoolean("result")) {
                            BaseUtils.alert("修改成功");
                            mEditPosition = -1;
                            myNote.setNoteText(note);
                            // Removing and re-adding at the same index keeps the note in its place
                            // in the list.
                            mItems.remove(index);
                            mItems.add(index, myNote);
                            notifyDataSetChanged();
                        } else {
                            BaseUtils.alert("修改失败!");
                        }
                    }
                }
            });
		} catch (JSONException e) {
			// Reached when building the JSON body fails: the progress indicator is closed and no
			// request is sent.
			e.printStackTrace();
			BaseUtils.processed();
			BaseUtils.alert("修改失败!");
		}
	}

	/**
	 * Posts the question, user name and note id to NOTE_DELETE; on a true result the item at index
	 * is removed and edit mode ends.
	 */
	private void del(final int index) {
		BaseUtils.processing(mContext, "删除中...", false);
        try {
            JSONObject params = new JSONObject();
            params.put("question", getItem(index).getQuestion());
            params.put("userName", userName);
            params.put("note", getItem(index).getId());
            aQuery.ajax(NOTE_DELETE, Collections.singletonMap(AQuery.POST_ENTITY, new StringEntity(params.toString(), ContentType.APPLICATION_JSON)), String.class, new AjaxCallback<String>() {

                @Override
                public void callback(String url, String object, AjaxStatus status) {
                    BaseUtils.processed();
                    if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                        BaseUtils.alert(mContext, R.string.failed_network);
                        return;
                    }

                    JSONResult result = new JSONResult(object);
                    if (result.getError() != null) {
                        BaseUtils.alert(result.getError());
                    } else {
                        if (result.getJSON().getBoolean("result")) {
                            BaseUtils.alert("删除成功");
                            mEditPosition = -1;
                            // Removal shifts later items down one position; the rows rebound by
                            // notifyDataSetChanged pick up their new positions.
                            mItems.remove(index);
                            notifyDataSetChanged();
                        } else {
                            BaseUtils.alert("删除失败!");
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // Same cleanup as in edit: close the progress indicator and report failure.
            e.printStackTrace();
            BaseUtils.processed();
            BaseUtils.alert("删除失败!");
        }
	}
}
