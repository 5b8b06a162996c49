/*
 * Subclasses build the header and footer in onCreate, which init calls before attaching them, so
 * both fields must be set by then. Each move event turns the finger's travel into a header height
 * or footer margin, and that value sets READY or NORMAL against the content's measured height. On
 * release, work starts only from READY. Refresh and load-more each run the listener's work on a
 * new AsyncTask, then put the view back to NORMAL on the main thread before handing the result
 * over. lastY carries the finger position from one event to the next.
 */
package com.welmelio.app.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a refresh header at position 0 and a load-more footer. Pulling down at the top
 * past the header's height and releasing refreshes; pulling up at the end past the footer's height
 * and releasing, or tapping the footer, loads more. The listeners' work runs on a worker thread
 * and its result comes back on the main thread.
 */
public abstract class PullToRefreshAndLoadMoreListView extends ListView {
    /** A pull moves the header or footer by the finger's distance divided by this. */
    private static final float OFFSET_RATIO = 1.8f;

    protected Context context;
    protected RefreshView refreshView;
    protected LoadMoreView loadMoreView;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Both flags start false, so no pull does anything until the matching setter turns it on.
     */
    private boolean pullToRefreshEnable;
    private boolean pullToLoadMoreEnable;
    /**
     * -1 means no gesture is in progress; up and cancel reset it to this.
     */
    private float lastY = -1;

    public PullToRefreshAndLoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Creates refreshView and loadMoreView.
     */
    protected abstract void onCreate();

    private void init(Context context) {
        this.context = context;
        // refreshView and loadMoreView are used right after this returns, so onCreate must assign
        // both.
        onCreate();
        // Neither is a list item: a tap on them never reaches the item click listener.
        addHeaderView(refreshView, null, false);
        addFooterView(loadMoreView, null, false);
        // The footer stays hidden until setPullToLoadMoreEnable(true) shows it.
        loadMoreView.hide();
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running load are ignored, so one load can't be stacked on another.
                if (pullToLoadMoreEnable && loadMoreView.getState() != LoadMoreView.STATE_LOADING_MORE) {
                    startLoadMore();
                }
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setPullToRefreshEnable(boolean enable) {
        pullToRefreshEnable = enable;
        if (!enable) {
            // Turning the pull off also closes the header to height 0.
            refreshView.setVisiableHeight(0);
        }
    }

    public void setPullToLoadMoreEnable(boolean enable) {
        pullToLoadMoreEnable = enable;
        if (enable) {
            loadMoreView.show();
        } else {
            loadMoreView.hide();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no DOWN has set lastY, the first event seeds it, so the first delta is 0 rather than
        // a jump measured from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The finger's travel since the last event: rawY going from 300 to 318 gives 18, which
            // opens the header by 18 / 1.8 = 10 px.
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // The header takes the move when the list is at the top and the header is open or the
            // finger moves down; an upward drag on an open header also comes here and shrinks it.
            if (pullToRefreshEnable && getFirstVisiblePosition() == 0
                    && (refreshView.getVisiableHeight() > 0 || deltaY > 0)) {
                updateRefreshView(deltaY / OFFSET_RATIO);
            } else if (pullToLoadMoreEnable && getLastVisiblePosition() == getCount() - 1
                    && (loadMoreView.getBottomMargin() > 0 || deltaY < 0)) {
                // getCount includes the header and footer, so this branch runs only when the
                // footer is on screen. Negating deltaY makes an upward drag positive: rawY going
                // from 300 to 282 adds 10 to the margin.
                updateLoadMoreView(-deltaY / OFFSET_RATIO);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            lastY = -1;
            // Released at the top: READY starts a refresh, REFRESHING re-opens to the content
            // height so the running refresh stays visible, and anything else closes the header.
            if (pullToRefreshEnable && getFirstVisiblePosition() == 0) {
                if (refreshView.getState() == RefreshView.STATE_READY) {
                    startRefresh();
                } else if (refreshView.getState() == RefreshView.STATE_REFRESHING) {
                    refreshView.setVisiableHeight(refreshView.getContentViewHeight());
                } else {
                    refreshView.setVisiableHeight(0);
                }
            }
            if (pullToLoadMoreEnable && getLastVisiblePosition() == getCount() - 1) {
                if (loadMoreView.getState() == LoadMoreView.STATE_READY) {
                    startLoadMore();
                }
                // The margin always returns to 0 on release, whether or not a load started.
                loadMoreView.setBottomMargin(0);
            }
            break;
        }
        // Every event still goes to ListView, so normal scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    private void updateRefreshView(float delta) {
        // The cast truncates toward zero, so a step under 1 px is lost: 0.9 adds nothing.
        // setVisiableHeight clamps a negative sum to 0.
        refreshView.setVisiableHeight((int) delta + refreshView.getVisiableHeight());
        // While refreshing, the state is left alone. Otherwise it is READY only above the content
        // height: with content 60, a height of 61 is READY and 60 is NORMAL.
        if (refreshView.getState() != RefreshView.STATE_REFRESHING) {
            if (refreshView.getVisiableHeight() > refreshView.getContentViewHeight()) {
                refreshView.setState(RefreshView.STATE_READY);
            } else {
                refreshView.setState(RefreshView.STATE_NORMAL);
            }
        }
        // Keeps the list scrolled to the header while it grows or shrinks.
        setSelection(0);
    }

    private void updateLoadMoreView(float delta) {
        // Example: margin 50 plus delta 15 is 65; with content height 60 the footer becomes READY.
        int margin = loadMoreView.getBottomMargin() + (int) delta;
        loadMoreView.setBottomMargin(margin < 0 ? 0 : margin);
        if (loadMoreView.getState() != LoadMoreView.STATE_LOADING_MORE) {
            if (margin > loadMoreView.getContentViewHeight()) {
                loadMoreView.setState(LoadMoreView.STATE_READY);
            } else {
                loadMoreView.setState(LoadMoreView.STATE_NORMAL);
            }
        }
    }

    private void startRefresh() {
        refreshView.setState(RefreshView.STATE_REFRESHING);
        // The header opens to full content height before the work starts; onPostExecute closes it
        // again.
        refreshView.setVisiableHeight(refreshView.getContentViewHeight());
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // With no listener, the refresh does no work but still closes the header and sets
                // the time.
                return onRefreshListener == null ? null : onRefreshListener.onRefreshing();
            }

            @Override
            protected void onPostExecute(Object result) {
                refreshView.setState(RefreshView.STATE_NORMAL);
                refreshView.setVisiableHeight(0);
                // The stamp shows month-day and hour:minute from the device clock.
                refreshView.lastRefreshedAtTextView.setText("最后更新："
                        + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
                if (onRefreshListener != null) {
                    onRefreshListener.onRefreshed(result);
                }
            }
        }.execute();
    }

    private void startLoadMore() {
        // Unlike refresh, the footer's margin is not touched here; the release path has already
        // reset it to 0.
        loadMoreView.setState(LoadMoreView.STATE_LOADING_MORE);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return onLoadMoreListener == null ? null : onLoadMoreListener.onLoadingMore();
            }

            @Override
            protected void onPostExecute(Object result) {
                // NORMAL is set before the listener is called, so the listener may start another
                // load straight away.
                loadMoreView.setState(LoadMoreView.STATE_NORMAL);
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadedMore(result);
                }
            }
        }.execute();
    }

    public interface OnRefreshListener {
        /** Runs on a worker thread; its result goes to onRefreshed. */
        Object onRefreshing();

        /**
         * Gets onRefreshing's result unchanged, which may be null.
         */
        void onRefreshed(Object obj);
    }

    public interface OnLoadMoreListener {
        /** Runs on a worker thread; its result goes to onLoadedMore. */
        Object onLoadingMore();

        void onLoadedMore(Object obj);
    }

    /**
     * The header. Its container is as tall as the header shows, 0 when closed; the content sits at
     * the container's bottom.
     */
    public static abstract class RefreshView extends LinearLayout {
        public static final int STATE_NORMAL = 0;
        public static final int STATE_READY = 1;
        public static final int STATE_REFRESHING = 2;
        protected Context context;
        protected LinearLayout container;
        protected RelativeLayout contentView;
        protected ImageView arrowImageView;
        protected Bitmap arrowImage;
        protected Animation flipAnimation, reverseFlipAnimation;
        protected ProgressBar progressBar;
        protected TextView hintTextView, lastRefreshedAtTextView;
        protected String pullToRefreshText = "下拉可以刷新";
        protected String releaseToRefreshText = "松开可以刷新";
        protected String refreshingText = "正在刷新...";
        /**
         * Measured once in onCreate(Context) with no size limits. The header must open past this
         * height to become READY, and it stays at this height while refreshing.
         */
        protected int contentViewHeight = 0;
        /**
         * -1 before the first setState, so the NORMAL call at the end of onCreate(Context) always
         * runs.
         */
        protected volatile int currentState = -1;

        public RefreshView(Context context) {
            super(context);
            onCreate(context);
        }

        public RefreshView(Context context, AttributeSet attrs) {
            super(context, attrs);
            onCreate(context);
        }

        protected abstract void createArrowAnimation();

        protected abstract void createArrowImage();

        /**
         * Builds container, contentView and the views in it; arrowImage is ready by then.
         */
        protected abstract void onCreate();

        /**
         * The arrow image and animations exist before onCreate() builds the views that use them.
         * contentView is measured before it is attached, so its natural height is known even
         * though its container starts at 0.
         */
        private void onCreate(Context context) {
            this.context = context;
            createArrowImage();
            createArrowAnimation();
            onCreate();

            contentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            contentViewHeight = contentView.getMeasuredHeight();

            container.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The container starts 0 tall, so the header is closed until setVisiableHeight opens
            // it.
            addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

            setState(STATE_NORMAL);
        }

        public void setState(int state) {
            // Asking for the current state again does nothing, so a drag that stays past the
            // threshold doesn't restart the flip on every move.
            if (state == currentState)
                return;

            switch (state) {
            case STATE_READY:
                ready();
                break;

            case STATE_REFRESHING:
                refreshing();
                break;

            case STATE_NORMAL:
            // Any unknown number is handled as NORMAL.
            default:
                normal();
                break;
            }
        }

        public int getState() {
            return currentState;
        }

        protected void normal() {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            // The arrow flips back only when returning from READY; coming from REFRESHING or at
            // start, it just shows.
            if (currentState == STATE_READY) {
                arrowImageView.startAnimation(reverseFlipAnimation);
            }
            hintTextView.setText(pullToRefreshText);
            currentState = STATE_NORMAL;
        }

        protected void ready() {
            progressBar.setVisibility(View.INVISIBLE);
            arrowImageView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.startAnimation(flipAnimation);
            hintTextView.setText(releaseToRefreshText);
            currentState = STATE_READY;
        }

        protected void refreshing() {
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            hintTextView.setText(refreshingText);
            currentState = STATE_REFRESHING;
        }

        public void setVisiableHeight(int height) {
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            // Negative heights clamp to 0.
            lp.height = height < 0 ? 0 : height;
            container.setLayoutParams(lp);
        }

        public int getVisiableHeight() {
            // Reads the requested layout height, not the measured one, so a value just set is seen
            // at once.
            return container.getLayoutParams().height;
        }

        public int getContentViewHeight() {
            return contentViewHeight;
        }
    }

    /**
     * The footer; its views and states are those of the package's LoadMoreView.
     */
    public static abstract class LoadMoreView extends com.welmelio.app.bean.LoadMoreView {

        public LoadMoreView(Context context) {
            super(context);
        }

        public LoadMoreView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
