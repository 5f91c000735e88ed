package com.atlassian.jconnect.droid.dialog;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the JIRA Mobile Connect library's audio recording dialog, with only what the fork
 * calls: the file a recording is kept in, in the app's temporary folder, and whether one was made.
 */
public class AudioRecordingDialog {
	private final File recording;

	private AudioRecordingDialog(File recording) {
		this.recording = recording;
	}

	public static AudioRecordingDialog forRecordingInTempDir(Context context, String fileName) {
		return new AudioRecordingDialog(new File(context.getCacheDir(), fileName));
	}

	public boolean hasRecording() {
		return recording.isFile() && recording.length() > 0;
	}

	public File getRecording() {
		return recording;
	}
}
