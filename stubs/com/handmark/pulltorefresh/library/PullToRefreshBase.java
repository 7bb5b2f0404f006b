// Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical LinearLayout that wraps
// one refreshable view and turns a vertical drag past its start or end into a refresh callback.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 允许的拉动方向。 */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final int mTouchSlop;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private float mDownX, mDownY;
    /** 当前这次拖动的方向（PULL_FROM_START / PULL_FROM_END），没有在拉时为 null。 */
    private Mode mPullFrom;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /** 内容已在顶部，不能再向上滚。 */
    protected abstract boolean isReadyForPullStart();

    /** 内容已在底部，不能再向下滚。 */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** 结束刷新；没有刷新在进行时调用也无妨。 */
    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPullFrom = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // 只拦截拉动，其余（点击、普通滚动）交给内容视图
                return startPull(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 内容视图没有接下按下事件时由这里接收，以便继续判断拉动
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPullFrom = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPullFrom == null && !startPull(ev)) {
                    return false;
                }
                // 内容跟着手指移动一半距离，松手后复位
                mRefreshableView.setTranslationY(pullDistance(ev, mPullFrom) / 2f * (mPullFrom == Mode.PULL_FROM_END ? -1 : 1));
                return true;
            case MotionEvent.ACTION_UP:
                if (mPullFrom == null) {
                    return false;
                }
                mRefreshableView.setTranslationY(0);
                Mode from = mPullFrom;
                mPullFrom = null;
                // 松手时拉过 3 倍 touch slop 才刷新
                if (!mRefreshing && pullDistance(ev, from) >= mTouchSlop * 3) {
                    startRefresh(from);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mRefreshableView.setTranslationY(0);
                mPullFrom = null;
                return true;
        }
        return false;
    }

    /** 竖直拖动超过 touch slop、方向被 mode 允许且内容已到对应一端时开始拉动。 */
    private boolean startPull(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        if (mRefreshing || Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(dx)) {
            return false;
        }
        if (dy < 0 && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
            mPullFrom = Mode.PULL_FROM_END;
        } else if (dy > 0 && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
            mPullFrom = Mode.PULL_FROM_START;
        }
        return mPullFrom != null;
    }

    /** 沿拉动方向的距离，反向拖动时为 0。 */
    private float pullDistance(MotionEvent ev, Mode from) {
        float dy = ev.getY() - mDownY;
        return Math.max(0f, from == Mode.PULL_FROM_END ? -dy : dy);
    }

    private void startRefresh(Mode from) {
        mRefreshing = true;
        if (mListener == null) {
            return;
        }
        if (from == Mode.PULL_FROM_END) {
            mListener.onPullUpToRefresh(this);
        } else {
            mListener.onPullDownToRefresh(this);
        }
    }
}
