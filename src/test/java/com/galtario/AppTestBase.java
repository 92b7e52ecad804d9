package com.galtario;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galtario.dto.User;
import com.galtario.services.JsonTaskManager;
import com.galtario.stubs.WebServiceStub;
import com.mikandi.android.kandibilling.KandiBillingClient;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts a fresh web-service stand-in for each test and helps wait for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String NAG_TAG = "nag-on";
	private static final AtomicInteger members = new AtomicInteger();
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = WebServiceStub.start(NAG_TAG);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		KandiBillingClient.answerPaidForTest(false);
	}

	/** Runs the main looper, giving background threads real time, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the app did not get there in time");
	}

	static String waitForMessage() throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
	}

	/** Registers a new member through the app's own service call, which also stores it. */
	static User register(Activity activity, String nickname) {
		return new JsonTaskManager(activity).RegistrationCalling(
				nickname + members.incrementAndGet() + "@mail.example", "secret", nickname);
	}

	/** Uploads a picture of one colour for the member through the app's upload task. */
	static void upload(Activity activity, String memberId, int color) throws Exception {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		new JsonTaskManager(activity).new ImageUploadTask().execute(picture, memberId);
		waitForMessage();
		clickOk();
	}

}
