package com.galtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.galtario.dto.ImageInfo;
import com.galtario.services.HttpRegistrationPostService;
import com.galtario.services.JsonTaskManager;
import com.galtario.services.URLConnector;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends AppTestBase {

	/** Posts to the url through the service and returns the "result" it replies with. */
	private static String post(String url) {
		final Bundle[] reply = new Bundle[1];
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		});
		Intent intent = new Intent().putExtra("url", url)
				.putExtra(HttpRegistrationPostService.INTENT_SERVICE_RESULT, messenger);
		HttpRegistrationPostService service = Robolectric.setupIntentService(HttpRegistrationPostService.class);
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return reply[0].getString("result");
	}

	@Test
	public void registrationPostRepliesWithTheServersBody() throws Exception {
		String url = new URLConnector().buildApiForRegistration()
				+ "?email_id=dora%40mail.example&password=secret&nickname=dora";
		JSONObject body = new JSONObject(post(url));
		assertEquals("1", body.getString("status"));
		assertEquals("dora", body.getString("nickname"));
		assertEquals("0", new JSONObject(post(url)).getString("status"));
	}

	@Test
	public void registrationPostRepliesNullWhenTheServerIsGone() {
		server.stop(0);
		server = null;
		assertEquals("null", post(new URLConnector().buildApiForRegistration()));
	}

	@Test
	public void nagTagAndPlainGalleryCome() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		JsonTaskManager service = new JsonTaskManager(home);
		assertEquals(NAG_TAG, service.NagTagCalling());
		String ann = register(home, "ann").getUserId();
		upload(home, ann, Color.RED);
		service.RatingCalling("1", register(home, "bob").getUserId(), "5");
		ArrayList<ImageInfo> gallery = service.GetImageGallery();
		assertEquals(1, gallery.size());
		assertEquals("5", gallery.get(0).getImageAvgRating());
		assertEquals(0, gallery.get(0).getImageRatingList().size());
	}

	@Test
	public void statusIsOneOrTrue() throws Exception {
		assertTrue(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"1\"}")));
		assertTrue(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"TRUE\"}")));
		assertFalse(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"0\"}")));
		assertFalse(JsonTaskManager.parseStatus(new JSONObject("{\"msg\":\"x\"}")));
		assertFalse(JsonTaskManager.parseStatus(null));
	}
}
