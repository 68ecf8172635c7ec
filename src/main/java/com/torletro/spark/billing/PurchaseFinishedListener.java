/*
 * Ends a purchase flow by updating the DTS and ad settings on the shared InAppPurchaseManager and
 * making one PurchaseCallback call. When result.b() is true, it reports reason 1 and disables DTS.
 * The exception is code 7, which the log names ITEM_ALREADY_OWNED: that code enables DTS, hides
 * ads and reports reason 2. A purchase that passes verifyDeveloperPayload and whose d field equals
 * mSKU_IAP_ID enables DTS, hides ads and calls onSuccess.
 */
package com.torletro.spark.billing;

import android.util.Log;

import com.b.a.a.a.e;
import com.b.a.a.a.h;
import com.b.a.a.a.j;

public final class PurchaseFinishedListener implements e
{
	final InAppPurchaseManager manager;
	final PurchaseCallback callback;
	
	public PurchaseFinishedListener(InAppPurchaseManager manager, PurchaseCallback callback)
	{
		this.manager = manager;
		this.callback = callback;
	}
	
	@Override
	public final void a(h result, j purchase)
	{
		Log.d(InAppPurchaseManager.TAG, "iaplog Purchase finished: " + result + ", purchase: " + purchase);

		// The manager nulls mHelper on its last release() or when setup fails, so returning here
		// leaves the settings untouched and the callback uncalled.
		if (manager.mHelper == null)
		{
			return;
		}

		if (result.b())
		{
			Log.d(InAppPurchaseManager.TAG, "iaplog Error purchasing: " + result);
			if(result.a == 7)
			{
				Log.d(InAppPurchaseManager.TAG, "iaplog Error purchasing: ITEM_ALREADY_OWNED");
				// User has been purchased DTS.
				manager.mSettings.setIsDTSEnable(true);
				//hide ads for purchased user
				manager.iapConfig.setAdMobIsShown(false);
				callback.onFailure(2);
			}else
			{
				Log.d(InAppPurchaseManager.TAG, "iaplog Error purchasing: error " + result.a);
				manager.mSettings.setIsDTSEnable(false);
				callback.onFailure(1);
			}
			return;
		}

		// Verify developer payload
		if (!InAppPurchaseManager.verifyDeveloperPayload(purchase))
		{
			// verifyDeveloperPayload returns false only for a null purchase, so this branch runs
			// when no purchase object arrives.
			Log.d(InAppPurchaseManager.TAG, "iaplog Error purchasing. Authenticity verification failed.");
			manager.mSettings.setIsDTSEnable(false);
			callback.onFailure(1);
			return;
		}

		Log.d(InAppPurchaseManager.TAG, "Purchase successful.");
		
		String sku = purchase.d;
		if (InAppPurchaseManager.mSKU_IAP_ID.equals(sku))
		{
			// Successfully purchased DTS codec
			Log.d(InAppPurchaseManager.TAG, "iaplog iaplog Purchase successful sku: " + InAppPurchaseManager.mSKU_IAP_ID);

			manager.mSettings.setIsDTSEnable(true);
			//hide ads for purchased user
			manager.iapConfig.setAdMobIsShown(false);
			callback.onSuccess();
		}
		else
		{
			// A purchase of any other SKU changes no setting and calls neither callback method, so
			// the caller gets no reply.
			Log.d(InAppPurchaseManager.TAG, "iaplog Sku doesn't match: " + sku);
		}
		return;
	}
}
