/*
 * Controller for the cloud settings page. It shows three toggles (auto-upload photos, auto-upload
 * videos, mobile data), stored per user in CloudPreferences, and a sign-in/sign-out button with
 * the account email. The constructor acquires a CloudManager and keeps it in a field until
 * release(). activate() binds the toggles and then updates the account area once the sign-in check
 * answers. Each toggle click saves its preference and starts, stops, pauses or resumes transfers.
 * Several methods acquire a short-lived CloudManager only to read the user id, then release it at
 * once.
 */
package com.torletro.layout;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.network2.ResultCallback2;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.upload.AutoUploader;
import com.torletro.spark.upload.StartMode;
import com.torletro.spark.upload.UploadManager;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.CloudPreferences;
import com.torletro.widget.DialogBridge;

public class CloudSettingLayout extends BaseController {

	private CloudPreferences	settings;
	private static final String	TAG	= CloudSettingLayout.class.getSimpleName();

	public CloudSettingLayout(HufHost host) {
		super(host, PageType.CloudSetting);
		settings = CloudPreferences.getInstance(host);
		// This field is used by the sign-in callbacks, sign-out and refreshToggles. It must stay
		// set until release().
		cloudManager = CloudManager.acquire(host);

		// When already signed in, refreshToggles sends each stored value back through
		// setToggleState. That saves it again and reruns its transfer actions for the current
		// user.
		cloudManager.checkSignedIn(true, new ResultCallback2() {
			@Override
			public void onFailure(Object userData) {
			}

			@Override
			public void onSuccess(Object userData) {
				refreshToggles();
			}
		});
	}

	@Override
	public void release() {
		super.release();
		// The field is cleared after release. setToggleState then skips its sign-in checks, but
		// still saves the preference.
		if (cloudManager != null) {
			cloudManager.release();
			cloudManager = null;
		}
	}

	@Override
	public int getBGDrawable() {
		ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
		// -1 means the preferences are unavailable or hold no chosen background. In that case the
		// default drawable is returned.
		int rtnResId = (pref != null) ? pref.getBackgroundID() : -1;
		return (rtnResId == -1) ? R.drawable.medialocation_bg : rtnResId;
	}

	@Override
	public void activate() {
		// This local shadows the field. It is acquired and released only to read the user id.
		CloudManager cloudManager = CloudManager.acquire(mHufHost);
		int userId = cloudManager.getUserId();
		cloudManager.release();
		// Initial states come straight from preferences. bindToggle sets only the selection and
		// the label, so no transfer starts or stops here.
		bindToggle(R.id.AutoUploadPhotosEnable, R.id.textViewAutoUploadPhotosResult, settings.isAutoUploadPhotos(userId));
		bindToggle(R.id.AutoUploadVideosEnable, R.id.textViewAutoUploadVideosResult, settings.isAutoUploadVideos(userId));
		bindToggle(R.id.Use3GDataEnable, R.id.textViewUse3GDataResult, settings.isUse3GDataPlan(userId));

		getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				exitPage();
			}
		});

		// The button label, the click action and the email all wait on this asynchronous check.
		// refreshAccount posts its view changes through HufHost.runOnUiThread, so views are
		// touched on the UI thread whichever thread the callback arrives on.
		this.cloudManager.checkSignedIn(true, new ResultCallback2() {
			@Override
			public void onFailure(Object userData) {
				refreshAccount(false);
			}

			@Override
			public void onSuccess(Object userData) {
				refreshAccount(true);
			}

			private void refreshAccount(final boolean signedIn) {
				HufHost.runOnUiThread(mHufHost, new Runnable() {
					@Override
					public void run() {
						final Resources resources = mHufHost.getResources();
						final Button signButton = (Button) getRootView().findViewById(R.id.buttonSign);
						final String signInMessage = resources.getString(R.string.SignIn);
						final String signOutMessage = resources.getString(R.string.SignOut);
						if (signedIn) {
							signButton.setText(signOutMessage);
						} else {
							signButton.setText(signInMessage);
						}
						signButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Button button = (Button) v;
								// The button's text is its state. If it shows the sign-out string,
								// a click asks to sign out; otherwise a click starts sign-in.
								if (button.getText().toString().equals(signOutMessage)) {

									// The cast assumes the interface registered under that name is
									// a DialogBridge.
									final DialogBridge dialog = (DialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
									dialog.showBlockDialog(resources.getString(R.string.PowerDVD_Android), resources.getString(R.string.Confirm_sign_out), resources.getString(R.string.OK), new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.hideDialog();
											// Both outcomes run stopTransfers, so transfers stop
											// whether sign-out succeeds or fails.
											CloudSettingLayout.this.cloudManager.signOut(new ResultCallback2() {
												@Override
												public void onFailure(Object userData) {
													stopTransfers();
												}

												@Override
												public void onSuccess(Object userData) {
													stopTransfers();
												}

												// Nothing happens when the host or the layout
												// manager is null. Otherwise it pops a view and
												// cancels finished manual and automatic downloads.
												// It then releases the DownloadManager instance,
												// stops both auto-uploads and cancels manual and
												// automatic uploads.
												private void stopTransfers() {
													if (mHufHost != null) {
														LayoutManager lm = getLayoutManager();
														if (lm != null) {
															lm.popView(null);

															DownloadManager download = DownloadManager.getInstance();
															if (download != null) {
																download.cancelFinished(DownloadMode.MANUAL);
																download.cancelFinished(DownloadMode.AUTO);
																download.release();
															}

															AutoUploader autoUploader = AutoUploader.getInstance(mHufHost);
															if (autoUploader != null) {
																autoUploader.stopPhotoUpload();
																autoUploader.stopVideoUpload();
															}

															UploadManager upload = UploadManager.getInstance(mHufHost);
															if (upload != null) {
																upload.cancelUploads(StartMode.MANUAL);
																upload.cancelUploads(StartMode.AUTO);
															}
														}
													}
												}

											});
										}
									}, resources.getString(R.string.Cancel), new OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.hideDialog();
										}
									});

								} else {
									CloudSettingLayout.this.cloudManager.signIn(mHufHost);
								}
							}
						});

						TextView tvEmail = (TextView) getRootView().findViewById(R.id.Account_email);
						if (tvEmail != null) {
							if (signedIn) {
								// The email is read from the held field, so it reflects the
								// account that passed the check.
								String sEmail = CloudSettingLayout.this.cloudManager.getAccountName();
								tvEmail.setText(sEmail);
							} else {
								tvEmail.setText(resources.getString(R.string.not_sign_in));
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void postConfigChanged() {
	}

	/**
	 * Sets the initial selection and the Enable/Disable label without side effects. A click flips
	 * the selection and calls setToggleState with the new value, which saves it and acts on it.
	 * Only after that are the label and the selection updated. For example, an unselected button
	 * becomes true, is saved as enabled and then shows the Enable string.
	 */
	private void bindToggle(final int id, final int textViewId, boolean enable) {
		Button btn = (Button) getRootView().findViewById(id);
		btn.setSelected(enable);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// update user text
				boolean isSelected = !((Button) v).isSelected();
				// The button is looked up by id again rather than taken from v. Both refer to the
				// same view.
				Button button = (Button) getRootView().findViewById(id);
				TextView text = (TextView) getRootView().findViewById(textViewId);
				setToggleState(id, isSelected);
				text.setText(isSelected ? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(R.string.Disable));
				button.setSelected(isSelected);
			}
		});
		((TextView) getRootView().findViewById(textViewId)).setText(enable ? mHufHost.getResources().getString(R.string.Enable) : mHufHost.getResources().getString(
				R.string.Disable));
	}

	/**
	 * Needs the cloudManager field to be set. Each value goes through setToggleState, so saved
	 * settings are applied again with their transfer effects.
	 */
	protected final void refreshToggles() {
		final int userId = cloudManager.getUserId();
		setToggleState(R.id.Use3GDataEnable, settings.isUse3GDataPlan(userId));
		setToggleState(R.id.AutoUploadPhotosEnable, settings.isAutoUploadPhotos(userId));
		setToggleState(R.id.AutoUploadVideosEnable, settings.isAutoUploadVideos(userId));
	}

	CloudManager	cloudManager;

	/**
	 * Nothing happens, not even saving, when AutoUploader.getInstance returns null. For the photo
	 * and video toggles, the value is saved first. A sign-in check then starts the uploader only
	 * if signed in and enabled, and stops it in every other case. For example, enable=true with a
	 * failed check still stops uploads.
	 */
	final void setToggleState(final int id, final boolean enable) {
		final AutoUploader autoUploader = AutoUploader.getInstance(mHufHost);
		if (autoUploader != null) {
			DownloadManager downloadManager;
			// This separate CloudManager only supplies the user id and is independent of the
			// field.
			final CloudManager cloudManager = CloudManager.acquire(mHufHost);
			final int userId = cloudManager.getUserId();
			cloudManager.release();
			switch (id) {
				case R.id.AutoUploadPhotosEnable:
					settings.setAutoUploadPhotos(userId, enable);
					if (autoUploader != null) {
						if (this.cloudManager != null) {
							this.cloudManager.checkSignedIn(true, new ResultCallback2() {
								@Override
								public void onFailure(Object userData) {
									updatePhotoUpload(false);
								}

								@Override
								public void onSuccess(Object userData) {
									updatePhotoUpload(enable);
								}

								private void updatePhotoUpload(boolean enable) {
									if (enable) {
										autoUploader.startPhotoUpload();
									} else {
										autoUploader.stopPhotoUpload();
									}
								}
							});
						}
					}
					break;
				case R.id.AutoUploadVideosEnable:
					settings.setAutoUploadVideos(userId, enable);
					if (autoUploader != null) {
						if (this.cloudManager != null) {
							this.cloudManager.checkSignedIn(true, new ResultCallback2() {
								@Override
								public void onFailure(Object userData) {
									updateVideoUpload(false);
								}

								@Override
								public void onSuccess(Object userData) {
									updateVideoUpload(enable);
								}

								private void updateVideoUpload(boolean enable) {
									if (enable) {
										autoUploader.startVideoUpload();
									} else {
										autoUploader.stopVideoUpload();
									}
								}
							});
						}
					}
					break;
				case R.id.Use3GDataEnable:
					settings.setUse3GDataPlan(userId, enable);
					// Enabling mobile data resumes automatic downloads and automatic
					// uploads.
					if (enable) {
						downloadManager = DownloadManager.getInstance();
						downloadManager.resume(DownloadMode.AUTO);
						// Each DownloadManager.getInstance call is paired with release right after
						// use.
						downloadManager.release();

						UploadManager.getInstance(mHufHost).resumeUploads(StartMode.AUTO);
					} else {
						// When disabled, automatic downloads and uploads are paused only
						// if checkNetWork returns false.
						if (!DisplayUtils.checkNetWork(mHufHost)) {
							downloadManager = DownloadManager.getInstance();
							downloadManager.pause(DownloadMode.AUTO);
							downloadManager.release();

							UploadManager.getInstance(mHufHost).pauseUploads(StartMode.AUTO);
						}
					}
					break;
				// Unknown ids only log. No preference is written.
				default:
					Log.e(TAG, "Unknown switch button type");
			}
		}
	}

}
