package com.galtario.imageLoader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the web service off the UI thread and sets them on image views. What was
 * loaded stays in memory while the app runs; a view shows only the picture it asked for last.
 */
public class ImageLoader {

	private static final int THUMB_SIZE = 128;
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/** What each view asked for last, shared by every loader, so a late answer is dropped. */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Activity activity;

	public ImageLoader(Activity activity) {
		this.activity = activity;
	}

	/** A thumbnail, downsampled for a grid row. */
	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, THUMB_SIZE);
	}

	/** The large picture, downsampled only as far as the screen needs. */
	public void DisplayHDImage(String url, ImageView imageView) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		display(url, imageView, Math.max(metrics.widthPixels, metrics.heightPixels));
	}

	private void display(final String url, final ImageView imageView, final int size) {
		final String key = size + ":" + url;
		imageViews.put(imageView, key);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = download(url, size);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (key.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url, int size) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			in.close();
			connection.disconnect();
			byte[] data = bos.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= size
					&& options.outHeight / (sampleSize * 2) >= size) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
