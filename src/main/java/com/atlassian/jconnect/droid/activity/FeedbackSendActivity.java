/*
 * Runs a feedback screen where the user types a description, optionally attaches up to four images
 * picked from the media store, and submits everything to a feedback service reached through
 * RemoteFeedbackServiceBinder. onCreate binds the service, wires the buttons and creates the
 * recording dialog, then either shows the question type or finishes on a configuration error.
 * Picked image paths go through ImageUtil.getCompressPathName and are kept in selectedImages,
 * whose order drives both the four thumbnail slots and the attachment keys. On submit, attachments
 * are split into persistent and temporary maps, null entries are dropped, and the rest go to
 * createFeedback.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.atlassian.jconnect.droid.config.BaseConfigX;
import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.dialog.AudioRecordingDialog;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.ui.UiUtil;
import com.atlassian.jconnect.droid.util.ImageUtil;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class FeedbackSendActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * image picks from audio picks.
	 */
	private static final int ATTACHMENT_AUDIO = 2;

	private static final int ATTACHMENT_IMAGE = 1;

	/**
	 * Caps selectedImages and sizes the slot array in freshImageButtons, which fills exactly four
	 * view ids, so a change here needs matching views.
	 */
	private final int MAX_IMAGE_COUNT=4;

	private volatile AudioRecordingDialog audioRecordingDialog;

	private volatile BaseConfigX baseConfig;

	private volatile RemoteFeedbackServiceBinder feedbackServiceBinder;

	/**
	 * Ordered file paths of attached images; index i is shown in slot i and sent under key
	 * "screenshot" + i.
	 */
	private volatile List<String> selectedImages = new ArrayList<String>();

	/**
	 * Path from an audio pick result; sent as a persistent attachment.
	 */
	private volatile String selectedAudio = null;

	/**
	 * Recording path, refreshed from the dialog by setSelectedRecording just before submission.
	 */
	private volatile String selectedRecording = null;

	/**
	 * Attachments that won't be removed when they are submitted with feedback.
	 * 
	 * @return attachment map: 'name' => 'value'
	 */
	private Map<String, String> persistentAttachments() {
		final Map<String, String> map = Maps.newHashMap();
		// The entry is stored even when no audio was picked; addPersistentAttachments drops the
		// null value.
		map.put("audioFeedback", selectedAudio);
		return map;
	}

	/**
	 * Shows the question type passed in the launching intent and stores it as
	 * the issue category.
	 */
	private void initQuestionText() {
		final Intent intent = getIntent();
		// If the extra is absent, name is null and the label reads the prefix followed by "null".
		String name = intent.getStringExtra("jira_question_type");
		HEJiraParams.getInstace().setCategory(name);
		final TextView textView = (TextView) findViewById(ResourceUtil.getId(
				this, "jconnect.droid.feedbacksend.type"));
		String q_type=this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.question_type"));
		textView.setText(q_type + name);
	}

	private void initRecordingDialog() {
		audioRecordingDialog = AudioRecordingDialog.forRecordingInTempDir(this,
				"recording.mp3");
	}

	private void initSubmitButton() {
		final Button submitButton = (Button) findViewById(ResourceUtil.getId(
				this, "jconnect.droid.feedbacksend.send1"));
		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String description = UiUtil.getTextFromView(
						FeedbackSendActivity.this, ResourceUtil.getId(
								FeedbackSendActivity.this,
								"jconnect.droid.feedbacksend.feedback1"));
				// An empty or null description makes the click do nothing. A short one such as
				// "abcd" (length 4) shows a hint, while "abcde" (length 5) is submitted.
				if (!Strings.isNullOrEmpty(description)) {
					if (description.length() < 5) {
						Toast.makeText(FeedbackSendActivity.this, ResourceUtil.getStringId(FeedbackSendActivity.this, "jconnect.droid.content_tips1"), Toast.LENGTH_LONG).show();
					} else {
						// The issue is created before finish so the recording dialog and selected
						// paths are still available.
						createIssue(description);
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		});
		final Button cancelButton = (Button) findViewById(ResourceUtil.getId(
				this, "jconnect.droid.feedbacksend.return1"));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancelling deletes every selected image file; deleteQuietly ignores files that
				// cannot be deleted. Audio and recording files are left alone.
				for (int i = 0; i < selectedImages.size(); i++) {
					String imageA = selectedImages.get(i);
					FileUtils.deleteQuietly(new File(imageA));
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		final ImageButton imageButton = (ImageButton) findViewById(ResourceUtil
				.getId(this, "jconnect.droid.feedbacksend.btnImage1"));
		imageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The count is checked before launching the picker, which keeps the list within
				// the four slots.
				if (selectedImages.size() < MAX_IMAGE_COUNT) {
					startAttachment(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							ATTACHMENT_IMAGE);
				} else {
					Toast.makeText(
							FeedbackSendActivity.this,
							ResourceUtil.getStringId(FeedbackSendActivity.this, "jconnect.droid.upload_image_tips"),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		final ImageView imageView2 = (ImageView) findViewById(ResourceUtil
				.getId(this, "jconnect.droid.feedbacksend.imageView1"));
		imageView2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Each slot reacts only when an image occupies its position, so empty slots cannot
				// open the delete dialog.
				if (selectedImages.size() > 0) {
					showAlertDialog(0);
				}
			}
		});
		final ImageView imageView3 = (ImageView) findViewById(ResourceUtil
				.getId(this, "jconnect.droid.feedbacksend.imageView2"));
		imageView3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedImages.size() > 1) {
					showAlertDialog(1);
				}
			}
		});

		final ImageView imageView4 = (ImageView) findViewById(ResourceUtil
				.getId(this, "jconnect.droid.feedbacksend.imageView3"));
		imageView4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedImages.size() > 2) {
					showAlertDialog(2);
				}
			}
		});

		final ImageView imageView5 = (ImageView) findViewById(ResourceUtil
				.getId(this, "jconnect.droid.feedbacksend.imageView4"));
		imageView5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (selectedImages.size() > 3) {
					showAlertDialog(3);
				}
			}
		});
	}

	private void showAlertDialog(final int location) {
		String title = this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_title"));
		String text = this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_text"));
		String okString=this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.del_dialog_ok"));
		String cancelString=this.getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.cancel_recording"));
		new AlertDialog.Builder(this)
				.setIcon(ResourceUtil.getDrawableId(this, "ic_launcher"))
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(okString,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								// Removing by index shifts later images down, so all slots are
								// redrawn. For example, [a, b, c] with slot 0 deleted becomes [b,
								// c], shown in slots 1 and 2, with slots 3 and 4 reset.
								String image = selectedImages.remove(location);
								FileUtils.deleteQuietly(new File(image));
								freshImageButtons();
							}
						})
				.setNegativeButton(cancelString,
						new DialogInterface.OnClickListener() {
							// Cancel only dismisses the dialog; the image stays attached.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	/**
	 * Attachments that will be removed when they are submitted by the user.
	 * 
	 * @return attachment map: 'name' => 'value'
	 */
	private Map<String, String> temporaryAttachments() {
		final Map<String, String> map = Maps.newHashMap();

		// Keys follow list order, giving screenshot0 to screenshot3 at most.
		for (int i = 0; i < selectedImages.size(); i++) {
			String image = selectedImages.get(i);
			map.put("screenshot" + i, image);
		}

		// The value is null when nothing was recorded; addTemporaryAttachments filters it out.
		map.put("recordedAudioFeedback", selectedRecording);
		return map;
	}

	private void createIssue(String description) {
		// This must run before getAttachments, otherwise a stale or missing recording path would
		// be sent.
		setSelectedRecording();
		feedbackServiceBinder.getService().createFeedback(description,
				getAttachments());
	}

	private void addTemporaryAttachments(
			final ImmutableList.Builder<FeedbackAttachment> builder) {
		for (Map.Entry<String, String> attachment : temporaryAttachments()
				.entrySet()) {
			// Only non-null paths become attachments, so absent images or recordings add nothing.
			if (attachment.getValue() != null) {
				builder.add(FeedbackAttachment.temporary(attachment.getKey(),
						attachment.getValue()));
			}
		}
	}

	private void addPersistentAttachments(
			final ImmutableList.Builder<FeedbackAttachment> builder) {
		for (Map.Entry<String, String> attachment : persistentAttachments()
				.entrySet()) {
			if (attachment.getValue() != null) {
				builder.add(FeedbackAttachment.persistent(attachment.getKey(),
						attachment.getValue()));
			}
		}
	}

	private Iterable<FeedbackAttachment> getAttachments() {
		final ImmutableList.Builder<FeedbackAttachment> builder = ImmutableList
				.builder();
		// Persistent entries come first in the built list, followed by temporary ones.
		addPersistentAttachments(builder);
		addTemporaryAttachments(builder);
		return builder.build();
	}

	private void setSelectedRecording() {
		// Asks the dialog for a finished recording and stores its absolute path, or clears the
		// field so no recording is attached.
		if (audioRecordingDialog.hasRecording()) {
			selectedRecording = audioRecordingDialog.getRecording()
					.getAbsolutePath();
		} else {
			selectedRecording = null;
		}
	}

	private void startAttachment(final Uri uri, final int requesCode) {
		final Intent intent = new Intent(Intent.ACTION_PICK, uri);
		startActivityForResult(intent, requesCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ATTACHMENT_IMAGE:
			if (resultCode == Activity.RESULT_OK) {  
                Uri uri = intent.getData();  
                // "_data" is the MediaStore column holding the file path of the picked item.
                String ImgPath = "_data"; 
                try {
                	String[] proj = { ImgPath };
                	String path2 = getFilePath(uri, proj);
                	Log.d("onActivityResult", "imagePath="+path2);
                	String path3 = ImageUtil.getCompressPathName(path2);
                	Log.d("onActivityResult", "tempPath="+path3);
                	// A null path result means the image could not be used; the user gets a toast
                	// and nothing is added.
                	if(path3==null){
                		int str=ResourceUtil.getStringId(this, "jconnect.droid.invalid_image");
                		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                	}else{
    					selectedImages.add(path3);
    					freshImageButtons();
    				}
				} catch (Exception e) {
					int str=ResourceUtil.getStringId(this, "jconnect.droid.invalid_image");
					Toast.makeText(this, str, Toast.LENGTH_LONG).show();
				}
            }  
			break;
		case ATTACHMENT_AUDIO:
			if (resultCode == Activity.RESULT_OK) {
				selectedAudio = getFilePath(intent.getData(),
						new String[] { "_data" });
			}
			break;
		}
	}

	private String getFilePath(Uri uri, String[] proj) {
		// Reads the first row of the query and returns the column named by proj[0]. The cursor is
		// closed in finally even when reading throws.
		Cursor actualimagecursor = getContentResolver().query(uri, proj, null, null, null);
		try {
			actualimagecursor.moveToFirst();
			return actualimagecursor.getString(actualimagecursor
					.getColumnIndex(proj[0]));
		} finally {
			actualimagecursor.close();
		}
	}

	private void freshImageButtons() {
		// Builds the slot view ids in display order so index i pairs with selectedImages.get(i).
		int[] ids = new int[MAX_IMAGE_COUNT];
		ids[0] = ResourceUtil.getId(this,
				"jconnect.droid.feedbacksend.imageView1");
		ids[1] = ResourceUtil.getId(this,
				"jconnect.droid.feedbacksend.imageView2");
		ids[2] = ResourceUtil.getId(this,
				"jconnect.droid.feedbacksend.imageView3");
		ids[3] = ResourceUtil.getId(this,
				"jconnect.droid.feedbacksend.imageView4");

		ImageView btn = null;
		for (int i = 0; i < MAX_IMAGE_COUNT; i++) {
			btn = (ImageView) findViewById(ids[i]);
			// Slots past the list size get the placeholder frame, which clears thumbnails left
			// over from deleted images.
			if (i < selectedImages.size()) {
				btn.setImageURI(Uri.parse(selectedImages.get(i)));
			} else {
				btn.setImageResource(android.R.drawable.alert_light_frame);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				ResourceUtil.getMenuId(this, "jconnect_feedback_attach"), menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the service binder created in onCreate, which also runs after the early finish
		// on a configuration error.
		feedbackServiceBinder.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The binder is created and the buttons are wired before the configuration check, so they
		// exist even when the activity then finishes with an error.
		JmcInit.start(this);
		setContentView(ResourceUtil.getLayoutId(
				this, "jconnect_droid_feedback_send"));
		baseConfig = new BaseConfigX(this);
		feedbackServiceBinder = new RemoteFeedbackServiceBinder(this);
		feedbackServiceBinder.init();
		initSubmitButton();
		initRecordingDialog();
		if (baseConfig.hasError()) {
			Toast.makeText(getApplicationContext(), baseConfig.getError(),
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			initQuestionText();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The attach-image menu item mirrors the image button, with the same cap and the same hint
		// when the limit is reached.
		if (item.getItemId() == ResourceUtil.getId(this,
				"jconnect.droid.attach_image")) {
			if (selectedImages.size() < MAX_IMAGE_COUNT) {
				startAttachment(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						ATTACHMENT_IMAGE);
			}else{
				Toast.makeText(
						FeedbackSendActivity.this,
						ResourceUtil.getStringId(FeedbackSendActivity.this, "jconnect.droid.upload_image_tips"),
						Toast.LENGTH_LONG).show();
			}
		}
		// Calls the superclass handler for every item, including the one handled above.
		return super.onOptionsItemSelected(item);
	}

}
