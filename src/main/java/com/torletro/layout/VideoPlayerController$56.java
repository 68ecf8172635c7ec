/*
 * Builds and shows a dialog that presents the controller's Facebook native ad. It inflates a
 * layout, binds the ad to the media view, text and action button, and adds an AdChoices view to
 * its container when one is not already there. It then passes the whole view to the ad and wires a
 * close button. A negative listener that closes the player is set on the builder, and the dialog
 * is shown as dismissable with the controller as its activity.
 */
package com.torletro.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.CustomDialog;
import com.torletro.huf4android.DialogBuilder;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.FbNativeAdManager;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

final class VideoPlayerController$56
    implements Runnable
{

    final VideoPlayerController controller;

    VideoPlayerController$56(VideoPlayerController videoplayercontroller)
    {
        controller = videoplayercontroller;
    }

    public final void run()
    {
        DialogBuilder dialogbuilder = new DialogBuilder(controller);
        NativeAd nativeAd = controller.facebookNativeAd;
        // getSystemService with "layout_inflater" returns the platform LayoutInflater for the
        // builder's context.
        LayoutInflater layoutinflater = (LayoutInflater)dialogbuilder.context.getSystemService("layout_inflater");
        CustomDialog customdialog = new CustomDialog(dialogbuilder.context, dialogbuilder);
        // A null root parent means the view gets no parent layout params, so explicit MATCH_PARENT
        // params are passed when it is added.
        View customView = layoutinflater.inflate(R.layout.native_ad_dialog, null);
        if (customView != null)
        {
            customdialog.addContentView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            customdialog.setContentView(customView);
            MediaView mediaview = (MediaView)customView.findViewById(R.id.ImageViewNativeAds);
            TextView textView = (TextView)customView.findViewById(R.id.TextViewNativeAds);
            Button nativeAdCallToAction = (Button)customView.findViewById(R.id.native_ad_call_to_action);
            View adChoice = customView.findViewById(R.id.AdChoice);
            nativeAdCallToAction.setText(nativeAd.j());
            nativeAdCallToAction.setVisibility(View.VISIBLE);
            textView.setText(nativeAd.h());
            mediaview.setNativeAd(nativeAd);
            // With autoplay on, the media view starts video content without waiting for a tap.
            mediaview.setAutoplay(true);
            // An AdChoices view is created only when the builder holds none or the one it holds is
            // not already a child of the container, so the container never gets it twice.
            if (dialogbuilder.ad == null || ((RelativeLayout)adChoice).indexOfChild(dialogbuilder.ad) == -1)
            {
                dialogbuilder.ad = new AdChoicesView(dialogbuilder.context, nativeAd);
                RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)dialogbuilder.ad.getLayoutParams();
                // Pins the marker to the top-right corner.
                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dialogbuilder.ad.setLayoutParams(layoutparams);
                ((RelativeLayout)adChoice).addView(dialogbuilder.ad);
            }
            customView.setVisibility(View.VISIBLE);
            nativeAd.a(customView);
            FbNativeAdManager.getInstance().invalidate(nativeAd.c);
            Button closebutton = (Button)customView.findViewById(R.id.ad_dialog_close);
            if (closebutton != null)
            {
                closebutton.setText(R.string.Close);
                // The close button, when the layout has one, gets the builder's listener bound to
                // this dialog.
                closebutton.setOnClickListener(new com.torletro.huf4android.DialogBuilder$1(dialogbuilder, customdialog));
            }
        }
        // These settings run whether or not inflation produced a view, so the dialog is shown in
        // either case.
        dialogbuilder.negativeListener = new VideoPlayerController$56$1(this);
        customdialog.activity = controller;
        customdialog.canDismiss = true;
        customdialog.show();
    }
}
