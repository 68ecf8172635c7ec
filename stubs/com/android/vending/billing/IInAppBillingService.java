// Stand-in for Google Play's in-app billing service interface (AIDL): only the call the app
// makes. No implementation is present, so no purchase can be started.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;
}
