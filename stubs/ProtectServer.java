/*
 * Stand-in for the remote APK-protection web service, for tries and tests on this machine. It
 * serves the client's routes on 127.0.0.1 and protects nothing: a pack job hands back the uploaded
 * APK unchanged. Start it with: java stubs/ProtectServer.java PORT USERNAME PASSWORD [PACK_SECONDS]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class ProtectServer {
	private static final String SESSION_COOKIE = "PROTECTSESSION";
	private static final String DOWNLOAD_ROUTE = "/protect/download/";

	private static String mUsername;
	private static String mPassword;
	private static long mPackMillis;
	private static Path mFolder;
	private static Set<String> mSessions = new HashSet<String>();
	private static Set<String> mUploads = new HashSet<String>();
	// job id -> { stored upload path, start time }
	private static Map<String, String[]> mJobs = new HashMap<String, String[]>();

	public static void main(String[] args) throws Exception {
		mUsername = args[1];
		mPassword = args[2];
		mPackMillis = args.length > 3 ? Long.parseLong(args[3]) * 1000 : 0;
		mFolder = Files.createTempDirectory("protect-server");
		mFolder.toFile().deleteOnExit();

		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
		server.createContext("/", ProtectServer::handle);
		server.start();
		System.out.println("ProtectServer listening on http://127.0.0.1:"
				+ server.getAddress().getPort());
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.startsWith(DOWNLOAD_ROUTE)) {
				download(exchange, path.substring(DOWNLOAD_ROUTE.length()));
			} else if (path.equals("/protect/main/login")) {
				login(exchange, form(body));
			} else if (path.equals("/protect/ajax/upapk")) {
				upload(exchange, body);
			} else if (path.equals("/protect/ajax/addprotect")) {
				addProtect(exchange, form(body));
			} else if (path.equals("/protect/ajax/getprotect")) {
				getProtect(exchange, form(body));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (mUsername.equals(form.get("username")) && mPassword.equals(form.get("password"))) {
			String id = UUID.randomUUID().toString();
			mSessions.add(id);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
		}
		json(exchange, "{\"error\":\"0\"}");
	}

	private static void upload(HttpExchange exchange, byte[] body) throws Exception {
		Map<String, byte[]> parts = multipart(exchange, body);
		String timestamp = text(parts.get("timestamp"));
		String token = text(parts.get("token"));
		if (!hasSession(exchange) || parts.get("Filedata") == null || timestamp == null
				|| !md5("uniqueSalt" + timestamp).equals(token)) {
			json(exchange, "{\"error\":\"1\",\"data\":\"upload refused\"}");
			return;
		}
		Path stored = Files.createTempFile(mFolder, "upload", ".apk");
		stored.toFile().deleteOnExit();
		Files.write(stored, parts.get("Filedata"));
		mUploads.add(stored.toString());
		json(exchange, "{\"error\":\"0\",\"data\":\"" + stored + "\"}");
	}

	private static void addProtect(HttpExchange exchange, Map<String, String> form) throws IOException {
		String apkFile = form.get("apk_file");
		if (!hasSession(exchange) || !mUploads.contains(apkFile)) {
			json(exchange, "{\"error_code\":1,\"data\":\"\"}");
			return;
		}
		String id = Integer.toString(mJobs.size() + 1);
		mJobs.put(id, new String[] { apkFile, Long.toString(System.currentTimeMillis()) });
		json(exchange, "{\"error_code\":0,\"data\":\"" + id + "\"}");
	}

	private static void getProtect(HttpExchange exchange, Map<String, String> form) throws IOException {
		String[] job = mJobs.get(form.get("id"));
		if (!hasSession(exchange) || job == null) {
			json(exchange, "{\"error_code\":1,\"data\":\"\"}");
			return;
		}
		int status = 1;
		String packedUrl = "";
		String remark = "packing";
		if (!isPacking(job)) {
			if (isAPK(job[0])) {
				status = 2;
				packedUrl = DOWNLOAD_ROUTE + form.get("id") + ".apk";
				remark = "packed";
			} else {
				status = 4;
				remark = "not an APK: no AndroidManifest.xml in a zip archive";
			}
		}
		json(exchange, "{\"error_code\":0,\"data\":{\"status\":" + status + ",\"packed_url\":\""
				+ packedUrl + "\",\"remark\":\"" + remark + "\"}}");
	}

	private static void download(HttpExchange exchange, String name) throws IOException {
		String[] job = mJobs.get(name.replaceFirst("\\.apk$", ""));
		if (job == null || isPacking(job) || !isAPK(job[0])) {
			send(exchange, 404, "text/plain", "Not packed".getBytes());
			return;
		}
		send(exchange, 200, "application/vnd.android.package-archive",
				Files.readAllBytes(Path.of(job[0])));
	}

	private static boolean isPacking(String[] job) {
		return System.currentTimeMillis() - Long.parseLong(job[1]) < mPackMillis;
	}

	private static boolean isAPK(String path) {
		try (ZipFile zip = new ZipFile(new File(path))) {
			return zip.getEntry("AndroidManifest.xml") != null;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean hasSession(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) {
			return false;
		}
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && mSessions.contains(pair[1])) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/**
	 * Splits a multipart/form-data body into its parts by field name. ISO-8859-1 maps each byte to
	 * one char, so file bytes come through unchanged.
	 */
	private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return parts;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String content = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : content.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd || !part.endsWith("\r\n")) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String value = part.substring(headersEnd + 4, part.length() - 2);
			parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String text(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static String md5(String source) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static void json(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
