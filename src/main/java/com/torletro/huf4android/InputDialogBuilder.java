/*
 * Settings holder for an InputDialog, filled in field by field after it is built with a context.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

final public class InputDialogBuilder {
      String title;
      int inputType;
      String message;
      String positiveText;
      String negativeText;
      int minLength;
      Context context;
      DialogInterface.OnClickListener positiveListener;
      DialogInterface.OnClickListener negativeListener;
      /**
       * Boxed, so it may be null as well as true or false.
       */
      Boolean cancelable;
      String defaultText;
      
      public InputDialogBuilder(Context context) {
          this.context = context;
    }
}
