// Stand-in for the pull-to-refresh library's PullToRefreshScrollView: wraps a ScrollView and moves
// the child declared inside it in XML into that ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 布局里写在本视图下的子视图（在 ScrollView 之后加入）移进 ScrollView
        ScrollView scrollView = getRefreshableView();
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            scrollView.addView(child);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        return !getRefreshableView().canScrollVertically(-1);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollVertically(1);
    }
}
