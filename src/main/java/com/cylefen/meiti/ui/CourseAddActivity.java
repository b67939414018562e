/*
 * Shows a screen titled "添加科目" that reuses the about_activity layout and offers only a back
 * button.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;

import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.base.BaseActivity;

public class CourseAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        setHeadTitle("添加科目");
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }
}
