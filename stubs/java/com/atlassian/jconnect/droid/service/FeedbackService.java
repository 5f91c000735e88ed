package com.atlassian.jconnect.droid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.atlassian.jconnect.droid.config.BaseConfigX;
import com.atlassian.jconnect.droid.jira.Comment;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;
import com.atlassian.jconnect.droid.persistence.IssuePersister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JIRA Mobile Connect library's feedback service: talks HTTP to the JIRA server
 * that BaseConfigX names (its jconnect REST resources: the user's issues, a new issue, a comment),
 * keeps what it retrieves in IssuePersister and deletes temporary attachments once sent. Work runs
 * on one background thread; results come back on the main thread.
 */
public class FeedbackService extends Service {
	private static final String TAG = "FeedbackService";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** What a bound screen gets: this service. */
	public class LocalBinder extends Binder {
		public FeedbackService getService() {
			return FeedbackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	/** Asks JIRA for the user's issues with their comments and keeps them. */
	public void retrieveFeedbackItems(final AbstractWrappingServiceCallback<?, IssuesWithComments> callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				IssuesWithComments issues = null;
				try {
					BaseConfigX config = new BaseConfigX(FeedbackService.this);
					JSONObject answer = request("GET", config, "issue/updates?project="
							+ URLEncoder.encode(config.getProject(), "UTF-8") + "&uid="
							+ URLEncoder.encode(HEJiraParams.getInstace().getUid(), "UTF-8"), null);
					JSONArray array = answer.getJSONArray("issues");
					List<Issue> list = new ArrayList<Issue>();
					for (int i = 0; i < array.length(); i++) {
						list.add(Issue.fromJson(array.getJSONObject(i)));
					}
					issues = new IssuesWithComments(list);
					new IssuePersister(FeedbackService.this).saveIssues(issues);
				} catch (Exception e) {
					Log.e(TAG, "retrieving feedback failed: " + e);
				}
				deliver(callback, issues != null, issues);
			}
		});
	}

	/** Creates a JIRA issue from the user's description, with the question type and user id. */
	public void createFeedback(final String description, final Iterable<FeedbackAttachment> attachments) {
		final String uid = HEJiraParams.getInstace().getUid();
		final String category = HEJiraParams.getInstace().getCategory();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					BaseConfigX config = new BaseConfigX(FeedbackService.this);
					String summary = description.length() > 50 ? description.substring(0, 50) : description;
					JSONObject issue = new JSONObject().put("summary", summary).put("description", description)
							.put("category", category).put("uid", uid).put("attachments", encode(attachments));
					request("POST", config, "issue/create?project=" + URLEncoder.encode(config.getProject(), "UTF-8"),
							issue);
					deleteTemporary(attachments);
				} catch (Exception e) {
					Log.e(TAG, "creating feedback failed: " + e);
				}
			}
		});
	}

	/** Adds the user's reply to the issue; the callback gets the comment as JIRA keeps it. */
	public void reply(final Issue issue, final String message, final Iterable<FeedbackAttachment> attachments,
			final AbstractWrappingServiceCallback<?, Comment> callback) {
		final String uid = HEJiraParams.getInstace().getUid();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Comment comment = null;
				try {
					BaseConfigX config = new BaseConfigX(FeedbackService.this);
					JSONObject body = new JSONObject().put("text", message).put("uid", uid)
							.put("attachments", encode(attachments));
					JSONObject answer = request("POST", config, "issue/comment/" + issue.getKey(), body);
					comment = new Comment(answer.getString("username"), answer.getString("text"),
							new Date(answer.getLong("date")), answer.optBoolean("systemUser"));
					deleteTemporary(attachments);
				} catch (Exception e) {
					Log.e(TAG, "reply failed: " + e);
				}
				deliver(callback, comment != null, comment);
			}
		});
	}

	private <D> void deliver(final AbstractWrappingServiceCallback<?, D> callback, final boolean success, final D data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(success, data);
			}
		});
	}

	private static JSONArray encode(Iterable<FeedbackAttachment> attachments) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (FeedbackAttachment attachment : attachments) {
			File file = new File(attachment.getPath());
			array.put(new JSONObject().put("name", attachment.getName()).put("filename", file.getName())
					.put("data", Base64.encodeToString(read(new FileInputStream(file)), Base64.NO_WRAP)));
		}
		return array;
	}

	private static void deleteTemporary(Iterable<FeedbackAttachment> attachments) {
		for (FeedbackAttachment attachment : attachments) {
			if (attachment.isTemporary()) {
				new File(attachment.getPath()).delete();
			}
		}
	}

	/** One call to the server's jconnect REST resources, with the API key; the answer's JSON. */
	private static JSONObject request(String method, BaseConfigX config, String resource, JSONObject body)
			throws IOException, JSONException {
		URL url = new URL(config.getServerUrl() + "/rest/jconnect/1.0/" + resource
				+ (resource.contains("?") ? "&" : "?") + "apikey=" + URLEncoder.encode(config.getApiKey(), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("JIRA answered " + connection.getResponseCode());
			}
			return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
