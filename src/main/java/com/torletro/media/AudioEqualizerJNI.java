package com.torletro.media;

/**
 * This class provides some interfaces to perform the equalizer's functionalities.
 */
public class AudioEqualizerJNI
{
	/**
	 * The operation is succeed.
	 */
	public static final int ResultOK = 0;
	/**
	 * insuffcient memory.
	 */
	public static final int ResultOutOfMemory = -4;
	/**
	 *  there is something wrong on input argument.
	 */
	public static final int ResultInvalidArg = -6;
	
	/**
	 * This method sets the preamplifier and equalizer output.
	 *
	 * @param	coeffs	gain of each band
	 * @param	preAmp	the pre-amplify factor
	 * @return true if operation is succeed, otherwise false.
	 */
	public static native boolean setAmp(float[] coeffs, float preAmp);
	
	/**
	 * The alpha, beta and gamma arrays are expected to hold bandCount entries each, matching the
	 * Java filter coefficients.
	 */
	public static native boolean init(int bandCount, float[] alpha, float[] beta, float[] gamma);
	/**
	 * This method processes the PCM audio buffer and equalizes the data.
	 *
	 * @param	pcmBuffer	input/output buffer of raw data.
	 * @param	frameCount	number of audio frames
	 * @return <br>
	 * ResultOK - The operation is succeed. <br>
	 * ResultOutOfMemory - insuffcient memory. <br>
	 * ResultInvalidArg - there is something wrong on input audio argument. <br>
	 */
	public static native int process(byte[] pcmBuffer, int frameCount);
	
	/**
	 * Declared natively; nothing here calls it.
	 */
	public static native boolean isLittleEndian();
	
	static {
		// Must load before any native method here is used, or the call throws
		// UnsatisfiedLinkError.
		System.loadLibrary("equalizerjni");
	}
}
