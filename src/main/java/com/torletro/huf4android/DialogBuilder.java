/*
 * Public holder for a CustomDialog's context, negative listener and ad object, filled in field by
 * field.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

final public class DialogBuilder {
      public DialogInterface.OnClickListener negativeListener;
      public Context context;
      public com.facebook.ads.b ad;
      
      public DialogBuilder(Context context) {
        this.context = context;
    }
}
