/*
 * Settings holder for a SimpleDialog.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.DialogInterface;

final public class SimpleDialogBuilder {
    
      String title;
      String message;
      String buttonText;
      String subtitle;
      SimpleDialog dialog;
      DialogInterface.OnClickListener positiveListener;
      Context context;
      
      public SimpleDialogBuilder(Context context) {
            // Text fields start empty rather than null; dialog stays null until a built dialog is
            // stored for the click listener.
            title = "";
            message = "";
            buttonText = "";
            subtitle = "";
            dialog = null;
            
            this.context = context;
      }
}
