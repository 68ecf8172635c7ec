/*
 * Turns local or http image paths into framed thumbnails for MusicListAdapter3 rows on a
 * background thread. requestThumbnail queues commands keyed by path in a bounded OrderedMap and
 * wakes the loop. run pops each command, downloads remote images, decodes at a size taken from
 * resources, draws the result into the list border drawable and stores it in
 * adapter.artworkLoader. When asked, it posts the bitmap to the matching visible row on the UI
 * thread and waits for that post to finish before taking the next command.
 */
package com.torletro.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;
import com.torletro.util.OrderedMap;

import java.io.File;

final class ThumbnailDecodeThread extends Thread {
  String logTag = "DecodeThread";
  /**
   * Queue bound: when this many commands are waiting, one is dropped through removeBottom before a
   * new one is pushed.
   */
  private int maxQueueSize = 100;
  /**
   * Cleared only by interrupt; it is checked after each slow step so that work stops early.
   */
  private boolean running = true;
  /**
   * Guards requestQueue for the wait/notify handshake between requestThumbnail and run.
   */
  private Object lock = new Object();
  /**
   * Set before a UI update is posted and cleared by the posted runnable, which lets the worker
   * move on.
   */
  boolean uiPending = false;
  final MusicListAdapter3 adapter;
  private OrderedMap requestQueue = new OrderedMap();

  ThumbnailDecodeThread(MusicListAdapter3 adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void run() {
    Thread.currentThread().setName("DecodeThread for ListView");

    while (running) {
      synchronized (lock) {
        // A loop rather than a single wait, so the queue and running are checked again after every
        // wakeup.
        while (requestQueue.size() <= 0 && running) {
          try {
            Log.d(logTag, "waiting...");
            lock.wait();
          } catch (java.lang.InterruptedException e) {
          }
        }
      }

      if (running == false) {
        break;
      }

      final DecodeCommand2 command = nextCommand();

      if (command == null) {
        continue;
      }

      Log.d(logTag, "command: " + command.path + " " + command.position);

      if (TextUtils.isEmpty(command.path)) {
        continue;
      }

      String origPath = "";
      // Remote images are downloaded first. origPath keeps the URL so the cache key stays the URL
      // rather than the downloaded file path, and a failed download drops the command.
      if (command.path.indexOf("http") == 0) {
        File file = HttpClientFactory.downloadFile(adapter.host, command.path, DownloadMediaType.THUMBNAIL,
            null);

        if (file == null || !file.exists()) {
          continue;
        }
        origPath = command.path;
        command.path = file.getPath();
      }

      int decodeSize = adapter.host.getResources().getInteger(R.integer.browser_music_list_decode_size);

      final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(command.path, decodeSize, decodeSize, -1);

      if (bitmap == null) {
        continue;
      }

      // The thread was stopped during decoding, so the decoded bitmap is freed instead of being
      // used.
      if (running == false) {
        bitmap.recycle();
        continue;
      }

      final Bitmap composited;
      // The four values form the border's content rectangle as left, top, right, bottom; below, a
      // negative edge is replaced by 0 or by the full border width or height.
      int[] bordercontentpos = adapter.host.getResources().getIntArray(R.array.browser_music_list_bordercontentpos);
      Rect borderContentRect = new Rect(bordercontentpos[0], bordercontentpos[1],
          bordercontentpos[2], bordercontentpos[3]);

      final Activity activity = adapter.host;

      if (bitmap == null) {
         composited = null;
      } else {
          Log.i("BitmapUtil", "createThumbBitmap");
          int bitmapWidth = bitmap.getWidth();
          int bitmapHeight = bitmap.getHeight();
          Bitmap resultBitmap, borderBitmap;
          float bitmapRatio = (float) bitmapWidth / (float) bitmapHeight;

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1; // original bitmap
          // Decoding the border unscaled keeps its pixel size; the canvas uses the border's
          // density while drawing and is restored afterwards.
          options.inScaled = false;

          borderBitmap = BitmapFactory.decodeResource(
                  activity.getResources(), R.drawable.browser_music_list, options);
          int density = borderBitmap.getDensity();
          resultBitmap = Bitmap.createBitmap(borderBitmap.getWidth(),
                  borderBitmap.getHeight(), Bitmap.Config.ARGB_8888);

          if (borderContentRect.top < 0) {
              borderContentRect.top = 0;
          }
          if (borderContentRect.left < 0) {
              borderContentRect.left = 0;
          }
          if (borderContentRect.right < 0) {
              borderContentRect.right = resultBitmap.getWidth();
          }
          if (borderContentRect.bottom < 0) {
              borderContentRect.bottom = resultBitmap.getHeight();
          }

          Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
          Rect dst = new Rect(borderContentRect);
          // The source is center-cropped to the content rectangle's aspect: tall images lose top
          // and bottom, others lose left and right. A 100x200 image going into an 80x80 rectangle
          // gives cropHeight |100*80/80 - 200| = 100, so rows 50 to 150 are drawn.
          if (bitmapRatio < 1) {
              int cropHeight = Math.abs((int) ((float) bitmapWidth * borderContentRect.height() / borderContentRect.width()) - bitmapHeight);
              src.top += (cropHeight/2);
              src.bottom -= (cropHeight/2);
          } else {
              int cropWidth = Math.abs((int) ((float) bitmapHeight * borderContentRect.width() / borderContentRect.height()) - bitmapWidth);
              src.left += (cropWidth/2);
              src.right -= (cropWidth/2);
          }

          Paint paint = new Paint();
          paint.setAntiAlias(true);
          paint.setFilterBitmap(true);
          paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
          Paint fillPaint = new Paint();
          fillPaint.setColor(Color.BLACK);
          Canvas canvas = new Canvas(resultBitmap);
          int oriDensity = canvas.getDensity();
          canvas.setDensity(density);
          // The border is drawn first, then black over the content area, then the image, so
          // transparent parts of the image show black.
          canvas.drawBitmap(borderBitmap, 0, 0, null);
          canvas.drawRect(borderContentRect, fillPaint);
          canvas.drawBitmap(bitmap, src, dst, paint);
          canvas.setDensity(oriDensity);
          // Both source bitmaps are freed; only the composited bitmap lives on.
          borderBitmap.recycle();
          bitmap.recycle();

          composited = resultBitmap;
      }

      if (composited == null) {
        continue;
      }

      if (running == false) {
        composited.recycle();
        continue;
      }

      // The artwork loader gets the bitmap keyed by URL for downloads and by file path otherwise.
      adapter.artworkLoader.put(origPath.length() > 0 ? origPath : command.path,
          composited);

      if (command.updateUi) {
        uiPending = true;
        adapter.host.runOnUiThread(new Runnable() {
          @SuppressWarnings("synthetic-access")
          @Override
          public final void run() {
            // A negative result means the row is not on screen.
            int wantedChild = adapter.findVisibleRow(command.position);

            // If the row has scrolled off, the bitmap is recycled here; the artwork loader keeps
            // its own copy.
            if (wantedChild < 0) {
              uiPending = false;
              composited.recycle();
              return;
            }
            Log.d(logTag, "update ui: wantedChild: " + wantedChild);

            // update thumbnail
            View view = adapter.listView.getChildAt(wantedChild);
            // The row's ViewHolder3 is its tag; a row without one is left unchanged, but uiPending
            // is still cleared.
            ViewHolder3 holder = (ViewHolder3) view.getTag();

            if (holder != null) {
              holder.thumbnail = composited;
              holder.thumbnailView.setImageBitmap(holder.thumbnail);

              // show thumbnail animation
              holder.iconView.setVisibility(View.INVISIBLE);
              holder.thumbnailView.setVisibility(View.VISIBLE);

              Animation animation = new AlphaAnimation(0.2F, 1.0F);
              animation.setDuration(400L);
              holder.thumbnailView.startAnimation(animation);
            }

            uiPending = false;
          }
        });
      }

      if (running == false) {
        break;
      }

      // Polls every 100 ms until the posted runnable clears uiPending, so only one row update is
      // outstanding at a time; interrupt also ends this wait by clearing running.
      while (uiPending && running) {
        try {
          Thread.sleep(100L);
        } catch (java.lang.InterruptedException e) {
        }
      }
    }
  }

  /**
   * Synchronized on the thread object, the same monitor requestThumbnail holds, so a pop never
   * overlaps a push.
   */
  private synchronized DecodeCommand2 nextCommand() {
    return (DecodeCommand2) requestQueue.pop();
  }

  /**
   * Null or empty paths are ignored. A path that is already queued is removed and pushed again
   * with the new position and updateUi, so each path appears only once in the queue.
   */
  final synchronized void requestThumbnail(String path, int position,
      boolean updateUi) {
    if ((path != null) && (path.length() > 0)) {
      DecodeCommand2 command = new DecodeCommand2(this);

      command.path = path;
      command.position = position;
      command.updateUi = updateUi;

      synchronized (lock) {
        if (requestQueue.size() >= maxQueueSize) {
          requestQueue.removeBottom();
        }

        if (requestQueue.contains(path)) {
          requestQueue.remove(path);
        }

        requestQueue.push(path, command);
        lock.notify();
      }
    }
  }

  /**
   * running is cleared before the queue so the loop sees it on waking; notifyAll wakes a waiting
   * run, and the base interrupt breaks a sleep.
   */
  @Override
  public final void interrupt() {
    running = false;
    synchronized (lock) {
      requestQueue.clear();
      lock.notifyAll();
    }

    super.interrupt();
  }
}
