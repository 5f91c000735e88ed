/*
 * Drives the customer-support screens end to end under Robolectric. Before each test, the SDK is
 * started as a game would start it and the FeedbackService binder is connected. A gallery provider
 * is also installed that answers image picks with a 64x48 PNG in the cache folder. Screens are
 * opened directly or through GspCustomerSupportAgent. Their effects are read from started intents,
 * toasts, dialogs, list adapters and the jira stub's issues and attachments.
 */
package com.misarel.gsp.android.customersupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.atlassian.jconnect.droid.Api;
import com.atlassian.jconnect.droid.activity.FeedbackMainActivity;
import com.atlassian.jconnect.droid.activity.FeedbackSendActivity;
import com.atlassian.jconnect.droid.activity.ViewFeedbackMainActivity;
import com.atlassian.jconnect.droid.dialog.ContactUsDialog;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.service.FeedbackService;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.misarel.gsp.android.Await;
import com.misarel.gsp.android.GspEnvironmentInitTest;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.stubs.GspServer;
import com.misarel.gsp.stubs.JiraServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {

	/**
	 * Created once for the class, so issues added by one test are still held in later ones; tests
	 * compare against sizes read when they begin.
	 */
	static GspServer server;
	static JiraServer jira;
	Activity game;
	Application app;

	/** The gallery, the host's part: answers a pick with the image file's path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; startGame sets it before any
		 * pick.
		 */
		static String imagePath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the query asks, one row with the single DATA column holds the picked file's
			// path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { imagePath });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		server = new GspServer("app-secret").useAsProxy();
		jira = new JiraServer(server);
	}

	@Before
	public void startGame() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		app = game.getApplication();
		// Returns once all five modules have reported, with the user id "user-1" set, which the
		// screens need before they open.
		GspEnvironmentInitTest.startSdk(app, "user-1");
		// the system's part: a screen that binds the feedback service is connected to it
		FeedbackService service = Robolectric.buildService(FeedbackService.class).create().get();
		// Makes Robolectric hand this service's binder to any screen that binds FeedbackService,
		// so the inbox can talk to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FeedbackService.class),
				service.onBind(null));
		Robolectric.setupContentProvider(Gallery.class, "media");
		File image = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.imagePath = image.getAbsolutePath();
	}

	private int id(String name) {
		return ResourceUtil.getId(app, name);
	}

	private Intent nextStarted() {
		return shadowOf(game).getNextStartedActivity();
	}

	/** ImageUtil's compressed copies, jira_*.jpg in the temporary folder. */
	private static Set<String> copies() {
		// Only names starting with "jira_" count, so other temporary files do not disturb the diff
		// in pickImage.
		String[] names = new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("jira_"));
		return new HashSet<String>(Arrays.asList(names));
	}

	/** The gallery answers the screen's pick; the compressed copy the screen made of the image. */
	private static File pickImage(Activity screen) {
		// The snapshot taken before the result lets the one new jira_ file be identified as the
		// copy made for this pick.
		Set<String> before = copies();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the screen's pick as the gallery would, with a content URI that Gallery resolves
		// to imagePath.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Set<String> made = copies();
		made.removeAll(before);
		assertEquals(1, made.size());
		return new File(System.getProperty("java.io.tmpdir"), made.iterator().next());
	}

	@Test
	public void theScreensOpenOnlyOnceAUserIdIsSet() throws Exception {
		GspCustomerSupportAgent agent = GspCustomerSupportAgent.getInstance();
		// With an empty user id, none of the four entry points opens a dialog or starts a screen.
		agent.setGameUserId("");
		agent.showJiraDialog(game);
		agent.showJiraFeedbackActivity(game);
		agent.showJiraFeedbackInboxActivity(game);
		agent.showJiraFeedbackMainActivity(game);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(nextStarted());

		agent.setGameUserId("user-1");
		agent.showJiraFeedbackInboxActivity(game);
		// The inbox entry point leads to the main screen, not a separate inbox activity.
		assertEquals(FeedbackMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		agent.showJiraDialog(game);
		ContactUsDialog dialog = (ContactUsDialog) ShadowDialog.getLatestDialog();
		// Both dialog buttons, send and inbox, start the main screen.
		dialog.findViewById(id("jconnect.droid.contactus.send")).performClick();
		assertEquals(FeedbackMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		dialog.findViewById(id("jconnect.droid.contactus.inbox")).performClick();
		assertEquals(FeedbackMainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theMainScreenShowsHelpQuestionTypesAndTheInbox() throws Exception {
		JSONObject issue = new JSONObject().put("summary", "Lost my gold").put("description", "Lost my gold")
				.put("category", "Bug").put("uid", "user-1").put("key", "GSP-90")
				.put("dateUpdated", System.currentTimeMillis()).put("comments", new org.json.JSONArray());
		jira.issues.add(issue);
		// A support reply on GSP-90; the inbox row is expected to show it as its text.
		jira.addSupportComment("GSP-90", "agent", "We sent it back.");

		FeedbackMainActivity main = Robolectric.buildActivity(FeedbackMainActivity.class).setup().get();
		Await.idle(100);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		for (String tab : new String[] { "tab1", "tab2", "tab3" }) {
			assertTrue(tab, shadowOf(tabs).getSpecByTag(tab) != null);
		}
		// The help tab loads help_url from the customer-service config into its web view.
		String helpUrl = (String) GspConfigManager.getInstance().getCustomerServiceConfig().get("help_url");
		assertEquals(helpUrl, shadowOf((android.webkit.WebView) main.findViewById(id("jconnect.droid.feedbackmain.webview1")))
				.getLastLoadedUrl());

		ListView types = (ListView) main.findViewById(id("jconnect.droid.feedbackmain.list2"));
		// Three question types are listed; the one at position 1 is "Payment", passed on as the
		// jira_question_type extra.
		assertEquals(3, types.getAdapter().getCount());
		types.performItemClick(null, 1, 1);
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedbackSendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("Payment", send.getStringExtra("jira_question_type"));

		ListView inbox = (ListView) main.findViewById(id("jconnect.droid.feedbackmain.list1"));
		// Read before the wait, so the inbox must list exactly the issues the stub holds now, with
		// GSP-90 last.
		int count = jira.issues.size();
		Await.until("the server's issues", () -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == count);
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) inbox.getAdapter().getItem(count - 1);
		assertEquals("Lost my gold", row.get("ItemTitle"));
		assertEquals("We sent it back.", row.get("ItemText"));
		inbox.performItemClick(null, count - 1, count - 1);
		// Clicking the row starts a screen whose intent carries the issue with its one comment.
		Issue opened = Api.getIssue(shadowOf(main).getNextStartedActivity());
		assertEquals("GSP-90", opened.getKey());
		assertEquals(1, opened.getComments().size());

		// A copy of GSP-90 under a new key; the refresh menu item must reload the inbox for the
		// count to grow by one.
		jira.issues.add(new JSONObject(issue.toString()).put("key", "GSP-91").put("summary", "Second"));
		shadowOf(main).clickMenuItem(id("jconnect.droid.feedbackinbox.refresh"));
		Await.until("the refreshed inbox", () -> inbox.getAdapter().getCount() == count + 1);
	}

	@Test
	public void aRefreshBeforeTheServiceIsBoundStopsTheSpinner() throws Exception {
		// The service can't be bound, so refresh has no service to call; the spinner dialog it
		// shows must end up closed.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, FeedbackService.class));
		FeedbackMainActivity main = Robolectric.buildActivity(FeedbackMainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(id("jconnect.droid.feedbackinbox.refresh"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aConfigErrorClosesTheMainScreen() throws Exception {
		Map<String, Object> config = GspConfigManager.getInstance().getCustomerServiceConfig();
		Map<String, Object> broken = new HashMap<String, Object>(config);
		// Without server_url the main screen finishes during create, and its toast names the
		// missing key.
		broken.remove("server_url");
		GspConfigManager.getInstance().setCustomerServiceConfig(broken);
		try {
			FeedbackMainActivity main = Robolectric.buildActivity(FeedbackMainActivity.class).create().get();
			assertTrue(main.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast().contains("server_url"));
		} finally {
			// Restores the singleton's config so later tests see the full one.
			GspConfigManager.getInstance().setCustomerServiceConfig(config);
		}
	}

	@Test
	public void theSendScreenCreatesAnIssueWithItsImages() throws Exception {
		Intent intent = new Intent(app, FeedbackSendActivity.class).putExtra("jira_question_type", "Payment");
		FeedbackSendActivity send = Robolectric.buildActivity(FeedbackSendActivity.class, intent).setup().get();
		assertEquals("Question type: Payment",
				((TextView) send.findViewById(id("jconnect.droid.feedbacksend.type"))).getText().toString());
		int issuesBefore = jira.issues.size();
		EditText text = (EditText) send.findViewById(id("jconnect.droid.feedbacksend.feedback1"));
		// Four characters are refused: the content_tips1 toast appears and the screen stays open.
		text.setText("abcd");
		send.findViewById(id("jconnect.droid.feedbacksend.send1")).performClick();
		assertEquals(app.getString(ResourceUtil.getStringId(app, "jconnect.droid.content_tips1")),
				ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		send.findViewById(id("jconnect.droid.feedbacksend.btnImage1")).performClick();
		File copy = pickImage(send);
		assertTrue(copy.isFile());
		text.setText("My payment did not arrive");
		send.findViewById(id("jconnect.droid.feedbacksend.send1")).performClick();
		// A valid send closes the screen at once; the issue reaches the stub later, hence the
		// wait.
		assertTrue(send.isFinishing());
		Await.until("the new issue", () -> jira.issues.size() == issuesBefore + 1);
		JSONObject created = jira.issues.get(jira.issues.size() - 1);
		assertEquals("My payment did not arrive", created.getString("description"));
		assertEquals("Payment", created.getString("category"));
		assertEquals("user-1", created.getString("uid"));
		JSONObject attachment = jira.attachments.get(jira.attachments.size() - 1);
		// The first image is uploaded as screenshot0 under the copy's file name, with a non-zero
		// length.
		assertEquals("screenshot0", attachment.getString("name"));
		assertEquals(copy.getName(), attachment.getString("filename"));
		assertTrue(attachment.getInt("length") > 0);
		// The copy is deleted after sending, asynchronously, so the test waits for it.
		Await.until("the sent copy deleted", () -> !copy.exists());

		FeedbackSendActivity cancelled = Robolectric.buildActivity(FeedbackSendActivity.class, intent).setup().get();
		cancelled.findViewById(id("jconnect.droid.feedbacksend.btnImage1")).performClick();
		File cancelledCopy = pickImage(cancelled);
		assertTrue(cancelledCopy.isFile());
		// Returning without sending deletes the copy before the click returns; the check needs no
		// wait.
		cancelled.findViewById(id("jconnect.droid.feedbacksend.return1")).performClick();
		assertFalse(cancelledCopy.exists());
	}

	@Test
	public void theThreadShowsTheCommentsAndAppendsAReply() throws Exception {
		jira.issues.add(new JSONObject().put("summary", "Cannot log in").put("description", "Cannot log in")
				.put("category", "Account").put("uid", "user-1").put("key", "GSP-70")
				.put("dateUpdated", System.currentTimeMillis()).put("comments", new org.json.JSONArray()));
		jira.addSupportComment("GSP-70", "agent", "Which account?");
		// The issue as the stub stores it, with GSP-70's one support comment, is passed to the
		// thread screen.
		Issue issue = Issue.fromJson(jira.issues.get(jira.issues.size() - 1));
		Intent intent = new Intent(app, ViewFeedbackMainActivity.class).putExtra(Api.EXTRA_ISSUE, issue);
		ViewFeedbackMainActivity thread = Robolectric.buildActivity(ViewFeedbackMainActivity.class, intent).setup().get();
		ListView list = thread.getListView();
		// Two rows: the issue's own description and the support comment.
		assertEquals(2, list.getAdapter().getCount());
		android.view.View first = list.getAdapter().getView(0, null, list);
		// The user's text appears in contents2 prefixed "Me: "; a support comment appears in
		// contents1 prefixed "Support: ".
		assertEquals("Me: Cannot log in", ((TextView) first.findViewById(id("jconnect.droid.viewfeedback.main.contents2")))
				.getText().toString());
		android.view.View answer = list.getAdapter().getView(1, null, list);
		assertEquals("Support: Which account?",
				((TextView) answer.findViewById(id("jconnect.droid.viewfeedback.main.contents1"))).getText().toString());

		EditText reply = (EditText) thread.findViewById(id("jconnect.droid.viewfeedback.main.reply_text"));
		reply.setText("The one with my email");
		thread.findViewById(id("jconnect.droid.viewfeedback.main.reply_button")).performClick();
		// The reply becomes the third row, the field is cleared, and the stub stores it as the
		// issue's second comment.
		Await.until("the reply appended", () -> list.getAdapter().getCount() == 3);
		assertEquals("The one with my email", ((com.atlassian.jconnect.droid.jira.Comment) list.getAdapter().getItem(2))
				.getText());
		assertEquals("", reply.getText().toString());
		assertEquals("The one with my email",
				jira.issues.get(jira.issues.size() - 1).getJSONArray("comments").getJSONObject(1).getString("text"));
	}
}
