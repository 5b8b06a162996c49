/*
 * Abstract footer view that shows one of three load-more states: a tap prompt, a release hint, or
 * a progress bar with a loading label. Construction calls the subclass's onCreate() to build the
 * views. It then measures contentView's natural height, nests contentView in container, adds
 * container to this layout and enters STATE_NORMAL. setState switches visibility and text through
 * normal, ready and loadingMore. show, hide and setBottomMargin resize contentView through its
 * layout params.
 */
package com.welmelio.app.bean;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class LoadMoreView extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING_MORE = 2;
	protected Context context;
	protected LinearLayout container;
	protected TextView hintTextView, clickToLoadMoreTextView;
	protected ProgressBar progressBar;
	protected String clickToLoadMoreText = "加载更多";
	protected String loadMoreAfterReleaseText = "松开可以加载更多";
	protected String loadingMoreText = "正在加载...";
	protected int contentViewHeight = 0;
	protected RelativeLayout contentView;
	/**
	 * Starts at -1, which matches no state, so the constructor's first setState(STATE_NORMAL) is
	 * not skipped by the equality check.
	 */
	protected volatile int currentState = -1;

	public LoadMoreView(Context context) {
		super(context);
		onCreate(context);
	}

	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	/**
	 * Subclasses must assign contentView, container, hintTextView, clickToLoadMoreTextView and
	 * progressBar here, because the constructor dereferences all five right after. This runs
	 * inside the superclass constructor, so subclass field initializers have not run yet.
	 */
	protected abstract void onCreate();

	private void onCreate(Context context) {
		this.context = context;
		onCreate();

		// measure height
		measureView(contentView);
		// contentView is measured before it is attached, with an unspecified height, so
		// contentViewHeight holds its wrap-content height.
		contentViewHeight = contentView.getMeasuredHeight();

		// add content view to container
		LayoutParams lLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		container.addView(contentView, lLp);
		LayoutParams lLp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(container, lLp1);

		setState(STATE_NORMAL);
	}

	/**
	 * Measures a detached view. A view with no params first gets MATCH_PARENT width and
	 * WRAP_CONTENT height. A positive fixed height is used exactly, while zero, WRAP_CONTENT or
	 * MATCH_PARENT heights are measured unconstrained. For lp.height 120, the view measures
	 * exactly 120 tall.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(lp);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setState(int state) {
		// Asking for the current state again does nothing. Any unknown value is treated as
		// STATE_NORMAL: setState(5) shows the tap prompt and stores 0.
		if (state == currentState)
			return;

		switch (state) {
		case STATE_READY:
			ready();
			break;

		case STATE_LOADING_MORE:
			loadingMore();
			break;

		case STATE_NORMAL:
		default:
			normal();
			break;
		}
	}

	public int getState() {
		return currentState;
	}

	protected void normal() {
		hintTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		clickToLoadMoreTextView.setVisibility(View.VISIBLE);
		clickToLoadMoreTextView.setText(clickToLoadMoreText);
		currentState = STATE_NORMAL;
	}

	protected void ready() {
		progressBar.setVisibility(View.INVISIBLE);
		clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
		hintTextView.setVisibility(View.VISIBLE);
		hintTextView.setText(loadMoreAfterReleaseText);
		currentState = STATE_READY;
	}

	protected void loadingMore() {
		clickToLoadMoreTextView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		hintTextView.setVisibility(View.VISIBLE);
		hintTextView.setText(loadingMoreText);
		currentState = STATE_LOADING_MORE;
	}

	public void show() {
		// The casts assume contentView's params are LinearLayout.LayoutParams, which holds once
		// onCreate(Context) has added it to container with such params; show restores wrap-content
		// height.
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}

	public void hide() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		// Collapsing to zero height hides the content without removing it from the layout.
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}

	public void setBottomMargin(int height) {
		// Negative heights are ignored, leaving the previous margin in place.
		if (height < 0)
			return;

		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		return lp.bottomMargin;
	}

	public int getVisiableHeight() {
		Rect rect = new Rect();
		// Returns the bottom edge of the part of this view that is visible, in the view's own
		// coordinates.
		getLocalVisibleRect(rect);
		return rect.bottom;
	}

	public int getContentViewHeight() {
		return contentViewHeight;
	}

	public RelativeLayout getContentView() {
		return contentView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public TextView getHintTextView() {
		return hintTextView;
	}

	public TextView getClickToLoadMoreTextView() {
		return clickToLoadMoreTextView;
	}

	public String getClickToLoadMoreText() {
		return clickToLoadMoreText;
	}

	public String getLoadMoreAfterReleaseText() {
		return loadMoreAfterReleaseText;
	}

	public String getLoadingMoreText() {
		return loadingMoreText;
	}

	public void setClickToLoadMoreText(String clickToLoadMoreText) {
		// The new text appears only on the next change into the normal state, since setState
		// ignores a request for the state already shown.
		this.clickToLoadMoreText = clickToLoadMoreText;
	}

	public void setLoadMoreAfterReleaseText(String loadMoreAfterReleaseText) {
		// Like the setter above, this takes effect the next time ready() runs.
		this.loadMoreAfterReleaseText = loadMoreAfterReleaseText;
	}
}
