/*
 * Stand-in for SmartRefreshLayout's RefreshFooter (not served): a view that the layout shows at
 * its bottom while it loads more.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshFooter {

    View getView();
}
