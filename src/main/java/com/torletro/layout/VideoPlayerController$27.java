/*
 * Builds and shows the resume overlay when run. It finds the overlay inside the controller's
 * player UI view, makes it visible, and wires its back, resume and restart buttons to listeners
 * that call back into the controller. It fills in the resume texts passed to the constructor. When
 * a saved frame image exists in the FrameCapture data folder, it shows that image as a preview.
 * The resume and restart listeners later hide this same overlay, so the overlay view and their
 * buttons are handed to them.
 */
package com.torletro.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;

import java.io.File;

final class VideoPlayerController$27
	implements Runnable
{
	final String val$resumeMinuteTxt;
	final String val$resumeTimeTxt;
	final String val$resumeFrameName;
	final VideoPlayerController controller;

	VideoPlayerController$27(VideoPlayerController controller, String resumeMinuteTxt, String resumeTimeTxt, String resumeFrameName)
	{
		this.controller = controller;
		this.val$resumeMinuteTxt = resumeMinuteTxt;
		this.val$resumeTimeTxt = resumeTimeTxt;
		this.val$resumeFrameName = resumeFrameName;
	}

	public final void run()
	{
		File frameFile;
		View resUmeView;
		// If the layout has no resume overlay, nothing is shown and immersive mode is not
		// reapplied.
		resUmeView = controller.playerUiView.findViewById(R.id.view_resume);
		if (resUmeView != null)
		{
			resUmeView.setVisibility(View.VISIBLE);
			// Touch and click listeners on the overlay itself. The click one does nothing, but
			// registering it makes the overlay clickable.
			resUmeView.setOnTouchListener(new VideoPlayerController$27$1(this));
			resUmeView.setOnClickListener(new VideoPlayerController$27$2(this));
			Button btnResumeTopBack = (Button)resUmeView.findViewById(R.id.resume_top_back_button);
			btnResumeTopBack.setOnClickListener(new VideoPlayerController$27$3(this));
			Button btnResume = (Button)resUmeView.findViewById(R.id.btn_resume);
			btnResume.setOnClickListener(new VideoPlayerController$27$4(this, resUmeView, btnResume));
			Button btnRestart = (Button)resUmeView.findViewById(R.id.btn_restart);
			btnRestart.setOnClickListener(new VideoPlayerController$27$5(this, resUmeView, btnRestart));
			TextView tvResumeInfo = (TextView)resUmeView.findViewById(R.id.resume_textview);
			tvResumeInfo.setText(this.val$resumeMinuteTxt);
			TextView tvFrom = (TextView)resUmeView.findViewById(R.id.resume_position_textview);
			tvFrom.setText(this.controller.getString(R.string.from) + " " + this.val$resumeTimeTxt);
			// The file name comes from MediaUtils applied to the given frame name. It is looked up
			// as a .png under FrameCapture in the app data directory.
			String srcFileName = MediaUtils.buildFrameName(new String[] { this.val$resumeFrameName });
			File dataFolder = new File(MediaUtils.getDataDir(this.controller), "FrameCapture");
			// When the FrameCapture folder is missing, the frame image view keeps whatever
			// visibility it already had.
			if (dataFolder.exists())
			{
				frameFile = new File(dataFolder, srcFileName + ".png");
				Log.d(VideoPlayerController.TAG3, "showResumePage frameFile = " + frameFile);
				if (frameFile.exists())
				{
					Bitmap frameBitmap = BitmapFactory.decodeFile(frameFile.getPath());
					ImageView frameImage = (ImageView)resUmeView.findViewById(R.id.view_resume_frame);
					frameImage.setVisibility(View.VISIBLE);
					frameImage.setImageBitmap(frameBitmap);
				}
				else
				{
					Log.d(VideoPlayerController.TAG3, "showResumePage !frameFile.exists()");
					ImageView imageView = (ImageView)resUmeView.findViewById(R.id.view_resume_frame);
					imageView.setVisibility(View.INVISIBLE);
				}
			}
			// Reapplied after the overlay is shown, so the new visible view does not leave the
			// system bars showing.
			this.controller.applyImmersiveMode();
		}
	}
}
