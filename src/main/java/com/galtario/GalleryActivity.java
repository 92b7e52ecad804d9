/*
 * Shows a grid of gallery images fetched in the background and sorted by average rating, highest
 * first. initview wires the grid and starts ImageGalleryTask. The task fills the shared
 * imageInfoList off the main thread. onPostExecute then shows an empty-list message or a
 * no-connection message, or sorts, saves and shows the grid. Tapping a cell opens
 * ImageDetailsActivity with the tapped position.
 */
package com.galtario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.galtario.adapter.ImageGridAdapter;
import com.galtario.dto.ImageInfo;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.AlertDialogCallBack;
import com.galtario.util.Util;
import com.reporo.android.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity is its own comparator, which Collections.sort uses in onPostExecute.
 */
public class GalleryActivity extends Activity implements Comparator<ImageInfo>{
	
	private GridView gv_gallery;
	private ImageGridAdapter imageGridAdapter;
	private ArrayList<ImageInfo> imageInfoList = null;
	/**
	 * Last tapped position; populateGridView scrolls to it and selects it.
	 */
	private int selectedPosition = 0;
	private RelativeLayout rl_header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.gallery_layout);
	    // An ad is fetched only when Util.fetchInApp returns false.
	    if(!Util.fetchInApp(this)){
	    	AdView ad= (AdView)findViewById(R.id.ad);
		    ad.fetchNewAd();	
	    }
	    initview();
	}

	private void initview() {
		 gv_gallery =  (GridView)findViewById(R.id.gv_gallery);
		 rl_header = (RelativeLayout)findViewById(R.id.rl_header);
		 Resources res = getResources();
		
		 // The Spanish header image is used when the locale's language name reads "español",
		 // compared without regard to case.
		 if(res.getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("español"))
		   {
			 rl_header.setBackgroundResource(R.drawable.gallery_header_es);
		   }
		 
		  gv_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						selectedPosition = position;
						Intent intent = new Intent(GalleryActivity.this, ImageDetailsActivity.class);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				});
	 		new ImageGalleryTask().execute();
	}
	
	private class ImageGalleryTask extends AsyncTask<String, Void, Void>{

		protected ProgressDialog mProgressDialog = null;
	    @Override
		protected Void doInBackground(String... params) {
	    	// Runs on a worker thread; imageInfoList is written here and read in onPostExecute,
	    	// which runs after this returns.
	    	JsonTaskManager jsonTaskManager = new JsonTaskManager(GalleryActivity.this);
		    imageInfoList = jsonTaskManager.GetImageGalleryNew();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The dialog is built once and then reused.
					if(mProgressDialog == null){
		        		mProgressDialog = new ProgressDialog(GalleryActivity.this);
		        		mProgressDialog.setCancelable(false);
	            		mProgressDialog.setTitle(R.string.app_name);
	            		mProgressDialog.setMessage(getString(R.string.progress));
	            	}
					mProgressDialog.show();
				}
			});
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
		    // A null list only dismisses the dialog. An empty list shows a message whose confirm
		    // closes the screen. A first item with the id "time_out" marks a failed fetch and
		    // shows the no-connection message.
		    if(imageInfoList != null && imageInfoList.size() == 0){
				Util.showCallBackMessage(GalleryActivity.this, "No items to display!", new AlertDialogCallBack() {
					
					@Override
					public void onSubmit() {
						finish();
					}
					
					@Override
					public void onCancel() {
					}
				});
			}else if(imageInfoList != null){
				 if(imageInfoList.get(0).getImageId().equals("time_out")){
					 Util.showMessageWithOk(GalleryActivity.this, getString(R.string.noConnection));
				 }else{
					 // Sorted highest rating first, then saved through Util and shown in the grid.
					 Collections.sort(imageInfoList, GalleryActivity.this);
					 Util.saveGallery(GalleryActivity.this, imageInfoList);
					 populateGridView();
				 }
			}
		}
	}
	
    private void populateGridView() {
    	imageGridAdapter = new ImageGridAdapter(this, R.layout.gallery_griditem, imageInfoList);
    	gv_gallery.setAdapter(imageGridAdapter);
    	gv_gallery.smoothScrollToPosition(selectedPosition);
    	gv_gallery.setSelection(selectedPosition);
	}

	@Override
	public int compare(ImageInfo lhs, ImageInfo rhs) {
		// Orders by the parsed rating, higher first: "5" against "3" gives -1, so 5 sorts before
		// 3. Equal strings give 0, and any other case gives 1. A rating that is not an integer
		// makes parseInt throw.
		int sortResult = 0;
		 if(Integer.parseInt(lhs.getImageAvgRating()) > Integer.parseInt(rhs.getImageAvgRating())){
			 sortResult = -1;
		 }else if (lhs.getImageAvgRating().equalsIgnoreCase(rhs.getImageAvgRating())){
			 sortResult =  0;
		 }else{
			 sortResult = 1;
		 }
		 return sortResult;
	}
}
