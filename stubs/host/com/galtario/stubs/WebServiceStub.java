/*
 * Stand-in for the app's web service, which cannot be reached here: a small working server on
 * 127.0.0.1 port 80 (plain JDK, com.sun.net.httpserver) that keeps members, pictures and ratings
 * in memory while it runs. stubs/hosts points the app's hosts at it.
 * The tests and AppLauncher start it with start(nagTag); on its own:
 * java -cp target/test-classes com.galtario.stubs.WebServiceStub [show_nag_tag value]
 */
package com.galtario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebServiceStub {

	private static final String SERVICE = "/five_start_pussy/web_service.php";
	private static final String PICTURES = "/five_start_pussy/pictures/";
	private static final int THUMB_WIDTH = 160;

	private static class Member {
		String id, email, password, nickname;
	}

	private static class Picture {
		String id, memberId;
		byte[] jpeg, thumb;
		Map<String, Integer> ratings = new LinkedHashMap<>();
	}

	private final Map<String, Member> membersByEmail = new HashMap<>();
	private final Map<String, Member> membersById = new HashMap<>();
	private final List<Picture> pictures = new ArrayList<>();
	private final String nagTag;
	private final SecureRandom random = new SecureRandom();

	/** The address of each request since the last start, for the tests of what travels in it. */
	public static final List<String> requestTargets = Collections.synchronizedList(new ArrayList<>());

	public WebServiceStub(String nagTag) {
		this.nagTag = nagTag;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "0");
	}

	/** Starts a server with no members and no pictures; stop(0) ends it. */
	public static HttpServer start(String nagTag) throws IOException {
		System.setProperty("java.awt.headless", "true");
		WebServiceStub service = new WebServiceStub(nagTag);
		requestTargets.clear();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", service::handle);
		server.start();
		System.out.println("Web service stand-in listening on 127.0.0.1:80");
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			requestTargets.add(exchange.getRequestURI().toString());
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, byte[]> params = new HashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], params);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			if (path.equals(SERVICE)) {
				send(exchange, 200, "application/json", command(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/web_service/registration_service.php")) {
				send(exchange, 200, "application/json", register(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/nagscreen/nag_tag.php")) {
				send(exchange, 200, "application/json", json("show_nag_tag", nagTag).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(PICTURES)) {
				byte[] picture = picture(path.substring(PICTURES.length()));
				if (picture == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "image/jpeg", picture);
				}
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String command(Map<String, byte[]> params) throws IOException {
		String command = text(params, "_xcommand");
		switch (command) {
		case "memberRegistration":
			return register(params);
		case "memberLogin": {
			Member member = membersByEmail.get(text(params, "email_id").toLowerCase());
			if (member == null || !member.password.equals(text(params, "password"))) {
				return refuse("Invalid email id or password!");
			}
			return memberJson(member, "Login successful!");
		}
		case "forgotPassword": {
			Member member = membersByEmail.get(text(params, "email_id").toLowerCase());
			if (member == null) {
				return refuse("This email id is not registered!");
			}
			member.password = Integer.toString(100000 + random.nextInt(900000));
			System.out.println("Mail to " + member.email + ": your new password is " + member.password);
			return json("status", "1", "msg", "A new password has been sent to your email id.");
		}
		case "uploadImage": {
			Member member = membersById.get(text(params, "member_id"));
			byte[] image = params.get("image");
			if (member == null || image == null || image.length == 0) {
				return refuse("Upload refused: unknown member or no image.");
			}
			Picture picture = new Picture();
			picture.id = Integer.toString(pictures.size() + 1);
			picture.memberId = member.id;
			picture.jpeg = image;
			picture.thumb = thumbnail(image);
			pictures.add(picture);
			return json("status", "1", "msg", "Your picture has been uploaded!", "id", picture.id);
		}
		case "imageGallery":
			return gallery();
		case "rateImage":
			return rate(text(params, "image_id"), text(params, "member_id"), text(params, "rating"));
		default:
			return refuse("Unknown command: " + command);
		}
	}

	private synchronized String register(Map<String, byte[]> params) {
		String email = text(params, "email_id");
		String password = text(params, "password");
		String nickname = text(params, "nickname");
		if (email.isEmpty() || password.isEmpty() || nickname.isEmpty()) {
			return refuse("Email id, password and nick name are required!");
		}
		if (membersByEmail.containsKey(email.toLowerCase())) {
			return refuse("This email id is already registered!");
		}
		Member member = new Member();
		member.id = Integer.toString(membersById.size() + 1);
		member.email = email;
		member.password = password;
		member.nickname = nickname;
		membersByEmail.put(email.toLowerCase(), member);
		membersById.put(member.id, member);
		return memberJson(member, "Registration successful!");
	}

	private String gallery() {
		StringBuilder list = new StringBuilder("[");
		for (Picture picture : pictures) {
			if (list.length() > 1) {
				list.append(',');
			}
			StringBuilder ratings = new StringBuilder("[");
			for (Map.Entry<String, Integer> rating : picture.ratings.entrySet()) {
				if (ratings.length() > 1) {
					ratings.append(',');
				}
				ratings.append(json("member_id", rating.getKey(), "rating", rating.getValue().toString()));
			}
			ratings.append(']');
			String base = "http://api.example" + PICTURES + picture.id;
			String item = json("id", picture.id, "imageurl", base + ".jpg", "imagethumburl",
					base + "_thumb.jpg", "avg_rating", average(picture),
					"nickname", membersById.get(picture.memberId).nickname, "member_id", picture.memberId);
			list.append(item, 0, item.length() - 1).append(",\"member_rating\":").append(ratings).append('}');
		}
		list.append(']');
		String head = json("status", "1", "msg", pictures.size() + " pictures");
		return head.substring(0, head.length() - 1) + ",\"imageGallery\":" + list + "}";
	}

	private String rate(String imageId, String memberId, String value) {
		Picture picture = null;
		for (Picture candidate : pictures) {
			if (candidate.id.equals(imageId)) {
				picture = candidate;
			}
		}
		if (picture == null) {
			return json("status", "0", "msg", "This picture does not exist!", "rating", "0");
		}
		if (!membersById.containsKey(memberId)) {
			return json("status", "0", "msg", "Unknown member!", "rating", "0");
		}
		Integer given = picture.ratings.get(memberId);
		if (given != null) {
			return json("status", "0", "msg", "You have already rated this picture!",
					"rating", given.toString(), "avg_rating", average(picture));
		}
		int rating;
		try {
			rating = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			rating = 0;
		}
		if (rating < 1 || rating > 5) {
			return json("status", "0", "msg", "The rating must be from 1 to 5!", "rating", "0");
		}
		picture.ratings.put(memberId, rating);
		return json("status", "1", "msg", "Thank you for rating!", "rating", Integer.toString(rating),
				"avg_rating", average(picture));
	}

	private synchronized byte[] picture(String name) {
		for (Picture picture : pictures) {
			if (name.equals(picture.id + ".jpg")) {
				return picture.jpeg;
			}
			if (name.equals(picture.id + "_thumb.jpg")) {
				return picture.thumb;
			}
		}
		return null;
	}

	private static String average(Picture picture) {
		if (picture.ratings.isEmpty()) {
			return "0";
		}
		double sum = 0;
		for (int rating : picture.ratings.values()) {
			sum += rating;
		}
		return Long.toString(Math.round(sum / picture.ratings.size()));
	}

	private static byte[] thumbnail(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (image == null) {
			return jpeg;
		}
		int height = Math.max(1, image.getHeight() * THUMB_WIDTH / image.getWidth());
		BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, THUMB_WIDTH, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	private static String memberJson(Member member, String msg) {
		return json("status", "1", "msg", msg, "member_id", member.id, "email_id", member.email,
				"nickname", member.nickname);
	}

	private static String refuse(String msg) {
		return json("status", "0", "msg", msg);
	}

	/** A JSON object of string values, from name and value pairs. */
	private static String json(String... pairs) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
		}
		return out.append('}').toString();
	}

	private static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static String text(Map<String, byte[]> params, String name) {
		byte[] value = params.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	private static void parseForm(String form, Map<String, byte[]> params) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)
								.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Splits a multipart/form-data body into its named parts. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> params) {
		byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
			int nameStart = headers.indexOf("name=\"") + 6;
			String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
			int contentStart = headersEnd + 4;
			byte[] content = new byte[next - 2 - contentStart];
			System.arraycopy(body, contentStart, content, 0, content.length);
			params.put(name, content);
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
