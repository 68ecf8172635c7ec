/*
 * Shows notices in an expandable list and controls how the page is left. onCreate registers the
 * activity with App under DialogType.Notice, starts services, fills the list through setupAdapter
 * and applies the preferred background. onDestroy unregisters it and records the notice view time,
 * and onResume clears the notice-item badge. The back key and the top back button both go through
 * closePage, which either opens MainPage or simply finishes.
 */
package com.torletro.huf4android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.torletro.browser.NoticeAdapter;
import com.torletro.network2.NetworkManager;
import com.torletro.i.notice.NoticeRowType;
import com.torletro.i.notice.NoticeViewType;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.MediaUtils;
import com.torletro.util.NoticeUtils;
import com.torletro.wonton.ApplicationPreferences;

// For notice dialog
public class NoticeActivity extends HufHost
{
	private static final String TAG = "NoticeActivity";

	private ExpandableListView noticeList;
	private NoticeAdapter adapter;

	/**
	 * Passed into each NoticeAdapter; a click calls NoticeUtils.dismissNotice and then replaces
	 * the adapter with a new one, so the list is rebuilt.
	 */
	private View.OnClickListener refreshListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DialogType dialogType = DialogType.Notice;
			NoticeUtils.dismissNotice();
			setupAdapter();
		}
	};

	@Override
	protected final int getContentViewId()
	{
		return R.layout.activity_notice;
	}

	@Override
	protected final String getWebPageUrl()
	{
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.bindActivity(DialogType.Notice, this);
		Log.i(TAG, "initNetworkManager");
		App.initServices(this);

		noticeList = (ExpandableListView) findViewById(R.id.noticeExpandableListView);
		setupAdapter();

		findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closePage();
			}
		});

		// Add Background
		int bgResId = -1;
		ApplicationPreferences pref = ApplicationPreferences.getInstance(App.getAppContext());
		if (pref != null)
			bgResId = pref.getBackgroundID();
		View bg = findViewById(R.id.layoutNoticeBg);
		View bgMask = findViewById(R.id.layoutNoticeBgMask);
		// The background is applied only when preferences exist and give a positive resource id,
		// and only if both views are in the layout; otherwise the layout defaults stay.
		if (bg != null && bgMask != null && bgResId > 0)
		{
			bgMask.setVisibility(View.VISIBLE);
			bg.setBackgroundResource(bgResId);
		}
    }

	@Override
	protected final void onHeadsetChanged()
	{
		// Ignore headset changed
	}

	@Override
	protected final void onVolumeChanged()
	{
		// Ignore volume changed
	}

	/**
	 * Builds a fresh adapter on each call instead of refreshing the old one; noticeList must
	 * already be set, so in onCreate this runs after findViewById.
	 */
	final void setupAdapter()
	{
		adapter = new NoticeAdapter(this, refreshListener);
		noticeList.setAdapter(adapter);
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "[onDestroy]");
		App.bindActivity(DialogType.Notice, null);
		NoticeUtils.setNoticeTime(NoticeViewType.NoticeView);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "[onResume]");
		super.onResume();
		NetworkManager eventSource = App.getServices();
		if (eventSource != null)
			eventSource.eventSource.clearBadge(NoticeRowType.NoticeItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		boolean handle = false;
		// Back is consumed and tracked on its first press so that onKeyUp can tell a completed
		// press from a canceled or repeated one.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0)
		{
			keyEvent.startTracking();
			handle = true;
		}
		else handle = super.onKeyDown(keyCode, keyEvent);
		return handle;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		// The page closes only when no fragment is on the back stack; otherwise the default key-up
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0 && keyEvent.isTracking() && !keyEvent.isCanceled())
		{
			return closePage();
		}
		else
		{
			return super.onKeyUp(keyCode, keyEvent);
		}
	}

	final boolean closePage()
	{
		// backToMainpage
		boolean clickBackKey = true;
		// Example: started with the extra previousActivity = "settingPage", clickBackKey becomes
		// false and the activity just finishes. Without that extra, a new MainPage is started
		// unless MediaUtils reports it is already active.
		if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("previousActivity"))
		{
			if (getIntent().getExtras().getString("previousActivity").equals("settingPage"))
			{
				clickBackKey = false;
			}
		}
		if (clickBackKey && MediaUtils.isMainPageActive(this))
			clickBackKey = false;
		if (clickBackKey)
		{
			Intent intent = new Intent(getApplicationContext(), MainPage.class);
			startActivity(intent);
			finish();
		}
		else
		{
			NoticeActivity.this.finish();
        }
        // Both branches report the event as handled, so onKeyUp returns true whenever it closes
        // the page.
        return true;
    }
}
