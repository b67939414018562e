/*
 * Shows a drop-down menu of five icon-and-label actions under a given view and hands the tapped
 * action to a registered listener. popup builds the window and its list once, on the first call,
 * and reuses them afterwards, re-applying the window flags and animation before each show. A row
 * tap closes the window first and then passes the adapter's Action for that row to the listener.
 * The back key on the list also closes the window.
 */
package com.cylefen.meiti.ui.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.adapter.ActionListAdapter;

public class Settings implements AdapterView.OnItemClickListener, View.OnKeyListener, View.OnTouchListener {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private ListView mListView;

    /**
     * onItemClick calls this with no null check, so it must be set before the menu can be tapped.
     */
    private OnPopupActionClickListener mOnPopupActionClickListener;

    public static final int REQUEST_CODE_CARD = 1;

    public void setOnPopupActionClickListener(final OnPopupActionClickListener onPopupActionClickListener) {
        this.mOnPopupActionClickListener = onPopupActionClickListener;
    }

    public Settings(final Context context) {
        this.mContext = context;
    }

    public void popup(final View v) {
        // Only the first call inflates the layout and wires the list; later calls reuse the same
        // window, so the menu contents are fixed after that.
        if (mPopupWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popup = layoutInflater.inflate(R.layout.setting_list, null);
            popup.setBackgroundDrawable(new BitmapDrawable());
            mListView = (ListView) popup.findViewById(R.id.listview);
            // The icon and label arrays are paired by index, so both need the same length and
            // order.
            ActionListAdapter adapter = new ActionListAdapter(mContext,
                    new int[]{R.drawable.pop_1, R.drawable.pop_2, R.drawable.pop_3, R.drawable.pop_4, R.drawable.pop_5},
                    new int[]{R.string.pop_more1, R.string.pop_more2, R.string.pop_more3, R.string.pop_more4, R.string.pop_more5});
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(this);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setOnKeyListener(this);
            // Width is 200 density-independent pixels turned into pixels, e.g. density 2.0 gives
            // (int)(100 * 2 * 2.0) = 400 px; height wraps the list.
            float scale = mContext.getResources().getDisplayMetrics().density;
            mPopupWindow = new PopupWindow(popup, (int) (100 * 2 * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchable(true);
        // Focusable lets the list inside the window receive key events such as the back key
        // handled in onKey.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        mPopupWindow.update();
        // Shifted down by the anchor's bottom padding.
        mPopupWindow.showAsDropDown(v, 0, v.getPaddingBottom());
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Dismissed before the listener runs, so the menu is already closed when the listener
        // acts.
        mPopupWindow.dismiss();
        ActionListAdapter.Action action = (ActionListAdapter.Action) parent.getAdapter().getItem(position);
        mOnPopupActionClickListener.onPopupActionClick(action);
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Returns false even for back, so the key event still reaches other handlers after the
        // window is dismissed.
        if (KeyEvent.KEYCODE_BACK == keyCode) mPopupWindow.dismiss();
        return false;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only outside touches are consumed; every other touch event returns false and passes
        // through.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            mPopupWindow.dismiss();
            return true;
        }
        return false;
    }


    public interface OnPopupActionClickListener {
        void onPopupActionClick(ActionListAdapter.Action action);
    }
}
