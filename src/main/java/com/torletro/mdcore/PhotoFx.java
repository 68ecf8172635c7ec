/*
 * Wraps a native photo-adjustment handle. openFxHandle creates it from a bitmap, renderAdjusted
 * sizes an ARGB_8888 bitmap from the handle's image dimensions and fills it, saveAdjusted writes a
 * JPEG, and releaseFxHandle closes it.
 */
package com.torletro.mdcore;

import android.graphics.Bitmap;

public class PhotoFx {

	/**
	 * Always returns true, because the native close reports no status.
	 */
	public static boolean releaseFxHandle(int effectHandle){
		boolean bRet = true;
		closeFxHandle(effectHandle);
		return bRet;
	}
	
	public static int openFxHandle(Bitmap input){
		if(input != null){
			int[] hEffect = new int[1];
			int w = input.getWidth();
			int h = input.getHeight();
			// The native call writes the new handle into hEffect[0]; a null bitmap returns -1
			// instead.
			createFxHandle(input, w, h, hEffect);
			return hEffect[0];
		}
		else
			return -1;
	}
	
	public static Bitmap renderAdjusted(int effectHandle, AdjustMode mode)
	{
		int[] result = new int[2];
		getImageWidthHeight(effectHandle, result);
		
		// result[0] is the width and result[1] the height, as filled by getImageWidthHeight.
		Bitmap output = Bitmap.createBitmap(result[0], result[1], Bitmap.Config.ARGB_8888);
		int nAdjustMode = mode.ordinal();
		autoAdjustFx(effectHandle, output, nAdjustMode);
		return output;
	}
	
	public static boolean saveAdjusted(int effectHandle, String path, String filename)
	{
		boolean bRet = true;
		saveAdjustedJPG(effectHandle, path, filename);
		return bRet;
	}
	
	protected static native void saveAdjustedJPG(int effectHandle, String path, String filename);
	protected static native void createFxHandle(Bitmap input, int w, int h, int[] hEffect);
	protected static native void closeFxHandle(int effectHandle);
	protected static native void autoAdjustFx(int effectHandle, Bitmap input, int adjustMode);
	protected static native void getImageWidthHeight(int effectHandle, int[] result);
	
	static {
			System.loadLibrary("photoex");
	}
}
