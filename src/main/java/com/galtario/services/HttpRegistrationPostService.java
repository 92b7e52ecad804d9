/*
 * Runs one HTTP POST per incoming intent on the IntentService worker thread and hands the response
 * body back to the caller through a Messenger. The URL comes from the "url" extra, and the
 * Messenger comes from the extra keyed by INTENT_SERVICE_RESULT. The reply reuses the intent's
 * extras with the body added under "result", or with the string "null" when the request fails.
 */
package com.galtario.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRegistrationPostService extends IntentService {

	public final static String INTENT_SERVICE_RESULT = "com.careerroots.services.INTENT_POST_SERVICE_RESULT";

	public HttpRegistrationPostService() {
		super("HttpPostService");
	}

	@Override
	public void onHandleIntent(Intent intent) {

		// adding param for connection timeout
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are 15000 ms, which gives 15 seconds to connect and 15 seconds of silence
		// while reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			System.out.println("call service...");
			// The post carries no body. If the intent has no extras, this throws before any
			// request is made, the outer catch logs it, and no reply is sent.
			HttpPost httpPost = new HttpPost(intent.getExtras().getString("url"));

			StringBuilder builder = null;

			try {

				HttpResponse response = httpclient.execute(httpPost);
				InputStream content = response.getEntity().getContent();
				InputStreamReader isr = new InputStreamReader(content);
				BufferedReader reader = new BufferedReader(isr);
				builder = new StringBuilder();
				String str;
				// readLine strips line breaks, so a body of "a\nb" reaches the caller as "ab".
				while ((str = reader.readLine()) != null) {
					builder.append(str);
				}

			} catch (ClientProtocolException e) {
				System.out.println("First Exception caz of HttpResponese :"
						+ e);
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Second Exception caz of HttpResponse :"
						+ e);
				e.printStackTrace();
				builder = null;
			} finally {
				// Runs after success and after either caught failure. A read failure drops the
				// partial body, so the reply is "null".
				httpclient.getConnectionManager().shutdown();
				if (builder != null) {
					sendBroadcast(builder.toString(), intent);
				} else {
					sendBroadcastIfNull(intent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendBroadcast(String result, Intent intent) {

		Bundle bundle = intent.getExtras();
		bundle.putString("result", result);

		if (bundle != null) {
			Messenger messenger = (Messenger) bundle
					.get(HttpRegistrationPostService.INTENT_SERVICE_RESULT);
			Message msg = Message.obtain();

			// The whole extras bundle goes back to the caller, including the url and the
			// Messenger, along with the result.
			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Sends the literal text "null", so the receiver must compare the "result" string rather than
	 * test for a null value.
	 */
	private void sendBroadcastIfNull(Intent intent) {

		Bundle bundle = intent.getExtras();
		bundle.putString("result", "null");

		if (bundle != null) {
			Messenger messenger = (Messenger) bundle
					.get(HttpRegistrationPostService.INTENT_SERVICE_RESULT);
			Message msg = Message.obtain();

			msg.setData(bundle);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

	}

}
