/*
 * Screen for creating a new product. It collects an index number, unit, price, name, feature and
 * stock count, lets the user pick a shop, an on-shelf state and several categories from pop-up
 * lists, and attaches photos taken with the camera or chosen in a gallery screen. Shops come from
 * a cache in AppConstants or a GetShopsTask, and categories come from a GetTypeTask; both parse
 * JSON arrays into the IdName lists that the pickers read. Attached images are tracked as paths in
 * selectedImgUrlList together with uploadCount, which also decides whether the add-image button is
 * shown. On submit the fields are validated, then HttpMultipartPost sends images and fields in one
 * multipart request with progress reported through a Handler, and a success finishes the screen
 * with a result asking the caller to refresh.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.CustomMultipartEntity;
import com.welmelio.app.util.ImagesUtils;
import com.welmelio.app.util.MenuUtils;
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
import org.apache.http.client.HttpClient;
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

public class AddProductActivity extends Activity implements View.OnClickListener {
	String TAG = "TAG";

	View back, delete, select;
	Button submit;

	TextView typeTV, shopTV, sellTV, title;

	EditText idET, unitET, priceET, nameET, featureET, todayAmountET;

	/**
	 * Option lists for the category and shop pickers; typeList starts null and is filled by
	 * GetTypeTask, while shopList comes from AppConstants.shopList or GetShopsTask.
	 */
	List<IdName> typeList, shopList;
	/**
	 * Categories the user has ticked; these are the same IdName objects as in typeList, added and
	 * removed directly by the list item clicks.
	 */
	List<IdName> selectedTypes;
	List<IdName> sellList;
	/**
	 * Current shop and on-shelf choices, each replaced by the copy that showDialog returns; submit
	 * requires both to be set.
	 */
	IdName shop;
	IdName sell;

	LinearLayout imgsLayout;
	// 已上传的图片个数
	int uploadCount = 0;

	boolean isRefresh;// 是否需要刷新列表

	/**
	 * The back key is routed through back() so the caller still receives the refresh flag, instead
	 * of the default finish with no result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always reports RESULT_OK; the KEY_IS_REFRESH extra is true only after a successful save in
	 * HttpMultipartPost.handleResult.
	 */
	private void back() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.KEY_IS_REFRESH, isRefresh);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * 删除图片
	 * 
	 * @param iv
	 */
	private void deleteImg(final ImageView iv) {
		// The file path was stored as the view's tag in addLocalImage, which links the thumbnail
		// to its entry in selectedImgUrlList.
		final String url = (String) iv.getTag();
		AppDialogWrap dialog = new AppDialogWrap() {
			@Override
			public void confirm() {
				// Runs only after the user confirms; removing one path frees a slot, so the
				// add-image button is shown again and uploadCount stays equal to the list size.
				if (selectedImgUrlList.contains(url)) {
					selectedImgUrlList.remove(url);
					uploadCount--;
					select.setVisibility(View.VISIBLE);
					Log.d(TAG, "imgUrl length=" + selectedImgUrlList.size()
							+ ",deleted=" + url);
					imgsLayout.removeView(iv);
				}
			}

			@Override
			public void cancel() {

			}
		};
		dialog.setTitle("提示");
		dialog.setMessage("确定删除？");
		AppDialog.confirm(this, dialog);
	}

	/**
	 * Paths of attached images in the order added; HttpMultipartPost uploads each one as a files
	 * part.
	 */
	ArrayList<String> selectedImgUrlList = new ArrayList<String>();

	/**
	 * 加载缩略图列表
	 * 
	 * @param imgUrl
	 */
	private void addLocalImage(String imgUrl) {
		// Tapping a thumbnail opens the delete confirmation for that image.
		final ImageView iv = new ImageView(this);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteImg(iv);
			}
		});
		iv.setTag(imgUrl);
		Bitmap bmp = ImagesUtils.getBitmapFromUrl(imgUrl);
		iv.setImageBitmap(bmp);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);// ImageView的缩放类型
		// Thumbnails are fixed at 180x180 pixels, stretched by FIT_XY, with a 5 pixel gap on the
		// left.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(180,
				180);
		params.leftMargin = 5;
		imgsLayout.addView(iv, params);
		selectedImgUrlList.add(imgUrl);
		// uploadCount follows the list size; from three images on the add-image button is hidden,
		// and the count is passed to the gallery screen as the number already used.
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
		// Restores the camera output path saved in onSaveInstanceState, so a photo result can
		// still be found if the activity was recreated while the camera app was open.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}
		// Both pickers stay disabled until their option lists are available; initData or the fetch
		// tasks enable them.
		shopTV.setEnabled(false);
		typeTV.setEnabled(false);
		initData();
	}

	private void setTypeTV() {
		// Joins the ticked category names with slashes, so A and B give "A/B"; with nothing ticked
		// the text is left unchanged.
		if (selectedTypes != null && selectedTypes.size() > 0) {
			String namesStr = "";
			for (int i = 0; i < selectedTypes.size(); i++) {
				if (i != 0) {
					namesStr += "/";
				}
				namesStr += selectedTypes.get(i).getName();
			}
			typeTV.setText(namesStr);
		}
	}

	void initData() {
		// A cached shop list is used as is; otherwise GetShopsTask fetches it and enables the shop
		// field when a reply arrives.
		shopList = AppConstants.shopList;
		if (shopList != null && shopList.size() != 0) {
			shopTV.setEnabled(true);
			Log.d(TAG, "shopList=" + shopList.size());
		} else {
			new GetShopsTask(this).execute();
		}
		// typeList is null on a fresh create, so categories are fetched each time the screen
		// opens.
		if (typeList != null && typeList.size() != 0) {
			typeTV.setEnabled(true);
		} else {
			new GetTypeTask(this).execute();
		}
		// The on-shelf options are fixed: id 1 means on shelf and id 0 means off, which
		// HttpMultipartPost turns into Y or N.
		if (sellList == null || sellList.size() == 0) {
			sellList = new ArrayList<IdName>();
			sellList.add(new IdName(1, "已上架"));
			sellList.add(new IdName(0, "未上架"));
		}
	}

	/**
	 * Shows a single-choice list and returns at once, before the user picks. The returned IdName
	 * is a copy of current that the item click fills in later, so the caller must store the
	 * returned object and only read it after the dialog is used. Dismissing without a pick leaves
	 * the copy equal to current.
	 */
	private IdName showDialog(final List<IdName> itemsList, final TextView parent, IdName current) {
		final IdName item = current == null ? new IdName() : new IdName(current.getId(), current.getName());
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.pop_dialog, null);
		ListView popList = (ListView) dialogView.findViewById(R.id.pop_list);
		final String[] items = new String[itemsList.size()];
		for (int i = 0; i < itemsList.size(); i++) {
			items[i] = itemsList.get(i).getName();
		}
		ArrayAdapter<String> dialogArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items);

		popList.setAdapter(dialogArrayAdapter);
		dialog.setContentView(dialogView, new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.dismiss();
				// The chosen name is shown in the calling TextView and copied into the object
				// already returned to the caller.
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

	private void showTypeDialog() {
		// Ticked state lives on the IdName objects and in selectedTypes, so reopening the dialog
		// shows earlier choices.
		if (selectedTypes == null) {
			selectedTypes = new ArrayList<IdName>();
		}
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.pop_multi_dialog, null);
		ListView popList = (ListView) dialogView.findViewById(R.id.pop_list);

		View.OnClickListener onBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm has no break: it refreshes typeTV and then falls through to dismiss,
				// while cancel only dismisses. Ticks are applied as items are tapped, so cancel
				// does not undo them; it only skips refreshing the text.
				switch (v.getId()) {
				case R.id.confirm_btn:
					setTypeTV();
				case R.id.cancel_btn:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		dialogView.findViewById(R.id.cancel_btn).setOnClickListener(
				onBtnClickListener);
		dialogView.findViewById(R.id.confirm_btn).setOnClickListener(
				onBtnClickListener);

		final String[] items = new String[typeList.size()];
		for (int i = 0; i < typeList.size(); i++) {
			items[i] = typeList.get(i).getName();
		}
		popList.setAdapter(typeAdapter);
		dialog.setContentView(dialogView, new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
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
	 * Row adapter for the category dialog; it reads typeList directly, so it must only be used
	 * after GetTypeTask has set that list.
	 */
	BaseAdapter typeAdapter = new BaseAdapter() {
		class ViewHolder {
			ImageView logo;
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// 每次都重新创建条目视图，不复用convertView
			if (true) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AddProductActivity.this)
						.inflate(R.layout.pop_multi_dialog_item, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.pop_multi_dialog_item_tv);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.pop_multi_dialog_item_iv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The check mark reflects the item's own selected flag, and a new click handler is
			// bound to this row's item and icon.
			final IdName item = typeList.get(position);
			holder.text.setText(item.getName());
			if (item.isSelected()) {
				holder.logo.setImageResource(R.drawable.btn_check_on_check);
			} else {
				holder.logo.setImageBitmap(null);
			}
			convertView.setOnClickListener(new OnItemClick(item, holder.logo));

			return convertView;
		}

		// Toggles one category: flips its flag, adds it to or removes it from selectedTypes, and
		// swaps the check icon at once without a notifyDataSetChanged.
		class OnItemClick implements View.OnClickListener {
			IdName item;
			ImageView iv;

			public OnItemClick(IdName item, ImageView iv) {
				this.item = item;
				this.iv = iv;
			}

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

	};

	/**
	 * Appends each id and name pair to typeList, which GetTypeTask has already created with the
	 * default category, so that entry stays first. A parse error shows a toast and keeps the
	 * entries added before it.
	 */
	void parseTypeJson(String res) {
		try {
			JSONArray json = new JSONArray(res);
			for (int i = 0; i < json.length(); i++) {
				IdName shop = new IdName();
				JSONObject js = json.getJSONObject(i);
				shop.setId(js.getInt("id"));
				shop.setName(js.getString("name"));
				typeList.add(shop);
			}
		} catch (JSONException e) {
			showError("数据解析异常");
			Log.d(TAG, "json error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces shopList with a new list built from shopId and shopName; if the reply is not a JSON
	 * array of such objects, an alert says the user has no shop.
	 */
	void parseShopJson(String res) {
		try {
			JSONArray json = new JSONArray(res);
			shopList = new ArrayList<IdName>();
			for (int i = 0; i < json.length(); i++) {
				IdName shop = new IdName();
				JSONObject js = json.getJSONObject(i);
				shop.setId(js.getInt("shopId"));
				shop.setName(js.getString("shopName"));
				shopList.add(shop);
			}
		} catch (JSONException e) {
			AppDialog.alert(this, "您还没有店铺，无法查看");
		}
	}

	/**
	 * Looks up all views, sets the screen up for adding (title, button text, delete button hidden)
	 * and routes every clickable field to onClick.
	 */
	void initViews() {
		((TextView) findViewById(R.id.title)).setText("新建商品");
		back = findViewById(R.id.back);
		submit = (Button) findViewById(R.id.submit_info_btn);
		delete = findViewById(R.id.delete_info_btn);
		select = findViewById(R.id.select_image_btn);
		TextView title = (TextView) findViewById(R.id.title);

		idET = (EditText) findViewById(R.id.product_id_et);
		unitET = (EditText) findViewById(R.id.product_unit_et);
		priceET = (EditText) findViewById(R.id.product_price_et);
		featureET = (EditText) findViewById(R.id.product_feature_et);
		todayAmountET = (EditText) findViewById(R.id.product_amount_et);
		nameET = (EditText) findViewById(R.id.product_name_et);

		imgsLayout = (LinearLayout) findViewById(R.id.images_layout);

		submit.setText("添加商品");
		title.setText("新增商品");
		delete.setVisibility(View.GONE);

		// 初始化TextView
		typeTV = (TextView) findViewById(R.id.product_type_tv);
		shopTV = (TextView) findViewById(R.id.product_shop_tv);
		sellTV = (TextView) findViewById(R.id.product_sell_tv);

		// 设置事件监听
		shopTV.setOnClickListener(this);
		submit.setOnClickListener(this);
		select.setOnClickListener(this);
		back.setOnClickListener(this);
		sellTV.setOnClickListener(this);
		typeTV.setOnClickListener(this);
	}

	private void showError(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Validates input in order and stops at the first problem with a toast. Index and price must
	 * parse; stock may be blank but not negative; unit and name are required; unit and feature may
	 * be at most 4 characters and name at most 32; a shop with a positive id and an on-shelf
	 * choice must be picked.
	 */
	private void submit() {
		String unitStr = unitET.getText().toString();
		String nameStr = nameET.getText().toString();
		String featureStr = featureET.getText().toString();
		int id = 0;
		try {
			id = Integer.parseInt(idET.getText().toString());
		} catch (Exception e1) {
			Log.d(TAG, "error:" + e1.getMessage());
			showError("编号输入错误");
			return;
		}
		float price = 0;
		try {
			price = Float.parseFloat(priceET.getText().toString());
		} catch (Exception e1) {
			Log.d(TAG, "error:" + e1.getMessage());
			showError("价格输入错误");
			return;
		}
		int todayAmount = 0;
		// An unparseable stock value is ignored and stays 0, so the field may be left empty.
		try {
			todayAmount = Integer.parseInt(todayAmountET.getText().toString());
		} catch (Exception e1) {
		}
		if (todayAmount < 0) {
			showError("库存输入错误");
		} else if (unitStr == null || "".equals(unitStr)) {
			showError("请输入商品单位");
		} else if (nameStr == null || "".equals(nameStr)) {
			showError("请输入商品名称");
		} else if (unitStr.length() > 4) {
			showError("商品单位不能大于4个字");
		} else if (nameStr.length() > 32) {
			showError("商品名称不能大于32个字");
		} else if (featureStr != null && featureStr.length() > 4) {
			showError("商品特性不能大于4个字");
		} else if (shop == null || shop.getId() < 0) {
			showError("请选择店铺");
		} else if (sell == null || sell.getId() < 0) {
			showError("请选择是否上架");
		} else if (shop == null || shop.getId() <= 0) {
			showError("请选择店铺");
		} else {
			// Only valid input reaches the upload; the task reads images, categories, shop and
			// sell from the activity's fields when it builds the request.
			HttpMultipartPost task = new HttpMultipartPost(this, id, price,
					unitStr, nameStr, featureStr, todayAmount);
			task.showProgressDialog("准备保存");
			task.execute();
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
	 * Path of the latest camera output file; set by takePhoto, saved across recreation, and read
	 * by onActivityResult, readPictureDegree and the rotation helpers.
	 */
	String filePath;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}

	private void takePhoto() {
		if (SdCardUtils.exists()) {
			// 利用系统调用摄像机的方法
			Intent intent = new Intent(
					"android.media.action.IMAGE_CAPTURE");

			// Photos go to a welmelio_android folder on external storage.
			File path = new File(Environment.getExternalStorageDirectory(),
					"welmelio_android");
			if (!path.exists()) {
				path.mkdir();
			}
			// The name uses the folder's file count, so two files already there give photo_2.jpg.
			int count = path.listFiles().length;
			String filename = "photo_" + count + ".jpg";
			File file = new File(path, filename);
			filePath = file.getPath();

			// 指定调用相机拍照后照片的储存路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// The camera writes the full-size image to that file, so onActivityResult reads it
			// from filePath rather than from the returned intent.
			startActivityForResult(intent, AppConstants.REQUEST_TAKEPHOTO);
		} else {
			showError("请插入SD卡");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case AppConstants.REQUEST_TAKEPHOTO: {
				// A camera photo is rewritten upright when its EXIF tag says it is rotated, before
				// its thumbnail is added.
				int angle = readPictureDegree(filePath);
				if (angle != 0) {
					writeToFile(angle);
				}
				addLocalImage(filePath);
				break;
			}
			case AppConstants.REQUEST_FROM_STORE: {
				// The gallery screen returns its picks as a string list under images; each path
				// becomes a thumbnail.
				if (data != null) {
					ArrayList<String> list = data
							.getStringArrayListExtra("images");
					if (list != null && list.size() > 0) {
						for (String imgUrl : list) {
							addLocalImage(imgUrl);
						}
					}
				}
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree旋转的角度
	 */
	private int readPictureDegree(String path) {
		Log.d(TAG, path);
		// Maps the EXIF orientation tag to 90, 180 or 270; a missing tag, any other orientation
		// value or a read error gives 0.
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
	 * Screen width in pixels, read on first use by rotatePhoto and reused afterwards.
	 */
	int screenWidth = 0;

	/**
	 * 旋转照片
	 * 
	 * @param degree
	 *            旋转的角度
	 * @return Bitmap
	 */
	private Bitmap rotatePhoto(int degree) {
		if (screenWidth == 0) {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);

		Bitmap bitmap;
		// Downsampling happens only when the longer side exceeds the screen width. With height
		// 4000, width 3000 and screen 1080, the sample size is 4000*4000/(3000*1080) = 4 by
		// integer division; the decoder rounds inSampleSize down to a power of two.
		if (Math.max(opt.outHeight, opt.outWidth) > screenWidth) {
			opt.inSampleSize = opt.outHeight * opt.outHeight
					/ (opt.outWidth * screenWidth);
			opt.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, opt);
			Log.d(TAG, "图片缩小");
		} else {
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		// Rotates the decoded bitmap by the EXIF angle; the true flag filters while transforming.
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 将照片写入文件，并覆盖原文件
	 * 
	 * @param degree
	 *            旋转的角度
	 */
	private void writeToFile(int degree) {

		// Decodes the saved photo, replaces it with the rotated version when degree is positive,
		// then deletes the file and writes the bitmap back as JPEG at quality 100. If the file
		// cannot be opened, nothing is changed.
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(fis);
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree > 0) {
			// rotatePhoto decodes the file again, downsampled if large, so the rewritten photo can
			// be smaller than the original.
			bitmap = rotatePhoto(degree);
		}

		File f = new File(filePath);
		// The file is only rewritten if it still exists at this path.
		if (f.exists()) {
			if (f.delete()) {
				f = new File(filePath);
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				Log.d(TAG, "保存成功");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens the gallery screen and passes how many images are already attached; its result arrives
	 * in onActivityResult under REQUEST_FROM_STORE.
	 */
	private void selectFormStore() {
		if (SdCardUtils.exists()) {
			Intent intent = new Intent(AddProductActivity.this,
					GalleryActivity.class);
			intent.putExtra(AppConstants.KEY_UPLOAD_IMGCOUNT, uploadCount);
			startActivityForResult(intent, AppConstants.REQUEST_FROM_STORE);
		} else {
			showError("请插入SD卡");
		}
	}

	@Override
	public void onClick(View view) {
		// Pickers open only when their lists are filled; the returned IdName replaces the current
		// shop or sell choice at once and is completed later by the dialog's click.
		switch (view.getId()) {
		case R.id.back:
			back();
			break;
		case R.id.product_type_tv:
			if (typeList != null && typeList.size() > 0) {
				showTypeDialog();
			}
			break;
		case R.id.product_shop_tv:
			Log.d(TAG, "shop pressed......");
			if (shopList != null && shopList.size() > 0) {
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
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Uploads the new product as one multipart POST to the menu update endpoint, with the saved
	 * cookie and a Referer header. doNetworkTask builds and sends the request and returns the
	 * reply body, or null on any error, which handleResult then reads.
	 */
	public class HttpMultipartPost extends AsyncNetworkTask<String> {
		String postUrl = AppConstants.WEB_SITE + "/app/menu/update.json";
		HttpPost httpPost;
		/**
		 * Full body size in bytes, set just before sending so the progress callback can compute
		 * percentages.
		 */
		long totalSize;

		Context context;

		int index;
		float price;
		String unit, name, feature;
		int todayAmount;

		/**
		 * Takes the already validated form values; images, categories, shop and sell are read from
		 * the activity when the request is built.
		 */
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

		@Override
		protected String doNetworkTask() {
			// 运用HttpClient上传
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			Log.d(TAG, postUrl);
			httpPost = new HttpPost(postUrl);

			httpPost.addHeader("Cookie",
					SpUtils.getString(context, AppConstants.APP_COOKIE, null));
			httpPost.addHeader("Referer", AppConstants.WEB_SITE);

			try {
				// Each chunk written reports the running byte count; 512 KB sent of 2048 KB posts
				// a message with arg1 = 25.
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// 更新进度
								mHandler.obtainMessage(0,
										(int) ((num / (float) totalSize) * 100),
										-1).sendToTarget();
							}
						});
				// 上传图片
				if (selectedImgUrlList.size() > 0) {
					// Each image is decoded, recompressed to JPEG at quality 100 and added as a
					// files part named by its path; the bitmap is recycled once its bytes are
					// copied.
					for (int i = 0; i < selectedImgUrlList.size(); i++) {
						String imagePath = selectedImgUrlList.get(i);
						Log.d(TAG, imagePath);
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						Bitmap bmp = ImagesUtils.getBitmapFromUrl(imagePath);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, bao);

						Log.d(TAG, bao.toByteArray().length / 1024 + "KB");

						ByteArrayBody body = new ByteArrayBody(
								bao.toByteArray(), imagePath);
						bmp.recycle();
						// 第一个参数是上传的文件的参数名
						multipartContent.addPart("files", body);
					}
				}

				// Form values are sent as text parts in the platform default charset.
				multipartContent.addPart("menu.price", new StringBody(""
						+ price, Charset.defaultCharset()));
				multipartContent.addPart("menu.todayAmount", new StringBody(""
						+ todayAmount, Charset.defaultCharset()));
				multipartContent.addPart("menu.indexNumber", new StringBody(""
						+ index, Charset.defaultCharset()));
				multipartContent.addPart("menu.menuName", new StringBody(name,
						Charset.defaultCharset()));
				multipartContent.addPart("menu.unit", new StringBody(unit,
						Charset.defaultCharset()));
				if (feature != null) {
					multipartContent.addPart("menu.feature", new StringBody(
							feature, Charset.defaultCharset()));
				}

				// Each ticked category adds its own categoryIdList part, so the server receives
				// one value per category.
				if (selectedTypes != null && selectedTypes.size() > 0) {
					for (IdName type : selectedTypes) {
						multipartContent.addPart("categoryIdList",
								new StringBody("" + type.getId(), Charset
										.defaultCharset()));
					}
				}
				// menu.shop.id is added only for a non-negative id; submit already requires a
				// positive one.
				if (shop != null && shop.getId() >= 0) {
					multipartContent.addPart("menu.shop.id", new StringBody(""
							+ shop.getId(), Charset.defaultCharset()));
				}
				// The sell choice maps id 0 to N and id 1 to Y; any other value sends no isOnShelf
				// part.
				if (sell != null && sell.getId() == 0) {
					multipartContent.addPart("menu.isOnShelf", new StringBody(
							"N", Charset.defaultCharset()));
				} else if (sell != null && sell.getId() == 1) {
					multipartContent.addPart("menu.isOnShelf", new StringBody(
							"Y", Charset.defaultCharset()));
				}
				// The length is known before sending, and the progress percentage depends on it.
				totalSize = multipartContent.getContentLength();
				double len = totalSize / 1024.0;
				Log.d(TAG, "上传内容大小：" + len);
				httpPost.setEntity(multipartContent);
				// 发送请求
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				// The reply body is decoded as GB2312; any exception while building or sending
				// makes the task return null.
				return EntityUtils.toString(response.getEntity(), "GB2312");
			} catch (Exception e) {
				Log.d(TAG, "连接出错！");
			}
			return null;
		}

		/**
		 * A Handler made with the default constructor is bound to the looper of the thread that
		 * creates the task, which is the one calling submit, so progress updates run there.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					int progress = msg.arg1;
					// Progress is shown by replacing the progress dialog text, for example with
					// 正在保存25%.
					showProgressDialog("正在保存" + progress + "%");
					break;
				}
			};
		};

		@Override
		protected void handleResult(String result) {
			// ret 0 with errorCode 0 is success: isRefresh is set and the alert's confirm button
			// finishes the screen with that flag. Other known ret codes show their own toast, and
			// an unknown ret shows nothing. A null reply or a missing field falls through to the
			// generic failure toast.
			if (result != null) {
				Log.d(TAG, result);
				try {
					JSONObject json = new JSONObject(result);
					int ret = json.getInt("ret");
					if (ret == 0) {
						int errCode = json.getInt("errorCode");
						if (errCode == 0) {
							isRefresh = true;
							AppDialogWrap dialog = new AppDialogWrap() {
								@Override
								public void confirm() {
									back();
								}

								@Override
								public void cancel() {
								}
							};
							dialog.setConfirmDialog(false);
							dialog.setMessage("保存成功");
							AppDialog.alert(AddProductActivity.this, dialog);
						} else {
							showError("保存失败");
						}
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
					}
					return;
				} catch (Exception e) {
					Log.d(TAG, "error:" + e.getMessage());
				}
			}
			showError("保存失败");
		}
	}

	/**
	 * Menu button handlers for the two image sources offered by selectImags.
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
	 * Fetches the shop list when no cached list exists; any non-empty reply enables the shop field
	 * before parsing, and an empty or null reply shows a toast.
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
			if (result != null && !result.equals("")) {
				shopTV.setEnabled(true);
				parseShopJson(result);
			} else {
				showError("数据异常");
			}
		}
	}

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
			// A new list with the default category of id -1 is created on every reply, so the type
			// field is enabled even when the request fails, and then only the default can be
			// picked.
			typeList = new ArrayList<IdName>();
			typeList.add(new IdName(-1, "默认分类"));
			typeTV.setEnabled(true);
			if (result != null && !result.equals("")) {
				parseTypeJson(result);
			}
		}
	}
}
