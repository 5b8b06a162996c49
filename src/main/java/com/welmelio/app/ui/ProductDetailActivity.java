/*
 * Shows one product for editing. onCreate fetches the product's detail over the network and fills
 * the form. It also starts tasks that load the product's remote images, the shop list and the
 * category list, plus a permission check that can hide the delete button. The user edits fields,
 * picks shop, shelf state and categories in pop-up dialogs, and adds images from the camera or a
 * gallery screen; the add button hides once three are attached, and images are tracked across
 * localImgUrlList, uploadedImgList and uploadCount. Saving first re-checks permission, then
 * validates input and posts a multipart form of fields, new image bytes and kept remote image
 * names; leaving by the back key, the back view or a confirmed save or delete goes through back(),
 * which returns a refresh flag.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.AppDialogWrap;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.bean.Product;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.tool.CustomMultipartEntity;
import com.welmelio.app.util.ImagesUtils;
import com.welmelio.app.util.MenuUtils;
import com.welmelio.app.util.NetworkUtils;
import com.welmelio.app.util.SdCardUtils;
import com.welmelio.app.util.SpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Set after a successful save or delete and handed back by back(), so the calling screen knows
	 * to reload.
	 */
	boolean isRefresh;
	View back;
	EditText unitET, priceET, featureET, nameET, idET, todayAmountET;
	View submit, delete, select;
	LinearLayout imgsLayout;
	TextView shopTV, typeTV, sellTV;
	String TAG = "TAG";
	/**
	 * Current choices for shelf state and shop. showDialog replaces them with the object it
	 * returns, and submit rejects a shop id of zero or less and a shelf id below zero.
	 */
	IdName sell, shop;
	Product product;
	/**
	 * typeList holds every category row shown in the type dialog, and selectedTypes holds the
	 * checked ones. After parseTypeJson both lists share the same IdName objects, so a row's
	 * selected flag and its presence in selectedTypes move together.
	 */
	List<IdName> shopList, sellList, typeList, selectedTypes;
	/**
	 * Feeds the multi-choice category dialog from typeList. Each row shows a check mark when its
	 * IdName is selected, and tapping it toggles both the flag and its entry in selectedTypes.
	 */
	BaseAdapter typeAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (holder == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ProductDetailActivity.this)
						.inflate(R.layout.pop_multi_dialog_item, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.pop_multi_dialog_item_tv);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.pop_multi_dialog_item_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			IdName type = typeList.get(position);
			holder.text.setText(type.getName());
			if (!type.isSelected()) {
				holder.logo.setImageBitmap(null);
			} else {
				holder.logo.setImageResource(R.drawable.btn_check_on_check);
			}
			// A new listener is bound on every getView call, so a redrawn row always acts on the
			// IdName at its current position.
			convertView.setOnClickListener(new OnItemClick(type, holder.logo));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return typeList.get(position);
		}

		@Override
		public int getCount() {
			return typeList.size();
		}

		class ViewHolder {
			TextView text;
			ImageView logo;
		}

		class OnItemClick implements View.OnClickListener {
			IdName item;
			ImageView iv;

			public OnItemClick(IdName item, ImageView iv) {
				this.item = item;
				this.iv = iv;
			}

			/**
			 * The check mark and selectedTypes change at once on tap; the type label text only
			 * changes when the dialog's confirm button calls setTypeTV.
			 */
			@Override
			public void onClick(View v) {
				if (item.isSelected()) {
					item.setSelected(false);
					selectedTypes.remove(item);
					iv.setImageBitmap(null);
				} else {
					item.setSelected(true);
					selectedTypes.add(item);
					iv.setImageResource(R.drawable.btn_check_on_check);
				}
			}

		}
	};
	/**
	 * File paths of images picked or shot on this device that still have to be uploaded as file
	 * parts.
	 */
	ArrayList<String> localImgUrlList = new ArrayList<String>();
	/**
	 * Number of thumbnails in imgsLayout, remote and local together. At three or more the
	 * add-image button is hidden, and each confirmed removal lowers the count and shows the button
	 * again. Example: two remote logos plus one photo give 3, so select goes GONE.
	 */
	int uploadCount = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Menu buttons shown by selectImags; each one hands off to the camera path or the gallery
	 * path.
	 */
	class OnTakePhotoClick extends MenuUtils.OnClickListener {

		@Override
		protected void onButtonClick(View v) {
			takePhoto();
		}

	}

	class OnSelectFromStoreClick extends MenuUtils.OnClickListener {

		@Override
		protected void onButtonClick(View v) {
			selectFormStore();
		}

	}

	/**
	 * Called from LoadImgTask when a stored logo has downloaded. The tag keeps the server-side
	 * name so deleteImg can find it in uploadedImgList.
	 */
	private void addRemoteImage(Bitmap bm, String url) {
		final ImageView iv = new ImageView(this);
		iv.setImageBitmap(bm);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setTag(url);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteImg(false, iv);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(180, 180);
		lp.leftMargin = 5;
		imgsLayout.addView(iv, lp);
		// Only names still in uploadedImgList are sent back as menuLogos, so this list records
		// which stored images survive the edit.
		uploadedImgList.add(url);
		uploadCount++;
		Intent intent = new Intent();
		// Announces the changed image count to any receiver registered for this action.
		intent.setAction(AppConstants.ACTION_IMGCOUNT_REFRESH);
		sendBroadcast(intent);
		if (uploadCount >= 3) {
			select.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation, then removes the thumbnail and its entry from the local or remote
	 * list, chosen by isLocal. The contains check keeps a second confirm on the same view from
	 * lowering uploadCount twice.
	 */
	private void deleteImg(final boolean isLocal, final ImageView iv) {
		final String url = (String) iv.getTag();
		AppDialogWrap wrap = new AppDialogWrap() {

			@Override
			public void confirm() {
				if (isLocal) {
					if (localImgUrlList.contains(url)) {
						localImgUrlList.remove(url);
						uploadCount--;
						select.setVisibility(View.VISIBLE);
						Log.d(TAG, "imgUrl length=" + localImgUrlList.size()
								+ ",deleted=" + url);
						imgsLayout.removeView(iv);
					}
				} else {
					if (uploadedImgList.contains(url)) {
						uploadedImgList.remove(url);
						uploadCount--;
						select.setVisibility(View.VISIBLE);
						Log.d(TAG, "uploadedimgUrl length="
								+ uploadedImgList.size() + ",deleted=" + url);
						imgsLayout.removeView(iv);
					}
				}
			}

			@Override
			public void cancel() {

			}
		};
		wrap.setTitle("提示");
		wrap.setMessage("确定删除？");
		AppDialog.confirm(this, wrap);

	}

	/**
	 * Adds a device image as a thumbnail. Its path becomes both the view's tag and the entry in
	 * localImgUrlList that HttpMultipartPost reads back and uploads.
	 */
	private void addLocalImage(String url) {
		final ImageView iv = new ImageView(this);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteImg(true, iv);
			}
		});
		iv.setTag(url);
		iv.setImageBitmap(ImagesUtils.getBitmapFromUrl(url));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(180, 180);
		lp.leftMargin = 5;
		imgsLayout.addView(iv, lp);
		localImgUrlList.add(url);
		uploadCount++;
		if (uploadCount >= 3) {
			select.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		initViews();
		// Restores the camera output path when the activity is recreated while the camera app is
		// in front, so onActivityResult can still find the photo.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}
		// A missing extra gives id 0, which is still passed to getProductDetail.
		int productId = getIntent().getIntExtra(AppConstants.KEY_PRODUCT_ID, 0);
		GetProduct get = new GetProduct(this, productId);
		get.showProgressDialog("正在加载");
		get.execute();

		// Shop and type pickers stay disabled until their lists arrive; GetShopsTask, GetTypeTask
		// or setData enable them.
		shopTV.setEnabled(false);
		typeTV.setEnabled(false);
		// "3-3-3" is the check that decides whether the delete button stays visible; see
		// CheckAuthTask.
		CheckAuthTask task = new CheckAuthTask(this, "3-3-3");
		task.execute();
	}

	/**
	 * Stays null unless the product detail has a menuLogo key. In that case it starts empty and
	 * fills as each LoadImgTask succeeds.
	 */
	ArrayList<String> uploadedImgList;

	/**
	 * Loads one product's detail JSON and turns it into product, shop, sell, selectedTypes and
	 * image-loading tasks before filling the form.
	 */
	class GetProduct extends AsyncNetworkTask<String> {
		int id;

		public GetProduct(Context context, int id) {
			super(context);
			this.id = id;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getProductDetail(id);

		}

		@Override
		protected void handleResult(String result) {
			// A null or empty reply leaves the form blank and product null, which delete() checks
			// for.
			if (result == null || "".equals(result)) {
				return;
			} else {
				Log.d(TAG, result);
			}
			try {
				JSONObject json = new JSONObject(result);
				product = new Product();
				product.setId(json.getInt("id"));
				product.setIndex(json.getInt("indexNumber"));
				product.setName(json.getString("menuName"));
				product.setShopId(json.getInt("shopId"));
				product.setShop(json.getString("shopName"));
				product.setPrice(json.getString("price"));
				product.setUnit(json.getString("unit"));
				product.setSellId(json.getInt("isOnself"));
				// The server's isOnself value, read as an integer, becomes the shelf id; setData
				// shows 0 as not on shelf and any other value as on shelf.
				product.setFeature(json.getString("feature"));
				product.setTodayAmount(json.has("todayAmount") ? json
						.getString("todayAmount") : "");
				shop = new IdName(product.getShopId(), product.getShop());
				// Only the id matters for sell; the upload maps 0 to "N" and 1 to "Y".
				sell = new IdName(product.getSellId(), "");
				// Category ids and names are stored here as new objects; parseTypeJson later swaps
				// them for the matching typeList rows.
				if (json.has("categories")) {
					if (selectedTypes == null) {
						selectedTypes = new ArrayList<IdName>();
					}
					JSONArray array = json.getJSONArray("categories");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						selectedTypes.add(new IdName(obj.getInt("categoryId"),
								obj.getString("categoryName")));
					}
					product.setTypesList(selectedTypes);
				}
				if (json.has("menuLogo")) {
					uploadedImgList = new ArrayList<String>();
					String menuLogo = json.getString("menuLogo");
					// menuLogo is one name or a comma list. For example "a.jpg,,b.jpg" splits into
					// three parts, the empty middle part is skipped, and two downloads start. Each
					// download finishes on its own, so thumbnails can appear in any order.
					if (menuLogo.contains(",")) {
						String[] menuLogos = menuLogo.split(",");
						for (int i = 0; i < menuLogos.length; i++) {
							if (!AppUtil.isEmpty(menuLogos[i])) {
								LoadImgTask loadTask = new LoadImgTask(
										ProductDetailActivity.this,
										menuLogos[i]);
								loadTask.execute();
							}
						}
					} else {
						if (!AppUtil.isEmpty(menuLogo)) {
							LoadImgTask loadTask = new LoadImgTask(
									ProductDetailActivity.this, menuLogo);
							loadTask.execute();
						}
					}
				}
				// setData runs before the image downloads finish, so it sees uploadCount before
				// they are added. addRemoteImage hides the button later when the count reaches
				// three.
				setData();
			} catch (JSONException e) {
				Log.d(TAG, "json error:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches one stored image by prefixing AppConstants.IMG_RES_URL to its name. A null bitmap
	 * adds nothing, so that name is not kept in uploadedImgList.
	 */
	class LoadImgTask extends AsyncNetworkTask<Bitmap> {
		String url;

		public LoadImgTask(Context context, String url) {
			super(context);
			this.url = url;
			Log.d(TAG, url);
		}

		@Override
		protected Bitmap doNetworkTask() {
			return NetworkUtils.getBitmap(AppConstants.IMG_RES_URL + url);
		}

		@Override
		protected void handleResult(Bitmap result) {
			if (result == null) {
				return;
			}
			addRemoteImage(result, url);
		}
	}

	/**
	 * Joins selected category names with slashes, e.g. "Hot" and "New" give "Hot/New". A null or
	 * empty selection leaves the old text.
	 */
	private void setTypeTV() {
		if (selectedTypes != null && selectedTypes.size() > 0) {
			String types = "";
			for (int i = 0; i < selectedTypes.size(); i++) {
				if (i != 0) {
					types += "/";
				}
				types += selectedTypes.get(i).getName();
			}
			typeTV.setText(types);
		}
	}

	/**
	 * Copies product into the form, then fills whichever pickers lack data, either from a cache or
	 * by starting a network task.
	 */
	void setData() {
		idET.setText("" + product.getIndex());
		priceET.setText(product.getPrice());
		featureET.setText(product.getFeature());
		unitET.setText(product.getUnit());
		nameET.setText(product.getName());
		shopTV.setText(product.getShop());
		todayAmountET.setText(product.getTodayAmount());
		setTypeTV();
		if (uploadCount >= 3) {
			select.setVisibility(View.GONE);
		}
		// Uses the app-wide shop cache when it has entries. Otherwise GetShopsTask fills shopList
		// and enables the picker later.
		shopList = AppConstants.shopList;
		if (shopList == null || shopList.size() == 0) {
			new GetShopsTask(this).execute();
		} else {
			shopTV.setEnabled(true);
			// Replaces shop with the cached entry whose id matches, so its name comes from the
			// shop list. If none matches, shop keeps the name from the detail reply.
			for (IdName shop : shopList) {
				if (shop.getId() == product.getShopId()) {
					this.shop = new IdName(shop.getId(), shop.getName());
					shopTV.setText(shop.getName());
					break;
				}
			}
		}
		// Categories are fetched only while typeList is null or empty; once GetTypeTask fills it,
		// it is kept.
		if (typeList == null || typeList.size() == 0) {
			new GetTypeTask(this).execute();
		}
		// Shelf choices are fixed: id 1 is on shelf and id 0 is off shelf.
		if (sellList == null || sellList.size() == 0) {
			sellList = new ArrayList<IdName>();
			sellList.add(new IdName(1, "已上架"));
			sellList.add(new IdName(0, "未上架"));
			if (product.getSellId() == 0) {
				sellTV.setText("未上架");
			} else {
				sellTV.setText("已上架");
			}
		}
	}

	/**
	 * Shows a single-choice list and returns at once, before the user picks. The returned IdName
	 * is a copy of current that the item listener fills in later. The caller's field therefore
	 * changes when a row is tapped and stays as it was if the dialog is dismissed.
	 */
	private IdName showDialog(final List<IdName> itemsList, final TextView parent, IdName current) {
		// Copying keeps the old choice object unchanged until a row is picked; a null current
		// yields an empty IdName.
		final IdName item = current == null ? new IdName() : new IdName(current.getId(), current.getName());
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_dialog, null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		final String[] items = new String[itemsList.size()];
		for (int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i).getName();
		}
		popList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items));
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				dialog.dismiss();
				// The label, the id and the name are all taken from the same position, so the
				// shown text and the stored choice match.
				parent.setText(items[position]);
				item.setId(itemsList.get(position).getId());
				item.setName(itemsList.get(position).getName());
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
		return item;
	}

	/**
	 * Opens the category picker backed by typeAdapter. The confirm button refreshes the type
	 * label, and both buttons close the dialog.
	 */
	private void showTypeDialog() {
		if (selectedTypes == null) {
			selectedTypes = new ArrayList<IdName>();
		}
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		View view = LayoutInflater.from(this).inflate(R.layout.pop_multi_dialog,
				null);
		ListView popList = (ListView) view.findViewById(R.id.pop_list);
		View.OnClickListener onBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				// No break here: confirm updates the label and then falls into the cancel case to
				// dismiss.
				case R.id.confirm_btn:
					setTypeTV();
					// falls through to dismiss the dialog
				case R.id.cancel_btn:
					dialog.dismiss();
					break;
				}
			}
		};
		view.findViewById(R.id.cancel_btn).setOnClickListener(onBtnClickListener);
		view.findViewById(R.id.confirm_btn).setOnClickListener(
				onBtnClickListener);
		String[] items = new String[typeList.size()];
		for (int i = 0; i < typeList.size(); i++) {
			items[i] = typeList.get(i).getName();
		}
		// Rows come from typeAdapter, which reads typeList and each item's selected flag.
		popList.setAdapter(typeAdapter);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		popList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (!dialog.isShowing()) {
			dialog.show();
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Fetches the shop list. An empty reply shows an error and leaves the shop picker disabled.
	 */
	class GetShopsTask extends AsyncNetworkTask<String> {

		public GetShopsTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getShops();
		}

		@Override
		protected void handleResult(String result) {
			if (result == null || result.equals("")) {
				showError("数据异常");
			} else {
				shopTV.setEnabled(true);
				parseShopJson(result);
			}
		}

	}

	/**
	 * Fetches categories and rebuilds typeList with a default entry of id -1 first, so the picker
	 * is enabled even when the reply is empty.
	 */
	class GetTypeTask extends AsyncNetworkTask<String> {

		public GetTypeTask(Context context) {
			super(context);
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.getProductType();
		}

		@Override
		protected void handleResult(String result) {
			typeList = new ArrayList<IdName>();
			typeList.add(new IdName(-1, "默认分类"));
			typeTV.setEnabled(true);
			if (result != null && !result.equals("")) {
				parseTypeJson(result);
			}
		}
	}

	/**
	 * Appends each category to typeList. Where its id matches a selected one, it marks the row
	 * selected and puts this same object into selectedTypes. Example: selectedTypes holds id 7
	 * from the product detail; when row 7 arrives it becomes selected and replaces that entry, so
	 * the adapter's flag and remove() act on one object.
	 */
	void parseTypeJson(String jsonStr) {
		try {
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); i++) {
				IdName item = new IdName();
				JSONObject itemObj = array.getJSONObject(i);
				item.setId(itemObj.getInt("id"));
				item.setName(itemObj.getString("name"));
				typeList.add(item);
				for (int j = 0; selectedTypes != null && j < selectedTypes.size(); j++) {
					if (selectedTypes.get(j).getId() == item.getId()) {
						item.setSelected(true);
						selectedTypes.set(j, item);
					}
				}
			}
		} catch (JSONException e) {
			showError("数据解析异常");
			Log.d(TAG, "json error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh shopList from shopId and shopName. A reply that cannot be parsed this way is
	 * reported as the user having no shop.
	 */
	void parseShopJson(String jsonStr) {
		try {
			JSONArray array = new JSONArray(jsonStr);
			shopList = new ArrayList<IdName>();
			for (int i = 0; i < array.length(); i++) {
				IdName item = new IdName();
				JSONObject itemObj = array.getJSONObject(i);
				item.setId(itemObj.getInt("shopId"));
				item.setName(itemObj.getString("shopName"));
				shopList.add(item);
			}
		} catch (JSONException e) {
			AppDialog.alert(ProductDetailActivity.this, "您还没有店铺，无法查看");
		}
	}

	/**
	 * Binds every clickable view to this activity's onClick, which dispatches on view id.
	 */
	void initViews() {
		back = findViewById(R.id.back);
		submit = findViewById(R.id.submit_info_btn);
		delete = findViewById(R.id.delete_info_btn);
		select = findViewById(R.id.select_image_btn);
		idET = (EditText) findViewById(R.id.product_id_et);
		unitET = (EditText) findViewById(R.id.product_unit_et);
		priceET = (EditText) findViewById(R.id.product_price_et);
		featureET = (EditText) findViewById(R.id.product_feature_et);
		todayAmountET = (EditText) findViewById(R.id.product_amount_et);
		nameET = (EditText) findViewById(R.id.product_name_et);
		imgsLayout = (LinearLayout) findViewById(R.id.images_layout);
		typeTV = (TextView) findViewById(R.id.product_type_tv);
		shopTV = (TextView) findViewById(R.id.product_shop_tv);
		sellTV = (TextView) findViewById(R.id.product_sell_tv);
		submit.setOnClickListener(this);
		delete.setOnClickListener(this);
		select.setOnClickListener(this);
		back.setOnClickListener(this);
		sellTV.setOnClickListener(this);
		typeTV.setOnClickListener(this);
		shopTV.setOnClickListener(this);
	}

	private void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing until the product has loaded; otherwise it asks for confirmation before running
	 * DeleteMenuTask.
	 */
	private void delete() {
		if (product == null) {
			return;
		}
		AppDialogWrap wrap = new AppDialogWrap() {

			@Override
			public void confirm() {
				DeleteMenuTask task = new DeleteMenuTask(
						ProductDetailActivity.this, product.getId());
				task.showProgressDialog("正在删除...");
				task.execute();
			}

			@Override
			public void cancel() {

			}
		};
		wrap.setTitle("提示");
		wrap.setMessage("确定要删除此商品吗？");
		AppDialog.confirm(this, wrap);
	}

	/**
	 * Deletes the product by id. Success needs both ret and errorCode to equal 0.
	 */
	public class DeleteMenuTask extends AsyncNetworkTask<String> {
		private int menuId;

		public DeleteMenuTask(Context context, int menuId) {
			super(context);
			this.menuId = menuId;
		}

		@Override
		protected String doNetworkTask() {
			WebService ws = WebServiceFactory.getWebService();
			return ws.deleteMenu(menuId);
		}

		@Override
		protected void handleResult(String result) {
			// A null or malformed reply throws inside the try and is shown as a delete failure.
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("ret") != 0 || json.getInt("errorCode") != 0) {
					showError("删除失败");
					return;
				}
			} catch (Exception e) {
				showError("删除失败");
				return;
			}
			// After the success alert is confirmed, the refresh flag is set and the screen closes
			// with it.
			AppDialogWrap wrap = new AppDialogWrap() {

				@Override
				public void confirm() {
					isRefresh = true;
					back();
				}

				@Override
				public void cancel() {

				}
			};
			wrap.setConfirmDialog(false);
			wrap.setMessage("删除成功");
			AppDialog.alert(ProductDetailActivity.this, wrap);
		}
	}

	/**
	 * Validates the form in order, stops at the first error, then starts the multipart upload. It
	 * is reached only through CheckAuthTask with "3-3" after access is granted.
	 */
	private void submit() {
		float price = 0;
		int index = 0;
		try {
			price = Float.parseFloat(priceET.getText().toString());
		} catch (Exception e) {
			Log.d(TAG, "error:" + e.getMessage());
			showError("价格输入错误");
			return;
		}
		try {
			index = Integer.parseInt(idET.getText().toString());
		} catch (Exception e) {
			Log.d(TAG, "error:" + e.getMessage());
			showError("编号输入错误");
			return;
		}
		// An empty or non-numeric amount stays 0 and is accepted, e.g. "" gives 0. "-2" parses and
		// is rejected below.
		int todayAmount = 0;
		try {
			todayAmount = Integer.parseInt(todayAmountET.getText().toString());
		} catch (Exception e) {
		}
		if (todayAmount < 0) {
			showError("库存输入错误");
			return;
		}
		String unit = unitET.getText().toString();
		String name = nameET.getText().toString();
		String feature = featureET.getText().toString();
		// Lengths count Java chars: unit up to 4, name up to 32, feature up to 4. Feature may be
		// empty.
		if (unit == null || "".equals(unit)) {
			showError("请输入商品单位");
			return;
		} else if (name == null || "".equals(name)) {
			showError("请输入商品名称");
			return;
		} else if (unit.length() > 4) {
			showError("商品单位不能大于4个字");
			return;
		} else if (name.length() > 32) {
			showError("商品名称不能大于32个字");
			return;
		} else if (feature != null && feature.length() > 4) {
			showError("商品特性不能大于4个字");
			return;
		} else if (shop == null || shop.getId() <= 0) {
			showError("请选择店铺");
			return;
		} else if (sell == null || sell.getId() < 0) {
			showError("请选择是否上架");
			return;
		}
		HttpMultipartPost post = new HttpMultipartPost(this, index, price, unit,
				name, feature, todayAmount);
		post.showProgressDialog("准备保存");
		post.execute();
	}

	/**
	 * Posts the edited fields, new image files and surviving remote image names as one multipart
	 * form, and reports progress in the progress dialog.
	 */
	public class HttpMultipartPost extends AsyncNetworkTask<String> {

		HttpPost httpPost;
		String postUrl = AppConstants.WEB_SITE + "/app/menu/update.json";
		/**
		 * Set from the entity's length just before sending; the progress listener divides by it.
		 */
		long totalSize;
		int index, todayAmount;
		float price;
		String unit, name, feature;
		Context context;

		public HttpMultipartPost(Context context, int index, float price,
				String unit, String name, String feature, int todayAmount) {
			super(context);
			this.context = context;
			this.index = index;
			this.price = price;
			this.unit = unit;
			this.name = name;
			this.feature = feature;
			this.todayAmount = todayAmount;
		}

		/**
		 * Created on the thread that builds this task, so handleMessage updates the progress
		 * dialog there while bytes are written on the worker thread.
		 */
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					showProgressDialog("正在保存" + msg.arg1 + "%");
				}
			}
		};

		@Override
		protected String doNetworkTask() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpResponse httpResponse;
			Log.d(TAG, postUrl);
			httpPost = new HttpPost(postUrl);
			// Sends the saved login cookie and the site Referer with the request.
			httpPost.addHeader("Cookie",
					SpUtils.getString(context, AppConstants.APP_COOKIE,
							null));
			httpPost.addHeader("Referer", AppConstants.WEB_SITE);
			String resStr = null;

			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							// Converts bytes written to a percentage. For example, 51200 of 204800
							// bytes gives 25, shown as "正在保存25%".
							@Override
							public void transferred(long num) {
								mHandler.obtainMessage(
										0,
										(int) ((float) num / totalSize * 100), -1)
										.sendToTarget();
							}
						});

				// Each local image is decoded and re-encoded in memory as JPEG at quality 100,
				// then sent as a "files" part named by its path.
				if (localImgUrlList.size() > 0) {
					for (int i = 0; i < localImgUrlList.size(); i++) {
						String fileName = localImgUrlList.get(i);
						Log.d(TAG, fileName);
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						Bitmap bitmap = ImagesUtils.getBitmapFromUrl(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
						Log.d(TAG, bao.toByteArray().length / 1024 + "KB");
						ByteArrayBody bab = new ByteArrayBody(bao.toByteArray(),
								fileName);
						bitmap.recycle();
						multipartContent.addPart("files", bab);
					}
				}
				multipartContent.addPart("menu.id", new StringBody(""
						+ product.getId(), Charset.defaultCharset()));
				multipartContent.addPart("menu.price", new StringBody(price + "",
						Charset.defaultCharset()));
				multipartContent.addPart("menu.indexNumber", new StringBody(index
						+ "", Charset.defaultCharset()));
				multipartContent.addPart("menu.todayAmount", new StringBody(
						todayAmount + "", Charset.defaultCharset()));
				multipartContent.addPart("menu.menuName", new StringBody(name,
						Charset.defaultCharset()));
				multipartContent.addPart("menu.unit", new StringBody(unit,
						Charset.defaultCharset()));
				if (feature != null)
					multipartContent.addPart("menu.feature", new StringBody(feature,
							Charset.defaultCharset()));
				// Adds one categoryIdList part per selected category, so the server gets repeated
				// values under one name.
				if (selectedTypes != null && selectedTypes.size() > 0) {
					for (IdName item : selectedTypes) {
						multipartContent.addPart("categoryIdList",
								new StringBody(item.getId() + "", Charset
										.defaultCharset()));
					}
				}
				if (shop != null && shop.getId() >= 0) {
					multipartContent.addPart("menu.shop.id", new StringBody(shop
							.getId()
							+ "", Charset.defaultCharset()));
				}
				// Shelf id 0 is sent as "N" and 1 as "Y"; any other id sends no shelf part.
				if (sell != null && sell.getId() == 0) {
					multipartContent.addPart("menu.isOnShelf", new StringBody("N",
							Charset.defaultCharset()));
				} else if (sell != null && sell.getId() == 1) {
					multipartContent.addPart("menu.isOnShelf", new StringBody("Y",
							Charset.defaultCharset()));
				}

				// Joins kept remote names with commas, e.g. ["a.jpg","b.jpg"] gives "a.jpg,b.jpg".
				// If all of them were removed, the part is left out.
				if (uploadedImgList != null && uploadedImgList.size() > 0) {
					String imgList = uploadedImgList.get(0);
					for (int i = 1; i < uploadedImgList.size(); i++) {
						imgList += ",";
						imgList += uploadedImgList.get(i);
					}
					multipartContent.addPart("menuLogos", new StringBody(imgList,
							Charset.defaultCharset()));
				}
				// totalSize must be set before execute because the listener reads it while the
				// body is written.
				totalSize = multipartContent.getContentLength();
				Double size = (double) totalSize / 1024;
				Log.d(TAG, "上传内容大小：" + size);
				httpPost.setEntity(multipartContent);
				httpResponse = httpClient.execute(httpPost, httpContext);
				// The reply body is decoded as GB2312. Any exception while building or sending
				// leaves resStr null, which handleResult reports as a save failure.
				resStr = EntityUtils.toString(httpResponse.getEntity(), "GB2312");

			} catch (Exception e) {
				Log.d(TAG, "连接出错！");
			}

			return resStr;

		}

		/**
		 * Success needs ret 0 and errorCode 0. ret values 1 to 5 map to specific messages, and
		 * anything else to a generic failure.
		 */
		@Override
		protected void handleResult(String result) {
			if (result != null) {
				Log.d(TAG, result);
				try {
					JSONObject json = new JSONObject(result);
					int ret = json.getInt("ret");
					if (ret == 0 && json.getInt("errorCode") == 0) {
						// Both image lists are emptied once the server has accepted them, and the
						// refresh flag is set before the alert so back() reports it.
						uploadCount += localImgUrlList.size();
						localImgUrlList.clear();
						if (uploadedImgList != null) {
							uploadedImgList.clear();
						}
						isRefresh = true;
						AppDialogWrap wrap = new AppDialogWrap() {

							@Override
							public void confirm() {
								back();
							}

							@Override
							public void cancel() {
							}

						};
						wrap.setConfirmDialog(false);
						wrap.setMessage("保存成功");
						AppDialog.alert(ProductDetailActivity.this, wrap);

					} else if (ret == 1) {
						showError("店铺异常");
					} else if (ret == 2) {
						showError("商品异常");
					} else if (ret == 3) {
						showError("文件大小超过500KB");
					} else if (ret == 4) {
						showError("您上传的不是图片");
					} else if (ret == 5) {
						showError("测试帐号不允许修改数据");
					} else {
						showError("保存失败");
					}
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
					showError("保存失败");
				}
			} else {
				showError("保存失败");
			}
		}

	}

	/**
	 * Offers the camera or the gallery through a two-button menu.
	 */
	private void selectImags() {
		MenuUtils.setTwoButton(this, "拍照", new OnTakePhotoClick(), "从图库中选择",
				new OnSelectFromStoreClick());
	}

	/**
	 * Needs external storage; the camera app writes its photo straight to filePath under
	 * shop_android on that storage.
	 */
	private void takePhoto() {
		boolean isSDcardExist = SdCardUtils.exists(); // 判断是否插入SD卡
		if (isSDcardExist) {
			Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
			File fileParent = new File(Environment.getExternalStorageDirectory(),
					"shop_android");
			if (!fileParent.exists()) {
				fileParent.mkdir();
			}
			// The new name uses the current file count, e.g. two files already there give
			// photo_2.jpg.
			int index = fileParent.listFiles().length;
			String fileName = "photo_" + index + ".jpg";
			File directory = new File(fileParent, fileName);
			// Kept in a field and in the saved state because the camera result intent does not
			// carry the path.
			filePath = directory.getPath();
			it.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(directory));
			startActivityForResult(it, AppConstants.REQUEST_TAKEPHOTO);
		} else {
			showError("请插入SD卡");
		}
	}

	String filePath;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}

	/**
	 * Only successful results are handled. A camera photo is first turned upright if its EXIF data
	 * says it is rotated; gallery results arrive as a list of paths under "images".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case AppConstants.REQUEST_TAKEPHOTO:
				int degree = readPictureDegree(filePath);
				if (degree != 0) {
					writeToFile(degree);
				}
				addLocalImage(filePath);
				break;
			case AppConstants.REQUEST_FROM_STORE:
				if (data != null) {
					ArrayList<String> list = data
							.getStringArrayListExtra("images");
					if (list != null && list.size() > 0) {
						for (String url : list) {
							addLocalImage(url);
						}
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	int screenWidth = 0;

	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. Unreadable files and any other
	 * orientation value give 0.
	 */
	private int readPictureDegree(String path) {
		Log.d(TAG, path);
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, degree + "");
		return degree;
	}

	/**
	 * Re-decodes filePath, shrinking it when its longer side exceeds the screen width, and returns
	 * it rotated by degree.
	 */
	private Bitmap rotatePhoto(int degree) {
		if (screenWidth == 0) {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		}
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		// Example: a photo 3000 wide by 4000 high on a 1080-wide screen gives
		// 4000*4000/(3000*1080) = 4 in integer division, so each side is decoded at about a
		// quarter.
		if (Math.max(opts.outHeight, opts.outWidth) > screenWidth) {
			opts.inSampleSize = opts.outHeight * opts.outHeight
					/ (opts.outWidth * screenWidth);
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, opts);
			Log.d(TAG, "图片缩小");
		} else {
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Rewrites the photo at filePath upright as JPEG at quality 100. If the file cannot be opened,
	 * nothing changes.
	 */
	private void writeToFile(int degree) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// rotatePhoto decodes filePath again, so the bitmap decoded above is replaced by the
		// scaled, rotated copy.
		if (degree > 0) {
			bitmap = rotatePhoto(degree);
		}
		File file = new File(filePath);
		if (file.exists()) {
			if (file.delete())
				file = new File(filePath);
			try {
				FileOutputStream outputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.close();
				Log.d(TAG, "保存成功");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens the in-app gallery and passes uploadCount so it knows how many images are already
	 * attached.
	 */
	private void selectFormStore() {
		boolean isSDcardExist = SdCardUtils.exists(); // 判断是否插入SD卡
		if (isSDcardExist) {
			Intent it = new Intent(this, GalleryActivity.class);
			it.putExtra(AppConstants.KEY_UPLOAD_IMGCOUNT, uploadCount);
			startActivityForResult(it, AppConstants.REQUEST_FROM_STORE);
		} else {
			showError("请插入SD卡");
		}
	}

	/**
	 * Shop and type taps do nothing until their lists load. Saving first runs the "3-3" permission
	 * check, which calls submit() on success.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		case R.id.product_type_tv:
			if (typeList != null && typeList.size() > 0) {
				showTypeDialog();
			}
			break;
		case R.id.product_shop_tv:
			if (shopList == null || shopList.size() <= 0) {
				break;
			} else {
				shop = showDialog(shopList, shopTV, shop);
			}
			break;
		case R.id.product_sell_tv:
			if (sellList != null && sellList.size() > 0) {
				sell = showDialog(sellList, sellTV, sell);
			}
			break;
		case R.id.select_image_btn:
			selectImags();
			break;
		case R.id.submit_info_btn:
			CheckAuthTask task = new CheckAuthTask(ProductDetailActivity.this,
					"3-3");
			task.showProgressDialog("正在加载");
			task.execute();
			break;
		case R.id.delete_info_btn:
			delete();
			break;

		}
	}

	/**
	 * Always finishes with RESULT_OK; callers read KEY_IS_REFRESH to decide whether anything
	 * changed.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.KEY_IS_REFRESH, isRefresh);
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Asks the server whether the account has a permission id: "3-3" gates saving and "3-3-3"
	 * gates the delete button. Null or empty replies change nothing.
	 */
	class CheckAuthTask extends AsyncNetworkTask<String> {
		private String authId = null;

		public CheckAuthTask(Context context, String authId) {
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
			if (result != null && !result.equals("")) {
				try {
					JSONObject json = new JSONObject(result);
					// Granted access only matters for "3-3", which starts submit(); for "3-3-3"
					// the delete button simply stays visible.
					if (json.getBoolean("accessable")) {
						if ("3-3".equals(authId))
							submit();
						return;
					} else {
						if ("3-3".equals(authId)) {
							AppDialog.alert(
									context, "您暂时没有商品编辑权限");
						} else if ("3-3-3".equals(authId)) {
							delete.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					if ("3-3".equals(authId))
						showError("数据解析异常");
				}
			}
		}

	}
}
