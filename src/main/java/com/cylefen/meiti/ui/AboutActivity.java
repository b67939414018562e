/*
 * Shows the app version and turns a hidden developer mode on or off through repeated taps on it.
 * Each accepted tap that finds the counter below 10 adds one, and the next tap after it reaches 10
 * flips the mode stored through App and resets the counter.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.listener.NoDoubleClickListener;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.PackageUtil;

/**
 * About our application.
 *
 */
public class AboutActivity extends BaseActivity {

    /**
     * Counts taps on the version label; only this activity's listener reads or changes it, and it
     * restarts at 0 with each new activity instance.
     */
    private int mClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setHeadTitle(R.string.about_title);

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(PackageUtil.getVersionName(this));
        version.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Trace: taps 1 to 10 raise the count from 0 to 10, so the eleventh tap is the one
                // that switches the mode, here from off to on.
                if (mClickCount == 10 && !App.isDevelop(AboutActivity.this)) {
                    App.setDevelop(AboutActivity.this, true);
                    BaseUtils.alert("开发模式已开启");
                    mClickCount = 0;
                } else if (mClickCount == 10 && App.isDevelop(AboutActivity.this)) {
                    App.setDevelop(AboutActivity.this, false);
                    BaseUtils.alert("开发模式已关闭");
                    mClickCount = 0;
                } else if (mClickCount > 10) {
                    mClickCount = 0;
                } else {
                    ++mClickCount;
                }
            }
        });
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }
}
