/*
 * Sets up an activity that only calls the base onCreate and shows no layout.
 */
package com.galtario;

import android.app.Activity;
import android.os.Bundle;

public class AlbumViewActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
}
