/*
 * Tests the gallery screen against the stub web service: members registered and uploaded through
 * the app's own tasks rate pictures, and the gallery fetches them, stores them through Util and
 * shows a grid ordered by average rating, highest first. Other tests cover an empty gallery, an
 * unreachable server, and the activity used as a comparator on its own.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtario.dto.ImageInfo;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GalleryTest extends AppTestBase {

	@Test
	public void showsTheRatedGalleryHighestFirstWithThumbnails() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// Ann uploads all three pictures and bob rates them, each member getting a fresh email.
		String ann = register(home, "ann").getUserId();
		String bob = register(home, "bob").getUserId();
		upload(home, ann, Color.RED);
		upload(home, ann, Color.GREEN);
		upload(home, ann, Color.BLUE);
		JsonTaskManager service = new JsonTaskManager(home);
		// Image ids are taken to follow upload order; ratings 2, 5 and 4 give the expected order
		// 2, 3, 1.
		service.RatingCalling("1", bob, "2");
		service.RatingCalling("2", bob, "5");
		service.RatingCalling("3", bob, "4");

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = gallery.findViewById(R.id.gv_gallery);
		// The adapter is set only after the background fetch finishes.
		waitUntil(() -> grid.getAdapter() != null);
		ArrayList<ImageInfo> saved = Util.fetchGallery(gallery);
		assertEquals(Arrays.asList("2", "3", "1"), Arrays.asList(saved.get(0).getImageId(),
				saved.get(1).getImageId(), saved.get(2).getImageId()));
		// The stored gallery must keep each picture's list of ratings.
		assertEquals(bob, saved.get(0).getImageRatingList().get(0).getMember_id());
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("5", ((TextView) row.findViewById(R.id.tv_rating)).getText().toString());
		ImageView thumbnail = row.findViewById(R.id.iv_image);
		// The thumbnail is set later from a loader thread, so wait for it.
		waitUntil(() -> thumbnail.getDrawable() != null);
		assertEquals(160, thumbnail.getDrawable().getIntrinsicWidth());

		grid.performItemClick(row, 1, 1);
		// The tapped position is passed on as the "position" extra.
		assertEquals(1, shadowOf(gallery).getNextStartedActivity().getIntExtra("position", -1));
	}

	@Test
	public void anEmptyGallerySaysSoAndClosesOnOk() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals("No items to display!", waitForMessage());
		clickOk();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void anUnreachableServerShowsTheNoConnectionMessage() throws Exception {
		server.stop(0);
		// Nulling the field stops the @After method from stopping the server again.
		server = null;
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		assertEquals(controller.get().getString(R.string.noConnection), waitForMessage());
	}

	@Test
	public void orderIsByAverageRatingHighestFirst() {
		// Not set up: the activity serves only as the Comparator.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).get();
		ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();
		for (String average : new String[] { "3", "10", "0", "3", "5" }) {
			ImageInfo info = new ImageInfo();
			info.setImageAvgRating(average);
			list.add(info);
		}
		Collections.sort(list, gallery);
		StringBuilder order = new StringBuilder();
		for (ImageInfo info : list) {
			order.append(info.getImageAvgRating()).append(' ');
		}
		// "10" before "5" shows the averages are compared as numbers rather than as text, and both
		// "3" entries are kept.
		assertEquals("10 5 3 3 0 ", order.toString());
	}
}
