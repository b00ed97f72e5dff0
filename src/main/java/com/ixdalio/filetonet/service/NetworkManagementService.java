/*
 * Talks to the upload server over HTTP with one shared OkHttpClient and turns its JSON answers
 * into domain objects. Every call goes through execute, which sends a GET when there is no body
 * and a POST otherwise. execute turns any transport failure, non-2xx status or unparseable body
 * into RepeatUploadNetworkException so the caller can retry. getServerForUpload asks the entry
 * server for a Session; uploadFile, deleteFile and validateFiles then talk to the server named by
 * the session or the file. The class also listens for connectivity changes and keeps the last
 * reported state.
 */
package com.ixdalio.filetonet.service;

import com.ixdalio.filetonet.domain.Session;
import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.exception.RepeatGetSessionException;
import com.ixdalio.filetonet.exception.RepeatUploadNetworkException;
import com.ixdalio.filetonet.utils.ResultUpload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.prpaha.utilcommons.network.ConnectivityReceiver;

/**
 * Обмен с сервером загрузки
 */
public class NetworkManagementService implements ConnectivityReceiver.ConnectivityListener {

	private static NetworkManagementService instance;

	private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

	private OkHttpClient okHttpClient = new OkHttpClient();

	/** Точка входа сервиса загрузки, настройка filetonet.upload.url */
	private String UPLOAD_SERVER_URL = System.getProperty("filetonet.upload.url", "http://127.0.0.1:8090");

	/** null - состояние сети пока неизвестно */
	private volatile Boolean networkAvailable;

	/**
	 * UPLOAD_SERVER_URL is read from the system property when this first call builds the instance,
	 * so the property must be set before then.
	 */
	public static synchronized NetworkManagementService getNetworkManagementService() {
		if (instance == null) {
			instance = new NetworkManagementService();
		}
		return instance;
	}

	public Boolean isNetworkAvailable() {
		return networkAvailable;
	}

	@Override
	public void onNetworkChanged(boolean available) {
		// networkAvailable is volatile, so a value set here is seen at once by other threads
		// calling isNetworkAvailable; it stays null until the first call.
		networkAvailable = available;
	}

	/** Сессия на сервере, доступном для загрузки файла такого размера */
	public Session getServerForUpload(long fileSize) throws RepeatUploadNetworkException {
		// A reply lacking server, session, partSize or expiry becomes a
		// RepeatUploadNetworkException. expiry is read as epoch milliseconds.
		JSONObject result = execute(url(UPLOAD_SERVER_URL + "/session").addQueryParameter("size", String.valueOf(fileSize)), null);
		try {
			return new Session(result.getString("server"), result.getString("session"), result.getInt("partSize"),
					new Date(result.getLong("expiry")));
		} catch (JSONException e) {
			throw new RepeatUploadNetworkException(e);
		}
	}

	/** Отправка части файла, range - "первый-последний/всего" */
	public ResultUpload uploadFile(String server, String userId, String sessionId, String fileName, String range,
			byte[] bytes) throws RepeatUploadNetworkException, RepeatGetSessionException {
		// range takes the form first-last/total. For example, with a part size of 1000 and a
		// 2500-byte file, the second part goes as 1000-1999/2500.
		JSONObject result = execute(url(server + "/upload").addQueryParameter("user", userId)
				.addQueryParameter("session", sessionId).addQueryParameter("name", fileName)
				.addQueryParameter("range", range), RequestBody.create(OCTET_STREAM, bytes));
		// Any error key, whatever its value, is taken to mean the server no longer knows the
		// session, so the caller must fetch a new one.
		if (result.has("error")) {
			throw new RepeatGetSessionException();
		}
		// Missing fields default to status 0 and null strings; status 1 means the whole file is on
		// the server.
		return new ResultUpload(result.optInt("status"), result.optString("link", null), result.optString("key", null),
				result.optString("server", null));
	}

	public void deleteFile(StoredFile file, String userId) throws RepeatUploadNetworkException {
		// The empty body makes execute send a POST rather than a GET.
		execute(url(file.getServerUrl() + "/delete").addQueryParameter("user", userId)
				.addQueryParameter("session", file.getSessionId()).addQueryParameter("key", file.getSecretKey()),
				RequestBody.create(OCTET_STREAM, new byte[0]));
	}

	/** Сессии тех файлов, которых на сервере больше нет */
	public List<String> validateFiles(String serverUrl, List<StoredFile> files) throws RepeatUploadNetworkException {
		// Writes one session id per line, with a trailing newline. An empty list sends an empty
		// body, and duplicate ids are sent as they are.
		StringBuilder sessions = new StringBuilder();
		for (StoredFile file : files) {
			sessions.append(file.getSessionId()).append('\n');
		}
		JSONObject result = execute(url(serverUrl + "/validate"), RequestBody.create(OCTET_STREAM, sessions.toString()));
		List<String> missing = new ArrayList<>();
		try {
			JSONArray array = result.getJSONArray("missing");
			for (int i = 0; i < array.length(); i++) {
				missing.add(array.getString(i));
			}
		} catch (JSONException e) {
			throw new RepeatUploadNetworkException(e);
		}
		return missing;
	}

	private HttpUrl.Builder url(String url) {
		// HttpUrl.get throws IllegalArgumentException on a malformed URL before execute's catch is
		// reached, so that failure does not become a retry.
		return HttpUrl.get(url).newBuilder();
	}

	/** GET без тела, иначе POST; ошибка сети или сервера - повтор */
	private JSONObject execute(HttpUrl.Builder url, RequestBody body) throws RepeatUploadNetworkException {
		Request request = new Request.Builder().url(url.build()).method(body == null ? "GET" : "POST", body).build();
		try (Response response = okHttpClient.newCall(request).execute()) {
			// A non-2xx status is thrown as IOException so the single catch below wraps it like a
			// transport failure.
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code());
			}
			// The body is read inside the try-with-resources, before the response is closed.
			return new JSONObject(response.body().string());
		} catch (IOException | JSONException e) {
			throw new RepeatUploadNetworkException(e);
		}
	}
}
