/*
 * An Android screen for user feedback, with two or three tabs: an optional help web page, a list
 * of question types that opens a send screen, and an inbox of earlier issues. onCreate checks the
 * configuration and the network and finishes early if either fails; otherwise it binds the
 * feedback service, creates the issue persister and progress dialog, builds the tabs and wires the
 * return buttons. Each onResume shows locally stored issues, or the spinner if none are stored,
 * then posts a server refresh whose result arrives through IssuesRetrievedCallback. The web view
 * and inbox list are sized in posted runnables after layout. currentIssues is shared between
 * showIssues and the inbox click handler, which maps a row position to an issue.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.atlassian.jconnect.droid.config.BaseConfigX;
import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;
import com.atlassian.jconnect.droid.persistence.IssuePersister;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * When onCreate finishes early, every field except baseConfig stays null, so lifecycle code that
 * runs afterwards has to tolerate that.
 */
public class FeedbackMainActivity extends Activity {

	private TabHost tabHost;
	private ProgressDialog spinner;
	private volatile BaseConfigX baseConfig;
	/**
	 * Created in initServiceBinder and released in onDestroy; refreshIssuesFromServer reaches the
	 * remote service through it.
	 */
	private volatile RemoteFeedbackServiceBinder feedbackServiceBinder;
	private IssuePersister issuePersister;
	/**
	 * showIssues replaces this together with the inbox adapter, so a row position in the list is
	 * also an index into issues().
	 */
	private IssuesWithComments currentIssues;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Menu, layout, string and view ids are all looked up by name through ResourceUtil at
		// runtime instead of through generated R constants.
		inflater.inflate(ResourceUtil.getMenuId(this,
				"jconnect_feedback_inbox_menu"), menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh redraws from the local store first, then asks the server; the spinner shown here
		// is hidden by the callback or by the catch in refreshIssuesFromServer.
		if (item.getItemId() == ResourceUtil.getId(this,
				"jconnect.droid.feedbackinbox.refresh")) {
			showSpinner();
			initLocalIssues();
			refreshIssuesFromServer();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseConfig = new BaseConfigX(this);
		// The return stops the rest of onCreate from running on an activity that is already
		// finishing.
		if (baseConfig.hasError()) {
			Toast.makeText(getApplicationContext(), baseConfig.getError(),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!NetworkUtils.isConnect(getApplicationContext())) {
			Toast.makeText(
					getApplicationContext(),
					ResourceUtil.getStringId(this,
							"jconnect.droid.no_network_tips"),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Runs only after both checks pass, so it is skipped whenever the activity closes at once.
		JmcInit.start(this);

		setContentView(ResourceUtil.getLayoutId(this,
				"jconnect_droid_feedback_main"));

		// The spinner must exist before onResume, because initLocalIssues may show it and onPause
		// dismisses it.
		initServiceBinder();
		issuePersister = new IssuePersister(this);
		initSpinner();
		initTabHost();
		initSubmitButton();
	}

	private void initServiceBinder() {
		feedbackServiceBinder = new RemoteFeedbackServiceBinder(
				getApplicationContext());
		feedbackServiceBinder.init();
	}

	private void initSpinner() {
		// One indeterminate dialog is reused for every refresh; hideSpinner hides it instead of
		// dismissing it, so the same instance can be shown again.
		spinner = new ProgressDialog(this);
		spinner.setTitle(ResourceUtil.getStringId(this,
				"jconnect.droid.updating_feedback_inbox"));
		spinner.setIndeterminate(true);
		spinner.setMessage(getResources().getText(
				ResourceUtil.getStringId(this,
						"jconnect.droid.refreshing_feedback")));
	}

	private void initTabHost() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs when the TabHost is found with findViewById
		// rather than hosted by a TabActivity.
		tabHost.setup();

		String helpUrl = (String) GspConfigManager.getInstance()
				.getCustomerServiceConfig().get("help_url");
		String strHelp = this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.tab_help"));
		String strSend = this.getResources()
				.getString(
						ResourceUtil.getStringId(this,
								"jconnect.droid.create_feedback"));
		String strInbox = this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.feedback_inbox"));

		// An empty or missing help_url gives two tabs (send, inbox); otherwise the help tab comes
		// first, giving three, so index 0 is the send tab in one case and the help tab in the
		// other.
		if (helpUrl == null || helpUrl.equals("")) {

			TabHost.TabSpec spec;
			spec = tabHost
					.newTabSpec("tab2")
					.setIndicator(
							strSend,
							getResources()
									.getDrawable(
											ResourceUtil.getDrawableId(this,
													"jconnect_droid_main_tab_send")))
					.setContent(
							ResourceUtil.getId(this, "tabSecond"));
			tabHost.addTab(spec);

			spec = tabHost
					.newTabSpec("tab3")
					.setIndicator(
							strInbox,
							getResources()
									.getDrawable(
											ResourceUtil.getDrawableId(this,
													"jconnect_droid_main_tab_inbox")))
					.setContent(
							ResourceUtil.getId(this, "tabThird"));
			tabHost.addTab(spec);

		} else {

			TabHost.TabSpec spec;
			spec = tabHost
					.newTabSpec("tab1")
					.setIndicator(
							strHelp,
							getResources()
									.getDrawable(
											ResourceUtil.getDrawableId(this,
													"jconnect_droid_main_tab_help")))
					.setContent(ResourceUtil.getId(this, "tabFirst"));
			tabHost.addTab(spec);

			spec = tabHost
					.newTabSpec("tab2")
					.setIndicator(
							strSend,
							getResources()
									.getDrawable(
											ResourceUtil.getDrawableId(this,
													"jconnect_droid_main_tab_send")))
					.setContent(
							ResourceUtil.getId(this, "tabSecond"));
			tabHost.addTab(spec);

			spec = tabHost
					.newTabSpec("tab3")
					.setIndicator(
							strInbox,
							getResources()
									.getDrawable(
											ResourceUtil.getDrawableId(this,
													"jconnect_droid_main_tab_inbox")))
					.setContent(
							ResourceUtil.getId(this, "tabThird"));
			tabHost.addTab(spec);
		}

		tabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		TabWidget tabwgt = tabHost.getTabWidget();
		// Walks the two or three indicator views, moving each title down 3 pixels and fixing each
		// icon at 40 by 40 pixels; it relies on the title and icon ids that the standard indicator
		// layout provides.
		for (int i = 0; i < tabwgt.getChildCount(); i++) {
			TextView title = (TextView) tabwgt.getChildAt(i).findViewById(
					android.R.id.title);
			title.setPadding(0, 3, 0, 0);
			ImageView img = (ImageView) tabwgt.getChildAt(i).findViewById(
					android.R.id.icon);

			img.getLayoutParams().height = 40;
			img.getLayoutParams().width = 40;
		}

		// The web view only exists as a tab when a help URL is set, so it is loaded and sized only
		// in that case.
		if (helpUrl != null && !helpUrl.equals("")) {
			WebView webView = (WebView) findViewById(ResourceUtil.getId(this,
					"jconnect.droid.feedbackmain.webview1"));
			webView.loadUrl(helpUrl);
			webView.post(new Runnable() {

				@Override
				public void run() {
					initHelpWebView();
				}

			});
		}

		ListView listView = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		// Posting defers sizing until after the first layout pass; before that the tab widget's
		// getHeight() would still be 0.
		listView.post(new Runnable() {

			@Override
			public void run() {
				FeedbackMainActivity.this.initIssueListView();
			}

		});

		ListView listView2 = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list2"));
		listView2.post(new Runnable() {

			@Override
			public void run() {
				showQuestionTypeList();
			}

		});

	}

	/**
	 * Height = visible window frame height - tab widget height - title height; for example 1200 -
	 * 80 - 60 = 1060 pixels. The title height is read from its LayoutParams, so it is a pixel
	 * count only when the layout gives the title a fixed height.
	 */
	private void initHelpWebView() {
		WebView webView = (WebView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.webview1"));
		TextView title = (TextView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.title3"));
		LayoutParams lp = title.getLayoutParams();
		int title_height = lp.height;
		Log.d("initWebView", "title_height=" + title_height);
		int tabwidget_height = tabHost.getTabWidget().getHeight();
		Log.d("initWebView", "tabwidget_height=" + tabwidget_height);
		Rect r = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		int view_height = r.height();
		Log.d("initWebView", "view_height=" + view_height);
		webView.getLayoutParams().height = view_height - tabwidget_height
				- title_height;
	}

	/**
	 * Uses the same height formula as initHelpWebView, with the inbox title, and then installs the
	 * row click handler.
	 */
	private void initIssueListView() {
		ListView listView = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		TextView title = (TextView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.title2"));
		LayoutParams lp = title.getLayoutParams();
		int title_height = lp.height;
		Log.d("initListView", "title_height=" + title_height);
		int tabwidget_height = tabHost.getTabWidget().getHeight();
		Log.d("initListView", "tabwidget_height=" + tabwidget_height);
		Rect r = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		int view_height = r.height();
		Log.d("initListView", "view_height=" + view_height);
		listView.getLayoutParams().height = view_height - tabwidget_height
				- title_height;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// obtain selected issue
				final Issue selectedIssue = currentIssues.issues().get(position);
				final Intent intent = new Intent(FeedbackMainActivity.this,
						ViewFeedbackMainActivity.class);
				// The whole Issue is passed as an extra under this key, for the issue detail
				// screen to read back.
				intent.putExtra("com.atlassian.jconnect.droid.issue", selectedIssue);
				startActivity(intent);
			}
		});
	}

	/**
	 * Issues come from the persister; when isDummyIssues reports the placeholder set, nothing is
	 * drawn and the spinner stays up until the server answers.
	 */
	private void initLocalIssues() {
		this.currentIssues = issuePersister.getIssues();
		if (!IssuesWithComments.isDummyIssues(currentIssues)) {
			showIssues(currentIssues);
		} else {
			showSpinner();
		}
	}

	private void showQuestionTypeList() {
		// Each question type becomes one row whose ItemType value fills the ques_type view of the
		// row layout.
		final String[] questionTypeList = getQuestionList();
		Log.d("initQuestionType", "question_list length="
				+ questionTypeList.length);

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (String type : questionTypeList) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemType", type);
			list.add(map);
		}

		ListView listView = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list2"));
		// Clearing the adapter first drops the old rows before the new adapter is attached.
		listView.setAdapter(null);

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				ResourceUtil.getLayoutId(this,
						"jconnect_droid_feedback_main_listitem1"),
				new String[] { "ItemType" }, new int[] { ResourceUtil.getId(
						this, "jconnect.droid.feedbackmain.ques_type") });
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes the same array the rows were built from, so the tapped row and the
				// type sent always agree.
				final String jiraQuesType = questionTypeList[pos];
				final Intent intent = new Intent(FeedbackMainActivity.this,
						FeedbackSendActivity.class);
				intent.putExtra("jira_question_type", jiraQuesType);
				// Request code 1; onActivityResult only forwards to super, so no result from the
				// send screen is acted on here.
				startActivityForResult(intent, 1);
			}

		});
	}

	/**
	 * The lookup key is "question_list_" plus language_country, so language "en" and country "US"
	 * give question_list_en_US; String.valueOf turns a null language into the text "null".
	 */
	private String[] getQuestionList() {
		String questionList;
		String locale = new StringBuilder(
				String.valueOf(GspMetaInfo.getLanguage())).append("_")
				.append(GspMetaInfo.getCountry()).toString();
		Log.d("getQuestionList", "locale=" + locale);

		questionList = (String) GspConfigManager.getInstance()
				.getCustomerServiceConfig().get("question_list_" + locale);

		String[] question_list;
		if (questionList == null || questionList.equals("")) {
			// fallback list is stored with surrounding brackets and quoted entries
			questionList = (String) GspConfigManager.getInstance()
					.getCustomerServiceConfig().get("question_list");
			// Strips the first and last character and every double quote before splitting, so
			// ["A","B"] becomes A,B and then {"A", "B"}. Spaces are kept, so "A, B" yields " B".
			question_list = questionList
					.substring(1, questionList.length() - 1)
					.replaceAll("\"", "").split(",");

		} else {
			// The localized value is plain comma-separated text with no brackets or quotes.
			question_list = questionList.split(",");
		}
		return question_list;
	}

	/**
	 * Each of the three tabs has its own return button, and each one only finishes the activity.
	 */
	private void initSubmitButton() {
		Button returnButton = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return1"));
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		returnButton = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return2"));
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		returnButton = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return3"));
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned before initServiceBinder ran.
		if (feedbackServiceBinder != null) {
			feedbackServiceBinder.destroy();
		}
		super.onDestroy();
	}

	private String formatDateUpdated(final Date date) {
		// A missing date shows as an empty date cell instead of failing the whole row.
		if (date == null)
			return "";

		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		return sdf1.format(date);
	}

	public void refreshIssuesFromServer() {
		// The window's progress indicator turned on here is turned off by onSuccess, onFailure or
		// the catch below.
		setProgressBarIndeterminateVisibility(true);
		try {
			feedbackServiceBinder.getService().retrieveFeedbackItems(
					new IssuesRetrievedCallback(this));
		} catch (Exception e) {
			// e.g. the feedback service is not bound yet: no callback will turn these off
			Log.d("refreshIssuesFromServer", "refresh failed", e);
			hideSpinner();
			setProgressBarIndeterminateVisibility(false);
		}
	}

	public void showSpinner() {
		spinner.show();
	}

	public void hideSpinner() {
		spinner.hide();
	}

	/**
	 * Static, so it holds no implicit reference to the activity; the wrapping base class keeps the
	 * target and hands it back to onSuccess and onFailure.
	 */
	private static final class IssuesRetrievedCallback extends
			AbstractWrappingServiceCallback<FeedbackMainActivity, IssuesWithComments> {

		public IssuesRetrievedCallback(FeedbackMainActivity target) {
			super(target);
		}

		@Override
		protected void onSuccess(final FeedbackMainActivity target,
				final IssuesWithComments data) {
			// A server answer with no issues leaves the inbox showing whatever the local store
			// supplied.
			if (data.hasIssues()) {
				target.showIssues(data);
			}

			target.hideSpinner();
			target.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onFailure(final FeedbackMainActivity target,
				final IssuesWithComments data) {
			// Failure leaves the list as it was and only ends both progress indicators.
			target.hideSpinner();
			target.setProgressBarIndeterminateVisibility(false);
		}
	}

	private void showIssues(final IssuesWithComments issuesWithComments) {
		// checkNotNull throws NullPointerException on null before any rows are built.
		this.currentIssues = Preconditions.checkNotNull(issuesWithComments);

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Issue issue : currentIssues.issues()) {
			String comment;

			// The row preview is the text of the issue's last comment, or the no_response string
			// when there are no comments yet.
			if (!Iterables.isEmpty(issue.getComments())) {
				comment = Iterables.getLast(issue.getComments()).getText();
			} else {
				comment = getString(ResourceUtil.getStringId(this,
						"jconnect.droid.no_response"));
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			// Every row gets the same chat icon; only title, date and comment vary.
			map.put("ItemImage", ResourceUtil.getDrawableId(this,
					"jconnect_droid_main_list_chat"));
			map.put("ItemTitle", issue.getTitle());
			map.put("ItemDate", formatDateUpdated(issue.getDateUpdated()));
			map.put("ItemText", comment);
			list.add(map);
		}

		ListView listView = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		listView.setAdapter(null);

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				ResourceUtil.getLayoutId(this,
						"jconnect_droid_feedback_main_listitem"),
				new String[] { "ItemImage", "ItemTitle", "ItemDate", "ItemText" },
				new int[] {
						ResourceUtil.getId(this,
								"jconnect.droid.feedbackmain.ItemImage"),
						ResourceUtil.getId(this,
								"jconnect.droid.feedbackmain.issuesummary"),
						ResourceUtil.getId(this,
								"jconnect.droid.feedbackmain.update_date"),
						ResourceUtil.getId(this,
								"jconnect.droid.feedbackmain.last_comment_ellipsis") });
		listView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing closes the dialog while the activity is not in the foreground; later
		// showSpinner calls show the same instance again.
		spinner.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the first inbox load happens here rather than in
		// onCreate.
		initLocalIssues();
		ListView listView = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		// Queued on the list's message queue, so the server request starts after onResume has
		// returned.
		listView.post(new Runnable() {

			@Override
			public void run() {
				FeedbackMainActivity.this.refreshIssuesFromServer();
			}
		});

	}

	private static final int FEEDBACK_SEND = 1;
}
