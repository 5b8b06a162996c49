// Stand-in for the cn.w.song widget library's SlidePageView.
package cn.w.song.widget.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its child views side by side as pages of its own size. A swipe moves one page;
 * a shorter drag goes back to the page it started on.
 */
public class SlidePageView extends ViewGroup {

    public interface OnPageViewChangedListener {
        void OnPageViewChanged(int currPagePosition, View currPageView);
    }

    private final int touchSlop;
    private OnPageViewChangedListener listener;
    private int currPage;
    private float downX;
    private float lastX;

    public SlidePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageViewChangedListener(OnPageViewChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            scrollBy((int) (lastX - event.getX()), 0);
            lastX = event.getX();
            break;
        case MotionEvent.ACTION_UP:
            float dx = downX - event.getX();
            if (dx > touchSlop) {
                snapToPage(currPage + 1);
            } else if (dx < -touchSlop) {
                snapToPage(currPage - 1);
            } else {
                snapToPage(currPage);
            }
            break;
        }
        return true;
    }

    private void snapToPage(int page) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        scrollTo(page * getWidth(), 0);
        if (page != currPage) {
            currPage = page;
            listener.OnPageViewChanged(currPage, getChildAt(currPage));
        }
    }
}
