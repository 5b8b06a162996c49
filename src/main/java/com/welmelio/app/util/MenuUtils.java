/*
 * Shows a bottom menu dialog with up to three labelled buttons, kept in static fields so only one
 * menu exists at a time. Each public set method closes a menu that is already open, or builds a
 * fresh dialog, fills the requested buttons and opens it. switchDialog animates the open or close,
 * and a close nulls the dialog once its animation ends.
 */
package com.welmelio.app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import com.welmelio.app.R;

public class MenuUtils {

    /**
     * Inflated layout of the current dialog; initDialog must run before switchDialog or initButton
     * read it.
     */
    private static View view;
    /**
     * Null before the first menu and after a close animation finishes, which is why the set
     * methods test for null before asking whether it is showing.
     */
    public static Dialog dialog;

    /**
     * Opening shows the dialog before animating so the menu view is on screen; closing animates
     * first and dismisses only when the animation ends.
     */
    private static void switchDialog() {
        ScaleAnimation scaleAnimation;
        if (!dialog.isShowing()) {
            dialog.show();
            // Vertical scale from 0 to 1, pivoted at the view's bottom edge (1 relative to self),
            // so the items grow upward.
            scaleAnimation = new ScaleAnimation(1, 1, 0, 1,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
        } else {
            scaleAnimation= new ScaleAnimation(1, 1, 1, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Dismissing here lets the collapse finish on screen, and clearing the field
                    // makes the next set call build a new dialog.
                    dialog.dismiss();
                    dialog = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        scaleAnimation.setDuration(100);
        scaleAnimation.setFillAfter(false);
        view.findViewById(R.id.menu_items).startAnimation(scaleAnimation);
    }

    private static void initDialog(Context context) {
        dialog = new Dialog(context, R.style.MenuDialogStyle);
        view = LayoutInflater.from(context).inflate(R.layout.bottom_menu, null);
        // Touching the menus area runs switchDialog, which closes an open menu; returning true
        // consumes the touch.
        view.findViewById(R.id.menus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switchDialog();
                return true;
            }
        });
        dialog.setContentView(view);
    }

    //两个按钮
    public static void setTwoButton(Context context, String text1, OnClickListener onClickListener1,
                                    String text2, OnClickListener onClickListener2) {
        // A call made while the menu is open only closes it and ignores the new buttons.
        if (dialog != null && dialog.isShowing()) {
            switchDialog();
            return;
        }
        initDialog(context);
        initButton(R.id.menu_item_one, text1, onClickListener1);
        initButton(R.id.menu_item_two, text2, onClickListener2);
        switchDialog();
    }

    //一个按钮
    public static void setLastButton(Context context, String text, OnClickListener onClickListener) {
        if (dialog != null && dialog.isShowing()) {
            switchDialog();
            return;
        }
        initDialog(context);
        initButton(R.id.menu_item_last, text, onClickListener);
        switchDialog();
    }

    //三个按钮
    public static void setAllButton(Context context, String text1, OnClickListener onClickListener1,
                                    String text2, OnClickListener onClickListener2,
                                    String text3, OnClickListener onClickListener3) {
        if (dialog != null && dialog.isShowing()) {
            switchDialog();
            return;
        }
        initDialog(context);
        initButton(R.id.menu_item_one, text1, onClickListener1);
        initButton(R.id.menu_item_two, text2, onClickListener2);
        initButton(R.id.menu_item_last, text3, onClickListener3);
        switchDialog();
    }

    /**
     * Makes the button visible, then labels it and attaches the listener; buttons not passed keep
     * the visibility the layout gives them.
     */
    private static void initButton(int buttonId, String text, OnClickListener onClickListener) {
        Button button = (Button) view.findViewById(buttonId);
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Button handlers extend this so that after the subclass's onButtonClick runs, switchDialog
     * closes the menu with its animation.
     */
    public static abstract class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
            switchDialog();
        }

        protected abstract void onButtonClick(View view);
    }


}
