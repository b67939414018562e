/*
 * Base fragment that adds toast helpers, a title setter and a click handler that pops the fragment
 * back stack when the back button is clicked.
 */
package com.cylefen.meiti.ui.base;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.R;

public class BaseFragment extends Fragment implements View.OnClickListener {
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Always returns false, reporting the key as not handled; subclasses override it to consume
	 * keys.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	protected void showToast(int resid) {
		showToast(resid, Toast.LENGTH_SHORT);
	}
	
	/**
	 * The string is resolved through the fragment's resources, so the fragment must be attached to
	 * an activity when this is called.
	 */
	protected void showToast(int resid, int duration) {
		Toast.makeText(getActivity(), this.getResources().getString(resid), duration).show();
	}
	
	protected void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	protected void showToast(String text, int duration) {
		Toast.makeText(getActivity(), text, duration).show();
	}
	
	/**
	 * Looks up title_tv inside the given root; a null title leaves the current text unchanged.
	 */
	public void setTitle(View root, String title) {
		TextView mTitleTv = (TextView) root.findViewById(R.id.title_tv);
		if (title != null) {
			mTitleTv.setText(title);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only back_btn is handled; clicks on any other id fall through and do nothing unless a
		// subclass overrides this.
		switch (v.getId()) {
			case R.id.back_btn:
				getFragmentManager().popBackStack();
				break;
		}
	}
}
