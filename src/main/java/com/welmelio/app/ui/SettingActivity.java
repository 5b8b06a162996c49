/*
 * Shows two preferences, the notification method and whether to remember the delivery man, each in
 * an EditText that opens a dropdown of choices from a string array. The value stored for each is
 * the index of the chosen item. It is saved through SpUtils and read back at start-up to pick the
 * text shown. showPop and showRemember work the same way on different arrays and keys, and both
 * keep their window in the shared pop field.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.util.SpUtils;

public class SettingActivity extends Activity{
    View back;
    EditText notifyType;        //通知方式
    String[] items;
    PopupWindow pop;
    String[] rememberDeliverManItems;

    EditText rememberDeliverMan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        //添加返回监听

        notifyType = (EditText) findViewById(R.id.notify_type_et);
        rememberDeliverMan = (EditText) findViewById(R.id.remember_deliverman_et);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        items= getResources().getStringArray(R.array.notify_type);
        rememberDeliverManItems= getResources().getStringArray(R.array.boolean_type);
        // Defaults are indexes: 3 into notify_type and 1 into boolean_type. Each array must have
        // more items than its default, and any stored value must be a valid index, since both are
        // used directly as array indexes below.
        int id = SpUtils.getInteger(this ,AppConstants.KEY_NOTIFY_TYPE ,3);
        int remember = SpUtils.getInteger(this , AppConstants.KEY_REMEMBER_DELIVERMAN ,1);

        rememberDeliverMan.setText(rememberDeliverManItems[remember]);
        notifyType.setText(items[id]);

        final View notifyLay = findViewById(R.id.notify_type_layout);
        notifyType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPop(notifyType, notifyLay);
            }
        });


        final View rememberLay = findViewById(R.id.remember_deliverman_layout);
        rememberDeliverMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemember(rememberDeliverMan, rememberLay);
            }
        });

    }

    /**
     * 弹出框
     */
    private void showPop(final EditText parent, View heightView) {
        // Builds a fresh popup of the notify_type items each time the field is tapped, sized to
        // the width of the layout row passed in.
        View view = getLayoutInflater().inflate(R.layout.pop_input, null);
        ListView popList = (ListView) view.findViewById(R.id.pop_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pop_input_item, R.id.pop_item_tv, items);
        popList.setAdapter(adapter);
        popList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        pop = new PopupWindow(view);
        pop.setWidth(heightView.getWidth());
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        // A transparent background together with outside touches enabled lets a touch outside the
        // popup dismiss it.
        pop.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);

        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                pop.dismiss();
                parent.setText(items[position]);
                // The list position is stored, which matches the index read in onCreate, so
                // reordering the array changes what the stored values mean.
                SpUtils.setInteger(SettingActivity.this ,AppConstants.KEY_NOTIFY_TYPE , position);
            }
        });

        if (!pop.isShowing()) {
            pop.showAsDropDown(heightView);
        } else {
            pop.dismiss();
        }
    }

    /**
     * Works like showPop but uses the boolean_type items and KEY_REMEMBER_DELIVERMAN. It also
     * replaces pop, so only the most recently opened popup is referenced.
     */
    private void showRemember(final EditText parent, View heightView){
        View view = getLayoutInflater().inflate(R.layout.pop_input, null);
        ListView popList = (ListView) view.findViewById(R.id.pop_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pop_input_item, R.id.pop_item_tv, rememberDeliverManItems);
        popList.setAdapter(adapter);
        popList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        pop = new PopupWindow(view);
        pop.setWidth(heightView.getWidth());
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);

        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                pop.dismiss();
                parent.setText(rememberDeliverManItems[position]);
                SpUtils.setInteger(SettingActivity.this ,AppConstants.KEY_REMEMBER_DELIVERMAN , position);
            }
        });

        if (!pop.isShowing()) {
            pop.showAsDropDown(heightView);
        } else {
            pop.dismiss();
        }

    }
}
