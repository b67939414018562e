/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh:SmartRefreshLayout 1.0.x, not served).
 * Here a FrameLayout that holds its child (the list, from the layout XML) and runs the refresh /
 * load-more cycle without pull gestures: autoRefresh() and autoLoadmore() (the library's names)
 * start a refresh / load-more, show the header / footer view over the top / bottom of the child
 * and call the listener at once (the library first animates for a moment); finishRefresh(delay)
 * and finishLoadmore(delay) end it after the delay on the main Looper and hide the view again.
 * As in the library: load-more is enabled by setOnLoadmoreListener unless setEnableLoadmore was
 * called; finishLoadmoreWithNoMoreData() ends the load-more and stops further ones until
 * setLoadmoreFinished(false); without a listener a started refresh / load-more ends by itself.
 * The layout reads no XML attributes.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private View mHeaderView;
    private View mFooterView;
    private boolean mEnableLoadmore = false;
    private boolean mManualLoadmore = false;
    private boolean mEnableHeaderTranslationContent = true;
    private boolean mLoadmoreFinished = false;
    private boolean mRefreshing = false;
    private boolean mLoading = false;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        mHeaderView = replace(mHeaderView, header.getView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mHeaderView.setVisibility(mRefreshing ? VISIBLE : GONE);
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(RefreshFooter footer) {
        mFooterView = replace(mFooterView, footer.getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mFooterView.setVisibility(mLoading ? VISIBLE : GONE);
        return this;
    }

    private View replace(View old, View view, int gravity) {
        if (old != null) {
            removeView(old);
        }
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /** Kept only: the header is drawn over the content, which does not move. */
    @Override
    public RefreshLayout setEnableHeaderTranslationContent(boolean enabled) {
        mEnableHeaderTranslationContent = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadmore(boolean enabled) {
        mManualLoadmore = true;
        mEnableLoadmore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setLoadmoreFinished(boolean finished) {
        mLoadmoreFinished = finished;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
        mEnableLoadmore = mEnableLoadmore || (!mManualLoadmore && listener != null);
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (mRefreshing || mLoading) {
            return false;
        }
        mRefreshing = true;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(VISIBLE);
        }
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        } else {
            finishRefresh(3000);
        }
        return true;
    }

    @Override
    public boolean autoLoadmore() {
        if (!mEnableLoadmore || mLoadmoreFinished || mRefreshing || mLoading) {
            return false;
        }
        mLoading = true;
        if (mFooterView != null) {
            mFooterView.setVisibility(VISIBLE);
        }
        if (mLoadmoreListener != null) {
            mLoadmoreListener.onLoadmore(this);
        } else {
            finishLoadmore(2000);
        }
        return true;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshing = false;
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(GONE);
                }
            }
        }, Math.max(0, delayed));
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore(int delayed) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (mFooterView != null) {
                    mFooterView.setVisibility(GONE);
                }
            }
        }, Math.max(0, delayed));
        return this;
    }

    @Override
    public RefreshLayout finishLoadmoreWithNoMoreData() {
        mLoadmoreFinished = true;
        return finishLoadmore(0);
    }

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }
}
