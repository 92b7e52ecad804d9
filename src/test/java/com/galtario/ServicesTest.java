/*
 * Tests the network layer against the local web service: HttpRegistrationPostService posting a URL
 * and replying through a Messenger, JsonTaskManager's login, nag-tag, rating and gallery calls,
 * and its status parsing. post runs the intent service's onHandleIntent directly on the test
 * thread, then idles the main looper so the Handler receives the reply Bundle before its "result"
 * string is read. The failure cases either stop AppTestBase's server or serve a cut-off body from
 * a raw socket, and both expect the literal text "null" as the result.
 */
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
import com.galtario.dto.User;
import com.galtario.services.HttpRegistrationPostService;
import com.galtario.services.JsonTaskManager;
import com.galtario.services.URLConnector;
import com.galtario.stubs.WebServiceStub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends AppTestBase {

	/** Posts to the url through the service and returns the "result" it replies with. */
	private static String post(String url) {
		// A one-element array lets the anonymous Handler store the reply where the enclosing
		// method can read it.
		final Bundle[] reply = new Bundle[1];
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		});
		Intent intent = new Intent().putExtra("url", url)
				.putExtra(HttpRegistrationPostService.INTENT_SERVICE_RESULT, messenger);
		// Calling onHandleIntent directly keeps the HTTP call on the test thread, so it has
		// finished before the looper is idled.
		HttpRegistrationPostService service = Robolectric.setupIntentService(HttpRegistrationPostService.class);
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// If the service sent no message, reply[0] stays null and this line throws, failing the
		// test.
		return reply[0].getString("result");
	}

	@Test
	public void registrationPostRepliesWithTheServersBody() throws Exception {
		// The at sign is percent-encoded as %40 in the query string.
		String url = new URLConnector().buildApiForRegistration()
				+ "?email_id=dora%40mail.example&password=secret&nickname=dora";
		JSONObject body = new JSONObject(post(url));
		assertEquals("1", body.getString("status"));
		assertEquals("dora", body.getString("nickname"));
		// Posting the same registration a second time answers status "0".
		assertEquals("0", new JSONObject(post(url)).getString("status"));
	}

	@Test
	public void registrationPostRepliesNullWhenTheServerIsGone() {
		// With the server stopped, nothing answers the registration address and the connection
		// fails.
		server.stop(0);
		server = null;
		assertEquals("null", post(new URLConnector().buildApiForRegistration()));
	}

	@Test
	public void registrationPostRepliesNullWhenTheBodyBreaksOff() throws Exception {
		// Port 0 picks a free port; the loopback address and a backlog of 1 keep the socket to
		// this one local connection.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = peer.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads request lines up to the blank line that ends the HTTP headers before
					// answering.
					while (!request.readLine().isEmpty()) {
					}
					// The header promises 100 body bytes but only the 10 bytes of {"status": are
					// sent before the socket closes, so the body read ends early.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\":".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			assertEquals("null", post("http://" + peer.getInetAddress().getHostAddress() + ":" + peer.getLocalPort() + "/"));
		}
	}

	@Test
	public void passwordsTravelInTheBodyNotTheAddress() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		User ann = register(home, "ann");
		assertEquals(ann.getUserId(), new JsonTaskManager(home).LoginUser(ann.getUserEmail(), "secret").getUserId());
		// Registration and login make two requests, and the loop checks that neither request
		// target contains the password "secret".
		assertEquals(2, WebServiceStub.requestTargets.size());
		for (String target : WebServiceStub.requestTargets) {
			assertFalse(target, target.contains("secret"));
		}
	}

	@Test
	public void nagTagAndPlainGalleryCome() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		JsonTaskManager service = new JsonTaskManager(home);
		assertEquals(NAG_TAG, service.NagTagCalling());
		String ann = register(home, "ann").getUserId();
		upload(home, ann, Color.RED);
		// bob rates image "1", ann's upload, with 5.
		service.RatingCalling("1", register(home, "bob").getUserId(), "5");
		ArrayList<ImageInfo> gallery = service.GetImageGallery();
		assertEquals(1, gallery.size());
		assertEquals("5", gallery.get(0).getImageAvgRating());
		// The plain gallery call carries the average rating but leaves each picture's rating list
		// empty.
		assertEquals(0, gallery.get(0).getImageRatingList().size());
	}

	@Test
	public void statusIsOneOrTrue() throws Exception {
		// Status "1" or "TRUE" counts as success; "0", a missing status key and a null object do
		// not.
		assertTrue(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"1\"}")));
		assertTrue(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"TRUE\"}")));
		assertFalse(JsonTaskManager.parseStatus(new JSONObject("{\"status\":\"0\"}")));
		assertFalse(JsonTaskManager.parseStatus(new JSONObject("{\"msg\":\"x\"}")));
		assertFalse(JsonTaskManager.parseStatus(null));
	}
}
