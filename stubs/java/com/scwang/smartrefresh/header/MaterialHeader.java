/*
 * Stand-in for SmartRefreshLayout's MaterialHeader (header module, not served): here a spinning
 * ProgressBar, which SmartRefreshLayout shows while it refreshes. The bezier wave is not drawn;
 * setShowBezierWave only keeps the flag.
 */
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class MaterialHeader extends ProgressBar implements RefreshHeader {

    private boolean mShowBezierWave;

    public MaterialHeader(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public MaterialHeader setShowBezierWave(boolean show) {
        mShowBezierWave = show;
        return this;
    }

    @Override
    public View getView() {
        return this;
    }
}
