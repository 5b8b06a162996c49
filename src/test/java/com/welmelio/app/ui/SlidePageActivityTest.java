package com.welmelio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.welmelio.app.R;
import com.welmelio.app.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidePageActivityTest {

    @Test
    public void dotsFollowThePagesAndTheFifthPageOpensLogin() {
        SlidePageActivity intro = Robolectric.buildActivity(SlidePageActivity.class).setup().get();
        int[] dots = {R.id.view_slidepage_tip0, R.id.view_slidepage_tip1, R.id.view_slidepage_tip2, R.id.view_slidepage_tip3};
        for (int page = 1; page < 4; page++) {
            Screens.swipeLeft(intro.findViewById(R.id.view_slidepage_main));
            for (int i = 0; i < 4; i++) {
                ImageView dot = intro.findViewById(dots[i]);
                assertEquals(i == page ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused,
                        shadowOf(dot.getDrawable()).getCreatedFromResId());
            }
        }
        assertNull(shadowOf(intro).getNextStartedActivity());
        Screens.swipeLeft(intro.findViewById(R.id.view_slidepage_main));
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
