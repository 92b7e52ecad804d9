/*
 * Runs ImageDetailsActivity under Robolectric on a gallery holding one picture each from ann and
 * carl. It checks the uploader text, the rating bar and submit button, swiping between pictures,
 * the first-visit hint overlay, the login and forgotten-password dialogs, and the close button.
 * The @Before method registers both members, uploads ann's picture first and then carl's, turns
 * the tutorial flag off and stores the fetched gallery with Util.saveGallery. Tests that change a
 * rating on the server call saveGallery again before open, so the stored gallery matches the
 * server. open passes only the gallery index as the "position" extra.
 */
package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtario.dto.User;
import com.galtario.services.JsonTaskManager;
import com.galtario.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ImageDetailsTest extends AppTestBase {

	/**
	 * Used as the Context for JsonTaskManager and Util storage calls; it is never shown to the
	 * user in these tests.
	 */
	private HomePageActivity home;
	private User ann;
	private User carl;

	/** Ann and Carl upload a picture each; the gallery is saved as GalleryActivity saves it. */
	@Before
	public void uploadTwoPictures() throws Exception {
		home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ann = register(home, "ann");
		carl = register(home, "carl");
		// Upload order fixes the gallery order: position 0 is ann's red picture and position 1 is
		// carl's blue one.
		upload(home, ann.getUserId(), Color.RED);
		upload(home, carl.getUserId(), Color.BLUE);
		// The tutorial flag is off by default here so the hint overlay does not add a second child
		// to the content view; only the overlay test turns it back on.
		Util.saveTutorial(home, false);
		saveGallery();
	}

	private void saveGallery() {
		Util.saveGallery(home, new JsonTaskManager(home).GetImageGalleryNew());
	}

	/**
	 * Each call builds a fresh activity, so a test can open several screens on the same stored
	 * gallery and member.
	 */
	private static ImageDetailsActivity open(int position) {
		Intent intent = new Intent().putExtra("position", position);
		return Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePictureAndSubmittedRatingLocksTheBar() throws Exception {
		ImageDetailsActivity details = open(0);
		assertEquals("ann", text(details, R.id.tv_uploader));
		// No one has rated ann's picture yet, so the average shown is "0".
		assertEquals("0", text(details, R.id.tv_rating));
		ImageView image = details.findViewById(R.id.iv_image);
		// The picture loads asynchronously, so the drawable is polled until set before its width
		// is read.
		waitUntil(() -> image.getDrawable() != null);
		assertEquals(320, image.getDrawable().getIntrinsicWidth());

		RatingBar bar = details.findViewById(R.id.rtngBar_imageRating);
		// Setting the rating programmatically still drives the activity's listener, which shows
		// iv_penis with the drawable matching the chosen value, penis_4 for 4.
		bar.setRating(4);
		ImageView graphic = details.findViewById(R.id.iv_penis);
		assertEquals(View.VISIBLE, graphic.getVisibility());
		assertEquals(R.drawable.penis_4, shadowOf(graphic.getDrawable()).getCreatedFromResId());
		details.findViewById(R.id.btn_submit).performClick();
		assertEquals("Thank you for rating!", waitForMessage());
		// After a successful submit both the bar and the button are disabled, so one member cannot
		// rate the same picture twice from this screen.
		assertFalse(bar.isEnabled());
		assertFalse(details.findViewById(R.id.btn_submit).isEnabled());
		// The submitted rating is written back into the stored gallery as the first entry of the
		// picture's rating list, as the string "4".
		assertEquals("4", Util.fetchGallery(details).get(0).getImageRatingList().get(0).getRating());
	}

	@Test
	public void ratingPanelFollowsTheMemberAndTheRating() throws Exception {
		// carl rates image "1", ann's upload at position 0, with 3 directly on the server, and the
		// gallery is stored again so the activity sees it.
		new JsonTaskManager(home).RatingCalling("1", carl.getUserId(), "3");
		saveGallery();
		ImageDetailsActivity rated = open(0);
		RatingBar bar = rated.findViewById(R.id.rtngBar_imageRating);
		// The bar shows the member's existing rating and is locked, because carl is the stored
		// member at this point.
		assertEquals(3f, bar.getRating(), 0f);
		assertFalse(bar.isEnabled());

		ImageDetailsActivity own = open(1);
		// Position 1 is carl's own picture, and the bottom panel is hidden there so a member
		// cannot rate his own upload.
		assertEquals(View.INVISIBLE, own.findViewById(R.id.rl_bottomPanel).getVisibility());

		// With ann stored, carl's picture becomes rateable; submitting with the bar still at zero
		// only prompts for a rating.
		Util.saveUserDetails(home, ann);
		ImageDetailsActivity unrated = open(1);
		unrated.findViewById(R.id.btn_submit).performClick();
		assertEquals("Please provide a rating to the image!", waitForMessage());
	}

	@Test
	public void aRefusedSecondRatingShowsTheServersMessageAndItsRating() throws Exception {
		// The gallery is deliberately not saved again, so the screen still shows the picture as
		// unrated and only the server knows about carl's rating of 2.
		new JsonTaskManager(home).RatingCalling("1", carl.getUserId(), "2");
		ImageDetailsActivity details = open(0);
		((RatingBar) details.findViewById(R.id.rtngBar_imageRating)).setRating(5);
		details.findViewById(R.id.btn_submit).performClick();
		assertEquals("You have already rated this picture!", waitForMessage());
		// After the refusal the bar shows the server's rating of 2 in place of the 5 the test
		// chose.
		assertEquals(2f, ((RatingBar) details.findViewById(R.id.rtngBar_imageRating)).getRating(), 0f);
	}

	@Test
	public void aFlingMovesToTheNextOrPreviousPictureWithinTheGallery() {
		ImageDetailsActivity details = open(0);
		// A swipe from x 300 to x 20 goes left and moves to the next picture; a second one on the
		// last of the two pictures leaves carl's showing.
		fling(details, 300, 20);
		assertEquals("carl", text(details, R.id.tv_uploader));
		fling(details, 300, 20);
		assertEquals("carl", text(details, R.id.tv_uploader));
		// Swipes to the right move back; at position 0 a further one keeps ann's picture.
		fling(details, 20, 300);
		assertEquals("ann", text(details, R.id.tv_uploader));
		fling(details, 20, 300);
		assertEquals("ann", text(details, R.id.tv_uploader));
	}

	/**
	 * Sends DOWN, MOVE at the midpoint and UP 20 ms apart at a fixed y of 200 straight to the
	 * activity's onTouchEvent, so the activity's own gesture handling gets them. For example,
	 * fling(300, 20) moves through x 160.
	 */
	private static void fling(Activity activity, float fromX, float toX) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void theHintOverlayShowsForFiveSecondsOnTheFirstVisitOnly() throws Exception {
		// Turning the tutorial flag on makes the next opened screen add the hint overlay.
		Util.saveTutorial(home, true);
		ImageDetailsActivity details = open(0);
		View overlay = details.findViewById(android.R.id.content);
		assertNotNull(overlay.findViewById(R.id.flipper));
		// The content view holds the screen layout plus the overlay containing the flipper, hence
		// two children.
		assertEquals(2, ((ViewGroup) overlay).getChildCount());
		long start = System.currentTimeMillis();
		waitUntil(() -> ((ViewGroup) overlay).getChildCount() == 1);
		// The overlay is expected to stay about five seconds; the 4000 ms bound leaves slack for
		// timer granularity.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		// Removing the overlay also clears the tutorial flag, so the second open below shows only
		// the screen layout.
		assertFalse(Util.fetchTutorial(details));
		ImageDetailsActivity again = open(0);
		assertEquals(1, ((ViewGroup) again.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void withoutAMemberSubmitOpensLoginAndTheServersRefusalShows() throws Exception {
		forgetTheMember();
		ImageDetailsActivity details = open(0);
		// With no stored member, submit opens the login dialog in place of sending a rating.
		details.findViewById(R.id.btn_submit).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.et_email)).setText(ann.getUserEmail());
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("Invalid email id or password!", waitForMessage());
		// A refused login stores no member, and the same dialog stays usable for another try.
		assertNull(Util.fetchUserDetails(details));

		((EditText) login.findViewById(R.id.et_password)).setText("secret");
		login.findViewById(R.id.btn_login).performClick();
		// Picture 0 is ann's own, so the bottom panel turning invisible shows that the successful
		// login stored ann and refreshed the panel.
		waitUntil(() -> details.findViewById(R.id.rl_bottomPanel).getVisibility() == View.INVISIBLE);
		assertEquals(ann.getUserId(), Util.fetchUserDetails(details).getUserId());
	}

	private void forgetTheMember() {
		// Clearing the "galtario" preferences also wipes the tutorial flag and the stored gallery,
		// so both are written again below.
		home.getSharedPreferences("galtario", 0).edit().clear().commit();
		Util.saveTutorial(home, false);
		saveGallery();
	}

	@Test
	public void forgottenPasswordShowsTheServersAnswer() throws Exception {
		forgetTheMember();
		ImageDetailsActivity details = open(0);
		details.findViewById(R.id.btn_submit).performClick();
		// The forgot tag inside the login dialog opens a second dialog, which then becomes the
		// latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_forgotTag).performClick();
		Dialog forgot = ShadowDialog.getLatestDialog();
		((EditText) forgot.findViewById(R.id.et_email)).setText(carl.getUserEmail());
		forgot.findViewById(R.id.btn_submit).performClick();
		assertEquals("A new password has been sent to your email id.", waitForMessage());
	}

	@Test
	public void closeFinishes() {
		ImageDetailsActivity details = open(0);
		details.findViewById(R.id.btn_cross).performClick();
		assertTrue(details.isFinishing());
	}
}
