/*
 * Shared base for the app's screens: each activity registers with AppManager when created and is
 * passed back to it when destroyed, and gets an AQuery bound to itself. On the first onStart it
 * sets up a common header by looking up back, action and title views by fixed ids. It asks
 * overridable hooks how to show them, and a zero resource id hides a button. It also keeps one
 * reusable loading dialog, offers toast and keyboard helpers, and re-applies App's fullscreen
 * setting on every resume.
 */
package com.cylefen.meiti.ui.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.R;
import com.cylefen.meiti.dialog.LoadDialog;
import com.cylefen.meiti.util.BaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Guards initHead so the header is set up once per instance; onStart runs again each time the
	 * activity returns from being stopped.
	 */
	private boolean start = false;
	protected AQuery aQuery;
	protected LoadDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// register this activity with the app manager
		AppManager.getAppManager().addActivity(this);
		
		aQuery = new AQuery(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!start) {
			start = true;
			// initial the head the first time the activity starts
			initHead();
		}
	}
	
	/**
	 * Either header button may be absent from a layout, so each is skipped when findViewById
	 * returns null. With text, the action id becomes the button background; without text it
	 * becomes a white-tinted drawable on the right over a transparent background.
	 */
	private void initHead() {
		ImageView back = (ImageView) findViewById(R.id.back_btn);
		if (back != null) {
			int backResid = getBackBtnResId();
			if (backResid == 0) {
				back.setVisibility(View.GONE);
			} else {
				back.setImageResource(backResid);
				// add listener in the back button.
				back.setOnClickListener(getBackBtnOnClickListener());
				back.setVisibility(View.VISIBLE);
			}
		}
		Button action = (Button) findViewById(R.id.action_btn);
		if (action != null) {
			int actionResid = getActionBtnResId();
			if (actionResid == 0) {
				action.setVisibility(View.GONE);
			} else {
				String btnText = getActionBtnText();
				if (btnText != null) {
					action.setText(btnText);
					action.setBackgroundResource(actionResid);
					action.setPadding(0, 0, 0, 0);
				} else {
					Drawable oRight = AppCompatResources.getDrawable(this, actionResid);
					oRight.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
					// setCompoundDrawables uses the drawable's own bounds, so without this the
					// icon would be drawn with zero size.
					oRight.setBounds(0, 0, oRight.getMinimumWidth(), oRight.getMinimumHeight());
					action.setCompoundDrawables(null, null, oRight, null);
					action.setBackgroundResource(R.color.transparent);
				}
				// add listener if the action btn will be shown.
				action.setOnClickListener(getActionBtnOnClickListener());
				action.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void openDialog() {
		openDialog(null);
	}
	
	/**
	 * The dialog is built on first use and reused until closeDialog drops it; a null text keeps
	 * whatever text the dialog already has.
	 */
	public void openDialog(String loadText) {
		if (dialog == null) {
			dialog = new LoadDialog(BaseActivity.this, R.style.loadDialogStyle);
		}
		if (loadText != null) {
			dialog.setLoadText(loadText);
		}
		dialog.show();
	}
	
	/**
	 * Clearing the field after dismissing makes the next openDialog build a fresh dialog.
	 */
	public void closeDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}
	
	protected void showToast(int textId) {
		showToast(textId, Toast.LENGTH_SHORT);
	}
	
	protected void showToast(int textId, int duration) {
		Toast.makeText(this, this.getResources().getString(textId), duration).show();
	}
	
	protected void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	protected void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		fullScreenChange();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Counterpart of the addActivity call in onCreate.
		AppManager.getAppManager().finishActivity(this);
	}
	
	/**
	 * Empty default so subclasses can pass this activity as a click listener and override only
	 * when they need clicks.
	 */
	@Override
	public void onClick(View v) {
	
	}
	
	protected void setHeadTitle(int resid) {
		setHeadTitle(BaseUtils.getString(this, resid));
	}
	
	protected void setHeadTitle(String text) {
		// Assumes the layout contains title_tv; otherwise findViewById returns null and setText
		// throws.
		TextView title = getHeadTitleView();
		title.setText(text);
	}
	
	protected TextView getHeadTitleView() {
		return (TextView) findViewById(R.id.title_tv);
	}
	
	/**
	 * Zero means no back button; a subclass returns a drawable id to show one, which by default
	 * finishes the activity.
	 */
	protected int getBackBtnResId() {
		return 0;
	}
	
	protected View.OnClickListener getBackBtnOnClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}
	
	protected int getActionBtnResId() {
		return 0;
	}
	
	protected String getActionBtnText() {
		return null;
	}
	
	protected View.OnClickListener getActionBtnOnClickListener() {
		// Null by default, so an action button shown without overriding this gets no click
		// handler.
		return null;
	}
	
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// check if no view has focus:
		View v = this.getCurrentFocus();
		// Only a focused view supplies a window token, so with nothing focused the keyboard is
		// left as it is.
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Requests the keyboard only when the input method reports an active view.
		if (imm.isActive()) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	protected String getTime() {
		// A new formatter is built on each call and formats the current time as month-day
		// hour:minute with no year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		return dateFormat.format(new Date());
	}
	
	protected void fullScreenChange() {
		boolean fullScreen = App.isFullscreen(this);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Only the fullscreen bit is set or cleared, so other window flags are kept; running from
		// onResume applies a changed setting each time the screen comes back to the front.
		if (fullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
		}
	}
}
