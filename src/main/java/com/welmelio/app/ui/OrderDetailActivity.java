/*
 * Shows one order's details. onCreate takes the Order passed in the intent, binds the layout's
 * views, then starts one network task for the full order record and five for account permissions.
 * The order result is parsed into that same Order object and into the menu and custom-info
 * adapters, and a handler message then fills the text views according to the order type. The
 * permission results land in five boolean fields, which are copied into the intent when the
 * operate button opens OrderOperationActivity; a successful result from there closes this screen
 * with RESULT_OK. The print button opens a two-item chooser that starts one of two QR payment
 * screens with the same order.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.bean.Menu;
import com.welmelio.app.bean.Order;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity 
	implements OnClickListener{
	View back;
	TextView orderIdTV,timeTV,typeTV,statusTV
		,totalTV,phoneTV,_phoneTV,nameTV,_name_tv
		,addrTV,_addrTV;
	ListView menuList,menuInfoList;
	TextView remarkTV;
	View nameLay,phoneLay,addrLay,remarkLay;
	TextView bookDateTV,payAmountTv;
	View bookDateLay,operateOrderBtn,printBtn;
	/**
	 * Arrives as a serializable intent extra. parseOrderData overwrites its fields from the server
	 * response, and the updated object is what gets passed to the operation and payment screens.
	 */
	Order order;
	String TAG = "TAG";
	/**
	 * Each stays 0 unless the order response contains the matching key.
	 */
	int extraAmount = 0,discountAmount = 0,
			remainPayAmount = 0,couponAmount = 0, 
			scorePayAmount = 0,takeoutFee = 0;
	
	Boolean refresh = false;
	/**
	 * They start false and are set only by CheckAuthTask results, so pressing the operate button
	 * before those tasks finish forwards false for any permission still pending.
	 */
	Boolean deleteOrderAccess = false,
			disableOrderAccess = false,
			confirmOrderAccess = false,
			deliveryOrderAccess = false,
			completeOrderAccess = false;
	
	ImageView customerTelphoneIco;
	TextView payTypeTV;
	
	TextView shopNameTV,totalCountTV,customerGroupTV;
	TextView peopleCountTV;
	View peopleCountLay;
	
	/**
	 * parseOrderData posts message 0 once the Order has been filled. The handler then writes the
	 * order's fields into the views, reading only values that the parse has set.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// For takeout and takeout-booking orders, a customer row appears only when its
				// value is non-empty and the server's matching need flag is exactly "Y". The row
				// label comes from the server-supplied field name rather than a fixed string.
				if(order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT || order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT_BOOK){
					if(!order.getAddr().equals("") && 
							"Y".equals(order.getNeedAddrField())){
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText(order.getAddrFieldName());
						addrTV.setText(order.getAddr());
					}
					if(!order.getName().equals("") 
							&& "Y".equals(order.getNeedNameField())){
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						
						_name_tv.setText(order.getNameFieldName());
					}
					if(!order.getPhone().equals("") && 
							"Y".equals(order.getNeedPhoneField())){
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText(order.getPhoneFieldName());
						phoneTV.setText(order.getPhone());
						
						// The phone icon is made visible only in this takeout branch; the in-shop
						// branch below shows the phone row without it.
						customerTelphoneIco.setVisibility(View.VISIBLE);
						phoneTV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the number asks for confirmation first. Only confirm
								// builds the tel: dial intent; cancel does nothing.
								AppDialogWrap wrap = new AppDialogWrap() {
									@Override
									public void confirm() {
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+order.getPhone()));
										startActivity(intent);
									}
									@Override
									public void cancel() {
									}
								};
								wrap.setTitle("拨打电话");
								wrap.setMessage("确定要拨打"+order.getPhone()+"吗？");
								AppDialog.confirm(OrderDetailActivity.this, wrap);
							}
						});
					}
				}
				// Both booking types, takeout and in-shop, also show the booked date.
				if(order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT_BOOK || order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP_BOOK){
					bookDateTV.setText(order.getBookOrderDate());
					bookDateLay.setVisibility(View.VISIBLE);
				}
				// In-shop orders reuse the address row for the seat and use fixed labels. There is
				// no need-flag check here, so any non-empty value is shown.
				if(order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP || order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP_BOOK){
					if(!order.getAddr().equals("")){
						addrLay.setVisibility(View.VISIBLE);
						_addrTV.setText("座号");
						addrTV.setText(order.getAddr());
					}
					if(!order.getName().equals("")){
						nameLay.setVisibility(View.VISIBLE);
						nameTV.setText(order.getName());
						
						_name_tv.setText("姓名");
					}
					if(!order.getPhone().equals("")){
						phoneLay.setVisibility(View.VISIBLE);
						_phoneTV.setText("电话");
						phoneTV.setText(order.getPhone());
						phoneTV.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AppDialogWrap wrap = new AppDialogWrap() {
									@Override
									public void confirm() {
										Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+order.getPhone()));
										startActivity(intent);
									}
									@Override
									public void cancel() {
									}
								};
								wrap.setTitle("拨打电话");
								wrap.setMessage("确定要拨打"+order.getPhone()+"吗？");
								AppDialog.confirm(OrderDetailActivity.this, wrap);
							}
						});
					}
					// The party size row appears only for in-shop types, and only when
					// AppUtil.isEmpty reports a value.
					if(!AppUtil.isEmpty(order.getPeopleCount())){
						peopleCountLay.setVisibility(View.VISIBLE);
						peopleCountTV.setText(order.getPeopleCount());
					}
				}
				// Shows the server's order number with a suffix, not the numeric id used for the
				// request.
				orderIdTV.setText(order.getNum()+"号订单");
				timeTV.setText(TimeUtils.formatTime(order.getTime()));
				typeTV.setText(order.getType());
				
				statusTV.setText(order.getStatus());
				
				// The remark row stays hidden unless the comment is non-empty.
				if(!AppUtil.isEmpty(order.getComments())){
					remarkLay.setVisibility(View.VISIBLE);
					remarkTV.setText(order.getComments());
				}
				
				totalTV.setText(order.getTotalAmount()+"元");
				payAmountTv.setText(order.getPayAmount()+"元");
				shopNameTV.setText(order.getShopName());
				totalCountTV.setText(order.getTotalOrderCount());
				customerGroupTV.setText(order.getCustomerGroup());
				payTypeTV.setText(order.getPayType());
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens MainActivity through back() instead of the default handling;
		// returning true consumes the event. Other keys fall through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		// May be null if the extra is missing. In that case the views are still bound, but no load
		// or permission task starts and this code never enables the two buttons.
		order = (Order)getIntent().getSerializableExtra(AppConstants.KEY_ORDER);
		initViews();
		if(order != null){
			operateOrderBtn.setEnabled(true);
			printBtn.setEnabled(true);
			// Only the order-detail task shows a progress dialog; the five permission checks run
			// without one. CheckAuthTask.handleResult maps each check id to one flag, so an id
			// added here also needs a branch there.
			GetOrderTask task = new GetOrderTask(this, order.getId());
			task.showProgressDialog("正在加载...");
			task.execute();
			new CheckAuthTask(this, "1-5-1").execute();
			new CheckAuthTask(this, "1-5-3").execute();
			new CheckAuthTask(this, "1-5-5").execute();
			new CheckAuthTask(this, "1-5-6").execute();
			new CheckAuthTask(this, "1-5-7").execute();
		}
	}
	
	/**
	 * Parses the order-detail JSON. A required key that is missing or of the wrong type throws
	 * JSONException, which stops parsing and shows an error toast. Fields already copied into
	 * order stay changed, but the adapters are not set and message 0 is not sent.
	 */
	private void parseOrderData(String json){
		try{
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.getJSONArray("orderMenus");
			List<Menu> menus = new ArrayList<Menu>();
			// Header row at index 0. MenuAdapter styles position 0 as the header, so this row must
			// stay first.
			Menu title = new Menu("商品名称","单价(元)","数量");
			menus.add(title);
			for(int i = 0;i < array.length();i++){
				JSONObject menuObj = array.getJSONObject(i);
				JSONObject menuDetail = menuObj.getJSONObject("menu");
				Menu menu = new Menu();
				menu.setMenuName(menuDetail.getString("menuName"));
				// Amount and price become strings here; a price of 12 becomes "12.0" because it is
				// read as a double.
				int amount = menuObj.getInt("amount");
				menu.setAmount(amount+"");
				double price = menuDetail.getDouble("menuPrice");
				menu.setMenuPrice(price+"");
				menu.setMenuUnit(menuDetail.getString("menuUnit"));
				menus.add(menu);
			}
			order.setShopName(obj.getString("shopName"));
			order.setComments(obj.getString("comment"));
			order.setNum(obj.getString("orderNumber"));
			order.setTotalAmount(obj.getString("totalAmount"));
			order.setPayAmount(obj.getString("payAmount"));
			order.setTotalOrderCount(obj.getString("customerOrderCount"));
			order.setCustomerGroup(obj.getString("customerGroup"));
			order.setType(obj.getString("orderType"));
			order.setTime(obj.getString("orderDate"));
			order.setStatus(obj.getString("orderStatus"));
			order.setPayType(obj.getString("payType"));
			// Takeout types read the customer object with its need flags and labels; in-shop types
			// read shopCustomer instead. A takeout-booking order enters this branch and the
			// booking-date branch, but not the shop branch.
			if(order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT || order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT_BOOK){
				JSONObject customer = obj.getJSONObject("customer");
				order.setName(customer.getString("name"));
				order.setPhone(customer.getString("telephone"));
				order.setAddr(customer.getString("address"));
				order.setNeedAddrField(customer.getString("needCustomerAddressField"));
				order.setNeedNameField(customer.getString("needCustomerNameField"));
				order.setNeedPhoneField(customer.getString("needCustomerTelephoneField"));
				order.setNameFieldName(customer.getString("customerNameField"));
				order.setAddrFieldName(customer.getString("customerAddressField"));
				order.setPhoneFieldName(customer.getString("customerTelephoneField"));
			}
			if(order.getTypeInt() == AppConstants.ORDER_TYPE_TAKEOUT_BOOK || order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP_BOOK){
				order.setBookOrderDate(obj.getString("bookOrderDate"));
			}
			if(order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP || order.getTypeInt() == AppConstants.ORDER_TYPE_SHOP_BOOK){
				JSONObject shopCustomer = obj.getJSONObject("shopCustomer");
				order.setName(shopCustomer.getString("name"));
				order.setPeopleCount(shopCustomer.getString("peopleCount"));
				order.setPhone(shopCustomer.getString("telephone"));
				order.setAddr(shopCustomer.getString("seat"));
			}
			
			// These numeric keys are optional. getInt truncates a fractional value, so 2.5 becomes
			// 2.
			if(obj.has("extraAmount"))
				extraAmount = obj.getInt("extraAmount");
			if(obj.has("discountAmount"))
				discountAmount = obj.getInt("discountAmount");
			if(obj.has("remainPayAmount"))
				remainPayAmount = obj.getInt("remainPayAmount");
			if(obj.has("couponAmount"))
				couponAmount = obj.getInt("couponAmount");
			if(obj.has("scorePayAmount"))
				scorePayAmount = obj.getInt("scorePayAmount");
			// takeoutFeeName is required whenever takeoutFee is present; without it the whole
			// parse fails.
			if(obj.has("takeoutFee")){
				order.setTakeoutFeeName(obj.getString("takeoutFeeName"));
				takeoutFee = obj.getInt("takeoutFee");
			}
			
			if(obj.has("orderCustomInfos")){
				JSONArray infosArray = obj.getJSONArray("orderCustomInfos");
				List<MenuInfo> infos = new ArrayList<MenuInfo>();
				for(int i = 0;i < infosArray.length();i++){
					MenuInfo info = new MenuInfo();
					JSONObject infoObj = infosArray.getJSONObject(i);
					info.name = infoObj.getString("name");
					info.value = infoObj.getString("value");
					infos.add(info);
				}
				// Custom infos are shown for every type except plain in-shop, and only when at
				// least one entry was read. Otherwise the list keeps its layout visibility.
				if(order.getTypeInt() != AppConstants.ORDER_TYPE_SHOP && infos.size() > 0){
					menuInfoList.setVisibility(View.VISIBLE);
					MenuInfoAdapter adapter = new MenuInfoAdapter(infos);
					menuInfoList.setAdapter(adapter);
				}
			}
			
			// The menu list is set even when orderMenus is empty, in which case it shows only the
			// header row.
			MenuAdapter adapter = new MenuAdapter(menus);
			menuList.setAdapter(adapter);
			// Filling the views is posted to the handler instead of done inline. The handler was
			// created along with the activity, so handleMessage runs on that thread's looper.
			handler.obtainMessage(0).sendToTarget();
		}catch(JSONException e){
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			Log.d(TAG, "json error:"+e.getMessage());
		}
	}

	/**
	 * Must run after setContentView and before any task result arrives, since the handler and the
	 * parse write to these views.
	 */
	private void initViews() {
		back = findViewById(R.id.back);
		nameLay = findViewById(R.id.name_layout);
		phoneLay = findViewById(R.id.phone_layout);
		addrLay = findViewById(R.id.addr_layout);
		remarkLay = findViewById(R.id.remark_layout);
		bookDateLay = findViewById(R.id.order_book_time_layout);
		peopleCountLay = findViewById(R.id.peopleCount_layout);
		
		orderIdTV = (TextView)findViewById(R.id.order_id_tv);
		timeTV = (TextView)findViewById(R.id.time_tv);
		typeTV = (TextView)findViewById(R.id.type_tv);
		statusTV = (TextView)findViewById(R.id.status_tv);
		shopNameTV = (TextView)findViewById(R.id.order_shop_name);
		totalTV = (TextView)findViewById(R.id.total_tv);
		payAmountTv = (TextView)findViewById(R.id.pay_amount_tv);
		bookDateTV = (TextView)findViewById(R.id.book_date_tv);
		totalCountTV = (TextView)findViewById(R.id.totalCount_tv);
		customerGroupTV = (TextView)findViewById(R.id.customerGroup_tv);
		
		peopleCountTV = (TextView)findViewById(R.id.peopleCount_tv);
		
		menuList = (ListView)findViewById(R.id.menu_lv);
		menuInfoList = (ListView)findViewById(R.id.menu_info_lv);
		remarkTV = (TextView)findViewById(R.id.remark_tv);
		nameTV = (TextView)findViewById(R.id.name_tv);
		_name_tv = (TextView)findViewById(R.id._name_tv);
		phoneTV = (TextView)findViewById(R.id.phone_tv);
		customerTelphoneIco = (ImageView)findViewById(R.id.customerTelphone_ico);
		_phoneTV = (TextView)findViewById(R.id._phone_tv);
		addrTV = (TextView)findViewById(R.id.addr_tv);
		_addrTV = (TextView)findViewById(R.id._addr_tv);
		payTypeTV = (TextView)findViewById(R.id.payType_tv);
		
		operateOrderBtn = findViewById(R.id.order_operate_btn);
		printBtn = findViewById(R.id.print_btn);
		
		back.setOnClickListener(this);
		operateOrderBtn.setOnClickListener(this);
		printBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			back();
			break;
		// Passes the order and the five permission flags as they stand at the moment of the click.
		case R.id.order_operate_btn:
			Intent intent = new Intent(this,OrderOperationActivity.class);
			intent.putExtra(AppConstants.KEY_ORDER, order);
			intent.putExtra("deleteOrderAccess",deleteOrderAccess);
			intent.putExtra("disableOrderAccess",disableOrderAccess);
			intent.putExtra("confirmOrderAccess",confirmOrderAccess);
			intent.putExtra("deliveryOrderAccess",deliveryOrderAccess);
			intent.putExtra("completeOrderAccess",completeOrderAccess);
			// The outcome comes back in onActivityResult.
			startActivityForResult(intent, AppConstants.REQUEST_ORDER_MANAGE);
			break;
		case R.id.print_btn:
			showPayOptionDialog();
			break;
		}
	}
	
	/**
	 * Builds a fresh dialog on each call. In its list, position 0 and position 1 select the two QR
	 * payment screens.
	 */
	private void showPayOptionDialog() {
		final Dialog dialog = new Dialog(this,R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		String[] items = { "支付宝", "微信支付" };
		popList.setAdapter(new ArrayAdapter(this, R.layout.pop_dialog_item,
				R.id.pop_dialog_item_tv, items));
		dialog
				.setContentView(view, new LayoutParams(
		                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		popList.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // The dialog is dismissed first, so it closes whichever item is picked. Positions
		        // other than 0 and 1 start nothing.
		        dialog.dismiss();
		        if (position == 0) {
		            Intent intent = new Intent(OrderDetailActivity.this, OrderPayQRAct.class);
		            intent.putExtra(AppConstants.KEY_ORDER, order);
		            startActivity(intent);
		        } else if (position == 1){
		            Intent intent = new Intent(OrderDetailActivity.this, OrderWechatPayQRAct.class);
                    intent.putExtra(AppConstants.KEY_ORDER, order);
                    startActivity(intent);
		        }
		    }
		});
		if (!dialog.isShowing()) {
		    dialog.show();
		} else {
		    dialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, whatever the request code, finishes this screen and passes RESULT_OK on
		// to the caller. Other result codes leave it open.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Opens MainActivity with the tab extra set to radio_button1 but does not call finish on this
	 * activity.
	 */
	private void back(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(AppConstants.MAIN_PAGE_TAB, R.id.radio_button1);
		startActivity(intent);
	}

	/**
	 * Feeds menuList. Row 0 is the header row added by parseOrderData.
	 */
	class MenuAdapter extends BaseAdapter{
		List<Menu> list;
		
		public MenuAdapter(List<Menu> list){
			this.list = list;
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
			Menu menu = list.get(position);
			// Rows are recycled, which is why both branches below set color and size: a
			// header-styled row reused for an item gets restyled.
			if(convertView == null)
				convertView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.menu_item, null);
			TextView nameTV = (TextView)convertView.findViewById(R.id.menu_name);
			TextView countTV = (TextView)convertView.findViewById(R.id.menu_count);
			TextView priceTV = (TextView)convertView.findViewById(R.id.menu_price);
			if(position == 0){
				nameTV.setTextColor(Color.BLACK);
				countTV.setTextColor(Color.BLACK);
				priceTV.setTextColor(Color.BLACK);
				nameTV.setTextSize(19);
				countTV.setTextSize(19);
				priceTV.setTextSize(19);
			}else{
				nameTV.setTextColor(Color.parseColor("#FF0000"));
				countTV.setTextColor(Color.parseColor("#FF0000"));
				priceTV.setTextColor(Color.parseColor("#FF0000"));
				nameTV.setTextSize(18);
				countTV.setTextSize(18);
				priceTV.setTextSize(18);
			}
			nameTV.setText(menu.getMenuName());
			// The count column joins amount and unit with no separator, e.g. "2" followed directly
			// by the unit string.
			countTV.setText(menu.getAmount()+menu.getMenuUnit());
			priceTV.setText(menu.getMenuPrice());
			return convertView;
		}
	}
	
	class MenuInfoAdapter extends BaseAdapter{
		List<MenuInfo> list;
		
		public MenuInfoAdapter(List<MenuInfo> list){
			this.list = list;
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
			MenuInfo menu = list.get(position);
			if(convertView == null)
				convertView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.menu_info_item, null);
			TextView nameTV = (TextView)convertView.findViewById(R.id.info_name);
			TextView valueTV = (TextView)convertView.findViewById(R.id.info_value);

			// Backgrounds follow list position. A single entry gets the single style; with three
			// entries, 0 gets first, 1 the plain item style and 2 last.
			if(list.size() == 1){
				convertView.setBackgroundResource(R.drawable.preference_single_item);
			}else if(position == 0){
				convertView.setBackgroundResource(R.drawable.preference_first_item);
			}else if(position == list.size()-1){
				convertView.setBackgroundResource(R.drawable.preference_last_item);
			}else{
				convertView.setBackgroundResource(R.drawable.preference_item);
			}
			
			nameTV.setText(menu.name);
			valueTV.setText(menu.value);	
			return convertView;
		}
	}
	
	/**
	 * One entry from orderCustomInfos, a name shown beside its value.
	 */
	class MenuInfo{
		String name,value;
	}
	
	/**
	 * Loads the full order record by id. handleResult hands a non-empty string to parseOrderData
	 * and shows an error toast for null or empty.
	 */
	class GetOrderTask extends AsyncNetworkTask<String>{
		int orderId;
	
		public GetOrderTask(Context context, int orderId) {
			super(context);
			this.orderId = orderId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getOrderDetail(orderId);
		}

		@Override
		protected void handleResult(String result) {
			if(result != null && !result.equals("")){
				parseOrderData(result);
			}else{
				Toast.makeText(OrderDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Checks one permission id. Five instances run independently and each writes a different flag,
	 * so their completion order does not matter.
	 */
	class CheckAuthTask extends AsyncNetworkTask<String>{
		private String authId = null;
		
		public CheckAuthTask(Context context,
				String authId) {
			super(context);
			this.authId = authId;
		}
	
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.checkAccountAuth(this.authId);
		}
	
		@Override
		protected void handleResult(String result) {
			// Null, empty or unparsable input, or a missing accessable key, all give false.
			boolean acc = false;
			if(result != null && !result.equals("")){
				try{
					JSONObject obj = new JSONObject(result);
					acc = obj.getBoolean("accessable");
				}catch(JSONException e){
					acc = false;
				}
			}
			// Maps each id to its flag: 1-5-6 sets the complete flag and 1-5-7 the delivery flag.
			// An unknown id changes no flag.
			if("1-5-1".equals(this.authId)){
				deleteOrderAccess = acc;
			}else if("1-5-3".equals(this.authId)){
				disableOrderAccess = acc;
			}else if("1-5-5".equals(this.authId)){
				confirmOrderAccess = acc;
			}else if("1-5-6".equals(this.authId)){
				completeOrderAccess = acc;
			}else if("1-5-7".equals(this.authId)){
				deliveryOrderAccess = acc;
			}
		}
	}
}
