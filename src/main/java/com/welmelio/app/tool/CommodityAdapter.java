/*
 * Binds a list of Commodity items to a ListView. The count and items come straight from the list,
 * and each item's id is its position. Each row's three text views are filled from the item at the
 * same position.
 */
package com.welmelio.app.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.bean.Commodity;

import java.util.List;

/**
 * Goods sales rows: name, today's sales and total sales.
 */
public class CommodityAdapter extends BaseAdapter {
    List<Commodity> list;
    Context mContext;

    public CommodityAdapter(List<Commodity> list, Context mContext) {
        // The list is kept as given and must not be null. Changes to it show once the adapter is
        // told its data changed.
        this.list = list;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given; the three views are looked up again on every
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.commodity_item, null);
        }
        Commodity commodity = list.get(position);
        TextView nameTV = (TextView) convertView.findViewById(R.id.com_name);
        TextView todayTV = (TextView) convertView.findViewById(R.id.com_today);
        TextView totalTV = (TextView) convertView.findViewById(R.id.com_total);
        nameTV.setText(commodity.getName());
        // String.valueOf turns whatever the getters return into text. If they return numbers,
        // passing them straight to setText would be read as resource ids.
        todayTV.setText(String.valueOf(commodity.getTodaySale()));
        totalTV.setText(String.valueOf(commodity.getTotalSale()));
        return convertView;
    }
}
