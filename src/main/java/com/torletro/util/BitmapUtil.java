package com.torletro.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_01.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Every method is static and no mutable state is shared between calls.
 */
public final class BitmapUtil
{
	private static final String TAG = "BitmapUtil";

	// if (resId == -1), return reflection of bm. "bm" will be recycled.
	public static Bitmap createThumbBitmap(final Activity activity, final Bitmap bm, final Rect scaledRect, final int resId,
		final int inSampleSize, final boolean downSampleUseFilter)
	{
		// A null source returns null before the frame resource is decoded.
		if(bm == null)
			return null;

		Bitmap bitmapWithReflection = null;
		Log.i(TAG, "createThumbBitmap");

		if(resId == -1)
		{
			bitmapWithReflection = BitmapUtil.createReflectBitmap(bm);
		}
		else
		{
			final int srcWidth = bm.getWidth();
			final int srcHeight = bm.getHeight();
			// Source aspect ratio, compared below with the destination rectangle's ratio to decide
			// which sides to crop.
			final float AR = (float)srcWidth / (float)srcHeight;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			options.inScaled = false; // prevent loading device-dependant resolution Bitmap
			// The decoded resource is the frame: its size fixes the output size, and it is drawn
			// last so it lies over the photo.
			final Bitmap reflectionBitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
			bitmapWithReflection = Bitmap.createBitmap(reflectionBitmap.getWidth(), reflectionBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final int density = reflectionBitmap.getDensity();
			Rect localScaledRect = new Rect();

			// scaledRect is in full-resolution resource pixels, so each edge is divided by the
			// same sample size as the resource; for example, left 40 with inSampleSize 2 becomes
			// 20.
			localScaledRect.top = scaledRect.top / options.inSampleSize;
			localScaledRect.bottom = scaledRect.bottom / options.inSampleSize;
			localScaledRect.right = scaledRect.right  / options.inSampleSize;
			localScaledRect.left = scaledRect.left  / options.inSampleSize;

			// A negative edge means unbounded: top and left clamp to 0, while right and bottom
			// extend to the frame size, so a Rect of all -1 fills the whole frame.
			if(scaledRect.top < 0) {
				localScaledRect.top = 0;
			}
			if(scaledRect.left < 0) {
				localScaledRect.left = 0;
			}
			if(scaledRect.right < 0) {
				localScaledRect.right = bitmapWithReflection.getWidth();
			}
			if(scaledRect.bottom < 0) {
				localScaledRect.bottom = bitmapWithReflection.getHeight();
			}

			// Starts as the whole source and is centre-cropped below so that its aspect ratio
			// matches rectDest, which avoids stretching.
			final Rect rectSource = new Rect(0, 0, srcWidth, srcHeight);
			final Rect rectDest = new Rect(localScaledRect);
			final float rectSourceAR = (float)localScaledRect.width() / (float)localScaledRect.height();

			// The source is narrower than the destination, so equal bands are trimmed from top and
			// bottom. For a 100x200 source into a 200x100 rect, 100*100/200 = 50 and |50-200| =
			// 150, leaving rows 75..125, a 2:1 strip.
			if(AR < rectSourceAR) {
				final int subHeight = Math.abs((int)((localScaledRect.height() * srcWidth) / (float)localScaledRect.width()) - srcHeight);
				rectSource.set(0, subHeight / 2, srcWidth, srcHeight - (subHeight / 2));
			}
			else
			if(AR > rectSourceAR) {
				final int subWidth = Math.abs((int)((localScaledRect.width() * srcHeight) / (float)localScaledRect.height()) - srcWidth);
				rectSource.set(subWidth / 2, 0, srcWidth - (subWidth / 2), srcHeight);
			}

			final Paint paintBitmap = new Paint();
			paintBitmap.setAntiAlias(true);
			paintBitmap.setFilterBitmap(true);
			paintBitmap.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
			final Paint paintBlack = new Paint();
			paintBlack.setColor(Color.BLACK);
			Canvas canvas = new Canvas(bitmapWithReflection);
			// Giving the canvas the frame's density keeps drawBitmap(reflectionBitmap, 0, 0, null)
			// from rescaling the frame by a density ratio. The canvas's own density is restored
			// afterwards.
			final int originalDensity = canvas.getDensity();
			canvas.setDensity(density);
			// The drawing order matters: black backing, then the cropped photo, then the frame on
			// top. Drawing the frame earlier would let the photo cover it.
			canvas.drawRect(localScaledRect, paintBlack);
			canvas.drawBitmap(bm, rectSource, rectDest, paintBitmap);
			canvas.drawBitmap(reflectionBitmap, 0, 0, null);
			canvas.setDensity(originalDensity);
			reflectionBitmap.recycle();

			// This extra 70% downscale runs only when the flag is set and MediaUtils.isTablet
			// reports a tablet; for example, a 400x300 result becomes 280x210.
			if(downSampleUseFilter) {
				if (MediaUtils.isTablet(activity)) {
					Matrix matrix = new Matrix();
					float ratio = 0.7f;
					matrix.postScale(ratio, ratio);
					Bitmap result = Bitmap.createBitmap(bitmapWithReflection, 0, 0, bitmapWithReflection.getWidth(), bitmapWithReflection.getHeight(), matrix, true);
					bitmapWithReflection.recycle();
					bitmapWithReflection = result;
				}
			}
		}

		// Both branches reach this line, so the caller's bm must not be used after the call.
		bm.recycle();
		return bitmapWithReflection;
	}

	/**
	 * Returns 1 when both sides fit. Otherwise it divides the shorter side by its requested size
	 * and rounds; for example, 4000x3000 against 1000x800 gives round(3000/800) = 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}

		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromUri(String uriString, int reqWidth, int reqHeight, int desiredInSampleSize) {
		InputStream in = null;
		FileInputStream fin = null;
		Bitmap bmp = null;
		BufferedOutputStream out = null;

		Log.d(TAG, "decodeSampledBitmapFromUri: uri = " + uriString.toString());

		try {
			if (uriString.indexOf("content://") >= 0) {
				in = new BufferedInputStream(App.getAppContext().getContentResolver().openInputStream(Uri.parse(uriString)), 1024*1024); //1M Buffer
			} else {
				fin = new FileInputStream(new File(uriString));
				in = new BufferedInputStream(fin, 1024*1024); //1M Buffer
			}

			// The whole stream is copied into memory so that the same bytes can be decoded twice,
			// once for bounds and once for pixels.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			out = new BufferedOutputStream(bo, 1024*1024);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			// The copy stops once read() reports the end of the stream.
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			buffer = bo.toByteArray();

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight. A negative
			// desiredInSampleSize means the size is computed from reqWidth and reqHeight; zero or
			// more is used as given.
			BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

			//Calculate the sample size
			if(desiredInSampleSize < 0)
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			else
				options.inSampleSize = desiredInSampleSize;

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
		} catch (IOException e) {
			// Only IOException is caught here; bmp stays null and null is returned.
			Log.e(TAG, "Could not load Bitmap from: " + uriString.toString() + ", " + e.getMessage());
		} finally {
			// Each stream is closed on its own, and any Throwable from closing is logged and
			// swallowed so the decoded bitmap is still returned.
			try {
				if (null != fin) {
					fin.close();
				}
				if (null != in) {
					in.close();
				}
				if (null != out) {
	                out.close();
	            }
			} catch (Throwable e) {
				Log.e(TAG, "decodeSampledBitmapFromUri: Error: " + e.getLocalizedMessage());
			}
		}

		return bmp;
	}

	private static Bitmap createReflectBitmap(Bitmap srcBtp)
	{
		Log.i(TAG, "createReflectBitmap");

		// The output keeps the source size. Its lower half is overwritten with a vertically
		// flipped copy of that same lower half and then faded with a gradient mask.
		final int srcWidth = srcBtp.getWidth();
		final int srcHeight = srcBtp.getHeight();

		final int reflectionGap = 0;
		// For a 200x300 source, reflectionHeight is 150, so rows 150..300 receive the flipped
		// copy.
		final int reflectionHeight = (int)(srcHeight * 0.5f);
		Bitmap resultBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);                             // Flip vertical
		// Create a Bitmap with the flip matrix applied to it.
		// We only want the bottom half of the image.
		Bitmap reflectionBitmap = Bitmap.createBitmap(srcBtp, 0, srcHeight - reflectionHeight, srcWidth, reflectionHeight, matrix, false);

		Canvas canvas = new Canvas(resultBitmap);
		//Draw the original bmap
		canvas.drawBitmap(srcBtp, 0, 0, null);
		canvas.drawBitmap(reflectionBitmap, 0, srcHeight - reflectionHeight, null);
		// Linear gradient shader used as a DST_IN mask.
		Paint shaderPaint = new Paint();
		// The gradient runs from alpha 0x70 at the top of the reflected band to 0 at the bottom
		// edge. Under DST_IN, the rectangle multiplies the pixels already drawn by that alpha,
		// fading the reflection to transparent.
		shaderPaint.setShader(
				new LinearGradient(
						0, srcHeight - reflectionHeight, 0, resultBitmap.getHeight() + reflectionGap,
						0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP
				)
		);

		shaderPaint.setXfermode(
				new PorterDuffXfermode(
						PorterDuff.Mode.DST_IN
				)
		);

		// Only the reflected band is masked, so the upper half keeps full opacity.
		canvas.drawRect(0, srcHeight - reflectionHeight, srcWidth, resultBitmap.getHeight() + reflectionGap, shaderPaint);
		reflectionBitmap.recycle();

		return resultBitmap;
	}

	public static Bitmap cropSquare(Bitmap srcImg, int width)
	{
		Bitmap bmpRtn = null;

		// Null or recycled input yields null. The source is never recycled here.
		if(srcImg == null || srcImg.isRecycled())
			return bmpRtn;

		int bmpWidth = srcImg.getWidth();
		int bmpHeight = srcImg.getHeight();

		Rect rImgSource;
		// Takes the centred square whose side is the shorter dimension; for 400x300, the source
		// rect spans x 50..350 over the full height.
		if(bmpWidth >= bmpHeight)
			rImgSource = new Rect((bmpWidth - bmpHeight) / 2, 0, (bmpWidth + bmpHeight) / 2, bmpHeight);
		else
			rImgSource = new Rect(0, (bmpHeight - bmpWidth) / 2, bmpWidth, (bmpHeight + bmpWidth) / 2);
		
		// The square is scaled with filtering into a new width x width bitmap.
		RectF rImgDest = new RectF(0.0f, 0.0f, width, width);
		bmpRtn = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpRtn);

		canvas.drawBitmap(srcImg, rImgSource, rImgDest, new Paint(Paint.FILTER_BITMAP_FLAG));

		return bmpRtn;
	}
	
	public static Bitmap decodeThumbnail(String a_sFilePath, int a_iMaxSideLimitation)
	{
		int iBmpSampleSize = 1;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads bounds only, to size the sample and the target.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(a_sFilePath, options);
		final int photoW = options.outWidth;
		final int photoH = options.outHeight;
		int iMaxSide = Math.max(photoW, photoH);
		int thumbWidth;
		int thumbHeight;
		// The sample size is the floor of maxSide/limit, so the decode stays at least as large as
		// the target, which is scaled proportionally. For 4000x3000 with limit 1000, the sample is
		// 4 and the target is 1000x750.
		if(iMaxSide > a_iMaxSideLimitation)
		{
			iBmpSampleSize = (int)Math.floor((double)iMaxSide / a_iMaxSideLimitation);
			final float fScaleFactor = (float)a_iMaxSideLimitation / iMaxSide;
			thumbWidth = Math.round(photoW * fScaleFactor);
			thumbHeight = Math.round(photoH * fScaleFactor);
		}
		else
		{
			thumbHeight = photoH;
			thumbWidth = photoW;
		}
		
		Log.v(TAG, "W/H/S : " + photoW + "/" + photoH + "/" + iBmpSampleSize + ", " + thumbWidth + "/" + thumbHeight);
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = iBmpSampleSize;
		
		try
		{
			// extractThumbnail fits the decode to the exact target and recycles the intermediate
			// bitmap; any exception yields null.
			return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(a_sFilePath, options), thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static String createPlaylistCoverPath(ArrayList<String> a_slistCoversURL, Context a_ctxPlaylistCover)
	{
		// The cache key is every URL concatenated in order, so the same list in the same order
		// reuses the same file.
		String sKey = "";
		for (int i = 0; i < a_slistCoversURL.size(); i++)
			sKey += a_slistCoversURL.get(i);

		File file = CacheManager.getPlaylistCacheThumbnailFile(a_ctxPlaylistCover, sKey);
		// A cached cover is returned without decoding or drawing anything.
		if (true == file.exists()) {
			return file.getPath();
		}

		// The canvas is twice the tile size on each side so that it holds a 2x2 grid of the square
		// tiles that loadThumbnail produces.
		int iWidht = App.getResInteger(R.integer.subItem_width_of_playlist);
		int iHeight = iWidht;

		Bitmap bitmapDefaultCover = BitmapFactory.decodeResource(a_ctxPlaylistCover.getResources(), R.drawable.playlist_cover);
		bitmapDefaultCover = Bitmap.createScaledBitmap(bitmapDefaultCover, 2 * iWidht, 2 * iHeight, true);
		Canvas canvas = new Canvas(bitmapDefaultCover);

		try {
			// Layouts: one URL fills the top-left cell; two use top-left and bottom-right; three
			// use top-left, top-right and bottom-left; four fill every cell. Empty cells, and
			// tiles that fail to load, keep the default cover. Any other count returns "" and
			// writes nothing.
			switch (a_slistCoversURL.size()) {
			case 1:
				Bitmap bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(0));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, 0, null);
					canvas.save();
					canvas.restore();
				}
				break;

			case 2:
				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(0));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, 0, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(1));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, iWidht, iHeight, null);
					canvas.save();
					canvas.restore();
				}
				break;

			case 3:
				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(0));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, 0, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(1));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, iWidht, 0, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(2));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, iHeight, null);
					canvas.save();
					canvas.restore();
				}
				break;

			case 4:
				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(0));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, 0, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(1));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, iWidht, 0, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(2));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, 0, iHeight, null);
					canvas.save();
					canvas.restore();
				}

				bmpTmp = loadThumbnail(a_ctxPlaylistCover, a_slistCoversURL.get(3));
				if (bmpTmp != null) {
					canvas.drawBitmap(bmpTmp, iWidht, iHeight, null);
					canvas.save();
					canvas.restore();
				}
				break;

			default:
				return "";
			}

			// The composed cover is written to the cache file as JPEG at quality 85, and that path
			// is returned.
			FileOutputStream fosBitmap = null;
			fosBitmap = new FileOutputStream(file);
			bitmapDefaultCover.compress(Bitmap.CompressFormat.JPEG, 85, fosBitmap);
			fosBitmap.flush();
			fosBitmap.close();
			return file.getPath();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundExceptionError " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IOExceptionError " + e.toString());
		}

		return "";
	}

	private static Bitmap loadThumbnail(Context a_ctxPlaylistCover, String a_sPath) throws IOException
	{
		InputStream inputStream;
		if(a_sPath.indexOf("content://") >= 0)
			inputStream = new BufferedInputStream(a_ctxPlaylistCover.getContentResolver().openInputStream(Uri.parse(a_sPath)));
		else
			inputStream = new BufferedInputStream(new FileInputStream(new File(a_sPath)));
		
		// Decodes the full image, then centre-crops and scales it to a square playlist tile,
		// recycling the full-size decode.
		Bitmap bmpThumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(inputStream),
				App.getResInteger(R.integer.subItem_width_of_playlist), App.getResInteger(R.integer.subItem_width_of_playlist),
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		
		inputStream.close();
		return bmpThumb;
	}

	public static void rotateImageFile(File imageFile, final int degree)
	{
		// Does nothing for a zero angle, a null file or an image that cannot be decoded.
		if (degree != 0 && imageFile != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
			if (bitmap != null)
			{
				Matrix mtxRotate = new Matrix();
				mtxRotate.postRotate(degree);

				// Filtering smooths the rotated pixels. The source is recycled at once so that
				// only the rotated copy stays in memory.
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtxRotate, true);
				bitmap.recycle();
				bitmap = rotated;
				try
				{
					// Overwrites the file in place as JPEG at quality 85, whatever its original
					// format. Errors are only logged.
					FileOutputStream fos = new FileOutputStream(imageFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
					fos.close();
					bitmap.recycle();
				}
				catch (FileNotFoundException e)
				{
					Log.w(TAG, "Cannot compress Bitmap to JPEG file");
				}
				catch (IOException e)
				{
					Log.w(TAG, "Cannot close output stream");
				}
			}
		}
	}
	
	public static Bitmap rotateBitmap(Bitmap srcBmp, final int degree)
	{
		// Unlike rotateImageFile, this method leaves the source bitmap for the caller to manage.
		Matrix mtxRotate = new Matrix();
		mtxRotate.postRotate(degree);

		return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), mtxRotate, true);
	}

	public static Bitmap decodeFileOrContentUri2(String uriOrFilePath,  BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		// Only a parsed scheme exactly equal to "content" goes through the content resolver. A
		// string with no scheme, or with any other scheme, is passed to decodeFile unchanged.
		Uri uri = Uri.parse(uriOrFilePath);
		// It may be a content Uri string or file path.
		if (uri.getScheme() == null || uri.getScheme().compareTo("content") != 0)
		{
			bitmap = BitmapFactory.decodeFile(uriOrFilePath, options);
		}
		else
		{
			InputStream is = null;
			try {
				is = App.getAppContext().getContentResolver().openInputStream(uri);
				// The caller's options, such as inJustDecodeBounds or inSampleSize, apply on both
				// paths.
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} catch (FileNotFoundException e) {
				// A content URI that cannot be opened leaves bitmap null, and errors on close are
				// ignored.
				Log.e(TAG, "decodeFileOrContentUri() File Not Found: " + uri);
			} finally {
			    if ( is != null ) {
			        try {
			            is.close();
			        } catch(IOException e) {
			            // ignored
			        }
			    }
			}
		}

		return bitmap;
	}
}
