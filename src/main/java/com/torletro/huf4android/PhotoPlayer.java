/*
 * Bridges a JavaScript photo viewer to an Android SurfaceView. JavaScript asks for full or
 * thumbnail images by key, and single-thread pools decode them into BitmapHolder entries in the
 * shared images map, which is locked on this object when written. Each frame is drawn by calling
 * clearCanvas, then drawImage for each visible key, then endRender. Results go back to JavaScript
 * through hufHost.CallJSFunction. Brightness-style enhancements are kept as a pending bitmap in
 * the holder until saveImage writes them to disk. Full loads only proceed after setupThreadPool,
 * and releaseAllImage turns them off again.
 */
package com.torletro.huf4android;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import com.torletro.callback.CloudFileListener;
import com.torletro.common.Releasable;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.mdcore.AdjustMode;
import com.torletro.mdcore.PhotoFx;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.util.HttpClientFactory;
import com.torletro.util.VrInfo;
import com.torletro.util.VrSupport;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.util.permission.PermissionType;
import com.google.vr.sdk.widgets.pano.VrPanoramaView.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPlayer implements SurfaceHolder.Callback, Releasable {
  static final String TAG = PhotoPlayer.class.getSimpleName();
  protected SurfaceHolder holder = null;
  protected Canvas canvas = null;
  protected boolean surfaceReady = false;
  /**
   * Keyed by the string JavaScript passes in; pool threads replace entries while holding this
   * object's monitor, and drawImage reads it on the caller's thread.
   */
  protected HashMap<String, BitmapHolder> images = null;
  /**
   * Translates the effect names JavaScript sends into AdjustMode values; enhanceImage ignores any
   * name not in this map.
   */
  protected HashMap<String, AdjustMode> effectMap = null;
  protected SurfaceView surfaceView = null;
  private Paint paint = new Paint();
  PhotoPlayerController photoPlayerController = null;
  private Bitmap defaultBitmap = null;
  /**
   * Receives download progress percentages, but only for the image the controller currently shows.
   */
  IntegerCallback photoListener = null;
  int counter = 0;
  double scale = 0;
  long lastTime = 0;
  long timeout = 1000;
  /**
   * Holds the panorama decode in flight; loadPanoramaImage cancels it before starting another so
   * only one runs.
   */
  public ImageLoaderTask mBackgroundImageLoaderTask;

  // Host to access JavaScript
  protected HufHost hufHost;

  /**
   * Captured once at construction and handed to every new BitmapHolder as its target size.
   */
  final int displayWidth;
  final int displayHeight;
  /**
   * When false, loads report orientation "0" without reading EXIF.
   */
  boolean orientationCheck;
  protected Handler handler;

  /**
   * Each pool has one thread, so loads, thumbnail loads and saves each run one at a time in the
   * order they were submitted.
   */
  private ExecutorService loadPool, savePool, thumbPool;
  /**
   * Per-app heap limit in megabytes from ActivityManager; static, so the last constructed player
   * sets it for all.
   */
  protected static int memoryClass;
  /**
   * Gate for full loads: startLoad bails out and asks JavaScript to reload while this is false.
   */
  boolean threadPoolReady;

  /**
   * Registers as the surface callback so surfaceReady follows the surface lifecycle, and builds
   * the three worker pools up front.
   */
  public PhotoPlayer(HufHost hufPal,
                     SurfaceView surfaceHufnSrc) {
    ActivityManager am = (ActivityManager) hufPal.getSystemService(Context.ACTIVITY_SERVICE);
    memoryClass = am.getMemoryClass();
    Log.d(TAG, "Memory Class = " + memoryClass);

    holder = surfaceHufnSrc.getHolder();
    holder.addCallback(this);
    this.surfaceView = surfaceHufnSrc;
    this.hufHost = hufPal;

    images = new HashMap<String, BitmapHolder>();

    // Keys here must match the effect names the JavaScript side sends to enhanceImage.
    effectMap = new HashMap<String, AdjustMode>();
    effectMap.put("Brightness", AdjustMode.eBrightness);
    effectMap.put("Contrast", AdjustMode.eContrast);
    effectMap.put("White_Balance", AdjustMode.eWhiteBalance);
    effectMap.put("Lighting", AdjustMode.eFixLighting);
    effectMap.put("FixAll", AdjustMode.eFixAll);

    Point size = hufPal.getHufPalCore().getDisplaySize();
    displayWidth = size.x;
    displayHeight = size.y;

    handler = new Handler();

    //Thread pool for low quality (thumbnail) image loading
    thumbPool = Executors.newFixedThreadPool(1);

    //Thread pool for full resolution image loading
    loadPool = Executors.newFixedThreadPool(1);

    //Thread pool for saving image to disk
    savePool = Executors.newFixedThreadPool(1);
  }

  public void setPhotoPlayerController(PhotoPlayerController pController) {
    photoPlayerController = pController;
  }

  @Override
  public void release() {
    // Cleared first; startLoad checks this field before sending its completion callback.
    hufHost = null;

    recycleDefaultBitmap();

    //shutdown all thread pools
    if (loadPool != null) {
      // shutdownNow drops queued tasks and interrupts the running one.
      loadPool.shutdownNow();
      loadPool = null;
    }

    if (savePool != null) {
      savePool.shutdownNow();
      savePool = null;
    }

    if (thumbPool != null) {
      thumbPool.shutdownNow();
      thumbPool = null;
    }

    if (mBackgroundImageLoaderTask != null) {
      mBackgroundImageLoaderTask.cancel(true);
    }
  }

  /**
   * Only raises the gate; the pools themselves already exist from the constructor.
   */
  @JavascriptInterface
  public void setupThreadPool() {
    threadPoolReady = true;
  }

  // The image orientation is only read when the device is the media server
  @JavascriptInterface
  public void setOrientationCheck(String deviceModelName) {
    Log.d(TAG, "Device model name = " + deviceModelName);
    orientationCheck = "TorleTro Media Server".equals(deviceModelName);
  }

  /**
   * Reaches startLoad by one of three routes: the storage permission is already held, the request
   * is granted, or the user returns from the settings screen.
   */
  @JavascriptInterface
  public void loadImage(final String path, final String key, final String orientation,
                        final boolean bigImage) {
    //the storage permission needs to be granted to access files in storage
    if (PermissionHelper.hasPermission(PermissionType.STORAGE, hufHost)) {
      startLoad(path, key, orientation, bigImage);
    } else {
      PermissionHelper.requestPermission2(PermissionType.STORAGE, new PermissionCallback() {
        @Override
        public void onPermissionResult(boolean canceled) {
          if (!canceled) {
            startLoad(path, key, orientation, bigImage);
          } else {
            //the permission request is canceled so we need to prompt the user to go to settings
            Runnable r = new Runnable() {
              @Override
              public void run() {
                startLoad(path, key, orientation, bigImage);
              }
            };
            // The same runnable is registered for the activity result and given to the dialog, so
            // the load resumes when the user comes back from settings.
            hufHost.setOnActivityResultListener(r);
            hufHost.showGoToSettingsDialog(PermissionType.STORAGE, r);
          }
        }

        @Override
        public void onPermissionGranted() {
          startLoad(path, key, orientation, bigImage);
        }
      }, hufHost);
    }
  }

  /**
   * With createNew true, a fresh holder replaces the map entry. Otherwise the existing entry, for
   * example a thumbnail, is upgraded to full resolution.
   */
  final void startLoad(final String path, final String key, final String orientation, final boolean createNew) {
    // Clears any pending return-from-settings listener so the same load isn't started a second
    // time later.
    hufHost.setOnActivityResultListener(null);
    loadPool.execute(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("PhotoPlayer loadImage: " + key);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        BitmapHolder holder = null;
        if (createNew) {
          int o = 0;
          try {
            // A missing or non-numeric orientation leaves it at 0.
            o = Integer.parseInt(orientation);
          } catch (NumberFormatException e) {
          }
          holder = new BitmapHolder(path, displayWidth, displayHeight, o);
          synchronized (PhotoPlayer.this) {
            images.put(key, holder);
          }
        } else {
          synchronized (PhotoPlayer.this) {
            holder = images.get(key);
          }
        }

        // With no holder to work on, or loading turned off, JavaScript is told to reset its reload
        // flag so it can ask again.
        if (holder == null || !threadPoolReady) {
          Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
          String[] params = {key};
          hufHost.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", params);
          return;
        }

        Bitmap bitmap = null;
        // An entry that is already full skips decoding; bitmap then stays null and the completion
        // callback reports "true" in its third slot.
        if (createNew || holder.state != BitmapHolder.STATE_FULL) {
          // Remembers the bitmap held before this load so it can be restored on failure or
          // recycled once the new one is shown.
          bitmap = holder.bitmap;
          holder.setPath(path);

          // Remote paths are downloaded with a listener that forwards progress as an Integer to
          // photoListener.
          if (path.startsWith("http")) {
            holder.loadImageWithCallback(hufHost, new CloudFileListener() {
              @Override
              public void onSuccess(Object o) {

              }

              @Override
              public void onFailure(Object o) {

              }

              @Override
              public void onProgress(Object o) {
                if (path.equals(photoPlayerController.getCurrentMediaPath())) {
                  photoListener.onResult((Integer) o);
                }
              }
            });
            if (photoPlayerController != null)
              photoPlayerController.startDrawPhotoCanvas(false);
          } else {
            new CloudFileListener() {
              @Override
              public void onSuccess(Object o) {

              }

              @Override
              public void onFailure(Object o) {

              }

              @Override
              public void onProgress(Object o) {

              }
            };
            holder.loadImage(hufHost, true);
            if (photoPlayerController != null)
              photoPlayerController.startDrawPhotoCanvas(false);
          }

          // A null display bitmap after loading means the decode failed.
          if (holder.getDisplayBitmap() == null) {
            String defaultLoaded = "false";
            // With no earlier bitmap, the bundled default photo is used and defaultLoaded becomes
            // "true". Otherwise the earlier bitmap is put back on screen.
            if (bitmap == null) {
              Log.e(TAG, "Could not decode the source image.");

              try {
                holder.setBitmap(BitmapFactory.decodeResource(hufHost.getResources(), R.drawable.player_def_photo));
                defaultLoaded = "true";
              } catch (OutOfMemoryError err) {
                Log.e(TAG, "OutOfMemoryError!! Could not create default image bitmap.");
                err.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              holder.setDisplayBitmap(bitmap);
            }

            String[] params = new String[2];
            params[0] = key;
            params[1] = defaultLoaded;
            hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadFailure", params);
            Thread.currentThread().setName("PhotoPlayer loadImage: Idle");

            return;
          }
        }
        // Callback arguments are the key, the rotation in half-turns, and whether no earlier
        // bitmap existed.
        String[] params = new String[3];
        params[0] = key;
        if (!orientationCheck) {
          params[1] = "0";
        } else {
          int or = holder.getOrientation(hufHost);
          // Values are half-turns because drawImage multiplies rotation by 180: EXIF rotate-90
          // gives "0.5", which becomes 90 degrees on the canvas.
          switch (or) {
            case ExifInterface.ORIENTATION_NORMAL:
              params[1] = "0";
              break;
            case ExifInterface.ORIENTATION_ROTATE_90:
              params[1] = "0.5";
              break;
            case ExifInterface.ORIENTATION_ROTATE_180:
              params[1] = "1";
              break;
            case ExifInterface.ORIENTATION_ROTATE_270:
              params[1] = "1.5";
              break;
            default:
              Log.d(TAG, "Could not get image orientation. return vlaue =" + or);
              params[1] = "0";
              break;
          }
        }

        params[2] = bitmap == null ? "true" : "false";
        if (hufHost != null) {
          hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
        }
        // The earlier bitmap is recycled only after JavaScript has been told, since the holder now
        // displays the new one.
        if (bitmap != null)
          bitmap.recycle();

        Thread.currentThread().setName("PhotoPlayer loadImage: Idle");

        // Panoramas are handed to the VR widget only once a non-thumbnail image is in place, and
        // only once per current item.
        if (VrSupport.isEnabled()) {
          if (!photoPlayerController.isCurrentImageLoaded()) {
            photoPlayerController.setCurrentWidget(false);
          }
          Options parameters = new Options();
          String loadPath = photoPlayerController.getCurrentMediaPath();

          VrInfo vrInfo = VrSupport.getInfo(loadPath);
          if (vrInfo.isPanorama()) {
            if (holder.state != BitmapHolder.STATE_THUMBNAIL) {
              if (!photoPlayerController.isCurrentImageLoaded()) {
                if (vrInfo.isStereo()) {
                  // 2 is the Options input type for stereo over-under images.
                  parameters.inputType = 2;
                }

                loadPanoramaImage(loadPath, parameters);
                photoPlayerController.setCurrentImageLoaded();
              }
            }
          }
        }
      }
    });
  }

  /**
   * The pano view's tag holds the path it currently shows. A match just switches to the VR widget
   * and shows the tutorial; a different path cancels any decode in flight and starts a new
   * ImageLoaderTask.
   */
  public void loadPanoramaImage(String loadPath, Options parameter) {
    if (!VrSupport.isEnabled())
      return;

    if (photoPlayerController.getPanoView() == null)
      return;

    if (String.valueOf(photoPlayerController.getPanoView().getTag()).equals(loadPath)) {
      photoPlayerController.setCurrentWidget(true);
      photoPlayerController.showVRFullTutorial();
    } else {
      if (null != mBackgroundImageLoaderTask)
        mBackgroundImageLoaderTask.cancel(true);
      mBackgroundImageLoaderTask = new ImageLoaderTask(this);
      String mUri = new File(loadPath).toString();
      Uri imageUri = Uri.parse(mUri);
      Log.d(TAG, "loadPanoramaImage path:" + loadPath);
      mBackgroundImageLoaderTask.execute(Pair.create(imageUri, parameter));
    }
  }


  /**
   * Builds a new low-resolution holder and records the original image size so drawImage can
   * correct the thumbnail's shape. It then swaps the holder into the map and asks the controller
   * to redraw.
   */
  @JavascriptInterface
  public void loadThumbImage(final String path, final String key, final String orientation,
                             final String hrefUri) {
    thumbPool.execute(new Runnable() {
      @Override
      public void run() {
        // Only replace the entry when it is missing or holds no more than a thumbnail
        if (images.get(key) == null || images.get(key).state <= BitmapHolder.STATE_THUMBNAIL) {
          int o = 0;
          try {
            o = Integer.parseInt(orientation);
          } catch (NumberFormatException e) {
          }
          BitmapHolder holder = new BitmapHolder(path, displayWidth, displayHeight, o);
          new CloudFileListener() {
            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onFailure(Object o) {

            }

            @Override
            public void onProgress(Object o) {

            }
          };
          // Loads at the reduced quality (false), unlike startLoad, which passes true.
          holder.loadImage(hufHost, false);
          ImageSize originalSize = null;
          // The original resolution comes from the metadata of path, and from hrefUri when path
          // yields none; a width or height of 0 or less counts as missing.
          MediaItem item = HttpClientFactory.getMetadata(hufHost, path);
          if (item != null) {
            MediaMetadata tags = item.tags;
            if (tags != null) {
              int width = tags.getInt("resolutionX");
              int height = tags.getInt("resolutionY");

              if (width > 0 && height > 0) {
                originalSize = new ImageSize(PhotoPlayer.this, width, height);
              }
            }
          }

          if (originalSize != null) {
            // index and offset carry the original width and height, which drawImage reads as ix
            // and iy.
            holder.index = originalSize.width;
            holder.offset = originalSize.height;
          } else {
            MediaItem hrefItem = HttpClientFactory.getMetadata(hufHost, hrefUri);
            ImageSize orgSize = null;
            if (hrefItem != null) {
              MediaMetadata tags = hrefItem.tags;
              if (tags != null) {
                int width = tags.getInt("resolutionX");
                int height = tags.getInt("resolutionY");

                if (width > 0 && height > 0) {
                  orgSize = new ImageSize(PhotoPlayer.this, width, height);
                }
              }
            }

            if (orgSize != null) {
              holder.index = orgSize.width;
              holder.offset = orgSize.height;
            }
          }

          // Any previous entry is recycled before replacement, so its bitmap must not still be in
          // use.
          synchronized (PhotoPlayer.this) {
            if (images.get(key) != null) {
              images.get(key).recycleImage();
              images.remove(key);
            }

            images.put(key, holder);
          }
          if (photoPlayerController != null) {
            // Effects are reinitialised because the image under them has changed.
            photoPlayerController.reinitImageEffect();
            photoPlayerController.startDrawPhotoCanvas(true);
          }

          String[] params = new String[1];
          params[0] = key;
          // Tells JavaScript the key is ready so it may request the full image.
          hufHost.CallJSFunction("huf.pal.PhotoPlayer.resetNeedReload", params);
        }
      }
    });
  }

  /**
   * Removes the entry while holding the lock and recycles it outside, so other map users aren't
   * blocked while bitmaps are freed.
   */
  @JavascriptInterface
  public void releaseImage(String key) {
    BitmapHolder holder = null;
    synchronized (this) {
      holder = images.remove(key);
    }

    if (holder != null)
      holder.recycleImage();
  }

  @JavascriptInterface
  public void releaseAllImage() {
    // Pending enhancement bitmaps are freed as well as the display bitmaps.
    synchronized (this) {
      for (BitmapHolder holder : images.values()) {
        holder.recycleImage();
        holder.recyclePendingBitmap();
      }

      images.clear();
    }

    recycleDefaultBitmap();
    //loading stays disabled until setupThreadPool is called again
    threadPoolReady = false;
  }

  /**
   * Reports 0 for unknown keys or holders with no display bitmap; getImageHeight follows the same
   * rule.
   */
  @JavascriptInterface
  public int getImageWidth(String key) {
    Bitmap bitmap = getCachedBitmap(key);
    return bitmap == null ? 0 : bitmap.getWidth();
  }

  @JavascriptInterface
  public int getImageHeight(String key) {
    Bitmap bitmap = getCachedBitmap(key);
    return bitmap == null ? 0 : bitmap.getHeight();
  }

  public boolean isImageComplete(String key) {
    return true;
  }

  private Bitmap getCachedBitmap(String key) {
    BitmapHolder holder = images.get(key);
    return holder == null ? null : holder.getDisplayBitmap();
  }

  /**
   * Starts a frame: the canvas stays locked until endRender posts it, and drawImage draws only
   * while it is held.
   */
  @JavascriptInterface
  public void clearCanvas() {
    if (this.surfaceReady) {
      if (holder != null) {
        // lockCanvas can return null, for example while the surface is being torn down; the null
        // check below then skips the clear.
        canvas = holder.lockCanvas(null);
      }

      if (canvas != null)
        canvas.drawColor(Color.BLACK);
    }
  }

  /**
   * Posts the frame and drops the canvas reference so drawImage stops drawing until the next
   * clearCanvas.
   */
  @JavascriptInterface
  public void endRender() {
    if (holder != null && canvas != null) {
      holder.unlockCanvasAndPost(canvas);
      canvas = null;
    }
  }

  /**
   * Synchronized with recycleDefaultBitmap so a draw never receives a bitmap that is being
   * recycled at the same moment.
   */
  private synchronized Bitmap getDefaultBitmap() {
    if (defaultBitmap == null) {
      defaultBitmap = BitmapFactory.decodeResource(App.getAppResources(), R.drawable.default_photo);
    }

    return defaultBitmap;
  }

  private synchronized void recycleDefaultBitmap() {
    if (defaultBitmap != null) {
      if (!defaultBitmap.isRecycled()) {
        defaultBitmap.recycle();
      }
      defaultBitmap = null;
    }
  }

  /**
   * Draws around the canvas centre: dx and dy offset the image, rotation is in half-turns, and
   * scaleFactor scales the bitmap. With no bitmap, a square placeholder of side min(canvasWidth,
   * canvasHeight) times scaleFactor is drawn instead, with filtering off.
   */
  @JavascriptInterface
  public void drawImage(String key, float alpha, float scaleFactor, float rotation, float dx, float dy,
                        boolean filterOff, boolean useOriginalForWidth) {
    if (canvas == null || !surfaceReady)
      return;

    try {
      BitmapHolder holder = images.get(key);
      Bitmap bitmap = null;
      int tWidth = canvas.getWidth();
      int tHeight = canvas.getHeight();
      int state = BitmapHolder.STATE_EMPTY;
      int ix = 0;
      int iy = 0;

      if (holder != null) {
        // The current panorama is drawn by the VR widget, so it is skipped here.
        if (VrSupport.isEnabled()) {
          if (key.equals(String.valueOf(photoPlayerController.getCurrImageIdx())))
            if (VrSupport.getInfo(photoPlayerController.getCurrentMediaPath()).isPanorama())
              return;
        }

        if (useOriginalForWidth)
          bitmap = holder.getBitmap();
        else
          bitmap = holder.getDisplayBitmap();

        state = holder.state;
        ix = holder.index;
        iy = holder.offset;
      }

      int width = 0;
      int height = 0;
      if (bitmap == null) {
        bitmap = getDefaultBitmap();
        width = (int) (Math.min(tWidth, tHeight) * scaleFactor);
        height = width;
        filterOff = true;
      } else {
        width = (int) (bitmap.getWidth() * scaleFactor);
        height = (int) (bitmap.getHeight() * scaleFactor);
      }

      // Stretching applies only to thumbnails whose known original differs in portrait/landscape
      // from the canvas and whose scaled width does not exceed height by 2 or more.
      boolean targetPortrait = tWidth <= tHeight;
      boolean originPortrait = ix <= iy;

      boolean needTransform = false;
      if (state == BitmapHolder.STATE_THUMBNAIL && ix > 0 && iy > 0 &&
          (targetPortrait ^ originPortrait) && (width - height) < 2) {
        needTransform = true;
      }

      // Example: a 200x200 thumbnail of a 4000x3000 original gives diff = 1 / 1.333 = 0.75,
      // outside 0.99–1.01, so it is transformed; aspect ratios within 1% are left alone.
      if (needTransform) {
        float diff = ((float) width / height) / ((float) ix / iy);
        needTransform = (diff > 1.01f || diff < 0.99f);
      }

      // alpha runs from 0 to 1 and is mapped onto Paint's 0–255 range.
      paint.setAlpha((int) (alpha * 255));
      paint.setFilterBitmap(!filterOff);
      paint.setAntiAlias(!filterOff);
      paint.setDither(!filterOff);

      Rect srcR = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      RectF dstR = null;
      // On a portrait canvas, the 200-wide thumbnail above gets exWidth = 200 * 3000 / 4000 = 150,
      // giving a 150x150 square centred on (dx, dy).
      if (needTransform) {
        if (targetPortrait) {
          float exWidth = (float) width * iy / ix;
          dstR = new RectF(-exWidth / 2 + dx, -exWidth / 2 + dy, exWidth / 2 + dx, exWidth / 2 + dy);
        } else {
          float exHeight = (float) height * ix / iy;
          dstR = new RectF(-exHeight / 2 + dx, -exHeight / 2 + dy, exHeight / 2 + dx, exHeight / 2 + dy);
        }
      } else {
        dstR = new RectF(-width / 2 + dx, -height / 2 + dy, width / 2 + dx, height / 2 + dy);
      }

      canvas.save();
      canvas.translate(tWidth / 2, tHeight / 2);
      canvas.rotate(rotation * 180);
      // Another thread may recycle the bitmap between lookup and draw, and drawing a recycled
      // bitmap throws.
      if (!bitmap.isRecycled())
        canvas.drawBitmap(bitmap, srcR, dstR, paint);
      canvas.restore();
    } catch (Exception e) {
      Log.w(TAG, e);
    }
  }

  /**
   * Works only on full-resolution holders. The PhotoFx handle is opened once per holder and
   * reused, and the result is kept as a pending bitmap rather than replacing what is displayed.
   */
  @JavascriptInterface
  public void enhanceImage(String key, String effectName) {
    BitmapHolder holder = images.get(key);
    AdjustMode adjustMode = effectMap.get(effectName);
    if (adjustMode != null && holder != null && holder.getDisplayBitmap() != null) {
      try {
        if (holder.state == BitmapHolder.STATE_FULL) {
          System.gc();
          if (holder.filterId == 0) {
            holder.filterId = PhotoFx.openFxHandle(holder.getDisplayBitmap());
          }

          holder.setPendingBitmap(PhotoFx.renderAdjusted(holder.filterId, adjustMode));
        }
      } catch (OutOfMemoryError e) {
        Log.e(TAG, "OutOfMemoryError!! Could not apply the enhancement result.");
      }
    }
  }

  /**
   * Writes to path plus ".tmp" first, fixes its EXIF orientation, then renames it to the chosen
   * output and reports the output path and orientation to JavaScript.
   */
  @JavascriptInterface
  public void saveImage(final String key, final String action) {
    savePool.execute(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("PhotoPlayer saveImage: " + key);
        BitmapHolder holder = images.get(key);
        String path = holder.path;
        String buffer = holder.path + ".tmp";
        String outputpath = path;
        String orientation = "" + holder.orientation;

        // NEW_JPEG compresses the pending bitmap at quality 100 and picks a free name: photo.png
        // becomes photo.jpg, then photo(1).jpg, photo(2).jpg and so on while earlier names exist.
        if ("NEW_JPEG".equals(action)) {
          try {
            FileOutputStream fos = new FileOutputStream(buffer);
            holder.pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
          } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
            return;
          }

          String jpegPath = path.substring(0, path.lastIndexOf(".")) + ".jpg";
          int offset = jpegPath.lastIndexOf(".");
          int counter = 1;
          outputpath = jpegPath;
          while (new File(outputpath).exists()) {
            outputpath = new StringBuffer(jpegPath).insert(offset, "(" + counter + ")").toString();
            counter++;
          }

          clearModifiedImg(key);
        } else {
          // Other actions let PhotoFx write the adjusted image. REPLACE keeps the original path
          // and shows the result; any other action picks the first free name from photo(1).ext
          // upward.
          PhotoFx.saveAdjusted(holder.filterId, holder.path, buffer);

          if ("REPLACE".equals(action)) {
            holder.applyPendingBitmap();
          } else {
            int currentOffset = holder.path.lastIndexOf(".");
            int currentCounter = 1;
            outputpath = new StringBuffer(holder.path).insert(currentOffset, "(" + currentCounter + ")").toString();
            while (new File(outputpath).exists()) {
              currentCounter++;
              outputpath = new StringBuffer(holder.path).insert(currentOffset, "(" + currentCounter + ")").toString();
            }

            clearModifiedImg(key);
          }
        }

        try {
          ExifInterface exif = new ExifInterface(buffer);
          int or = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          // Only a non-normal EXIF orientation is rewritten, from the holder's degrees; 90, 180
          // and 270 map to the matching EXIF value and anything else to normal.
          if (or != ExifInterface.ORIENTATION_NORMAL) {
            String newOr = ExifInterface.ORIENTATION_NORMAL + "";
            switch (holder.orientation) {
              case 90:
                newOr = ExifInterface.ORIENTATION_ROTATE_90 + "";
                break;

              case 180:
                newOr = ExifInterface.ORIENTATION_ROTATE_180 + "";
                break;

              case 270:
                newOr = ExifInterface.ORIENTATION_ROTATE_270 + "";
                break;
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, newOr);
            exif.saveAttributes();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        new File(buffer).renameTo(new File(outputpath));

        String[] params = new String[2];
        params[0] = outputpath;
        params[1] = orientation;
        hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveComplete", params);

        Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
      }
    });

  }

  /**
   * Resetting filterId to 0 makes the next enhanceImage open a fresh handle.
   */
  @JavascriptInterface
  public void clearModifiedImg(String key) {
    BitmapHolder holder = images.get(key);
    PhotoFx.releaseFxHandle(holder.filterId);
    holder.filterId = 0;
    holder.recyclePendingBitmap();
  }

  /**
   * Forwards the new surface size to JavaScript as strings.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.d(TAG, "Surface Changed. width = " + width + ",height = " + height);
    String[] params = new String[2];
    params[0] = String.valueOf(width);
    params[1] = String.valueOf(height);
    hufHost.CallJSFunction("huf.pal.PhotoPlayer.onSurfaceChanged", params);
  }

  /**
   * surfaceReady gates clearCanvas and drawImage, so nothing is drawn before creation or after
   * destruction.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d(TAG, "Surface Created");
    this.surfaceReady = true;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(TAG, "Surface Destroyed");
    this.surfaceReady = false;
  }

  /**
   * Sends only the key, unlike the three-argument callback from startLoad, and always returns
   * false.
   */
  public boolean onImgLoadComplete(String key) {
    String[] params = new String[1];
    params[0] = key;
    hufHost.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
    return false;
  }

  public IntegerCallback getPhotoListener() {
    return photoListener;
  }

  public void setPhotoListener(IntegerCallback photoListener) {
    this.photoListener = photoListener;
  }
}
