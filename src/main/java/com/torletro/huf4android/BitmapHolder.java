/*
 * Holds one image, named by a local path or an http URL, sized to a box 1.2 times the requested
 * width and height. An optional pending bitmap is displayed in place of the main one until
 * applyPendingBitmap swaps it in and releases the PhotoFx handle in filterId. The static
 * decodeBitmap downloads http paths through HttpClientFactory and recurses on the local file. It
 * samples the decode to the box, rotates by multiples of 90, retries once on OutOfMemoryError,
 * then redraws into a bitmap that fits the box exactly.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.callback.CloudFileListener;
import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.download.DownloadMediaType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.HttpClientFactory;

import java.io.File;

class BitmapHolder
{
  public static final String TAG = BitmapHolder.class.getSimpleName();
  /**
   * STATE_EMPTY at construction, THUMBNAIL or FULL after a successful load, UNSET after setBitmap.
   */
  protected static int STATE_UNSET = -1;
  protected static int STATE_EMPTY = 0;
  protected static int STATE_THUMBNAIL = 1;
  protected static int STATE_FULL = 2;
  /**
   * Shared filtering paint, used only for full-size redraws; thumbnails are drawn with no paint.
   */
  private static Paint paint = new Paint();

  static
  {
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    paint.setDither(true);
  }

  protected Bitmap bitmap = null;
  protected Bitmap pendingBitmap = null;
  protected String path = "";
  protected int width = 0;
  protected int height = 0;
  protected int state;
  protected int filterId = 0;
  protected int orientation = 0;
  private final double scale = 1.2D;
  public int index = 0;
  public int offset = 0;

  public BitmapHolder(String path, int width, int height, int orientation)
  {
    this.path = path;
    // Example: 100 x 80 becomes a 120 x 96 box.
    this.width = (int)(1.2D * width);
    this.height = (int)(height * 1.2D);
    this.state = STATE_EMPTY;
    this.orientation = orientation;
  }

  private static void recycleBitmap(Bitmap bitmap)
  {
    if ((bitmap != null) && (!bitmap.isRecycled()))
      bitmap.recycle();
  }

  public final void applyPendingBitmap()
  {
    PhotoFx.releaseFxHandle(this.filterId);
    // bitmap must be non-null here, since recycle is called without a check; the pending bitmap,
    // possibly null, then becomes the main one.
    this.bitmap.recycle();
    this.bitmap = this.pendingBitmap;
    this.pendingBitmap = null;
    this.filterId = 0;
  }

  protected final void recycleImage()
  {
    recycleBitmap(this.bitmap);
    this.bitmap = null;
  }

  protected final void recyclePendingBitmap()
  {
    recycleBitmap(this.pendingBitmap);
    this.pendingBitmap = null;
  }

  public final void setDisplayBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }

  public final void setPath(String path)
  {
    this.path = path;
  }

  public final void loadImage(Context context, boolean fullSize)
  {
    // When decoding fails, bitmap becomes null and state keeps its old value.
    this.bitmap = decodeBitmap(context, this.path, this.width, this.height, this.orientation, fullSize);
    if (this.bitmap != null)
    {
      if (fullSize)
        this.state = STATE_FULL;
      else
        this.state = STATE_THUMBNAIL;
    }
  }

  public final void loadImageWithCallback(Context context, CloudFileListener listener)
  {
    this.bitmap = loadCachedBitmap(context, this.path, this.width, this.height, this.orientation, true, listener);
    if (this.bitmap != null)
      this.state = STATE_FULL;
  }

  public final Bitmap getDisplayBitmap()
  {
    if (this.bitmap == null)
      return null;
    // A pending bitmap is shown only while a main bitmap exists.
    return this.pendingBitmap != null ? this.pendingBitmap : this.bitmap;
  }

  public final Bitmap getBitmap()
  {
    return this.bitmap;
  }

  public final void setPendingBitmap(Bitmap bitmap)
  {
    // The previous pending bitmap is recycled, so callers must stop drawing it.
    recyclePendingBitmap();
    this.pendingBitmap = bitmap;
  }

  public final void setBitmap(Bitmap bitmap)
  {
    // The old bitmap is replaced without being recycled.
    this.bitmap = bitmap;
    this.state = STATE_UNSET;
  }

  public static Bitmap decodeBitmap(Context context, String path, int maxWidth, int maxHeight, int rotation, boolean fullSize)
  {
    if ((path == null) || (path.length() == 0))
      return null;
    if (path.startsWith("http"))
      return loadCachedBitmap(context, path, maxWidth, maxHeight, rotation, fullSize, null);
    // Without a positive box the file is decoded at full resolution, with no sampling, rotation or
    // resize.
    if ((maxWidth <= 0) || (maxHeight <= 0))
      return BitmapUtil.decodeFileOrContentUri2(path, null);

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapUtil.decodeFileOrContentUri2(path, options);
    // Example: fitting 4000 x 3000 into 1200 x 960, 4000 exceeds 3000 * 1.25 = 3750, so width
    // decides and round(4000 / 1200) = 3. If the deciding side is under half the box, the value
    // rounds to 0 and is reset to 1 below.
    options.inSampleSize = options.outWidth > options.outHeight * ((float)maxWidth / maxHeight)
        ? Math.round((float)options.outWidth / maxWidth) : Math.round((float)options.outHeight / maxHeight);
    if (options.inSampleSize == 0)
      options.inSampleSize = 1;
    // The 32-bit format is used only for full size when PhotoPlayer.memoryClass exceeds 16;
    // otherwise RGB_565 halves the memory.
    if (fullSize && (PhotoPlayer.memoryClass > 16))
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    else
      options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inJustDecodeBounds = false;
    options.inDither = false;

    // Decode and rotate; on the first OutOfMemoryError retry once with a larger sample size.
    boolean retried = false;
    Bitmap decoded = null;
    Bitmap result = null;
    while (true)
    {
      if (decoded != null)
      {
        result = decoded;
        break;
      }
      try
      {
        decoded = BitmapUtil.decodeFileOrContentUri2(path, options);
        result = decoded;
        // Only positive multiples of 90 rotate, such as 90, 180 or 270; after rotating, the
        // unrotated bitmap is recycled.
        if ((rotation > 0) && (rotation % 90 == 0))
        {
          Matrix matrix = new Matrix();
          matrix.postRotate(rotation);
          result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
          decoded.recycle();
          decoded = result;
        }
        break;
      }
      catch (OutOfMemoryError outOfMemoryError)
      {
        // A first failure raises inSampleSize by one and decodes again. If the rotation was what
        // failed, decoded still holds the unrotated image, and the check at the top of the loop
        // returns it as is.
        if (!retried)
        {
          Log.e(TAG, "OutOfMemoryError!! Reduce SampleSize and try one more time.");
          options.inSampleSize = (1 + options.inSampleSize);
          System.gc();
          retried = true;
          continue;
        }
        Log.e(TAG, "Still OutOfMemory after reduce SampleSize. Decode canceled!");
        result = decoded;
        break;
      }
      catch (Exception exception)
      {
        // Any other exception ends the loop with result as last assigned, which is null if the
        // decode itself failed.
        exception.printStackTrace();
        break;
      }
    }

    if (result == null)
      return null;
    Bitmap resized = null;
    // The finally block recycles the intermediate bitmap on every path, so the caller only
    // receives the new bitmap made by resizeBitmap.
    try
    {
      return resizeBitmap(result, maxWidth, maxHeight, fullSize);
    }
    catch (OutOfMemoryError outOfMemoryError)
    {
      // resizeBitmap rethrows only for full size; the retry uses thumbnail settings and yields
      // null if that bitmap cannot be allocated either.
      if (fullSize)
      {
        System.gc();
        resized = resizeBitmap(result, maxWidth, maxHeight, false);
      }
      return resized;
    }
    finally
    {
      result.recycle();
    }
  }

  private static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight, boolean fullSize)
  {
    Bitmap result;
    if ((maxWidth > 0) && (maxHeight > 0))
    {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      float widthRatio = sourceWidth * 1.0F / maxWidth;
      float heightRatio = sourceHeight * 1.0F / maxHeight;
      // Keep the aspect ratio.
      if (widthRatio > heightRatio)
        maxHeight = (int)(sourceHeight / widthRatio);
      else
        maxWidth = (int)(sourceWidth / heightRatio);
      if ((maxWidth > 0) && (maxHeight > 0))
      {
        result = null;
        try
        {
          result = Bitmap.createBitmap(maxWidth, maxHeight,
              fullSize && (PhotoPlayer.memoryClass > 16) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
          Canvas canvas = new Canvas();
          // Thumbnails skip a 1-pixel border of the source.
          Rect sourceRect = fullSize ? new Rect(0, 0, sourceWidth, sourceHeight) : new Rect(1, 1, sourceWidth - 1, sourceHeight - 1);
          RectF targetRect = new RectF(0.0F, 0.0F, maxWidth, maxHeight);
          canvas.setBitmap(result);
          canvas.drawBitmap(source, sourceRect, targetRect, fullSize ? paint : null);
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
          Log.e(TAG, "OutOfMemoryError!! Could not get enough memory for bitmap.");
          if (fullSize)
            throw outOfMemoryError;
        }
        catch (Exception exception)
        {
        }
      }
      else
      {
        Log.w(TAG, "Cannot resize cause of W/H is zero.");
        result = null;
      }
    }
    else
    {
      Log.w(TAG, "Cannot resize cause of W/H is zero.");
      result = null;
    }
    return result;
  }

  public final int getOrientation(Context context)
  {
    // The normal orientation is returned when the file or tag is missing or unreadable.
    int result = ExifInterface.ORIENTATION_NORMAL;
    File file = HttpClientFactory.downloadFile(context, this.path, DownloadMediaType.IMAGE, null);
    if ((file != null) && (file.exists()))
    {
      try
      {
        // The value is the EXIF orientation code, not an angle; a missing tag makes
        // Integer.valueOf throw, which leaves the normal value.
        result = Integer.valueOf(new ExifInterface(file.getPath()).getAttribute("Orientation"));
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    return result;
  }

  private static Bitmap loadCachedBitmap(Context context, String path, int maxWidth, int maxHeight, int rotation, boolean fullSize, CloudFileListener listener)
  {
    // Full size fetches the IMAGE media type and thumbnails fetch THUMBNAIL; the listener is
    // passed on to the download.
    File file = HttpClientFactory.downloadFile(context, path, fullSize ? DownloadMediaType.IMAGE : DownloadMediaType.THUMBNAIL, listener);
    return (file != null) && file.exists() ? decodeBitmap(context, file.getPath(), maxWidth, maxHeight, rotation, fullSize) : null;
  }
}
