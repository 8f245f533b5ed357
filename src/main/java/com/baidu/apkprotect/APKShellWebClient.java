/*
 * Drives a remote APK protection job over HTTP: it logs in, uploads the input APK, asks the server
 * to protect it, polls until a download URL is ready, then saves the result to the output path.
 * All requests except the final download share one HttpClient whose cookie store keeps the login
 * session, so the steps must run in the order doShell calls them. Each step hands its result to
 * the next through a field: upload path, then protected job ID, then download URL. Steps report
 * failure by returning false, and doShell stops at the first one.
 */
package com.baidu.apkprotect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class APKShellWebClient {
	public static final int STATUS_FAILED = 4;

	/**
	 * Shared by every request of mHttpClient, so the session cookie set by login is sent with the
	 * upload, protect and poll requests.
	 */
	private BasicCookieStore mBasicCookieStore = new BasicCookieStore();
	private String mUploadAPKPath = null;
	private String mProtectedAPKID = null;
	private String mDownloadAPKUrl = null;
	private CloseableHttpClient mHttpClient = null;
	/**
	 * Last status read from a poll; only the value STATUS_FAILED is acted on, and it ends polling
	 * early.
	 */
	private int mStatus = 0;

	public APKShellWebClient() {
		// Cookie policy that keeps browser-compatible parsing but skips validation, so cookies
		// whose domain or path would be rejected still reach the store.
		CookieSpecProvider easySpecProvider = new CookieSpecProvider() {

			@Override
			public CookieSpec create(HttpContext context) {

				return new BrowserCompatSpec() {
					@Override
					public void validate(Cookie cookie, CookieOrigin origin)
							throws MalformedCookieException {
						// Accept every cookie without validation
						Log.debug("Ignore Cookie validatation");
					}
				};
			}
		};

		// The custom provider is registered under mySpec, which the request config below selects
		// as the default for every request.
		Registry<CookieSpecProvider> reg = RegistryBuilder
				.<CookieSpecProvider> create()
				.register(CookieSpecs.BEST_MATCH, new BestMatchSpecFactory())
				.register(CookieSpecs.BROWSER_COMPATIBILITY,
						new BrowserCompatSpecFactory())
				.register("mySpec", easySpecProvider).build();

		// Connect, pool-wait and socket timeouts are each 300000 ms (300 s), separate from
		// TIMEOUT_SECOND, which only bounds the polling sleeps.
		RequestConfig requestConfig = RequestConfig.custom()
				.setCookieSpec("mySpec").setConnectTimeout(300000)
				.setConnectionRequestTimeout(300000).setSocketTimeout(300000)
				.build();

		mHttpClient = HttpClients.custom()
				.setDefaultCookieStore(mBasicCookieStore)
				.setDefaultCookieSpecRegistry(reg)
				.setDefaultRequestConfig(requestConfig).build();

	}

	/**
	 * Runs the five steps in order, each depending on state left by the one before; returns true
	 * only if every step, ending with the file write, succeeds.
	 */
	public boolean doShell(APKShellConfig config) {
		if (!doLogin(config)) {
			return false;
		}
		if (!doUploadAPK(config)) {
			return false;
		}

		if (!doProtectAPK(config)) {
			return false;
		}

		if (!doRecursiveGetDownloadAPKUrl(config)) {
			return false;
		}

		if (!doDownloadAPK(config)) {
			return false;
		}

		return true;
	}

	/**
	 * Posts username and password as form parameters and treats login as successful only if the
	 * shared cookie store holds at least one cookie afterwards; the HTTP status is logged but not
	 * checked.
	 */
	private boolean doLogin(APKShellConfig config) {
		CloseableHttpResponse response;
		try {
			Log.info("doLogin");

			HttpUriRequest login = RequestBuilder.post()
					.setUri(new URI(config.SERVER_URL + APKShellConfig.LOGIN_ROUTE))
					.addParameter("username", config.USERNAME)
					.addParameter("password", config.PASSWORD)
					.build();

			response = mHttpClient.execute(login);
			try {
				HttpEntity entity = response.getEntity();

				Log.debug("Login form get: " + response.getStatusLine());
				// The body is discarded so the connection can be reused; only the cookies set by
				// the response matter here.
				EntityUtils.consume(entity);

				Log.debug("Post logon cookies:");
				List<Cookie> cookies = mBasicCookieStore.getCookies();
				if (cookies.isEmpty()) {
					Log.debug("None");
				} else {
					for (Cookie cookie : cookies) {
						Log.debug(cookie.toString());
					}

					return true;
				}

			} catch (Exception e) {
				Log.error(e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Uploads the input APK as multipart form data with a timestamp and a token built from it;
	 * when error equals "0" the data string is kept as mUploadAPKPath for the protect step.
	 */
	private boolean doUploadAPK(APKShellConfig config) {
		try {
			Log.info("doUploadAPK");

			HttpPost httppost = new HttpPost(config.SERVER_URL
					+ APKShellConfig.UPLOAD_APK_ROUTE);

			String timestamp = Long.toString(System.currentTimeMillis());
			String source = "uniqueSalt" + timestamp;
			// The token is Util.getStringMD5 of uniqueSalt followed by the millisecond timestamp,
			// e.g. timestamp 123 gives source uniqueSalt123; the same timestamp is sent alongside
			// so both sides use one value.
			String token = Util.getStringMD5(source);

			Log.debug("doUploadAPK:source: " + source);
			Log.debug("doUploadAPK:token: " + token);
			Log.debug("doUploadAPK:timestamp: " + timestamp);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			File file = new File(config.INPUT_APK_PATH);
			FileBody fileBody = new FileBody(file);
			builder.addPart("Filedata", fileBody);
			builder.addTextBody("timestamp", timestamp);
			builder.addTextBody("token", token);
			HttpEntity entity = builder.build();
			httppost.setEntity(entity);

			Log.debug("Executing request: " + httppost.getRequestLine());
			CloseableHttpResponse response = mHttpClient.execute(httppost);

			try {
				Log.debug(response.getStatusLine().toString());
				String responseContent = EntityUtils.toString(response.getEntity());
				Log.debug("Content:" + responseContent);

				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(responseContent);
				JsonObject jsonObject = jsonElement.getAsJsonObject();

				JsonElement errorElement = jsonObject.get("error");
				// A missing error key makes get return null and the next call throw, which the
				// catch turns into false; the comparison is on the string form, so a JSON number 0
				// also matches.
				String error = errorElement.getAsString();
				if ("0".equals(error)) {
					Log.debug("error:" + error);
					JsonElement dataElement = jsonObject.get("data");
					mUploadAPKPath = dataElement.getAsString();
					Log.debug("doUploadAPK:mUploadAPKPath:" + mUploadAPKPath);

				} else {
					return false;
				}
			} catch (Exception e) {
				Log.error(e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Asks the server to protect the uploaded file, sending the path from doUploadAPK as apk_file;
	 * unlike upload, success is read from error_code, and the data string becomes the job ID used
	 * for polling.
	 */
	private boolean doProtectAPK(APKShellConfig config) {
		try {
			Log.info("doProtectAPK");
			HttpPost httppost = new HttpPost(config.SERVER_URL
					+ APKShellConfig.PROTECT_APK_ROUTE);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("apk_file", mUploadAPKPath));
			httppost.setEntity(new UrlEncodedFormEntity(nvps));

			Log.debug("Executing request: " + httppost.getRequestLine());
			CloseableHttpResponse response = mHttpClient.execute(httppost);

			try {
				Log.debug(response.getStatusLine().toString());
				String responseContent = EntityUtils.toString(response.getEntity());
				Log.debug("Content:" + responseContent);

				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(responseContent);
				JsonObject jsonObject = jsonElement.getAsJsonObject();

				JsonElement errorElement = jsonObject.get("error_code");
				String error = errorElement.getAsString();
				if ("0".equals(error)) {
					Log.debug("doProtectAPK:error:" + error);
					JsonElement dataElement = jsonObject.get("data");
					mProtectedAPKID = dataElement.getAsString();
					Log.debug("doProtectAPK:PackedUrl:" + mProtectedAPKID);
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.error(e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Polls doGetDownloadAPKUrl until it succeeds, the job reports STATUS_FAILED, or summed sleep
	 * time reaches TIMEOUT_SECOND. The first wait is 5 s and later ones 1 s, so with the default
	 * 180 there are at most 176 polls (5 s, then 175 one-second waits); request time is not
	 * counted, so the real wait can be longer.
	 */
	private boolean doRecursiveGetDownloadAPKUrl(APKShellConfig config) {

		int sleep_seconds = 0;

		for (int i = 0; sleep_seconds < APKShellConfig.TIMEOUT_SECOND; i++) {
			Log.debug("[%d]Try to get APK download URL", i + 1);
			try {
				// If the first sleep is interrupted its 5 seconds are not added, while later
				// iterations count their second before sleeping.
				if (i == 0) {
					Thread.sleep(5000);// 5 seconds
					sleep_seconds += 5;
				} else {
					sleep_seconds++;
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}
			if (doGetDownloadAPKUrl(config)) {
				return true;
			} else if (STATUS_FAILED == mStatus) {
				return false;
			}
		}

		return false;
	}

	/**
	 * One poll: posts the job ID and returns true only after storing a full download URL. It
	 * returns false both for a pending job and for a failed one, and the caller tells them apart
	 * through mStatus, which is set before the failure check.
	 */
	private boolean doGetDownloadAPKUrl(APKShellConfig config) {

		try {
			Log.info("doGetDownloadAPKUrl");
			HttpPost httppost = new HttpPost(config.SERVER_URL
					+ APKShellConfig.DOWNLOAD_APK_ROUTE);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", mProtectedAPKID));
			httppost.setEntity(new UrlEncodedFormEntity(nvps));

			Log.debug("Executing request: " + httppost.getRequestLine());
			CloseableHttpResponse response = mHttpClient.execute(httppost);

			try {
				Log.debug(response.getStatusLine().toString());
				String responseContent = EntityUtils.toString(response.getEntity());
				Log.debug("Content:" + responseContent);

				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(responseContent);
				JsonObject jsonObject = jsonElement.getAsJsonObject();

				JsonElement errorElement = jsonObject.get("error_code");
				String error = errorElement.getAsString();
				if ("0".equals(error)) {
					Log.debug("error:" + error);
					JsonElement dataElement = jsonObject.get("data");
					jsonObject = dataElement.getAsJsonObject();

					JsonElement statusElement = jsonObject.get("status");
					mStatus = statusElement.getAsInt();
					if (STATUS_FAILED == mStatus) {// failed
						JsonElement remarkElement = jsonObject.get("remark");
						Log.error("PACK Failed:%s", remarkElement.getAsString());
						return false;
					}

					JsonElement packedUrlElement = jsonObject.get("packed_url");
					mDownloadAPKUrl = packedUrlElement.getAsString();

					// A packed_url shorter than 4 characters is treated as not ready yet, so
					// polling continues; a longer one is appended as-is to SERVER_URL below.
					if (null == mDownloadAPKUrl || mDownloadAPKUrl.length() < 4) {
						Log.debug("PackedUrl=%s", mDownloadAPKUrl);
						return false;
					}
					Log.debug("PackedUrl:" + mDownloadAPKUrl);

					// Add server prefix
					mDownloadAPKUrl = config.SERVER_URL + mDownloadAPKUrl;
					Log.debug("Add server,PackedUrl:" + mDownloadAPKUrl);

				} else {
					return false;
				}

			} catch (Exception e) {
				Log.error(e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Streams the file at mDownloadAPKUrl to OUTPUT_APK_PATH in 1204-byte chunks and records the
	 * byte count in config.OUTPUT_APK_SIZE for the caller's summary. It uses a plain
	 * URLConnection, so the cookie store and 300 s timeouts set up in the constructor do not
	 * apply.
	 */
	private boolean doDownloadAPK(APKShellConfig config) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		int bytesum = 0;
		int byteread = 0;
		URLConnection conn;
		URL url = null;
		Log.debug("DownloadUrl=%s", mDownloadAPKUrl);

		Log.debug("OutputFile=%s", config.OUTPUT_APK_PATH);
		try {
			Log.info("doDownloadAPK");

			url = new URL(mDownloadAPKUrl);
			conn = url.openConnection();
			inStream = conn.getInputStream();
			fs = new FileOutputStream(config.OUTPUT_APK_PATH);

			byte[] buffer = new byte[1204];
			while ((byteread = inStream.read(buffer)) != -1) {
				bytesum += byteread;
				fs.write(buffer, 0, byteread);
			}
			config.OUTPUT_APK_SIZE = bytesum;
			Log.debug("Total bytes saved:%d", bytesum);
		} catch (Exception e) {
			Log.error(e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// Closing runs in finally whether or not the copy failed; an IOException while closing
			// returns false even after a complete copy.
			try {
				if (fs != null) {
					fs.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				Log.error(e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

}
