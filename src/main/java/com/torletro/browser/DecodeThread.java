/*
 * Background worker that turns thumbnail paths or http URLs into bitmaps for the video list.
 * enqueue stores commands keyed by path in a bounded OrderedMap and wakes run through lock. run
 * takes one command at a time: it downloads remote thumbnails to a file, decodes a sampled bitmap,
 * stores it in the adapter's thumbnailCache and, when asked, posts a UI update. It then waits
 * until that update clears waitingForUi before taking the next command. interrupt stops the loop,
 * empties the queue and wakes the waiting thread.
 */
package com.torletro.browser;

import android.graphics.Bitmap;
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

final class DecodeThread extends Thread
{
  String            logTag = "DecodeThread";
  /**
   * Queue cap; when it is reached, enqueue drops one entry through removeBottom before adding the
   * new one.
   */
  private int       maxQueueSize = 100;
  private boolean   running = true;
  private Object    lock = new Object();
  /**
   * Set before posting the UI runnable and cleared by it; run polls it every 100 ms, so at most
   * one UI update per thread is pending.
   */
  boolean           waitingForUi = false;

  final ListViewVideoAdapter adapter;

  DecodeThread(ListViewVideoAdapter adapter)
  {
    this.adapter = adapter;
  }

  /**
   * The byte argument is ignored; this only delegates to the one-argument constructor.
   */
  DecodeThread(ListViewVideoAdapter owner, byte b)
  {
    this(owner);
  }

  /**
   * Pending DecodeCommands keyed by their path string, guarded by lock.
   */
  private OrderedMap requestQueue = new OrderedMap();

  @Override
  public void run()
  {
    Thread.currentThread().setName("DecodeThread for ListView");
    while (running)
    {

      synchronized (lock)
      {
        // Re-checked in a loop because wait can return on an interrupt; it exits when a request is
        // queued or running turns false.
        while (requestQueue.size() <= 0 && running)
        {
          try
          {
            Log.d(logTag, "waiting...");
            lock.wait();
          } catch (InterruptedException e)
          {
          }
        }
      }
      if (!running)
        break;
      final DecodeCommand command = takeCommand();
      if (command == null)
      {
        continue;
      }
      Log.d(logTag, "command: " + command.path + " " + command.wantedIndex);

      if (TextUtils.isEmpty(command.path))
      {
        continue;
      }

      String originalPath = "";

      // A path beginning with "http" is first downloaded as a thumbnail file; if that fails the
      // command is dropped, and originalPath keeps the URL so the cache key stays the URL rather
      // than the local file path.
      if (command.path.indexOf("http") == 0)
      {
        File file = HttpClientFactory.downloadFile(adapter.host, command.path, DownloadMediaType.THUMBNAIL, null);
        if (file == null || !file.exists())
          continue;
        originalPath = command.path;
        command.path = file.getPath();
      }
      // Width and height share one resource value, so the decode targets a square bound.
      final int thumbnailSize = adapter.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
      final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(command.path, thumbnailSize, thumbnailSize, -1);
      if (bitmap == null)
      {
        continue;
      }

      // A stop requested during the decode recycles the unused bitmap; the loop then ends because
      // running is false.
      if (!running)
      {
        bitmap.recycle();
        continue;
      }

      // cache under the original URL for downloaded thumbnails
      adapter.thumbnailCache.put(originalPath.length()>0 ? originalPath : command.path, bitmap);

      if (command.updateUi)
      {
        waitingForUi = true;
        adapter.host.runOnUiThread(new Runnable(){

          @Override
          public void run()
          {
            // wantedIndex is a list position; a negative child index means the row is not on
            // screen, so the bitmap is recycled and the wait is released.
            final int wantedChild = adapter.getChildIndex(command.wantedIndex);
            if (wantedChild < 0)
            {
              waitingForUi = false;
              bitmap.recycle();
              return;
            }

            Log.d(logTag, "update ui: wantedChild: " + wantedChild);

            final View view = adapter.listView.getChildAt(wantedChild);
            final ViewHolder holder = (ViewHolder)view.getTag();
            if (holder != null && holder.thumbImage != null)
            {
              holder.thumbnail = bitmap;
              holder.thumbImage.setImageBitmap(holder.thumbnail);
              holder.thumbImage.setVisibility(View.VISIBLE);
              // Fades the thumbnail in from 20 % to full opacity over 400 ms.
              Animation animation = new AlphaAnimation(0.2f, 1.0f);
              animation.setDuration(400);
              holder.thumbImage.startAnimation(animation);
            }
            waitingForUi = false;
          }});
      }

      if (!running)
        break;
      while (waitingForUi && running)
      {
        try
        {
          Thread.sleep(100);
        } catch (InterruptedException e)
        {
        }
      }
    }
  }

  private synchronized DecodeCommand takeCommand()
  {
    return (DecodeCommand) requestQueue.pop();
  }

  /**
   * Null or empty keys are ignored. A key already queued is removed and pushed again, so each path
   * is queued at most once with the latest wantedIndex and updateUi; notify wakes run if it is
   * waiting.
   */
  synchronized final void enqueue(String key, int wantedIndex, boolean updateUi)
  {
    if (key == null || key.length() <= 0)
    {
      return;
    }

    DecodeCommand command = new DecodeCommand(this);
    command.path = key;
    command.wantedIndex = wantedIndex;
    command.updateUi = updateUi;

    synchronized (lock)
    {
      if (requestQueue.size() >= maxQueueSize)
      {
        requestQueue.removeBottom();
      }
      if (requestQueue.contains(key))
      {
        requestQueue.remove(key);
      }
      requestQueue.push(key, command);
      lock.notify();
    }
  }

  @Override
  public void interrupt()
  {
    running = false;
    synchronized (lock)
    {
      requestQueue.clear();
      lock.notifyAll();
    }
    super.interrupt();
  }
}
