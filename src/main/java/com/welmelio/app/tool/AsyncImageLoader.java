/*
 * Loads list images off the UI thread. loadTask queues a LoadThread on a cached thread pool. That
 * thread fetches the bean's path scaled to imageWidth in both dimensions, passes the bitmap to
 * setImageBitmap and stores it on the bean.
 */
package com.welmelio.app.tool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.widget.ImageView;

import com.welmelio.app.bean.ImageBean;
import com.welmelio.app.util.ImagesUtils;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	ExecutorService service = null;
	int imageWidth;

	public AsyncImageLoader(int imageWidth) {
		this.imageWidth = imageWidth;
		service = Executors.newCachedThreadPool();
	}

	public String bitmapToString(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 40, then Base64 with DEFAULT flags, which inserts line breaks into the
		// output.
		bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

	}

	public void loadTask(ImageView iv, Handler handler, int position,
			ImageBean bean) {
		service.submit(new LoadThread(iv, handler, position, bean));
	}

	public void setImageBitmap(final ImageView view, final Bitmap bit,
			Handler handler, final int position) {
		// The view's tag must be an Integer holding its row position. A mismatch means the
		// recycled view now shows another row, so the stale bitmap is dropped rather than posted.
		if ((Integer) view.getTag() == position) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.setImageBitmap(bit);
				}
			});
		}
	}

	/**
	 * Although it extends Thread, it is only submitted to the pool as a Runnable, so run executes
	 * on a pool thread.
	 */
	class LoadThread extends Thread {
		ImageView view;
		Handler handler;
		int position;
		ImageBean bean;

		public LoadThread(ImageView view, Handler handler, int position,
				ImageBean bean) {
			this.view = view;
			this.handler = handler;
			this.position = position;
			this.bean = bean;
		}

		@Override
		public void run() {
			Bitmap bit = ImagesUtils.getBitmapFromUrl(bean.getPath(),
					imageWidth, imageWidth);
			setImageBitmap(view, bit, handler, position);
			bean.setBitmap(bit);
		}
	}
}
