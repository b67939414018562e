/*
 * Shows a CourseOutline passed in the launching Intent under "obj" in a WebView with zoom turned
 * off, using its name as the header title and its content as the page. For outlines of type 1,
 * CRLF line breaks are turned into HTML breaks first.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.CourseOutline;
import com.cylefen.meiti.ui.base.BaseActivity;

public class WebViewActivity extends BaseActivity implements
		View.OnClickListener {
	private WebView webview;
	private CourseOutline mEntity;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate and setContentView because
		// Android rejects window features once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		title=(TextView)findViewById(R.id.title);
		webview=(WebView)findViewById(R.id.webview);
		try{
			mEntity=(CourseOutline)this.getIntent().getSerializableExtra("obj");
			setHeadTitle(mEntity.getName());
			String content = mEntity.getContent();
			if (mEntity.getType() == 1) {
				// replaceAll takes a regex, and "\\r\\n" matches a carriage return followed by a
				// line feed, so "a\r\nb" becomes "a<br />b". A lone "\n" is left as it is.
				content = content.replaceAll("\\r\\n", "<br />");
			}
			WebSettings webSettings=webview.getSettings();
			webSettings.setDefaultTextEncodingName("UTF-8");
			webSettings.setBuiltInZoomControls(false);
			webSettings.setSupportZoom(false);
			// The content is loaded as UTF-8 HTML, matching the default encoding set just above.
			webview.loadDataWithBaseURL("", content, "text/html", "UTF-8","");
		}catch(Exception ex){
			
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}
	

}
