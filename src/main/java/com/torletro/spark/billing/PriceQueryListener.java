/*
 * Takes a query result through a(h, i) and makes exactly one IAsyncContinue call. It reports error
 * code 1 when result.b() is true or when inventory.a has no entry for
 * InAppPurchaseManager.mSKU_IAP_ID. Otherwise it passes that entry's d field to onResult.
 */
package com.torletro.spark.billing;

import android.util.Log;

import com.b.a.a.a.g;
import com.b.a.a.a.h;
import com.b.a.a.a.i;
import com.b.a.a.a.l;
import com.torletro.async.IAsyncContinue;

public final class PriceQueryListener  implements g
{
	final InAppPurchaseManager manager;
	final IAsyncContinue callback;
	
	public PriceQueryListener(InAppPurchaseManager manager, IAsyncContinue callback)
	{
		this.manager = manager;
		this.callback = callback;
	}
	
	public final void a(h result, i inventory)
	{
		if (result.b())
		{
			// handle error here
			Log.e(InAppPurchaseManager.TAG, "Cannot get prices: " + result.b);
			callback.onError(1);
		}
		else
		{
			// The SKU is read from the static field when the callback fires, so it holds the value
			// the manager last loaded.
			final String sku = InAppPurchaseManager.mSKU_IAP_ID;
			l details = (l) inventory.a.get(sku);
			if (details != null)
			{
				callback.onResult(details.d);
			}
			else
			{
				// handle error here
				Log.e(InAppPurchaseManager.TAG, "Cannot get prices: no sku");
				callback.onError(1);
			}
		}
	}
}
