package com.torletro.spark.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.b.a.a.a.d;
import com.b.a.a.a.d$1;
import com.b.a.a.a.f;
import com.b.a.a.a.g;
import com.b.a.a.a.h;
import com.b.a.a.a.i;
import com.b.a.a.a.j;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reference-counted singleton that sets up in-app billing and tracks whether DTS was purchased.
 */
public class InAppPurchaseManager
{
	/** The logger tag of this class */
	public static final String TAG = InAppPurchaseManager.class.getSimpleName();
	
	
	/**
	 * This is static and is overwritten by each new instance. PriceQueryListener and
	 * PurchaseFinishedListener read it.
	 */
	public static String mSKU_IAP_ID = "";

	/** The only one instance of InAppPurchaseManager */
	private static InAppPurchaseManager mInstance = null;

	/** The reference count of InAppPurchaseManager */
	private static AtomicInteger mRefCount = new AtomicInteger(0);

	public d mHelper = null;

	VideoPositionPreferences mSettings = null;

	ApplicationPreferences iapConfig = null;
	
	/**
	 * Starts at 0. The setup listener sets it to 3 only when setup fails with response 3 or 5.
	 */
	public int setupState = 0;

	/**
	 * Singleton Pattern, the construct method is private to prohibit the new of
	 * instance
	 */
	private InAppPurchaseManager(Activity activity) 
	{
		mSettings = VideoPositionPreferences.getInstance(activity);
		iapConfig = ApplicationPreferences.getInstance(activity);
		mSKU_IAP_ID = iapConfig.getIAPID();
		
		Log.i(TAG, "mSKU_IAP_ID is " + mSKU_IAP_ID);
		// queryListener is a field initializer, so it is already assigned when setUp runs.
		// mSettings and iapConfig are loaded first because the listeners use them.
		setUp();
	}

	/**
	 * Get the instance of {@link InAppPurchaseManager} and increase the
	 * reference count
	 * 
	 * @return InAppPurchaseManager the instance of {@link InAppPurchaseManager}
	 */
	public static synchronized InAppPurchaseManager getInstance(Activity activity) 
	{
		// If this is the first request
		if (mInstance == null) 
		{
			// Create instance and bind to service
			mInstance = new InAppPurchaseManager(activity);
		}

		// Increase the reference count
		mRefCount.incrementAndGet();

		// The activity is used only on the first call. Each call must be matched by one release().
		return mInstance;
	}

	/**
	 * This routine setups the IAP
	 */
	public final void setUp()
	{
		final String key = App.getResString(R.string.KEY_IN_APP_PURCHASE);
		// If base64Decode returns null, xor throws NullPointerException here and no helper is
		// created.
		final byte[] obfuscate = CipherUtil.xor(CipherUtil.base64Decode(key), "XOR_KEY_PLACEHOLDER".getBytes());
			
		mHelper = new d(App.getAppContext(), new String(obfuscate));
		if(mHelper != null)
		{
			final d helper = mHelper;
			final f OnIabSetupFinishedListener = new f()
	        {
	            public final void a(h result)
	            {
	                Log.d(TAG, "Setup finished.");

	                // Any failure nulls mHelper, so queryListener, PurchaseFinishedListener and
	                // handleActivityResult skip billing afterwards.
	                if (!result.a())
	                {
	                    // Oh noes, there was a problem.
						Log.d(TAG, "Setup finished with problem. result = " + result);

						int response = result.a;
						// Billing unavailable (3) or developer error (5)
						if ((3 == response)
							|| (5 == response))
						{
							setupState = 3;
						}

	                    // Disabled the in-app purchase option.
	                    mHelper = null;
	                }
	                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	                else if (mHelper != null)
	                {
	                    Log.d(TAG, "Setup successful. Querying inventory.");
	                    try
	                    {
	                        // An IllegalStateException is only logged, and the inventory query is
	                        // not retried.
	                        mHelper.a(null, queryListener);
	                    }
	                    catch (IllegalStateException ex)
	                    {
	                    	Log.d(TAG, "iaplog queryInventory Exception: e = " + ex);
	                    }
	                }
	            }
	        };
	        
			helper.a();
			if (helper.c)
			{
				throw new IllegalStateException("IAB helper is already set up.");
			}
			helper.c("Starting in-app billing setup.");
			helper.j = new d$1(helper, OnIabSetupFinishedListener);
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// setPackage makes the intent explicit, so only the Play Store's billing service can
			// match. Newer Android versions require an explicit intent for bindService.
			intent.setPackage("com.android.vending");
			List<ResolveInfo> services = helper.h.getPackageManager().queryIntentServices(intent, 0);
			if (services != null && !services.isEmpty())
			{
				// Bind with BIND_AUTO_CREATE
				helper.h.bindService(intent, helper.j, 1);
			}
			else
			{
				// With no matching service, the listener runs synchronously with response 3. This
				// sets setupState to 3 and clears mHelper before setUp returns.
				OnIabSetupFinishedListener.a(new h(3, "Billing service unavailable on device."));
			}
		}
	}

	/**
	 * Release the instance of {@link InAppPurchaseManager} and decrease the
	 * reference count. If the reference count is zero, unbind service and these
	 * members will be reset.
	 */
	public final synchronized void release()
	{
		// Decrement first. Only the release that brings the count to zero or below tears down.
		final int refCount = mRefCount.decrementAndGet();
		// If this is the last release
		if (refCount <= 0)
		{
			// Reset the reference count
			if (refCount < 0)
			{
				Log.w(TAG, "Warning, reference count is less than zero.");
				mRefCount.set(0);
			}

			if (mHelper != null)
			{
				final d helper = mHelper;
				helper.c("Disposing.");
				helper.c = false;
				if (helper.j != null)
				{
					helper.c("Unbinding from service.");
					if (helper.h != null)
					{
						// Unbinding must come before the fields below are nulled, since it reads
						// them.
						helper.h.unbindService(helper.j);
					}
				}
				helper.d = true;
				helper.h = null;
				helper.j = null;
				helper.i = null;
				helper.n = null;
				mHelper = null;
			}
			mSettings = null;

			// Clearing mInstance makes the next getInstance build a new manager and run setUp
			// again.
			mInstance = null;
		}
	}

	/**
	 * This routine handles the purchase result
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true if the helper handled the result
	 */
	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		boolean isSuccess = false;
		// Pass on the activity result to the helper for handling
		try
		{
            // Returns false when there is no helper or it throws IllegalStateException. The
            // exception is dropped.
            if (mHelper != null && mHelper.a(requestCode, resultCode, data))
            {
            	isSuccess = true;
            }
		}
		catch (IllegalStateException ex) 
		{
		}
		return isSuccess;
	}

	/**
	 * Verifies the developer payload of a purchase.
	 * 
	 * @param p
	 * @return boolean true if p is not null
	 */
	static boolean verifyDeveloperPayload(j p) 
	{
		if (p == null) 
		{
			// Indicate this is invalid purchase.
			return false;
		}

		final String payload = p.g;
		Log.d(TAG, "[verifyDeveloperPayload] payload = " + payload);

		return true;
	}

	/** The queryListener for query only */
	g queryListener = new g()
	{
		public final void a(h result, i inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
			{
				return;
			}

			// Is it a failure?
			if (result.b())
			{
				Log.d(TAG, "Failed to query inventory: " + result);
			}
			else
			{
				Log.d(TAG, "iaplog Query inventory was successful.");

				/*
				 * Check for items we own. Notice that for each purchase, we check the developer payload to see if it's correct!
				 */
				final String sku = mSKU_IAP_ID;
				// Check if DTS purchased
				j dtsPurchase = (j) inventory.b.get(sku);
				// When all three checks say disabled, mSettings is left as it was, neither set nor
				// cleared.
				if (App.getResInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) == 0 && !App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER) && !iapConfig.isEnableDTSIAP())
				{
					Log.d(TAG, "iaplog DTS purchase is disabled.");
				}
				else if (dtsPurchase != null && verifyDeveloperPayload(dtsPurchase))
				{
					// User has DTS
					Log.d(TAG, "iaplog DTS was purchased");
					mSettings.setIsDTSEnable(true);
					//hide ads for purchased user
					iapConfig.setAdMobIsShown(false);
				}
				else
				{
					// User hasn't DTS
					Log.d(TAG, "iaplog DTS wasn't purchased");
					// A missing purchase only clears the DTS flag. The ad setting is left
					// unchanged.
					mSettings.setIsDTSEnable(false);
				}
			}
		}
	};
	
}
