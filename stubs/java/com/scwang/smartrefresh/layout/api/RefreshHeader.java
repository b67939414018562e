/*
 * Stand-in for SmartRefreshLayout's RefreshHeader (not served): a view that the layout shows at
 * its top while it refreshes.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    View getView();
}
