/*
 * Shows one feedback issue as a conversation list and lets the user reply with up to four attached
 * images. onCreate loads the issue from the launching intent or from saved state, puts a synthetic
 * comment carrying the issue title in front of its comments, fills the list adapter, binds the
 * remote feedback service and wires the buttons. Each image picked from the gallery becomes a
 * temporary path held in selectedImages. The thumbnail row, the delete dialog, the attachment
 * builder and the onDestroy cleanup all read that list. sendReply disables input and hands the
 * text and attachments to the service, and ReplyCallback adds the returned comment, clears text
 * and images, and re-enables input.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.atlassian.jconnect.droid.Api;
import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.jira.Comment;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.ui.UiUtil;
import com.atlassian.jconnect.droid.ui.ViewAdapterUtils;
import com.atlassian.jconnect.droid.util.ImageUtil;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ViewFeedbackMainActivity extends ListActivity
{
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ATTACHMENT_IMAGE = 1;

	private RemoteFeedbackServiceBinder serviceBinder;
	private Issue issue;
	private ArrayList<Comment> issueComments;
	/**
	 * Temporary image paths in pick order; index i is shown in thumbnail slot i and sent under the
	 * key "screenshot" + i. The UI handlers and ReplyCallback both change this list.
	 */
	private volatile List<String> selectedImages = new ArrayList<String>();
	/**
	 * Caps selectedImages; must not exceed the four ids in freshImageButtons, because its loop
	 * indexes that array up to this value.
	 */
	private final int MAX_IMAGE_COUNT = 4;
	/**
	 * True from sendReply until ReplyCallback answers; while set, tapping a thumbnail does not
	 * open the delete dialog.
	 */
	private boolean is_sending = false;

	private ImageButton findImageButton()
	{
		return UiUtil.findView(this, ResourceUtil.getId(this,"jconnect.droid.viewfeedback.main.image_button"), ImageButton.class);
	}

	private Button findReplyButton()
	{
		return UiUtil.findView(this, ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.reply_button"), Button.class);
	}

	private EditText findReplyTextView()
	{
		return UiUtil.findView(this, ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.reply_text"), EditText.class);
	}
	
	/**
	 * Call after every change to selectedImages. With no images the thumbnail row is hidden;
	 * otherwise slot i shows image i and the rest show a placeholder frame. For example, two
	 * images fill slots 1 and 2, and slots 3 and 4 show the frame.
	 */
	private void freshImageButtons()
	{
		LinearLayout layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.linearLayout3"));
		if(selectedImages.size() == 0)
		{
			layout.setVisibility(View.GONE);
		}
		else
		{
			layout.setVisibility(View.VISIBLE);
			
			int[] imageViewIds = { 
					ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView1"), 
					ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView2"), 
					ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView3"), 
					ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView4") };
			for(int i=0; i<MAX_IMAGE_COUNT; i++)
			{
				ImageView imageView = (ImageView) findViewById(imageViewIds[i]);
				if(i < selectedImages.size())
				{
					Uri uri = Uri.parse(selectedImages.get(i));
					imageView.setImageURI(uri);
				}
				else
				{
					imageView.setImageResource(android.R.drawable.alert_light_frame);
				}
			}						
		}
	}

	private CommentsViewAdapter getAdapter()
	{
		return (CommentsViewAdapter) getListAdapter();
	}

	/**
	 * Turns each name/path pair from temporaryAttachments into a temporary FeedbackAttachment,
	 * skipping null paths; the key becomes the attachment name.
	 */
	private Iterable<FeedbackAttachment> getAttachments()
	{
		ImmutableList.Builder<FeedbackAttachment> builder = ImmutableList.builder();
		for (Map.Entry<String, String> attachment : temporaryAttachments().entrySet())
		{
			if (attachment.getValue() != null)
			{
				builder.add(FeedbackAttachment.temporary(attachment.getKey(), attachment.getValue()));
			}
		}
		return builder.build();
	}
	
	/**
	 * Reads columns[0] from the first row the content resolver returns for uri; onActivityResult
	 * uses it to turn a picked gallery Uri into the image's file path.
	 */
	private String getFilePath(Uri uri, String[] columns)
	{
		Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
		cursor.moveToFirst();				
		String path = cursor.getString(cursor.getColumnIndex(columns[0]));
		cursor.close();
		return path;	
	}

	private void initIssue(Bundle savedInstanceState)
	{
		// An issue in the launching intent takes precedence over one kept in saved state; if
		// neither supplies one, the activity refuses to start.
		if (getIntent().getExtras().containsKey("com.atlassian.jconnect.droid.issue"))
		{
			issue = Api.getIssue(getIntent());
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey("com.atlassian.jconnect.droid.issue"))
		{
			issue = savedInstanceState.getParcelable("com.atlassian.jconnect.droid.issue");
		}
		if (issue == null)
		{
			throw new IllegalStateException("Issue to display must be passed to this activity");
		}

		// add artificial first comment.
		Comment zComment = new Comment("jiraconnectuser", issue.getTitle(), issue.getDateUpdated(), true);
		// The synthetic comment is written by "jiraconnectuser" with the flag set, so isGameUser
		// counts it as the user's own. It comes first, followed by the issue's comments in their
		// stored order.
		issueComments = new ArrayList<Comment>();
		issueComments.add(zComment);
		issueComments.addAll(issue.getComments());
	}

	/**
	 * Must run after setContentView, because every listener is attached to a view found in the
	 * inflated layout.
	 */
	private void initSendButton()
	{
		// button of sending
		findReplyButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				String message = findReplyTextView().getText().toString();
				// Empty text is ignored without a message. One to four characters only show a tip
				// toast, so "hi" is never sent; five or more go to sendReply.
				if (!Strings.isNullOrEmpty(message))
				{
					if (message.length() < 5)
					{						
						Toast.makeText(ViewFeedbackMainActivity.this,
								ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.content_tips1"),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						sendReply(message);
					}					
				}
			}
		});

		// button of return to list
		Button return_button = (Button) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.return1"));
		return_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewFeedbackMainActivity.this.finish();
			}
		});

		// button of selecting image resource
		ImageButton image_button = (ImageButton) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.image_button"));
		image_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same limit check as the attach menu item; at four images a tip toast is shown
				// instead of the picker.
				if(selectedImages.size() < MAX_IMAGE_COUNT)
				{
					Uri src = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					startAttachment(src, ATTACHMENT_IMAGE);
				}
				else
				{
					Toast.makeText(ViewFeedbackMainActivity.this,
							ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.upload_image_tips"),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// reset image button 1
		ImageView imageView_1 = (ImageView) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView1"));
		imageView_1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Slot k opens the dialog only when image k exists. With two images, tapping slot
				// 3 fails the size > 2 test and does nothing.
				if(is_sending == false && selectedImages.size() > 0)
					showAlertDialog(0);
			}
		});
		// reset image button 2
		ImageView imageView_2 = (ImageView) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView2"));
		imageView_2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(is_sending == false && selectedImages.size() > 1)
					showAlertDialog(1);
			}
		});
		// reset image button 3
		ImageView imageView_3 = (ImageView) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView3"));
		imageView_3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(is_sending == false && selectedImages.size() > 2)
					showAlertDialog(2);
			}
		});
		// reset image button 4
		ImageView imageView_4 = (ImageView) findViewById(ResourceUtil.getId(this, "jconnect.droid.viewfeedback.main.imageView4"));
		imageView_4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(is_sending == false && selectedImages.size() > 3)
					showAlertDialog(3);
			}
		});
	}

	private void initServiceBinder()
	{
		serviceBinder = new RemoteFeedbackServiceBinder(this);
		serviceBinder.init();
	}

	/**
	 * Selects the last row so the newest comment is visible. The synthetic first comment keeps the
	 * count at least 1, so the index is never negative.
	 */
	private void scrollToListBottom()
	{
		int listAdapterCount = getAdapter().getCount();
		getListView().setSelection(listAdapterCount - 1);
	}

	/**
	 * Input is disabled before the request goes out, so the send button cannot start a second
	 * reply while one is pending.
	 */
	private void sendReply(String message)
	{
		setSending(true);
		serviceBinder.getService().reply(issue, message, getAttachments(), new ReplyCallback(this));
	}

	/**
	 * The single place that sets is_sending; it also toggles the reply text, the send and image
	 * buttons, and the title-bar progress indicator together.
	 */
	private void setSending(boolean isSending)
	{
		is_sending = isSending;
		findReplyTextView().setEnabled(!isSending);
		findReplyButton().setEnabled(!isSending);
		findImageButton().setEnabled(!isSending);
		setProgressBarIndeterminateVisibility(isSending);
	}

	/**
	 * location indexes selectedImages. On OK the path is removed, its file deleted and the
	 * thumbnails redrawn, so later images shift one slot left. Deleting slot 1 of three, for
	 * example, moves images 2 and 3 into slots 1 and 2.
	 */
	private void showAlertDialog(final int location)
	{
		String title = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_title"));
		String message = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_text"));
		String str_Ok = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_ok"));
		String str_Cancel = getResources().getString(ResourceUtil.getStringId(this, "jconnect.droid.cancel_recording"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setIcon(ResourceUtil.getDrawableId(this, "ic_launcher"))
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(str_Ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// remove(int) returns the removed path, which names the temporary file to
						// delete.
						String del_imagePath = selectedImages.remove(location);
						File del_file = new File(del_imagePath);
						FileUtils.deleteQuietly(del_file);
						freshImageButtons();
					}
				})
				.setNegativeButton(str_Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{

					}
				});
		builder.create().show();
	}
	
	private void startAttachment(Uri uri, int stream)
	{
		Intent popup = new Intent(Intent.ACTION_PICK, uri);
		startActivityForResult(popup, stream);
	}	

	/**
	 * Keys follow list position: three images give screenshot0, screenshot1 and screenshot2. The
	 * HashMap does not keep that order when getAttachments iterates it.
	 */
	private Map<String, String> temporaryAttachments()
	{
		Map<String, String> attachments = Maps.newHashMap();
		for(int i = 0; i < selectedImages.size(); i++)
		{
			String tempPathName = selectedImages.get(i);
			attachments.put("screenshot" + i, tempPathName);
		}
		return attachments;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
			case ATTACHMENT_IMAGE:
				if(resultCode == RESULT_OK)
				{
					// The picked Uri is resolved to a media-store file path and then passed to
					// ImageUtil.getCompressPathName. A null result shows the invalid-image toast
					// and leaves selectedImages unchanged.
					Uri originalUri = intent.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					String imagePath = getFilePath(originalUri, proj);
					Log.d("onActivityResult", "imagePath=" + imagePath);
					
					String tempPath = ImageUtil.getCompressPathName(imagePath);
					Log.d("onActivityResult", "tempPath=" + tempPath);
					if(tempPath == null)
					{
						Toast.makeText(this,
								ResourceUtil.getStringId(this, "jconnect.droid.invalid_image"),
								Toast.LENGTH_LONG).show();					
					}
					else
					{
						selectedImages.add(tempPath);
						freshImageButtons();
					}
				}
				break;
		}

	}

	/**
	 * Order matters here. The layout must be set before views are looked up, and initIssue must
	 * fill issueComments before the adapter copies it. freshImageButtons runs last, so the empty
	 * thumbnail row starts hidden.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    JmcInit.start(this);

	    setContentView(ResourceUtil.getLayoutId(this,"jconnect_droid_view_feedback_main"));

		initIssue(savedInstanceState);
		setListAdapter(new CommentsViewAdapter());
		scrollToListBottom();
		initServiceBinder();
		initSendButton();
		freshImageButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(ResourceUtil.getMenuId(this,"jconnect_feedback_attach"), menu);
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		// Deletes the temporary files of images still selected when the activity ends.
		serviceBinder.destroy();
		
		// delete temp files before destroy
		for(int i = 0; i < selectedImages.size(); i++)
		{
			String tempPathName = selectedImages.get(i);
			FileUtils.deleteQuietly(new File(tempPathName));
		}
				
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Mirrors the image button: opens the gallery picker unless four images are already
		// selected.
		if(item.getItemId() == ResourceUtil.getId(this, "jconnect.droid.attach_image"))
		{
			if(selectedImages.size() < MAX_IMAGE_COUNT)
			{
				Uri src = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				startAttachment(src, ATTACHMENT_IMAGE);
			}
			else
			{
				Toast.makeText(this,
						ResourceUtil.getStringId(this, "jconnect.droid.upload_image_tips"),
						Toast.LENGTH_LONG).show();
			}			
		}
		
		return super.onOptionsItemSelected(item);
   }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the issue so initIssue can restore it if the activity is recreated without the
		// intent extra.
		if (issue != null)
		{
			outState.putParcelable("com.atlassian.jconnect.droid.issue", issue);
		}
	}

	/**
	 * Built from a copy of issueComments, so comments added later through add() live only in the
	 * adapter's own list.
	 */
	private class CommentsViewAdapter extends ArrayAdapter<Comment>
	{
		public CommentsViewAdapter()
		{
			super(ViewFeedbackMainActivity.this,
					ResourceUtil.getLayoutId(ViewFeedbackMainActivity.this, "jconnect_droid_view_feedback_main_listitem"),
					0,
					Lists.newArrayList(issueComments));
		}

		private CharSequence formatDate(Comment comment)
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(comment.getDate());
		}
		
		/**
		 * Maps each comment to one of two resource strings: the user's own comments get one label,
		 * all others get the other.
		 */
		private String getUsername(Comment comment)
		{
			if(isGameUser(comment))
			return getString(ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.me"));
			else				
				return getString(ResourceUtil.getStringId(ViewFeedbackMainActivity.this, "jconnect.droid.fc"));
		}

		private boolean isGameUser(Comment comment)
		{
			// Own comments are those from a system user or whose author matches the synthetic
			// first comment's username.
			return comment.isSystemUser() || comment.getUsername().equals("jiraconnectuser");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = ViewAdapterUtils.getOrInflate(getContext(),
					ResourceUtil.getLayoutId(ViewFeedbackMainActivity.this,
							"jconnect_droid_view_feedback_main_listitem"),
					convertView, parent);

			Comment comment = getItem(position);
			String username = getUsername(comment);
			SpannableString s = new SpannableString(username + ": " + comment.getText());
			// The bold span covers the label plus ": ", so a two-letter label bolds the first four
			// characters.
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length() + 2, 0);
			
			// Own comments go into contents2 and all others into contents1. The other view is
			// cleared each time, because a recycled row may still hold text from its last comment.
			if (isGameUser(comment))
			{
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setBackgroundResource(android.R.color.white);
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setText("");
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setText(s);
			}
			else
			{
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents1")).setText(s);
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setText("");
				UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.contents2")).setBackgroundResource(android.R.color.white);
			}
			UiUtil.findTextView(v, ResourceUtil.getId(ViewFeedbackMainActivity.this, "jconnect.droid.viewfeedback.main.date")).setText(formatDate(comment));

			return v;
		}
	}

	/**
	 * Static, so it holds no implicit reference to the activity; it reaches it through the
	 * wrapper. On failure only the input is re-enabled, leaving the text and images in place for
	 * another attempt.
	 */
	private static class ReplyCallback extends AbstractWrappingServiceCallback<ViewFeedbackMainActivity, Comment>
	{
		public ReplyCallback(ViewFeedbackMainActivity wrapped)
		{
			super(wrapped);
		}

		@Override
		protected void onFailure(ViewFeedbackMainActivity wrapped, Comment data)
		{
			wrapped.setSending(false);
		}

		@Override
		protected void onSuccess(ViewFeedbackMainActivity wrapped, Comment data)
		{
			// The returned comment is appended to the adapter's list, then the view is refreshed.
			wrapped.getAdapter().add(data);
			wrapped.getAdapter().notifyDataSetChanged();
			wrapped.findReplyTextView().getText().clear();
			wrapped.selectedImages.clear();
			wrapped.freshImageButtons();
			wrapped.setSending(false);
		}
	}
}
