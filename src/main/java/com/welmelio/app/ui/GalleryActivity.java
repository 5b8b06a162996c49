/*
 * Shows the images the media store lists on external storage in a grid of square cells and lets
 * the user tick images, returning their paths to the caller. onCreate starts a worker thread that
 * queries the paths and passes the list to the main-thread handler, which fills imageList and
 * refreshes MyAdapter. The adapter shows a bean's cached bitmap or asks AsyncImageLoader to load
 * one. Scrolling records the visible window, and when the scroll state changes, the handler drops
 * bitmaps far outside that window. Selection is capped at three through uploadCount, which starts
 * from an intent extra and is also raised by a broadcast.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.R;
import com.welmelio.app.bean.ImageBean;
import com.welmelio.app.tool.AsyncImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity implements AbsListView.OnScrollListener {

	private int firstVisibleItem;

	private int visibleItemCount;

	private int totalItemCount;

	private int lastVisibleItem;

	private int screenWidth;

	private int screenHeight;

	private int imageWidth;

	private GridView mGridView;

	private MyAdapter myAdapter;

	private List<ImageBean> imageList = new ArrayList<ImageBean>();


	/**
	 * Every onScroll sets this false and every scroll state change sets it true, so a queued
	 * UPDATE only releases bitmaps if no further scroll happened before it ran.
	 */
	boolean isScrollDone = true;


	private final int UPDATE = 0;

	private final int LIST_LOADED = 1;


	View back;
	Bitmap defaultBitmap;

	Button finish;

	private ArrayList<String> selected = new ArrayList<String>();

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE:
				if (isScrollDone) {
					releseImage();
				}
				break;

			case LIST_LOADED:
				imageList.clear();
				// Fills the existing list rather than replacing it, so the adapter, which reads
				// imageList directly, sees the new rows after notifyDataSetChanged.
				imageList.addAll((List<ImageBean>) msg.obj);
				if (myAdapter != null)
					myAdapter.notifyDataSetChanged();
				break;
			}

		}

	};

	AsyncImageLoader imageLoader;
	BroadcastReceiver appReceiver;
	String[] colums = { MediaStore.Images.Media.DATA };
	File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);
		
		back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Images the caller already counts toward the three-image cap; defaults to 0 when the
		// extra is absent.
		uploadCount = getIntent().getIntExtra(AppConstants.KEY_UPLOAD_IMGCOUNT, 0);
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		// Three cells per screen width less a margin, e.g. a 720 px screen gives 720/3-10 = 230 px
		// square cells, also used as the loader's target size.
		imageWidth = screenWidth / 3 - 10;
		imageLoader = new AsyncImageLoader(imageWidth);
		mGridView = (GridView) findViewById(R.id.mGridView);
		finish = (Button) findViewById(R.id.finish);
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("images", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		getImageList();
		mGridView.setOnScrollListener(this);

		myAdapter = new MyAdapter();
		mGridView.setAdapter(myAdapter);
		mGridView.setOnItemClickListener(new OnItemClick());
		registerReceivers();
	}

	int uploadCount = 0;

	String TAG = "TAG";

	/**
	 * Each ACTION_IMGCOUNT_REFRESH broadcast adds one to uploadCount, tightening the cap;
	 * onDestroy unregisters the receiver.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.ACTION_IMGCOUNT_REFRESH);
		appReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				uploadCount++;
			}

		};
		registerReceiver(appReceiver, filter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		// Index just past the last visible row, e.g. first 6 and 9 visible gives 15.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		isScrollDone = false;
	}

	/**
	 * Keeps bitmaps only in a margin around the visible rows: with first 20, last 32 and 100
	 * items, it clears indices 16 down to 0 and 36 through 99, keeping 17 to 35.
	 */
	private void releseImage() {
		for (int i = firstVisibleItem - 4; i >= 0; i--) {
			ImageBean bean = imageList.get(i);
			if (bean.getBitmap() != null) {
				bean.setBitmap(null);
			}
		}
		for (int i = lastVisibleItem + 4; i < totalItemCount; i++) {

			ImageBean bean = imageList.get(i);
			if (bean.getBitmap() != null) {
				bean.setBitmap(null);
			}
		}
	}

	/**
	 * Queries the media store off the main thread, ordered by bucket name, into a list of its own.
	 * The handler then puts that list into imageList on the main thread and refreshes the adapter.
	 */
	private void getImageList() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<ImageBean> list = new ArrayList<ImageBean>();
				ContentResolver contentResolver = getContentResolver();
				// Asks only for the DATA column, so column 0 is the file path, sorted by album
				// (bucket) name.
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				cursor.moveToFirst();
				int fileNum = cursor.getCount();
				for (int counter = 0; counter < fileNum; counter++) {
					file = new File(cursor.getString(0));
					ImageBean bean = new ImageBean();
					bean.setPath(file.getPath());

					list.add(bean);
					cursor.moveToNext();
				}
				cursor.close();
				// The list built on this thread goes to the handler, so imageList is only changed
				// on the main thread.
				handler.obtainMessage(LIST_LOADED, list).sendToTarget();
			}

		}).start();

	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			final ImageBean bean = imageList.get(position);

			final Bitmap bitmap = bean.getBitmap();

			// A recycled row reuses its holder; a new one is inflated and its image view sized to
			// imageWidth square.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = View.inflate(GalleryActivity.this, R.layout.image_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.check = (ImageView) convertView.findViewById(R.id.check);
				holder.iv.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.iv.setTag(position);
			// The tick mark is set on every bind, so a recycled row never keeps another item's
			// checked state.
			if (bean.getChecked())
				holder.check.setImageResource(R.drawable.btn_check_on_check);
			else
				holder.check.setImageBitmap(null);
			// Without a cached bitmap, the placeholder is shown at once and a load task is started
			// for this bean and position.
			if (bitmap == null) {
				/**
				 * 设置默认图片
				 */
				imageLoader.setImageBitmap(holder.iv, defaultBitmap, new Handler(), position);
				imageLoader.loadTask(holder.iv, new Handler(), position, bean);
			} else {
				holder.iv.setImageBitmap(bitmap);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			ImageView check;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Marks scrolling as settled and queues a release, which runs later on the main thread.
		isScrollDone = true;
		handler.sendEmptyMessage(UPDATE);

	}

	@Override
	protected void onDestroy() {
		// Setting firstVisibleItem to the list size makes releseImage clear every bean from size-4
		// down to 0, e.g. indices 46 to 0 for 50 images.
		firstVisibleItem = imageList.size();
		unregisterReceiver(appReceiver);
		releseImage();
		super.onDestroy();
	}

	private class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Boolean checked = imageList.get(position).getChecked();
			String path = imageList.get(position).getPath();
			ImageView check_iv = (ImageView) view.findViewById(R.id.check);
			// Unticking removes the path and frees one slot; ticking is refused with a toast once
			// uploadCount reaches 3, e.g. an extra of 2 allows just one more tick.
			if (checked) {
				selected.remove(path);
				check_iv.setImageBitmap(null);
				uploadCount--;
				imageList.get(position).setChecked(false);
			} else {
				if (uploadCount >= 3) {
					Toast.makeText(GalleryActivity.this, "已选择了3张图片", Toast.LENGTH_LONG).show();
					return;
				}
				selected.add(path);
				uploadCount++;
				check_iv.setImageResource(R.drawable.btn_check_on_check);
			}
			// Flips the stored flag for both branches; a refused tick returns earlier and leaves
			// it unchanged.
			imageList.get(position).setChecked(!checked);
		}

	}
}
