/*
 * Builds and shows a dialog holding the native ad the controller has stored, preferring a content
 * ad over an app install ad. The chosen ad layout is inflated, its headline, call-to-action and
 * first image are copied into the ad view, and the ad is registered on that view. The close
 * control gets a CancelButtonListener for content ads and a DismissButtonListener for install ads.
 * In every case the config then gets a negative listener that closes the player, dismissOnBack is
 * set, and the dialog is shown; with no stored ad it is shown without an ad layout.
 */
package com.torletro.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.huf4android.ActivateDialog;
import com.torletro.huf4android.CancelButtonListener;
import com.torletro.huf4android.DialogConfig;
import com.torletro.huf4android.DismissButtonListener;
import com.torletro.powerdvd.PDA111031_01.R;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

final class VideoPlayerController$2
	implements Runnable
{
	final VideoPlayerController controller;

	VideoPlayerController$2(VideoPlayerController paramVideoPlayerController)
	{
		this.controller = paramVideoPlayerController;
	}

	@Override
	public final void run()
	{
		DialogConfig config = new DialogConfig(this.controller);		
		// Both ads are read once into locals, so later changes to the controller fields do not
		// affect this dialog.
		NativeContentAd contentAd = this.controller.nativeContentAd;
		NativeAppInstallAd installAd = this.controller.nativeAppInstallAd;
		LayoutInflater inflater = (LayoutInflater)config.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActivateDialog dialog = new ActivateDialog(config.context, config);

		if (contentAd!=null) 
		{
			View nativeAdView = inflater.inflate(R.layout.google_native_content_ad_dialog, null);

			if(nativeAdView != null)
			{
				dialog.addContentView(nativeAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.setContentView(nativeAdView);
				NativeContentAdView adView = (NativeContentAdView) nativeAdView.findViewById(R.id.nativeContentAdView);

				if (adView!=null)
				{
					// The child views are registered with the ad view before text is set, because
					// the getters used next return these registrations.
					adView.setHeadlineView(adView.findViewById(R.id.TextViewNativeAds));
					adView.setImageView(adView.findViewById(R.id.ImageViewNativeAds));
					adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

					((TextView)adView.getHeadlineView()).setText(contentAd.getHeadline());
					((TextView)adView.getCallToActionView()).setText(contentAd.getCallToAction());
					adView.getCallToActionView().setVisibility(View.VISIBLE);

					// The content ad shows an image only if one exists, as the install ad does.
					if(contentAd.getImages().size() > 0)
						((ImageView)adView.getImageView()).setImageDrawable(contentAd.getImages().get(0).getDrawable());

					// setNativeAd ties the ad to this view after its asset views are filled.
					adView.setNativeAd(contentAd);
					adView.setVisibility(View.VISIBLE);
				}

				Button btnYes = (Button) nativeAdView.findViewById(R.id.ad_dialog_close);
				if(btnYes != null)
				{
					btnYes.setText(R.string.Close);
					btnYes.setOnClickListener(new CancelButtonListener(config, dialog));  
				}
			}
		} else if (installAd != null)
		{
			// Same binding as the content branch, using the install ad layout and ad view type.
			View nativeAdView = inflater.inflate(R.layout.google_native_install_ad_dialog, null);

			if(nativeAdView != null)
			{
				dialog.addContentView(nativeAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				dialog.setContentView(nativeAdView);
				NativeAppInstallAdView adView =  (NativeAppInstallAdView)nativeAdView.findViewById(R.id.nativeAppInstallAdView);

				if (adView!=null)
				{
					adView.setHeadlineView(adView.findViewById(R.id.TextViewNativeAds));
					adView.setImageView(adView.findViewById(R.id.ImageViewNativeAds));
					adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

					((TextView)adView.getHeadlineView()).setText(installAd.getHeadline());
					((TextView)adView.getCallToActionView()).setText(installAd.getCallToAction());
					adView.getCallToActionView().setVisibility(View.VISIBLE);
					if(installAd.getImages().size() > 0)
						((ImageView)adView.getImageView()).setImageDrawable(installAd.getImages().get(0).getDrawable());

					adView.setNativeAd(installAd);
					adView.setVisibility(View.VISIBLE);
				}

				// Here the close control is read as a TextView, where the content branch reads a
				// Button, and it gets a DismissButtonListener.
				TextView btnNo = (TextView) nativeAdView.findViewById(R.id.ad_dialog_close);
				if(btnNo != null)
				{
					btnNo.setText(R.string.Close);
					btnNo.setOnClickListener(new DismissButtonListener(config, dialog));
				}
			}
		}

		// Set on the shared config after any button listeners were built from it.
		config.negativeListener = new VideoPlayerController$2$1(this);
		dialog.activity = this.controller;
		dialog.dismissOnBack = true;
		dialog.show();			
	}
}
