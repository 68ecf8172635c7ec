/*
 * Shows thumbnails in one of two ImageViews found under the host page's root view, and cross-fades
 * between them by switching slots. Each bitmap is decoded from a path or a resource and then
 * passed through scaleBitmap with the stored crop rectangle and rotation before it is shown.
 * crossfadeTo flips currentSlot between 0 and 1 on the UI thread and loads the new bitmap into the
 * newly current view. It then fades the old view out while the new one fades in, and when the
 * fade-out ends it clears the old view, recycles the bitmap kept from the last finished fade and
 * keeps the new one. release drops the activity, host and container references and recycles the
 * kept bitmap.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.BitmapUtil;

/**
 * DualImageSwitcher cross-fades between two ImageViews.
 * 
 *         Synchronization: The constructor initializes fields that are used by
 *         all methods, only during a single-thread period and therefore is not
 *         marked as synchronized.
 */
class DualImageSwitcher
{
    static final String TAG = DualImageSwitcher.class.getSimpleName();
    
    /**
     * Supplies resources, posts work to the UI thread and is passed to the thumbnail scaler;
     * release sets it to null, after which showThumbnail and crossfadeToPath do nothing.
     */
    private Activity activity  = null;
    
    /**
     * Provides the root view in which both ImageViews are looked up on every call, not just once;
     * it is null after release.
     */
    TabPage host = null;
    
    private int ownerId = -1;
    
    private ViewGroup container   = null;
    
    /**
     * Holds the two ImageView ids; currentSlot and previousSlot index this array, so they are
     * always 0, 1 or -1 for none.
     */
    int[] imageViewIds = new int[2];
    
    /**
     * Holds the bitmap from the last finished cross-fade. It is recycled when the next cross-fade
     * finishes or on release, so callers must not keep using a bitmap after handing it over.
     */
    Bitmap        currentBitmap  = null;
    
    /**
     * Stays null until setCropRect runs, and is passed unchanged to the scaler.
     */
    private Rect cropRect        = null;
    
    /**
     * Is passed unchanged to the scaler; nothing in this class assigns it after the initial -1.
     */
    int rotation = -1;
    
    /**
     * Holds the slot now showing, or -1 before the first image. showThumbnail sets it to 0 without
     * toggling, while crossfadeTo flips it.
     */
    int currentSlot = -1;
    /**
     * Holds the slot shown before the last flip; it is -1 on the first cross-fade, in which case
     * there is nothing to fade out.
     */
    int previousSlot = -1;
    
    /**
     * Constructor.
     *
     * @param activity Activity
     * @param host the TabPage hosting myself
     * @param ownerId id of the owner
     * @param containerId ViewGroup Id of the container
     * @param imageViewId1 Id of the first ImageView
     * @param imageViewId2 Id of the second ImageView
     */
    DualImageSwitcher(Activity activity, TabPage host, int ownerId, int containerId, int imageViewId1, int imageViewId2)
    {
        this.activity = activity;
        this.host = host;
        this.ownerId = ownerId;
        // host must be non-null and its root view must already exist, or this line throws.
        this.container = (ViewGroup) this.host.getRootView().findViewById(containerId);
        this.imageViewIds[0] = imageViewId1;
        this.imageViewIds[1] = imageViewId2;
    }
    
    /**
     * Expects at least four values in left, top, right, bottom order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    final void setCropRect(int[] rect)
    {
        this.cropRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
    }
    
    /**
     * Shows a thumbnail at once in the current slot, with no animation and without touching
     * currentBitmap. Because it calls view methods directly, it must be called on the UI thread.
     */
    final synchronized void showThumbnail(String path)
    {
        if(activity != null)
        {
            // The decode is bounded by a maximum size read from an integer resource; if the scaled
            // result is null, nothing is shown.
            Bitmap bitmap =
            scaleBitmap(BitmapUtil.decodeThumbnail(path, activity.getResources().getInteger(
                    R.integer.thumbnail_maximum_size)));
            if(bitmap != null)
            {
                if(host != null)
                {
                    View view = host.getRootView();
                    if(view != null)
                    {
                        // Before any image has been shown, slot 0 is used, so a later cross-fade
                        // flips to slot 1 and fades this one out.
                        if(currentSlot == -1)
                        {
                            currentSlot = 0;
                        }
                        ImageView imageView = (ImageView) view.findViewById(imageViewIds[currentSlot]);
                        if(imageView != null)
                        {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Cross-fades to an image from resource.
     */
    final synchronized void showFromResource(int resId)
    {
        // This path does not check activity, so it must only be called before release.
        crossfadeTo(scaleBitmap(BitmapFactory.decodeResource(activity.getResources(), resId)));
    }
    
    /**
     * Cross-fades to the thumbnail decoded from the given path.
     */
    final synchronized void crossfadeToPath(String path)
    {
        // After release, activity is null and the call returns without decoding anything.
        if(activity != null)
        {
            crossfadeTo(scaleBitmap(BitmapUtil.decodeThumbnail(path, activity.getResources().getInteger(
                    R.integer.thumbnail_maximum_size))));
        }
    }
    
    /**
     * Cross-fades to the given bitmap on the UI thread, using the other image slot.
     */
    private synchronized void crossfadeTo(final Bitmap bitmap)
    {
        // A null bitmap leaves both views and both slots unchanged.
        if(bitmap != null)
        {
            // The runnable runs later on the UI thread, outside this object's lock, so the slot
            // flip and the view changes happen after this method returns.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Log.i(TAG, "setNewBitmap");
                    if(host != null)
                    {
                        View view = host.getRootView();
                        if(view != null)
                        {
                            ImageView currentImageView = null;
                            {
                                previousSlot = currentSlot;
                                // Alternates the slot: from -1, (−1 + 1) % 2 = 0; from 0 it
                                // becomes 1; from 1, (1 + 1) % 2 = 0.
                                currentSlot = (currentSlot + 1) % 2;
                                if(currentSlot != -1)
                                {
                                    currentImageView = (ImageView) view.findViewById(imageViewIds[currentSlot]);
                                }
                            }
                            if(currentImageView != null)
                            {
                                currentImageView.setImageBitmap(bitmap);
                                final ImageView previousImageView;
                                // When previousSlot is -1 or its view is missing, crossfadeViews
                                // does nothing, so the end runnable never runs and currentBitmap
                                // stays unchanged.
                                if(previousSlot != -1)
                                {
                                    previousImageView = (ImageView) view.findViewById(imageViewIds[previousSlot]);
                                }
                                else
                                {
                                    previousImageView = null;
                                }
                                // currentBitmap is normally the bitmap the old view was showing,
                                // so it is recycled only in the end callback, after the old view
                                // has faded out and been cleared.
                                crossfadeViews(previousImageView, currentImageView, new Runnable()
                                {
                                    public void run()
                                    {
                                        if(previousImageView != null)
                                        {
                                            previousImageView.setImageBitmap(null);
                                            if(currentBitmap != null)
                                            {
                                                currentBitmap.recycle();
                                            }
                                            currentBitmap = bitmap;
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Recycles the kept bitmap and clears the references. A cross-fade that is already posted
     * still runs afterwards, but its host check stops it if it has not yet reached the views.
     */
    final synchronized void release()
    {
        Log.v(TAG, "recycle");
        activity = null;
        host = null;
        container = null;
        if(currentBitmap != null)
        {
            currentBitmap.recycle();
            currentBitmap = null;
        }
    }
    
    /**
     * Runs two 1000 ms alpha animations together: the previous view goes from opaque to
     * transparent and the current one from transparent to opaque. Both views are made visible
     * first so both draw during the fade. If either view is null, nothing happens and
     * runOnAnimationEnd is not called.
     */
    final synchronized void crossfadeViews(final View previousView, View currentView, final Runnable runOnAnimationEnd)
    {
      
        if(previousView != null
        && currentView != null)
        {
            Log.i(TAG, "transitionView");
            previousView.setVisibility(View.VISIBLE);
            currentView.setVisibility(View.VISIBLE);
            
            // Fade the previous view to invisible
            final Animation fadeout = new AlphaAnimation(1f, 0f);
            fadeout.setDuration(1000);
            fadeout.setAnimationListener(new Animation.AnimationListener()
            {
                
                @Override
                public void onAnimationRepeat(Animation arg0)
                {
                    
                }
                
                @Override
                public void onAnimationStart(Animation arg0)
                {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation arg0)
                {
                    // AlphaAnimation does not keep its end value by default, so without this line
                    // the faded view would snap back to opaque.
                    previousView.setVisibility(View.INVISIBLE);
                    
                    runOnAnimationEnd.run();
                    
                    // Removing the listener once it has run drops its hold on the views and the
                    // callback.
                    fadeout.setAnimationListener(null);
                }
            });
            
            // Fade in the current view
            Animation fadein = new AlphaAnimation(0f, 1f);
            fadein.setDuration(1000);
            
            // Both animations are started in the same pass so that the fade-out and fade-in run in
            // step.
            previousView.startAnimation(fadeout);
            currentView.startAnimation(fadein);
        }
    }
    
    
    /**
     * Scales the bitmap with BitmapUtil, using the crop rectangle and the rotation.
     */
    private synchronized Bitmap scaleBitmap(Bitmap bitmap)
    {
        // The fixed true flag and the 1 are passed unchanged to BitmapUtil.createThumbBitmap
        // together with cropRect and rotation.
        final boolean isContain = true;
        return BitmapUtil.createThumbBitmap(activity, bitmap, cropRect, rotation, 1, isContain);
    }
}
