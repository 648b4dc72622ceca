/*
 * Plays one video with standard media controls, taking the source from the launching intent's
 * videoPath extra; it is treated as a URI when the isUrl extra is true, otherwise as a file path.
 * The back row finishes the activity.
 */
package com.belvaren.zscj.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.belvaren.zscj.R;

public class ShowVideo extends MyBaseActivity {

	private LinearLayout mLastButton;
	private VideoView mVideoView;
	private MediaController mMediaController;
	private String mDataPath;
	private boolean mIsUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video);

		mLastButton = (LinearLayout) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowVideo.this.finish();
			}
		});

		if (null != getIntent()) {
			mDataPath = getIntent().getStringExtra("videoPath");
			mIsUrl = getIntent().getBooleanExtra("isUrl", false);
		}

		mMediaController = new MediaController(this);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoView.setMediaController(mMediaController);

		// isUrl defaults to false, so a launcher that omits it gets the path branch;
		// StudyDetailInfo passes true with a full server URL.
		if (mIsUrl) {
			mVideoView.setVideoURI(Uri.parse(mDataPath));
		} else {
			mVideoView.setVideoPath(mDataPath);
		}
		mVideoView.setFocusable(true);
		mVideoView.start();
	}

}
