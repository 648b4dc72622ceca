/*
 * Wraps one content child and shifts it, together with a tip view above it and one below it, by a
 * pull offset that moves at half the finger's speed. A long enough pull down starts a refresh, and
 * a long enough pull up starts a load-more. dispatchTouchEvent decides when a drag becomes a pull,
 * setOffset stores the offset and requests a layout, and onLayout places the header, content and
 * footer from that offset. On release the offset either animates to the tip height, where the
 * state becomes REFRESHING or LOADING and the listener is called, or animates back to zero.
 * refreshFinish or loadmoreFinish then shows the result for 500 ms and animates back, returning to
 * INIT so that pulling works again.
 */
package com.belvaren.zscj.views.pull2refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.zscj.views.pull2refresh.pullableview.Pullable;

/**
 * 下拉刷新,上拉加载更多的布局. 布局中只放一个子view(可拉动的内容, 如PullableListView),
 * 头部和底部的提示文字由本类加入. 内容按拉动距离整体偏移.
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * Called right after the layout enters the refreshing or loading position; the state stays
     * there until the matching refreshFinish or loadmoreFinish call.
     */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    //refreshFinish / loadmoreFinish 的结果: 0 为成功
    private static final int SUCCEED = 0;

    /**
     * Touches move the content only in INIT. REFRESHING and LOADING hold it at the tip height
     * until the finish call, and DONE covers the 500 ms while the result text stays shown.
     */
    private static final int INIT = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;
    private static final int DONE = 3;
    //手指移动距离与内容偏移的比例
    private static final float RESISTANCE = 2f;

    private int mState = INIT;
    //内容偏移: 正数为下拉, 负数为上拉
    private float mOffset;
    /**
     * Y of the previous event; each move adds only the distance since that event, so the offset
     * builds up step by step.
     */
    private float mLastY;
    /**
     * Set once the current gesture has moved the offset. From then on, moves and the closing up or
     * cancel are kept from the content.
     */
    private boolean mPulling;
    /**
     * Child 0 as it was when inflation finished; it is null if the layout declared no child.
     */
    private View mContent;
    private TextView mHeadView;
    private TextView mFootView;
    private ValueAnimator mAnimator;
    private OnRefreshListener mListener;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The tip views are created here, but they are added as children only in onFinishInflate,
     * after the inflated content.
     */
    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHeadView = makeTipView(context);
        mFootView = makeTipView(context);
    }

    private TextView makeTipView(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(14);
        // 15 dp of padding above and below, converted with the screen density; at density 3 that
        // is 45 px.
        int p = (int) (15 * getResources().getDisplayMetrics().density);
        tv.setPadding(0, p, 0, p);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read before the tip views are appended, so it is the child declared in the layout.
        mContent = getChildAt(0);
        addView(mHeadView);
        addView(mFootView);
        // Sets the first texts; later updateTips runs only on a state change or on an offset
        // change in INIT.
        updateTips();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * 显示刷新状态并调用onRefresh.
     */
    public void autoRefresh() {
        // Enters REFRESHING whatever the current state, then animates to the measured header
        // height so the refreshing text is in view.
        mState = REFRESHING;
        updateTips();
        animateTo(headHeight());
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    /**
     * 刷新结束, result 为 0 表示成功, 其他值表示失败.
     */
    public void refreshFinish(int result) {
        // Ignored unless a refresh is running, so a repeated call does not change a load's text or
        // restart the delayed return.
        if (mState != REFRESHING) {
            return;
        }
        mHeadView.setText(result == SUCCEED ? "刷新成功" : "刷新失败");
        finish();
    }

    /**
     * 加载更多结束, result 为 0 表示成功, 其他值表示失败.
     */
    public void loadmoreFinish(int result) {
        if (mState != LOADING) {
            return;
        }
        mFootView.setText(result == SUCCEED ? "加载成功" : "加载失败");
        finish();
    }

    /**
     * DONE still blocks pulling. After 500 ms the state returns to INIT and the offset animates to
     * 0, skipped if autoRefresh has changed the state in the meantime. While the offset animates
     * back in INIT, setOffset replaces the result text.
     */
    private void finish() {
        mState = DONE;
        //结果文字停留片刻后收回
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == DONE) {
                    mState = INIT;
                    animateTo(0);
                }
            }
        }, 500);
    }

    /**
     * A Pullable child decides for itself; any other view counts as at its top when it cannot
     * scroll further up (direction -1).
     */
    private boolean canPullDown() {
        if (mContent instanceof Pullable) {
            return ((Pullable) mContent).canPullDown();
        }
        return mContent != null && !mContent.canScrollVertically(-1);
    }

    /**
     * Same test for the bottom; direction 1 asks whether the content can still scroll down.
     */
    private boolean canPullUp() {
        if (mContent instanceof Pullable) {
            return ((Pullable) mContent).canPullUp();
        }
        return mContent != null && !mContent.canScrollVertically(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events that move the offset return true without reaching the content, and all others go
        // on to super.dispatchTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The last Y is updated even outside INIT, so a pull that starts after a refresh
                // ends does not jump.
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                if (mState != INIT) {
                    break;
                }
                boolean wasPulling = mPulling;
                // A pull down continues while the offset is positive and starts only from 0 with a
                // downward move at the top. Example: offset 0 and dy 30 give 15; a later dy of -40
                // gives max(0, 15 - 20) = 0, so one move cannot turn a pull down into a pull up.
                if (mOffset > 0 || (mOffset == 0 && dy > 0 && canPullDown())) {
                    setOffset(Math.max(0, mOffset + dy / RESISTANCE));
                    mPulling = true;
                } else if (mOffset < 0 || (mOffset == 0 && dy < 0 && canPullUp())) {
                    setOffset(Math.min(0, mOffset + dy / RESISTANCE));
                    mPulling = true;
                }
                if (mPulling) {
                    if (!wasPulling) {
                        //拉动开始, 取消内容自身的滑动和点击
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        // The copy came from MotionEvent.obtain, so it goes back to the pool once
                        // dispatched.
                        cancel.recycle();
                    }
                    // Consumed, so the content gets no moves while the layout is pulled.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The up or cancel that ends a pull is consumed; the content already received a
                // cancel.
                if (mPulling) {
                    mPulling = false;
                    release();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 松手: 超过头部(底部)高度则刷新(加载), 否则收回.
     */
    private void release() {
        // The height > 0 checks stop a 0-height tip from accepting any offset. Example: with a 48
        // px header, offset 50 refreshes and settles at 48, while offset 30 animates back to 0.
        if (mOffset >= headHeight() && headHeight() > 0) {
            mState = REFRESHING;
            updateTips();
            animateTo(headHeight());
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        } else if (-mOffset >= footHeight() && footHeight() > 0) {
            mState = LOADING;
            updateTips();
            animateTo(-footHeight());
            if (mListener != null) {
                mListener.onLoadMore(this);
            }
        } else {
            animateTo(0);
        }
    }

    /**
     * Tip texts follow the offset only in INIT, so busy or result texts stay while animating;
     * requestLayout lets onLayout move the children.
     */
    private void setOffset(float offset) {
        mOffset = offset;
        if (mState == INIT) {
            updateTips();
        }
        requestLayout();
    }

    /**
     * A running animation is cancelled first so that two animators never set the offset at once;
     * each new one starts from the current offset and runs 200 ms.
     */
    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void updateTips() {
        switch (mState) {
            case REFRESHING:
                mHeadView.setText("正在刷新...");
                break;
            case LOADING:
                mFootView.setText("正在加载...");
                break;
            case INIT:
                // The release text appears once the offset reaches the full tip height, the same
                // threshold that release uses. The extra sign check keeps a 0-height tip at its
                // pull text when the offset is 0.
                mHeadView.setText(mOffset >= headHeight() && mOffset > 0 ? "释放立即刷新" : "下拉刷新");
                mFootView.setText(-mOffset >= footHeight() && mOffset < 0 ? "释放立即加载" : "上拉加载更多");
                break;
        }
    }

    private int headHeight() {
        return measuredHeight(mHeadView);
    }

    private int footHeight() {
        return measuredHeight(mFootView);
    }

    /**
     * Measures the tip unconstrained if no layout pass has measured it yet, so thresholds also
     * work before the first layout.
     */
    private int measuredHeight(View v) {
        if (v.getMeasuredHeight() == 0) {
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return v.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tips get the full width and their natural height, and the content exactly fills the
        // layout, so pulling never resizes it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeadView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wrap);
        mFootView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), wrap);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Header, content and footer are stacked as one block shifted by the offset, with the tips
        // outside the bounds at rest. Example: offset 60, height 800, header 48 gives header
        // 12..60, content 60..860 and footer 860..908.
        int offset = (int) mOffset;
        int w = r - l;
        int h = b - t;
        mHeadView.layout(0, offset - mHeadView.getMeasuredHeight(), w, offset);
        if (mContent != null) {
            mContent.layout(0, offset, w, offset + h);
        }
        mFootView.layout(0, offset + h, w, offset + h + mFootView.getMeasuredHeight());
    }
}
