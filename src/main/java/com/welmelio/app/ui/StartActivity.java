/*
 * Splash screen that fades the logo in and then routes the user. On the first launch it clears a
 * stored first-start flag and opens the SlidePageActivity guide; otherwise it opens LoginActivity.
 */
package com.welmelio.app.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.jpush.android.api.InstrumentedActivity;

import com.welmelio.app.R;
import com.welmelio.app.tool.SettingUtils;
import com.welmelio.app.tool.ViewUtil;

public class StartActivity extends InstrumentedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing the title must come before setContentView. The fullscreen flag hides the status
        // bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView iv = (ImageView) findViewById(R.id.logo);
        // Fades from 10% to full opacity over 3000 ms. Routing waits for onAnimationEnd, so the
        // splash lasts about three seconds.
        AlphaAnimation fadeAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeAnimation.setDuration(3000);

        iv.startAnimation(fadeAnimation);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //设置首次使用参数
                SettingUtils util = new SettingUtils(StartActivity.this);
                // The flag defaults to true when nothing is stored, so a fresh install counts as a
                // first start. It is saved as false before the guide opens, so later launches go
                // straight to login.
                boolean isFirstStart = (boolean)util.readSetting("likujyhtgvcnhfvvfdcsdcdcdcddcs",true);
                if(isFirstStart){
                    util.saveSetting("likujyhtgvcnhfvvfdcsdcdcdcddcs",false);
                    ViewUtil.startActivity(StartActivity.this, SlidePageActivity.class);
                }else{
                    ViewUtil.startActivity(StartActivity.this, LoginActivity.class);
                }

            }
        });
    }
}
