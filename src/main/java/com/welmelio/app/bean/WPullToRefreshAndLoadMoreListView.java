/*
 * Customizes the pull-to-refresh list by putting its own header and footer in place. The list's
 * onCreate sets a WRefreshView as the refresh header and a WLoadMoreView as the load-more footer.
 * The refresh view draws its arrow bitmap in code and builds a pair of half-turn rotations for
 * flipping it. It lays out a row with a spinner and the arrow stacked on the left, and centred
 * hint and last-refreshed texts. Both views give their container the shared translucent white
 * ALPHA_COLOR and fill the container, contentView, progressBar and text fields they inherit.
 */
package com.welmelio.app.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WPullToRefreshAndLoadMoreListView extends PullToRefreshAndLoadMoreListView {

    /**
     * Translucent white: alpha 0x33 is 51 of 255, about 20% opacity. It is the background of both
     * the refresh and load-more containers.
     */
    int ALPHA_COLOR = 0x33FFFFFF;


    public WPullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPullToRefreshAndLoadMoreListView(Context context) {
        super(context);
    }

    public WPullToRefreshAndLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate() {
        // Both views are inner classes of this list, which is how they read this instance's
        // ALPHA_COLOR.
        refreshView = new WRefreshView(context);
        loadMoreView = new WLoadMoreView(context);
    }

    public class WRefreshView extends PullToRefreshAndLoadMoreListView.RefreshView {

        public WRefreshView(Context context) {
            super(context);
        }

        public WRefreshView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Both rotations turn about the view's centre, linearly over 250 ms: flip goes from 0 to
         * -180 degrees and reverse flip goes back. setFillAfter keeps the end angle once an
         * animation ends, so the arrow stays turned instead of snapping back.
         */
        @Override
        protected void createArrowAnimation() {
            flipAnimation = new RotateAnimation(0, -180,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            flipAnimation.setInterpolator(new LinearInterpolator());
            flipAnimation.setDuration(250);
            flipAnimation.setFillAfter(true);

            reverseFlipAnimation = new RotateAnimation(-180, 0,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            reverseFlipAnimation.setInterpolator(new LinearInterpolator());
            reverseFlipAnimation.setDuration(250);
            reverseFlipAnimation.setFillAfter(true);

        }

        @Override
        protected void createArrowImage() {
            // Draws a downward arrow in a 21x25 bitmap. Two short bars sit at the top, then a
            // shaft from y 10 to 13.5 widens into a head spanning x 0 to 20, with its tip at (10,
            // 23.66).
            Bitmap image = Bitmap.createBitmap(21, 25, Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Style.FILL);
            // Vertical gradient from fully transparent black at y 0 to opaque black at y 24, so
            // the top bars are faint and the tip is nearly solid. MIRROR only affects pixels below
            // y 24, which is the last row.
            Shader mShader = new LinearGradient(0, 0, 0, 24, 0x00000000, 0xFF000000, TileMode.MIRROR);
            paint.setShader(mShader);

            RectF rect = new RectF(5.0f, 0.0f, 15.0f, 2.5f);
            canvas.drawRect(rect, paint);
            rect = new RectF(5.0f, 4.0f, 15.0f, 8.5f);
            canvas.drawRect(rect, paint);

            Path trianglePath = new Path();
            trianglePath.moveTo(5.0f, 10.0f);
            trianglePath.lineTo(5.0f, 13.5f);
            trianglePath.lineTo(0.0f, 13.5f);
            trianglePath.lineTo(10.0f, 23.66f);
            trianglePath.lineTo(20.0f, 13.5f);
            trianglePath.lineTo(15.0f, 13.5f);
            trianglePath.lineTo(15.0f, 10.0f);
            trianglePath.lineTo(5.0f, 10.0f);
            trianglePath.close();
            canvas.drawPath(trianglePath, paint);

            // Frees the native pixels of any previous arrow before the field is replaced, so
            // rebuilding the image does not keep old bitmaps alive. The isRecycled check avoids
            // recycling the same bitmap twice.
            if (arrowImage != null && !arrowImage.isRecycled()) {
                arrowImage.recycle();
            }

            arrowImage = image;

        }

        @Override
        protected void onCreate() {
            // Gravity BOTTOM keeps the content row against the container's bottom edge whenever
            // the container is taller than that row.
            container = new LinearLayout(context);
            container.setGravity(Gravity.BOTTOM);
            container.setBackgroundColor(ALPHA_COLOR);

            contentView = new RelativeLayout(context);
            contentView.setPadding(0, 10, 0, 10);

            // The spinner and the arrow are both added to this FrameLayout with centred gravity,
            // so they occupy the same spot, vertically centred and 20 px from the left edge.
            final FrameLayout imageLayout = new FrameLayout(context);
            RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.CENTER_VERTICAL);
            rLp.setMargins(20, 0, 0, 0);
            contentView.addView(imageLayout, rLp);

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            FrameLayout.LayoutParams fLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fLp.gravity = Gravity.CENTER;
            rLp.addRule(RelativeLayout.LEFT_OF, Gravity.NO_GRAVITY);
            progressBar.setIndeterminate(true);
            imageLayout.addView(progressBar, fLp);

            arrowImageView = new ImageView(context);
            fLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fLp.gravity = Gravity.CENTER;
            // Shows whatever arrowImage holds at this moment; if no arrow has been drawn yet, this
            // sets null and the view stays empty.
            arrowImageView.setImageBitmap(arrowImage);
            imageLayout.addView(arrowImageView, fLp);

            LinearLayout textLayout = new LinearLayout(context);
            rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            contentView.addView(textLayout, rLp);
            textLayout.setId(0);
            hintTextView = new TextView(context);
            LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hintTextView.setText(pullToRefreshText);
            hintTextView.setId(100);
            hintTextView.setGravity(Gravity.CENTER);

            hintTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
            hintTextView.setTextColor(Color.BLACK);
            textLayout.addView(hintTextView, lLp);

            // Unlike the hint, this view gets no text and no explicit colour here, so it starts
            // empty in the small text appearance's colour.
            lastRefreshedAtTextView = new TextView(context);
            lLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lastRefreshedAtTextView.setGravity(Gravity.CENTER);
            lastRefreshedAtTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
            textLayout.addView(lastRefreshedAtTextView, lLp);

        }

    }

    public class WLoadMoreView extends PullToRefreshAndLoadMoreListView.LoadMoreView {
        public WLoadMoreView(Context context) {
            super(context);
        }

        public WLoadMoreView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onCreate() {
            // The clickable label and the hint are both centred in contentView and start with the
            // same clickToLoadMoreText, so they overlap in place.
            container = new LinearLayout(context);
            container.setGravity(Gravity.BOTTOM);
            container.setBackgroundColor(ALPHA_COLOR);

            contentView = new RelativeLayout(context);
            contentView.setGravity(Gravity.CENTER);

            clickToLoadMoreTextView = new TextView(context);
            RelativeLayout.LayoutParams rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.setPadding(0, 25, 0, 25);
            clickToLoadMoreTextView.setGravity(Gravity.CENTER);
            clickToLoadMoreTextView.setText(clickToLoadMoreText);
            clickToLoadMoreTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
            clickToLoadMoreTextView.setTextColor(Color.BLACK);
            contentView.addView(clickToLoadMoreTextView, rLp);

            hintTextView = new TextView(context);
            rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            hintTextView.setGravity(Gravity.CENTER);
            hintTextView.setText(clickToLoadMoreText);
            // Id 1 is the anchor for the spinner's LEFT_OF rule below. The spinner therefore sits
            // just left of the hint with a 10 px gap, and it shifts as the hint's width changes.
            hintTextView.setId(1);
            contentView.addView(hintTextView, rLp);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            rLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLp.addRule(RelativeLayout.CENTER_VERTICAL);
            rLp.addRule(RelativeLayout.LEFT_OF, 1);
            rLp.setMargins(0, 0, 10, 0);
            progressBar.setIndeterminate(true);
            contentView.addView(progressBar, rLp);

        }

    }

}
