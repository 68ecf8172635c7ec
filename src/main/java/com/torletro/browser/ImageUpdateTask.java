/*
 * Hands a decoded bitmap to the UI thread of the adapter's host and shows it in a grid row, but
 * only while that row still belongs to the same position.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
import android.view.View;

final class ImageUpdateTask implements Runnable {
 public ImageUpdateTask(ThumbnailGridAdapter adapter, View row, Bitmap bitmap, String path, int position) {
  this.owner = adapter;
  this.view = row;
  this.bitmap = bitmap;
  this.key = path;
  this.position = position;
 }
 public final void run() {
     owner.host.runOnUiThread(new Runnable() {
         public final void run() {
             GridViewHolder viewHolder = (GridViewHolder) view.getTag();
             // A recycled row may already be bound to another item; this check keeps a late bitmap
             // off it.
             if (viewHolder.position == position) {
                 viewHolder.thumbnail.setImageBitmapNoRequestLayout(bitmap);
                 viewHolder.thumbnail.setVisibility(View.VISIBLE);
             }
         }
     });

 }
 Bitmap bitmap;
 View view;
 private String key;
 int position;
 final ThumbnailGridAdapter owner;
}
