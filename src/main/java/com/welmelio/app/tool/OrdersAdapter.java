/*
 * Binds a list of Order objects to order_item rows. getCount and getItem read straight from the
 * list passed to the constructor. getView fills each row's customer, number, relative time, type
 * and status, and colours the order number by status code. The list is held by reference, so later
 * changes to it appear once the adapter is notified.
 */
package com.welmelio.app.tool;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.bean.Order;
import com.welmelio.app.util.TimeUtils;

import java.util.List;

public class OrdersAdapter extends BaseAdapter {
    List<Order> list;
    Context mContext;

    public OrdersAdapter(List<Order> list, Context mContext) {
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
        // The position doubles as the id, so an order's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list view offers one. Because inflation uses a null
        // parent, the layout root's own layout params are not applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.order_item, null);
        }
        Order order = list.get(position);
        TextView orderIdTV = (TextView) convertView.findViewById(R.id.order_id);
        TextView timeTV = (TextView) convertView.findViewById(R.id.time);
        TextView typeTV = (TextView) convertView.findViewById(R.id.type);
        TextView statusTV = (TextView) convertView.findViewById(R.id.status);
        TextView customerTV = (TextView) convertView.findViewById(R.id.customer);
        customerTV.setText(order.getName());
        orderIdTV.setText(order.getNum() + "号订单");
        // The time string is parsed with the yyyy-MM-dd HH:mm:ss pattern, and AppUtil.getTimeDiff
        // turns the resulting date into the displayed text.
        timeTV.setText(AppUtil.getTimeDiff(TimeUtils.getDate(order.getTime(), "yyyy-MM-dd HH:mm:ss")));
        typeTV.setText(order.getType());
        statusTV.setText(order.getStatus());
        // Every branch sets a colour because rows are recycled, and a skipped branch would keep
        // the previous order's colour. Not checked is red; checked and any unknown status are dark
        // olive green; disabled is orange; deleted is gray.
        if (order.getStatusInt() == AppConstants.STATUS_NOT_CHECKED) {
            orderIdTV.setTextColor(Color.parseColor("#FF0000"));
        } else if(order.getStatusInt() == AppConstants.STATUS_HAVE_CHECKED){
            orderIdTV.setTextColor(Color.parseColor("#556B2F"));
        } else if(order.getStatusInt() == AppConstants.STATUS_DISABLED){
            orderIdTV.setTextColor(Color.parseColor("#FF9900"));
        } else if(order.getStatusInt() == AppConstants.STATUS_DELETED){
            orderIdTV.setTextColor(Color.parseColor("#808080"));
        } else {
            orderIdTV.setTextColor(Color.parseColor("#556B2F"));
        }
        return convertView;
    }

}
