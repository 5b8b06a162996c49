/*
 * Management screen for a shop owner: a drop-down shop list, a summary table of orders, sales and
 * customers, and a per-goods sales list for the selected shop. onCreate calls switchShopList,
 * which fetches the shops because none are loaded; parseShopData fills the drop-down, selects the
 * first shop and calls getBusinessData. getBusinessData first checks the viewing permission once
 * through CheckAuthTask, caches it in haveAccess and calls itself again, and with access
 * GetBusinessData loads data for newShopId, which parseBusinessData hands to initTable and
 * initList. The back key broadcasts ACTION_BACK instead of finishing the activity.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.Commodity;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.CommodityAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends Activity implements View.OnClickListener {
	String TAG = "TAG";
	View  commodity, refresh;
	TextView title;
	ListView shopListView;
	List<IdName> shopList;
	ImageView shopArrow, commodityArrow, more;
	View shopLay, commodityLay;
	TableLayout shopTable;
	ListView comList;
	CommodityAdapter adapter;
	/**
	 * Id of the shop whose data is loaded; -1 until parseShopData selects the first shop.
	 */
	int newShopId = -1;
	/**
	 * Null means the permission has not been checked yet; after a successful check it holds the
	 * server's answer for the rest of this activity's life.
	 */
	private Boolean haveAccess;
	/**
	 * Previous selection, compared with newShopId to skip a reload when the same shop is picked
	 * again.
	 */
	int oldShopId = -1;

	@Override
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and turned into an ACTION_BACK broadcast, so this activity does
        // not finish itself here.
        boolean res = false;
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent();
            intent.setAction(AppConstants.ACTION_BACK);
            sendBroadcast(intent);
            res = true;
            break;
        default:
            res = super.onKeyDown(keyCode, event);
            break;
        }
        return res;
    }
	
	@Override
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.manage);
    	title = (TextView)findViewById(R.id.title);
    	shopLay = findViewById(R.id.shop_layout);
    	commodityLay = findViewById(R.id.commodity_layout);
    	shopArrow = (ImageView)findViewById(R.id.shop_arrow);
    	commodityArrow = (ImageView)findViewById(R.id.commodity_arrow);
    	commodity = findViewById(R.id.commodity);
    	shopListView = (ListView)findViewById(R.id.shop_lv);
    	shopListView.setOnItemClickListener(new OnShopItemClick());
    	refresh = findViewById(R.id.refresh);
    	refresh.setOnClickListener(this);
    	shopLay.setOnClickListener(this);
    	commodityLay.setOnClickListener(this);
    	shopTable = (TableLayout)findViewById(R.id.shop);
    	more = (ImageView)findViewById(R.id.more);
    	more.setOnClickListener(this);
    	switchShopList();
    }
	/**
	 * parse business data and display it.
	 */
	void parseBusinessData(String result) {
		try {
			// Each of the three groups contributes five values in the order today, yesterday,
			// thisMonth, lastMonth, total, giving 15 strings; orderCount fills indexes 0-4,
			// salesAmount 5-9 and customerCount 10-14.
			int i = 0;
			JSONObject data = new JSONObject(result);
			List<String> details = new ArrayList<String>();
			String types[] = new String[] {"orderCount", "salesAmount", "customerCount"};
			for(i = 0 ; i < types.length ; i++) {
				JSONObject jo = data.getJSONObject(types[i]);
				details.add(jo.getString("today"));
				details.add(jo.getString("yesterday"));
				details.add(jo.getString("thisMonth"));
				details.add(jo.getString("lastMonth"));
				details.add(jo.getString("total"));
			}
			if(details.size() > 0) {
				initTable(details);
			}
			// getInt throws if todaySales or totalSales is missing or not a number, which ends the
			// parse in the catch after the table has already been updated.
			JSONArray jArray = data.getJSONArray("goodsSales");
			List<Commodity> list = new ArrayList<Commodity>();
			for(i = 0 ; i < jArray.length() ; i++) {
				JSONObject  jo = jArray.getJSONObject(i);
				Commodity c = new Commodity();
				c.setName(jo.getString("menuName"));
				c.setTodaySale(jo.getInt("todaySales"));
				c.setTotalSale(jo.getInt("totalSales"));
				list.add(c);
			}
			// An empty list also replaces one already shown, so another shop's goods do not stay.
			if(list.size() > 0 || comList != null) {
				initList(list);
			}
		}catch(JSONException e) {
			Toast.makeText(ManageActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG,e.getMessage());
			e.printStackTrace();
		}
	}
	
	void initList(List<Commodity> list) {
		// Each call builds a new adapter on the same ListView, replacing the rows of any shop
		// shown before.
		comList = (ListView)findViewById(R.id.commodity_lv);
		adapter = new CommodityAdapter(list, this);
		comList.setAdapter(adapter);
		aniArrow(commodityArrow,true);
		commodity.setVisibility(View.VISIBLE);
	}
	
	void  initTable(List<String> list) {
		// Row 0 is a header whose cell count sets how many values each later row takes; every
		// later row keeps its own first cell and gets length - 1 values.
		int length = 0;
		for(int i = 0 ; i < shopTable.getChildCount() ; i++) {
			TableRow tr = (TableRow)shopTable.getChildAt(i);
			if(i == 0) {
				length = tr.getChildCount();
			} else {
				for(int j = 0 ; j < length - 1 ; j++) {
					// With a 6-cell header, each row takes 5 values, so row 2 with j = 3 reads
					// index (2 - 1) * 5 + 3 = 8, the salesAmount lastMonth value.
					String str = list.get((i - 1) * (length - 1) +  j);
					// On the first load a row has only its first cell, so new cells are appended
					// until it reaches the header's count; later loads find a full row and just
					// replace the text of cell j + 1.
					if(tr.getChildCount() == length) {
						TextView tv = (TextView)tr.getChildAt(j + 1);
						tv.setText(str);
					} else {
						TextView tv = initTV(str);
						// Width 0 with weight 1 gives every added cell an equal share of the row
						// width.
						tr.addView(tv, new TableRow.LayoutParams(
								0, TableRow.LayoutParams.WRAP_CONTENT, 1));
					}
				}
			}
		}
		aniArrow(shopArrow,true);
		shopTable.setVisibility(View.VISIBLE);
	}
	
	TextView initTV(String str) {
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
    	tv.setPadding(5, 5, 5, 5);
    	tv.setTextSize(16);
    	tv.setSingleLine(true);
    	tv.setTextColor(Color.DKGRAY);
    	tv.setText(str);
    	return tv;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Collapses the shop drop-down and resets the button image, so the screen does not come
		// back with the list open.
		shopListView.setVisibility(View.GONE);
		more.setImageResource(R.drawable.more_btn);
		super.onPause();
	}
	
	private void aniArrow(ImageView iv, boolean down) {
		RotateAnimation ra = null;
		if(down) {
			// Rotates the arrow by 180 degrees about its centre; fillAfter keeps the final angle,
			// so the arrow stays flipped after the 200 ms run.
			ra = new RotateAnimation(0, 180, 
					RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
		} else {
			ra = new RotateAnimation(180, 0, 
					RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
		}
		ra.setDuration(200);
		ra.setFillAfter(true);
		iv.startAnimation(ra);
	}
	
	private void switchShopList() {
		// A fetch only fills the adapter and selects the first shop; the list itself opens on a
		// later tap, once shops are loaded.
		if(shopListView.getVisibility() == View.GONE) {
			if(shopList == null || shopList.size() == 0) {
				GetShopsTask task = new GetShopsTask(ManageActivity.this);
				task.execute();
				task.showProgressDialog("正在加载...");
			} else {
				aniList(true);
			}
		}
		else {
			aniList(false);
		}
	}
	
	private void aniList(Boolean down) {
		ScaleAnimation sa = null;
		if(down) {
			shopListView.setVisibility(View.VISIBLE);
			more.setImageResource(R.drawable.more_btn_pressed);
			// Scales only the height, from 0 to 1, pivoting on the top edge, so the list appears
			// to drop down from the button.
			sa = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 
					ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
		} else {
			more.setImageResource(R.drawable.more_btn);
			// On hide the list is set GONE before the shrink animation starts.
			shopListView.setVisibility(View.GONE);
			sa = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 
					ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
		}
		sa.setDuration(100);
		sa.setFillAfter(false);
		shopListView.startAnimation(sa);
	}
	void parseShopData(String str) {
		// The list is created lazily and only appended to; callers reach this only while it is
		// null or empty.
		if(shopList == null) {
			shopList = new ArrayList<IdName>();
		}
		try {
			JSONArray jArray = new JSONArray(str);
			String array[] = new String[jArray.length()];
			for(int i = 0 ; i < jArray.length() ; i++) {
				IdName idName = new IdName();
				JSONObject jo = jArray.getJSONObject(i);
				idName.setId(jo.getInt("shopId"));
				idName.setName(jo.getString("shopName"));
				// The names array follows shopList's order, so a row position in the drop-down is
				// also the index into shopList.
				array[i] = idName.getName();
				shopList.add(idName);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(ManageActivity.this, R.layout.shop_item, R.id.shop_item_tv, array);
			shopListView.setAdapter(adapter);
			if(shopList.size() >0) {
				title.setText(shopList.get(0).getName() + "营业额");		
				// Both ids are set to the first shop, so picking that shop again from the list
				// does not reload.
				oldShopId = newShopId = shopList.get(0).getId();
				getBusinessData();
			}
		}catch(JSONException e) {
			  // Any JSON error, including a response that is not an array, is reported as having
			  // no shop; an empty array shows an empty list and no message.
			  AppDialog.alert(ManageActivity.this, "您还没有店铺，无法查看");
		}
	}
	/**
	 * 先检查查看权限，有权限时获取营业数据
	 */
	private void getBusinessData(){
		 if (haveAccess == null) {
			 // The check runs asynchronously; CheckAuthTask stores the answer and calls this
			 // method again, which then takes one of the branches below.
			 new CheckAuthTask(ManageActivity.this, "4-1-1").execute();
			 return;
		 }
         if(haveAccess) {
        GetBusinessData task = new GetBusinessData(ManageActivity.this);
         task.showProgressDialog("正在加载...");
         task.execute();
         } else {
             AppDialog.alert(ManageActivity.this, "您暂时没有查看权限");
         }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
			{
	
			case R.id.shop_layout:
					// Header taps only toggle visibility and the arrow; no data is reloaded.
					if(shopTable.getVisibility() == View.VISIBLE) {
					aniArrow(shopArrow, false);
					shopTable.setVisibility(View.GONE);
				} else {
					aniArrow(shopArrow, true);
					shopTable.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.commodity_layout:
				if(commodity.getVisibility() == View.VISIBLE) {
					aniArrow(commodityArrow, false);
					commodity.setVisibility(View.GONE);
				} else {
					aniArrow(commodityArrow, true);
					commodity.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.more:
				switchShopList();
				break;
	
			case R.id.refresh:
	
				// With no shops loaded, refresh repeats the shop fetch; otherwise it reloads data
				// for the current shop, if one was selected.
				if(shopList == null || shopList.size() == 0) {
					switchShopList();
				} else {
					if(newShopId >= 0) {
						getBusinessData();
					}
				}
				break;
			default:
				break;
			}
}
	class OnShopItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			title.setText(shopList.get(position).getName() + "营业额");
			oldShopId = newShopId;
			newShopId = shopList.get(position).getId();
			// Data is fetched only when the chosen shop differs from the current one, while the
			// title is updated in every case.
			if(newShopId != oldShopId) {
				getBusinessData();
			}
			// The list is visible when an item is tapped, so this call closes it.
			switchShopList();
		
		}
	}
	class GetShopsTask extends AsyncNetworkTask<String> {
		boolean first;
		public GetShopsTask(Context context) {
			super(context);
			// The drop-down button stays disabled from construction until handleResult runs,
			// blocking a second shop fetch through that button.
			more.setEnabled(false);
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getShops();
		}

		@Override
		protected void handleResult(String result) {
			more.setEnabled(true);
			
			if(result != null && !result.equals("")) {
				parseShopData(result);
			} else {
				Toast.makeText(ManageActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	class GetBusinessData extends AsyncNetworkTask<String> {
		public GetBusinessData(Context context) {
			super(context);
			// Both section headers stay disabled until handleResult re-enables them.
			commodityLay.setEnabled(false);
			shopLay.setEnabled(false);
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			// newShopId is read when the request runs, not when the task was built.
			return ws.getBusinessData(newShopId);
		}

		@Override
		protected void handleResult(String result) {
			// Re-enables the headers that the constructor disabled while loading, whatever the answer.
			commodityLay.setEnabled(true);
			shopLay.setEnabled(true);
			if(result != null && !result.equals("")) {
				parseBusinessData(result);
			} else
				Toast.makeText(ManageActivity.this, "数据异常", Toast.LENGTH_LONG).show();
		}
		
	}
	
	class CheckAuthTask  extends AsyncNetworkTask<String> {

		private String authId = null;
		public CheckAuthTask(Context context,String authId) {
			super(context);
			this.authId = authId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.checkAccountAuth(authId);
		}

		@Override
		protected void handleResult(String result) {
			// If the response is empty or unparsable, haveAccess stays null, so the next
			// getBusinessData call repeats the check.
			if(result != null && !result.equals("")) {
				try {
					JSONObject data = new JSONObject(result);
                    haveAccess = data.getBoolean("accessable");
                    getBusinessData();
				} catch (JSONException e) {
					Toast.makeText(ManageActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
				}
			}
		}
		
	}
	
}
