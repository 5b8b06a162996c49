/*
 * Binds Product objects to product_item rows: index, name, shop, joined type names, price with
 * unit, and an on-sale label chosen by sellId. The list and context fields are declared at the end
 * of the class and set by the constructor.
 */
package com.welmelio.app.tool;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmelio.app.R;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.bean.Product;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	public ProductAdapter(Context ctx, List<Product> ps) {
		this.context=ctx;
		this.list=ps;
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
		Product product = list.get(position);
		if(convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.product_item, null);
		}
		TextView indexTV = (TextView) convertView.findViewById(R.id.product_index);
		TextView nameTV = (TextView) convertView.findViewById(R.id.product_name);
		TextView shopTV = (TextView) convertView.findViewById(R.id.product_shop);
		TextView typeTV = (TextView) convertView.findViewById(R.id.product_type);
		TextView priceTV = (TextView) convertView.findViewById(R.id.product_price);
		TextView unitTV = (TextView) convertView.findViewById(R.id.product_unit);
		TextView sellTV = (TextView) convertView.findViewById(R.id.product_sell);
		indexTV.setText(product.getIndex() +"号");
		nameTV.setText("-"+product.getName());
		shopTV.setText(product.getShop());
		List<IdName> types =product.getTypesList();
		// Type names are joined after a leading dash with slashes between, so types A and B give
		// -A/B. A null or empty list sets empty text so that a recycled row drops the previous
		// product's types.
		if(types!=null&&types.size()>0) {
			String type = "-";
			for(int i=0;i<types.size();i++) {
				if(i!=0) {
					type+="/";
				}
				type+=types.get(i).getName();
			}
			typeTV.setText(type);
		} else {
			typeTV.setText("");
		}
		priceTV.setText(product.getPrice()+"元");
		unitTV.setText("/"+product.getUnit());
		// A sellId of 0 marks the product as not on sale, with a red name. Any other value marks
		// it as on sale, with a dark olive green name. Both branches set the colour, so recycled
		// rows are reset.
		if (product.getSellId()==0) {
			sellTV.setText("未上架");
			nameTV.setTextColor(Color.parseColor("#FF0000"));
		} else {
			sellTV.setText("已上架");
			nameTV.setTextColor(Color.parseColor("#556B2F"));
		}
		return convertView;
	}

	List<Product> list = null;
	Context context = null;
}
