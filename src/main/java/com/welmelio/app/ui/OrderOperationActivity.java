/*
 * Shows a pop-up panel of actions for one order passed in the launching intent, making visible
 * only the buttons allowed by the order's status and the caller's access flags. Each action asks
 * for confirmation through AppDialog, then runs an AsyncNetworkTask inner class: doNetworkTask
 * calls WebService, and handleResult parses the JSON reply and reports the outcome. Dispatch is a
 * chain: GetOrderStatusTask checks the server status, GetDispatchTask fetches candidates,
 * parseJson builds the list, showDispatchDialog lets the user pick one, and DispatchOrderTask
 * sends the assignment. A successful manage or dispatch sets RESULT_OK and finishes once the user
 * acknowledges the alert.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.bean.Order;
import com.welmelio.app.tool.AppDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOperationActivity extends Activity implements View.OnClickListener {
	private Button confirmOrderBtn;
	private Button disableOrderBtn;
	private Button dispatchOrderBtn;
	private Button deleteOrderBtn;
	private Button completeOrderBtn;
	private Button revertOrderBtn;
	private Button colseBtn;
	private Button scanOrder;
	/**
	 * Set once in onCreate from the intent; every task built here reads its id.
	 */
	private Order order;
	View orderLayout;
	String TAG="TAG";

	/**
	 * Server action names indexed by the actionIndex given to manageOrder and ManageOrderTask;
	 * onClick passes 0 for confirm through 4 for delete, so this array must keep that order, e.g.
	 * index 3 sends "revert".
	 */
	private String[] actions = { "confirm", "disable", "complete", "revert", "delete" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_operation);

		// The order and all five access flags come from the launching intent; each flag is cast to
		// Boolean and unboxed, so the caller must supply every one of them or unboxing a null
		// throws.
		order = (Order)super.getIntent().getSerializableExtra(AppConstants.KEY_ORDER);
		boolean deleteOrderAccess = (Boolean)super.getIntent().getSerializableExtra("deleteOrderAccess");
		boolean disableOrderAccess = (Boolean)super.getIntent().getSerializableExtra("disableOrderAccess");
		boolean confirmOrderAccess = (Boolean)super.getIntent().getSerializableExtra("confirmOrderAccess");
		boolean deliveryOrderAccess = (Boolean)super.getIntent().getSerializableExtra("deliveryOrderAccess");
		boolean completeOrderAccess = (Boolean)super.getIntent().getSerializableExtra("completeOrderAccess");
		// Must be found before startAnim, which reads its visibility to choose between opening and
		// closing the panel.
		orderLayout=findViewById(R.id.order_operation_layout);
		//添加动画
		this.startAnim();

		this.confirmOrderBtn = (Button)super.findViewById(R.id.confirmOrderBtn);
		this.disableOrderBtn = (Button)super.findViewById(R.id.disableOrderBtn);
		this.dispatchOrderBtn = (Button)super.findViewById(R.id.dispatchOrderBtn);
		this.deleteOrderBtn = (Button)super.findViewById(R.id.deleteOrderBtn);
		this.completeOrderBtn = (Button)super.findViewById(R.id.completeOrderBtn);
		this.revertOrderBtn = (Button)super.findViewById(R.id.revertOrderBtn);
		this.colseBtn = (Button)super.findViewById(R.id.colseBtn);
		scanOrder = (Button) super.findViewById(R.id.scanOrder);
		
		this.confirmOrderBtn.setOnClickListener(this);
		this.dispatchOrderBtn.setOnClickListener(this);
		this.disableOrderBtn.setOnClickListener(this);
		this.deleteOrderBtn.setOnClickListener(this);
		this.completeOrderBtn.setOnClickListener(this);
		this.revertOrderBtn.setOnClickListener(this);
		this.colseBtn.setOnClickListener(this);
		scanOrder.setOnClickListener(this);
		
		// Only buttons allowed for the current status, and granted by the matching flag, are made
		// visible; revert needs no flag for disabled or deleted orders. A status that matches no
		// branch leaves every button as the layout declares it.
		if (order.getStatusInt() == AppConstants.STATUS_NOT_CHECKED) {
			if(confirmOrderAccess)this.confirmOrderBtn.setVisibility(View.VISIBLE);
			if(disableOrderAccess)this.disableOrderBtn.setVisibility(View.VISIBLE);
			if(deleteOrderAccess)this.deleteOrderBtn.setVisibility(View.VISIBLE);
		} else if (order.getStatusInt() == AppConstants.STATUS_HAVE_CHECKED) {
			if(deliveryOrderAccess)this.dispatchOrderBtn.setVisibility(View.VISIBLE);
			if(disableOrderAccess)this.disableOrderBtn.setVisibility(View.VISIBLE);
			if(deleteOrderAccess)this.deleteOrderBtn.setVisibility(View.VISIBLE);
			if(completeOrderAccess)this.completeOrderBtn.setVisibility(View.VISIBLE);
		} else if(order.getStatusInt() == AppConstants.STATUS_DISABLED) {
			if(deleteOrderAccess)this.deleteOrderBtn.setVisibility(View.VISIBLE);
			this.revertOrderBtn.setVisibility(View.VISIBLE);
		} else if (order.getStatusInt() == AppConstants.STATUS_DELETED) {
			this.revertOrderBtn.setVisibility(View.VISIBLE);
		} else if (order.getStatusInt() == AppConstants.STATUS_SENT) {
			if(deleteOrderAccess)this.deleteOrderBtn.setVisibility(View.VISIBLE);
			if(completeOrderAccess)this.completeOrderBtn.setVisibility(View.VISIBLE);
		} else if(order.getStatusInt() == AppConstants.STATUS_COMPLETE) {
			if(deleteOrderAccess)this.deleteOrderBtn.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Any touch not consumed by a child view replays startAnim; with the panel already visible
	 * that plays the collapse animation, which finishes the activity, so tapping outside the panel
	 * closes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.startAnim();
		return true;
	}
	/**
	 * Manage actions pass indices that line up with actions; dispatch goes through startDispatch
	 * because it needs a status check and a chosen dispatcher first.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.colseBtn) {
			super.finish();
		} else if (v.getId() == R.id.confirmOrderBtn) {
			this.manageOrder(0);
		} else if (v.getId() == R.id.disableOrderBtn) {
			this.manageOrder(1);
		} else if (v.getId() == R.id.completeOrderBtn) {
			this.manageOrder(2);
		} else if (v.getId() == R.id.revertOrderBtn) {
			this.manageOrder(3);
		} else if (v.getId() == R.id.deleteOrderBtn) {
			this.manageOrder(4);
		} else if (v.getId() == R.id.dispatchOrderBtn) {
			this.startDispatch();
		} else if (v.getId()==R.id.scanOrder) {
			printOrder();
		}
	}


	/**
	 * Asks for confirmation, then sends the order id to the print endpoint through PrintOrderTask
	 * with a progress dialog; cancel does nothing.
	 */
	private void printOrder(){
		AppDialogWrap wrap=new AppDialogWrap() {
			@Override
			public void confirm() {
				PrintOrderTask task=new PrintOrderTask(OrderOperationActivity.this, order.getId());
				task.showProgressDialog("正在处理...");
				task.execute();
			}
			@Override
			public void cancel() {
			}
		};
		wrap.setTitle("打印订单");
		wrap.setMessage("确定要将此订单发送无线打印吗？");
		AppDialog.confirm(OrderOperationActivity.this, wrap);
	}

	/**
	 * Shows dispatcher names in a cancelable list dialog. items holds the names in the same order
	 * as itemsList, so the tapped position indexes straight back into itemsList; tapping dismisses
	 * the dialog and hands a copy of that entry to dispatchOrder.
	 */
	private void showDispatchDialog(final List<IdName> itemsList){
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.pop_dialog, null);
		ListView popList=(ListView)view.findViewById(R.id.pop_list);
		String[] items=new String[itemsList.size()];
		for (int i=0;i<itemsList.size();i++){
			items[i]=itemsList.get(i).getName();
		}
		ArrayAdapter adapter=new ArrayAdapter(OrderOperationActivity.this,R.layout.pop_dialog_item,R.id.pop_dialog_item_tv,items);
		popList.setAdapter(adapter);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				IdName item=new IdName();
				item.setId(itemsList.get(position).getId());
				item.setName(itemsList.get(position).getName());
				dispatchOrder(item);
			}
		});
		// The dialog was just created above, so it is not yet showing and the show branch is the
		// one taken.
		if (!dialog.isShowing()) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}

	private void dispatchOrder(final IdName dispatch) {
		// Only ids above zero go on to the confirmation; an id of zero or less returns without any
		// dialog.
		if(dispatch.getId()>0){
			AppDialogWrap wrap=new AppDialogWrap() {
				@Override
				public void confirm() {
					DispatchOrderTask task=  new DispatchOrderTask(OrderOperationActivity.this, order.getId(), dispatch.getId());
					task.showProgressDialog("正在处理...");
					task.execute();
				}
				@Override
				public void cancel() {
				}
			};
			wrap.setTitle("配送订单");
			wrap.setMessage("确定" + dispatch.getName() + "配送此订单？");
			AppDialog.confirm(OrderOperationActivity.this, wrap);
		}
	}

	/**
	 * Reads the order's current status from the server before listing dispatchers, so
	 * GetOrderStatusTask can ask again when the order is already in the sent state.
	 */
	private void startDispatch(){
		GetOrderStatusTask task=new GetOrderStatusTask(this,order.getId());
		task.showProgressDialog("正在加载...");
		task.execute();
	}

	/**
	 * Expects a JSON array of objects, each with an int id and a string name; e.g.
	 * [{"id":3,"name":"A"}] yields one IdName (3, "A") and opens the picker. An empty array shows
	 * an alert instead. A missing key or non-array text jumps to the catch, which shows a toast,
	 * and no picker opens even if earlier entries parsed.
	 */
	private void parseJson(final String result) {
		final List<IdName> dispatch = new ArrayList<IdName>();
		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				IdName shop=new IdName();
				JSONObject obj = ja.getJSONObject(i);
				shop.setId(obj.getInt("id"));
				shop.setName(obj.getString("name"));
				dispatch.add(shop);
			}
			if(ja.length()>0){
				showDispatchDialog(dispatch);
			}else {
				AppDialog.alert(OrderOperationActivity.this,"无配送人员");
			}
		} catch (JSONException e) {
			Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
			Log.d(TAG,"json error:"+e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Toggles the panel. If the layout is GONE it becomes visible and its height scales from 0 to
	 * 1; otherwise the height scales from 1 to 0 and the activity finishes when that ends. Width
	 * stays at 1 and both pivots are 1.0 relative to self, so the panel grows and shrinks anchored
	 * at its bottom edge.
	 */
	private void startAnim(){
		ScaleAnimation animation;
		if(orderLayout.getVisibility()==View.GONE){

			orderLayout.setVisibility(View.VISIBLE);
			animation = new ScaleAnimation(1.0f, 1.0f, 0.0f,
					1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
		}else {
			animation = new ScaleAnimation(1.0f, 1.0f, 1.0f,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					OrderOperationActivity.this.finish();
				}
			});
		}
		animation.setDuration(100);
		// With fill-after off the view snaps back to full size after the 100 ms run; on the
		// closing path the activity finishes at that point anyway.
		animation.setFillAfter(false);
		orderLayout.startAnimation(animation);
	}
	/**
	 * actionIndex picks both the confirmation text below and, unchanged, the entry of actions that
	 * ManageOrderTask sends on confirm.
	 */
	private void manageOrder(final int actionIndex) {
		AppDialogWrap wrap=	new AppDialogWrap() {
			@Override
			public void confirm() {
				ManageOrderTask task=new ManageOrderTask(OrderOperationActivity.this, order.getId(), actionIndex);
				task.showProgressDialog("正在处理...");
				task.execute();
			}
			@Override
			public void cancel() {
			}
		};

		switch(actionIndex) {
		case 0:
			wrap.setTitle("确认订单");
			wrap.setMessage("确定要确认此订单吗？");
			break;

		case 1:
			wrap.setTitle("无效订单");
			wrap.setMessage("确定要设置此订单无效吗？");
			break;

		case 2:
			wrap.setTitle("完成订单");
			wrap.setMessage("确定要完成此订单吗？");
			break;

		case 3:
			wrap.setTitle("还原订单");
			wrap.setMessage("确定要将此订单还原成已确认吗？");
			break;

		case 4:
			wrap.setTitle("删除订单");
			wrap.setMessage("确定要删除此订单吗？");
			break;
		}
		AppDialog.confirm(OrderOperationActivity.this, wrap);
	}

	/**
	 * Sends actions[actionIndex] for the order; the call counts as successful only when the reply
	 * has ret 0 and errorCode 0.
	 */
	class ManageOrderTask extends AsyncNetworkTask<String> {
		int orderId;
		int actionIndex;
		Context context;
		public ManageOrderTask(Context context, int orderId, int actionIndex) {
			super(context);
			this.orderId = orderId;
			this.actionIndex = actionIndex;
			this.context = context;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.manageOrder(orderId, actions[actionIndex]);
		}
		@Override
		protected void handleResult(String result) {
			// A null or empty reply shows a data toast. For ret 0 with errorCode 0, a success
			// alert appears whose confirm sets RESULT_OK and finishes, so the caller sees the
			// result only after the user acknowledges it. Any other ret or errorCode falls through
			// to the failure alert; a missing key throws into the catch.
			if (result != null && !result.equals("")) {
				JSONObject object;
				try {
					object = new JSONObject(result);
					int ret = object.getInt("ret");
					if (ret == 0) {
						int errorCode = object.getInt("errorCode");
						if (errorCode == 0) {
							AppDialogWrap wrap=new AppDialogWrap() {
								@Override
								public void confirm() {
									OrderOperationActivity.this.setResult(RESULT_OK);
									OrderOperationActivity.this.finish();
								}
								@Override
								public void cancel() {
								}
							};
							wrap.setMessage("操作成功");
							AppDialog.alert(context, wrap);
							// Returning here keeps the failure alert below from also showing.
							return;
						}
					}
					AppDialog.alert(context, "操作失败");
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(OrderOperationActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Logs the raw reply, then ret 1 shows the wireless-printing-off alert and ret 0 the
	 * request-sent alert; any other ret shows nothing.
	 */
	class PrintOrderTask extends AsyncNetworkTask<String>{
		int orderId;
		public PrintOrderTask(Context context,int orderId) {
			super(context);
			this.orderId=orderId;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.printOrder(orderId);
		}
		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				Log.d(TAG,result);
				try {
					JSONObject object=new JSONObject(result);
					int ret=object.getInt("ret");
					if(ret==1){
						AppDialog.alert(OrderOperationActivity.this,"你没有开启无线打印");
					}else if (ret==0){
						AppDialog.alert(OrderOperationActivity.this,"打印请求发送成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(OrderOperationActivity.this,"数据解析异常",Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Fetches the dispatcher list and passes any non-empty reply to parseJson; a null or empty
	 * reply ends the chain with no message.
	 */
	class GetDispatchTask extends AsyncNetworkTask<String>{
		public GetDispatchTask(Context context) {
			super(context);
		}
		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.getDispatch();
		}
		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				parseJson(result);
			}
		}
	}

	/**
	 * Reads the status field: when it equals STATUS_SENT the user must confirm re-dispatching
	 * before GetDispatchTask runs, otherwise the list is fetched at once. An empty reply ends the
	 * chain silently; a missing status key shows the parse toast.
	 */
	class GetOrderStatusTask extends AsyncNetworkTask<String> {
		int orderId;
		public GetOrderStatusTask(Context context,int orderId) {
			super(context);
			this.orderId=orderId;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.getOrderStatus(orderId);
		}
		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				JSONObject object;
				try {
					object = new JSONObject(result);
					int status=object.getInt("status");
					if(AppConstants.STATUS_SENT==status){
						AppDialogWrap wrap=new AppDialogWrap() {
							@Override
							public void confirm() {
								GetDispatchTask task=new GetDispatchTask(context);
								task.showProgressDialog("正在获取配送人员");
								task.execute();
							}
							@Override
							public void cancel() {
							}
						};
						wrap.setTitle("确认配送");
						wrap.setMessage("此订单已经是配送状态了，确定需要重新配送吗？");
						AppDialog.confirm(context, wrap);
					}else{
						GetDispatchTask task=new GetDispatchTask(context);
						task.showProgressDialog("正在获取配送人员");
						task.execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(OrderOperationActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Assigns dispatchId to the order. On ret 0 a success alert sets RESULT_OK and finishes on
	 * confirm; any other ret shows nothing, and a null or empty reply shows the data toast.
	 */
	class DispatchOrderTask extends AsyncNetworkTask<String> {
		int orderId;
		int dispatchId;
		public DispatchOrderTask(Context context,int orderId, int dispatchId) {
			super(context);
			this.orderId = orderId;
			this.dispatchId = dispatchId;
		}
		@Override
		protected String doNetworkTask() {
			WebService ws=WebServiceFactory.getWebService();
			return ws.dispatchOrder(orderId, dispatchId);
		}
		@Override
		protected void handleResult(String result) {
			if (result != null && !result.equals("")) {
				JSONObject object;
				try {
					object = new JSONObject(result);
					int ret=object.getInt("ret");
					if(ret==0){
						AppDialogWrap wrap=new AppDialogWrap() {
							@Override
							public void confirm() {
								OrderOperationActivity.this.setResult(RESULT_OK);
								OrderOperationActivity.this.finish();
							}
							@Override
							public void cancel() {
							}
						};
						wrap.setMessage("配送成功");
						AppDialog.alert(OrderOperationActivity.this, wrap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(OrderOperationActivity.this,"数据解析异常",Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}
}
