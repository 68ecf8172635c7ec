/*
 * Assembles a popup InputDialog from the dialog_popup layout, filling title, message and optional
 * HTML link text. build inflates a fresh layout each time and keeps it in rootView, and the button
 * methods add views into that layout's layoutButtons container, so buttons must be added after
 * build and go to the most recently built dialog. Setters return the builder for chaining.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_01.R;

public final class PopupDialogBuilder 
{
    private View rootView = null;
    
    public String title;
    
    private String message;
    private Boolean messageRed;
    
    private String link;
    
    public final PopupDialogBuilder setMessage(String msg, Boolean red)
    {
        this.message = msg;
        this.messageRed = red;
        
        return this;
    }
    
    /**
     * evenlyLayout picks the weighted, margined form so buttons share the row width.
     */
    public final PopupDialogBuilder addButton(View v, boolean evenlyLayout)
    {
        return evenlyLayout?appendButtonWithMargin(v):appendButton(v);
    }
    
    public final PopupDialogBuilder appendButton(View v)
    {
    	final LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.layoutButtons);
    	layout.addView(v);
    	
    	return this;
    }
    
    public final PopupDialogBuilder appendButtonWithMargin(View v)
    {
        // Weight 1.0 lets buttons split the spare row width equally; horizontal margins copy the
        // container's left padding, so a padding of 8 px gives 8 px on each side of every button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
                );
        
        LinearLayout buttonsLayout = (LinearLayout)rootView.findViewById(R.id.layoutButtons);
        
        final int margin = buttonsLayout.getPaddingLeft();
        params.setMargins(margin, 0, margin, 0);
        buttonsLayout.addView(v, params);
        
        return this;
    }
    

    public final InputDialog build(HufHost host)
    {
        // A null host yields no dialog.
        if(host == null)
            return null;
        
        LayoutInflater layoutInflater = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        InputDialog dialog = new InputDialog(host);
        this.rootView = layoutInflater.inflate(R.layout.dialog_popup, null);

        dialog.addContentView(this.rootView, 
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        
        dialog.setContentView(this.rootView);
        
        // Title
        if(this.title != null) {
            TextView tv = (TextView)this.rootView.findViewById(R.id.title);     
            tv.setText(title);
        }
        
        // Message
        if(this.message != null) {
            TextView tv = (TextView)this.rootView.findViewById(R.id.message);     
            tv.setText(message);
            
            // messageRed is unboxed here, so a message must come with a non-null flag.
            if(messageRed)
                tv.setTextColor(Color.RED);
        }
        
        // Link
        if(this.link != null) {
            // The link is rendered from HTML and made tappable through LinkMovementMethod.
            TextView tv = (TextView)this.rootView.findViewById(R.id.messageLink);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(Html.fromHtml(link));
        }
        
        return dialog;
    }
}
