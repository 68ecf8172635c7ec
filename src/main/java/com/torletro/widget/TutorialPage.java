/*
 * Shows one-time tutorial overlays by inflating a layout chosen by page id and adding it full-size
 * to a parent view group. ApplicationPreferences records which pages have been shown. create and
 * show return early for a page already marked, and dismiss marks the page, removes its view and
 * clears the stored context, parent and view. Touching an overlay dismisses it. showVrFullTutorial
 * works separately: it adds an animated overlay and removes it after a fixed delay through a
 * timer.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.wonton.ApplicationPreferences;

import java.util.HashMap;
import java.util.Timer;

public class TutorialPage {

    private static final String TAG = TutorialPage.class.getSimpleName();
    
    /**
     * Maps page ids to layout resource ids. An id missing from this map makes inflateView throw
     * when it unboxes the null lookup result.
     */
    private static HashMap LAYOUTS = new HashMap();
    
    static {
        LAYOUTS.put("Browse_Tutorial", R.layout.view_tutorial);
        LAYOUTS.put("Video_Gesture_Tutorial", R.layout.view_video_gesture_tutorial);
        // add another mapping below to initialize a new page
    }

    private Context  context = null;
    private ViewGroup  parent  = null;
    private View  view     = null;
    private String pageId   = null;
    
    private TutorialPage(String pageId, Context context, ViewGroup parent, View view) {
        this.pageId = pageId;
        this.context = context;
        this.parent = parent;
        this.view = view;
    }
    
    public final void dismiss() {
        // The page is marked as shown before its view is removed, so later create or show calls
        // for this id return early.
        ApplicationPreferences.getInstance(context).setTutorialPageIsShown(pageId, true);
        
        if ((parent != null) && (view != null)) {
            // Removal happens only while the view is still a child of parent.
            if (parent.indexOfChild(view) >= 0) {
                parent.removeView(view);
            }
        }
        
        context = null;
        parent = null;
        view = null;
    }

    /**
     * Uses the context kept by this page, so calling it after dismiss passes a null context to
     * ApplicationPreferences.
     */
    public final void show(String pageId, ViewGroup parent) {
        if (ApplicationPreferences.getInstance(context).isTutorialPageShown(pageId)) {
            return;
        }
        
        // An earlier overlay still attached to the old parent is removed, and its touch listener
        // is cleared, before the new one is inflated.
        if ((this.parent != null) && (view != null)) {
            if (this.parent.indexOfChild(view) >= 0) {
                this.parent.removeView(view);
                this.view.setOnTouchListener(null);
            }
        }
        
        this.parent = parent;
        // With a null parent no new view is inflated, and the view field keeps its previous value.
        if (this.parent != null) {
            view = inflateView(pageId, context, this.parent);
            view.setOnTouchListener(new DismissTouchListener(this));
            view.setOnClickListener(new PageClickListener(this));
        }
    }
    
    private static View inflateView(String pageId, Context context, ViewGroup parent) {
        android.view.View view = View.inflate(context, (Integer)LAYOUTS.get(pageId), null);
        // -1 for both width and height is MATCH_PARENT, so the overlay fills the parent.
        parent.addView(view, -1, -1);
        return view;
    }

    public static TutorialPage create(String pageId, Context context, ViewGroup parent) {
        if ((context == null) || (parent == null)) {
            return null;
        }

        // Locking on parent keeps the shown-check and the addView together for any other callers
        // that synchronize on the same parent.
        synchronized (parent) {
            if (ApplicationPreferences.getInstance(context).isTutorialPageShown(pageId)) {
                return null;
            }
    
            View view = inflateView(pageId, context, parent);
            TutorialPage page = new TutorialPage(pageId, context, parent, view);
            view.setOnTouchListener(new CreateDismissTouchListener(page));
            view.setOnClickListener(new CreateClickListener());
            return new TutorialPage(pageId, context, parent, view);
        }
    }
    
    public static boolean showVrFullTutorial(final Activity activity, final ViewGroup container) {
        boolean result = false;
        
        if ((activity != null) && (container != null)) {
            final LayoutInflater  inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Inflating with attachToRoot false applies the container's layout params; the addView
            // below then attaches the view once.
            View view = inflater.inflate(R.layout.view_vr_full_tutorial, container, false);
            container.addView(view);
            
            result = true;
            
            ImageView imgPhoneTilt = (ImageView) view.findViewById(R.id.img_phone_tilt);
            
            imgPhoneTilt.clearAnimation();
            // Calling stop before start makes the frame animation run again from its beginning
            // even if it was already running.
            AnimationDrawable anim = (AnimationDrawable) imgPhoneTilt.getBackground();
            anim.stop();
            anim.start();
            
            // remove the page after 2.5 seconds
            final long animTimeout = 2500L;
            // The Timer fires on its own thread, so RemoveViewTask posts the removal back to the
            // activity's UI thread.
            new Timer().schedule(new RemoveViewTask(activity, container, view), animTimeout);
        } else {
            Log.d(TAG, "updateVRFullTutorialPage() skip!! null argument");
        }
        
        // True only when both arguments were non-null and the overlay was added.
        return result;
    }
}
