package com.misarel.gsp.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a JIRA server with the Mobile Connect REST resources the feedback service calls,
 * answering under /jira on the GSP stand-in's port (the config's jira server_url). It keeps the
 * issues per reporter with their comments and records the attachments it receives. Every call
 * must carry the config's API key.
 */
public class JiraServer {

	private final String project;
	private final String apiKey;
	/** The issues as JIRA keeps them: key, summary, description, category, uid, dateUpdated, comments. */
	public final List<JSONObject> issues = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Every attachment received: its name, file name and the bytes' length. */
	public final List<JSONObject> attachments = Collections.synchronizedList(new ArrayList<JSONObject>());

	public JiraServer(GspServer host) throws Exception {
		JSONObject jira = host.gameConfig.getJSONObject("jira");
		project = jira.getString("project");
		apiKey = jira.getString("api_key");
		host.addContext("/jira/rest/jconnect/1.0/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				GspServer.reply(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
	}

	/** A support agent answers the issue. */
	public void addSupportComment(String key, String author, String text) throws Exception {
		JSONObject issue = issue(key);
		issue.getJSONArray("comments").put(new JSONObject().put("username", author).put("text", text)
				.put("date", System.currentTimeMillis()).put("systemUser", false));
		issue.put("dateUpdated", System.currentTimeMillis());
	}

	private JSONObject issue(String key) {
		synchronized (issues) {
			for (JSONObject issue : issues) {
				if (key.equals(issue.optString("key"))) {
					return issue;
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws Exception {
		Map<String, String> query = GspServer.parseForm(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath().replaceFirst(".*/rest/jconnect/1.0/", "");
		String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (!apiKey.equals(query.get("apikey"))) {
			GspServer.reply(exchange, 401, "wrong api key");
			return;
		}
		if (path.equals("issue/updates") && project.equals(query.get("project"))) {
			JSONArray mine = new JSONArray();
			synchronized (issues) {
				for (JSONObject issue : issues) {
					if (issue.getString("uid").equals(query.get("uid"))) {
						mine.put(issue);
					}
				}
			}
			GspServer.reply(exchange, 200, new JSONObject().put("issues", mine).toString());
		} else if (path.equals("issue/create") && project.equals(query.get("project"))) {
			JSONObject issue = new JSONObject(body);
			record(issue.optJSONArray("attachments"));
			issue.remove("attachments");
			issue.put("key", project + "-" + (issues.size() + 1)).put("dateUpdated", System.currentTimeMillis())
					.put("comments", new JSONArray());
			issues.add(issue);
			GspServer.reply(exchange, 200, issue.toString());
		} else if (path.startsWith("issue/comment/") && issue(path.substring(14)) != null) {
			JSONObject sent = new JSONObject(body);
			record(sent.optJSONArray("attachments"));
			JSONObject comment = new JSONObject().put("username", "jiraconnectuser").put("text", sent.getString("text"))
					.put("date", System.currentTimeMillis()).put("systemUser", true);
			JSONObject issue = issue(path.substring(14));
			issue.getJSONArray("comments").put(comment);
			issue.put("dateUpdated", System.currentTimeMillis());
			GspServer.reply(exchange, 200, comment.toString());
		} else {
			GspServer.reply(exchange, 404, "unknown resource " + path);
		}
	}

	private void record(JSONArray sent) throws Exception {
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject attachment = sent.getJSONObject(i);
			attachments.add(new JSONObject().put("name", attachment.getString("name"))
					.put("filename", attachment.getString("filename"))
					.put("length", android.util.Base64.decode(attachment.getString("data"), 0).length));
		}
	}
}
