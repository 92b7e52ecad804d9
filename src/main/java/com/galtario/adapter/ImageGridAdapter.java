/*
 * Shows a list of ImageInfo items as grid cells, each with the item's average rating as text and
 * its thumbnail image. The constructor prepares the inflater, an asset font and an ImageLoader
 * once. getView inflates a cell only when no recycled view is given, and caches the cell's child
 * views in a ViewHolder stored as the view's tag. The ViewHolder applies the font when it is
 * built, so recycled cells keep it.
 */
package com.galtario.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.dto.ImageInfo;
import com.galtario.imageLoader.ImageLoader;

import java.util.ArrayList;

public class ImageGridAdapter extends ArrayAdapter<ImageInfo> {

	// initialize variables
	private Activity mActivity;
	private Typeface custom_font;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only holds the holder of the cell being bound.
	 */
	private ViewHolder viewHolder = null;
	private int layoutResource;
	private ArrayList<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();
	private ImageLoader imageLoader;

	/*
	 * Passing values : Activity, xml file, ImageInfo list
	 */
	public ImageGridAdapter(Activity act, int resource,
			ArrayList<ImageInfo> objects) {

		super(act, resource, objects);

		mActivity = act;
		// Kept as the same list given to the superclass, so the positions counted there index this
		// list in getView.
		imageInfoList = objects;
		layoutResource = resource;
		imageLoader = new ImageLoader(mActivity);

		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		custom_font = Typeface.createFromAsset(act.getAssets(),
				"fonts/corbel.ttf"); // setting font using asset
	}

	/*
	 * this is to get grid view view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = inflater.inflate(layoutResource, null);
			viewHolder = new ViewHolder(row);
			row.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) row.getTag();
		}

		ImageInfo obj_item = imageInfoList.get(position);

		// setting up values to display
		viewHolder.tv_rating.setText(obj_item.getImageAvgRating());
		imageLoader.DisplayImage(obj_item.getImageThumbUrl(), viewHolder.iv_image);

		return row;
	}

	/*
	 * view holder
	 */
	private class ViewHolder {

		private ImageView iv_image;
		private TextView tv_rating;

		public ViewHolder(View row) {

			tv_rating = (TextView) row.findViewById(R.id.tv_rating);

			iv_image = (ImageView) row.findViewById(R.id.iv_image);

			// set font here
			tv_rating.setTypeface(custom_font);
		}

	}

}
