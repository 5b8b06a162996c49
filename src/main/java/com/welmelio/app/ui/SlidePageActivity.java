/*
 * Shows the first-run guide pages in a SlidePageView with four indicator images. Each page change
 * marks the indicator for the current page as focused and the others as unfocused. Moving to page
 * index 4, past the last indicator, opens LoginActivity.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.w.song.widget.scroll.SlidePageView;

import com.welmelio.app.R;
import com.welmelio.app.tool.ViewUtil;

/**
 * 向左滑动页面
 */
public class SlidePageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Integer[] tipImageIds = new Integer[] { R.id.view_slidepage_tip0, R.id.view_slidepage_tip1, R.id.view_slidepage_tip2,
                R.id.view_slidepage_tip3,  };
		// This must run before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_slidepage);		
		SlidePageView spv = (SlidePageView)findViewById(R.id.view_slidepage_main);
		spv.setOnPageViewChangedListener(new SlidePageView.OnPageViewChangedListener(){
			@Override
			public void OnPageViewChanged(int currPagePosition, View currPageView) {
                System.out.println(currPagePosition);
				// Example: at page 2 only tip2 is focused. At page 4 no index matches, so all four
				// show unfocused and login starts.
				for(int i=0; i<4; i++){
					ImageView imageview = (ImageView)findViewById(tipImageIds[i]);
					if(currPagePosition == i){
						imageview.setImageResource(R.drawable.page_indicator_focused);	
					}else{
						imageview.setImageResource(R.drawable.page_indicator_unfocused);	
					}
				}
                if(currPagePosition == 4){
                    ViewUtil.startActivity(SlidePageActivity.this, LoginActivity.class);
                }
			}			
		});
	}

}
