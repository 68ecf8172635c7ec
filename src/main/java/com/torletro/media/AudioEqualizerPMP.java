/*
 * Applies a ten-band equalizer to 16-bit PCM buffers from MediaCodec. The constructor reads the
 * rate and channel count from the format and calls init. init builds FilterData, computes band
 * filter coefficients, restores preamp and gains from AudioEqualizerPMPConfig and hands them to
 * AudioEqualizerJNI. process filters each buffer natively or with a Java loop, and it and the
 * setters lock on the shared FilterData. A native exception or error switches later buffers to the
 * Java loop for good.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides some interfaces to perform the equalizer's functionalities.
 *
 * @see    AudioEqualizerJNI
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioEqualizerPMP
{
	/**
	 * Once a native exception or error clears it, nothing sets it back to true.
	 */
	private boolean useJNI = true;
	
	private MediaFormat mf;
	
	private static final String TAG = "AudioEqualizerPMP";
	
	/**
	 * Cleared after the first process call, so only the first processing thread gets its priority
	 * raised.
	 */
	private boolean tryIncreasePriority = true;
	private int processPriority = Process.THREAD_PRIORITY_AUDIO;
	
	private static final int BAND_COUNT = 10;
	private static final int MAX_BAND = 16;
	private static final int MAX_CHANNEL = 32;
	private static final int SAMPLE_SIZE = 2;
	/**
	 * Boxed map keys for setBands and getBands. Index i matches freqTable[i], though band one's
	 * key is 31 while its filter centre is 31.5 Hz.
	 */
	private static final Long freqTableLong[] = {31L, 63L, 125L, 250L, 500L, 1000L, 2000L, 4000L, 8000L, 16000L};
	private static final float freqTable[] = {31.5f, 63.0f, 125.0f, 250.0f, 500.0f, 1000.0f, 2000.0f, 4000.0f, 8000.0f, 16000.0f};

	private AudioEqualizerPMP$FilterData data;

	private int rate;
	private int channels;
	private int framesize;
	
	AudioEqualizerPMP(MediaFormat mf)
	{
		Log.d(TAG, "created format:" + mf.toString());
		this.mf = mf;
		String mime = this.mf.getString(MediaFormat.KEY_MIME);
		rate = this.mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channels = this.mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		framesize = SAMPLE_SIZE * channels;
		Log.d(TAG, "MIME: "+mime + "Rate: " + rate + " Channels:" +channels);

		if(!mime.contains("raw"))
			Log.d(TAG,"Warnning! input format is not raw.");
		
		Log.d(TAG, "init result " + init(rate));
	}

	public void release()
	{
		Log.d(TAG, "release");
		if(data != null)
		{
			// Nulling the field makes later calls return early; a process call that already copied
			// the old object finishes with it.
			synchronized(data)
			{
				data = null;
			}
		}
	}
	
	public AudioEqualizerPMP$Status process(MediaCodec.BufferInfo inInfo, ByteBuffer inBuffer, MediaCodec.BufferInfo outInfo, ByteBuffer outBuffer)
	{
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
			return AudioEqualizerPMP$Status.NOT_INITIALED;

		synchronized(data) {
			// With all bands at 0 dB and in-place output, the buffer is left untouched, even if
			// the preamp is not 0 dB.
			if (data.flat && outBuffer == null)
				return AudioEqualizerPMP$Status.PROCESS_OK;
		}

		if (tryIncreasePriority)
		{
			if (Process.getThreadPriority(Process.myTid()) != processPriority)
			{
				Log.d(TAG, "Change priority to " +processPriority);
				Process.setThreadPriority(Process.myTid(), processPriority);
			}
			tryIncreasePriority = false;
		}
		
		// Counts frames, not samples: 4096 bytes of stereo gives 4096/4 = 1024. A trailing partial
		// frame is not counted.
		int nSamples = inInfo.size / framesize;
		if (inInfo.size % framesize != 0)
			Log.w(TAG, "Warnning!!! buffer size is unexpected");

		int ret = 0;
		if(useJNI)
		{
			try {
				// Passes the backing array, so the native side works in place and outBuffer is not
				// used. A buffer with no accessible array throws, and the exception is caught
				// below.
				ret = AudioEqualizerJNI.process(inBuffer.array(), nSamples);
			} catch (RuntimeException e) {
				Log.d(TAG, "JNI exception " + e);
				useJNI = false;
			}
			if (ret == 0)
				return AudioEqualizerPMP$Status.PROCESS_OK;
			
			Log.w(TAG, "JNI process error " + ret);
			useJNI = false;
			return AudioEqualizerPMP$Status.PROCESS_ERROR;
		}

		// Changes inBuffer's byte order, then reads little-endian 16-bit samples whatever the
		// platform order.
		inBuffer.order(ByteOrder.LITTLE_ENDIAN);
		ShortBuffer inb = inBuffer.asShortBuffer();

		ShortBuffer outb;
		if (outBuffer == null)
		{
			// write the result back into the input buffer
			outb = inBuffer.asShortBuffer();
		}
		else
		{
			outBuffer.order(ByteOrder.LITTLE_ENDIAN);
			outb = outBuffer.asShortBuffer();
		}		
		
		synchronized(data)
		{
			for (int i = 0; i < nSamples; ++i)
			{
				for (int j = 0; j < channels; ++j)
				{
					// Samples are interleaved, so j walks the channels of one frame.
					float sample = Raw16ToFloat(inb.get());
					float outSample = 0.0f;
					for (int k = 0; k < data.band; ++k)
					{
						// Two-pole band filter: y[n] = alpha*(x[n]-x[n-2]) + gamma*y[n-1] -
						// beta*y[n-2]. Before the shifts below, y[j][k][0] holds y[n-1] and
						// x[j][1] holds x[n-2].
						float bandSample = data.alpha[k]*(sample-data.x[j][1]) +
									data.gamma[k]*data.y[j][k][0] -
									data.beta[k]*data.y[j][k][1];
						data.y[j][k][1] = data.y[j][k][0];
						data.y[j][k][0] = bandSample;
						outSample += bandSample * data.bandCoeffs[k];
					}
					// Shifted only after every band has used x[n-2].
					data.x[j][1] = data.x[j][0];
					data.x[j][0] = sample;
					// The dry signal is scaled by a quarter, like bandCoeffs, and then everything
					// is scaled by the preamp gain. With flat bands at 12 dB the total gain is
					// 0.25*3.98 ≈ 0.995.
					sample *= IN_FACTOR;
					outSample += sample;
					outSample *= data.preampCoeff;	
					outb.put(FloatToRaw16(outSample));
				}
			}
		}
			
		return AudioEqualizerPMP$Status.PROCESS_OK;
	}

	public void configure(String key, String value)
	{
		Log.d(TAG, "configure");
		// Keys match ignoring case; a non-numeric preamp value throws NumberFormatException.
		if(key.equalsIgnoreCase("preset"))
			setPreset(value);
		else if(key.equalsIgnoreCase("preamp"))
			setPreamp(Float.parseFloat(value));
		else if(key.equalsIgnoreCase("bands"))
		{}
	}

	public MediaFormat getOutputFormat()
	{
		Log.d(TAG, "getOutputFormat");
		return mf;
	}

	public void setPreamp(float dB)
	{
		Log.d(TAG, "setPreamp " + dB);
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
		{
			Log.w(TAG, "Equlizer is not initialed yet.");
			return;
		}

		// Clamped to [-20, 20] dB, so 30 becomes 20.
		if(dB < -20.0f)
		{
			dB = -20.0f;
		}
		else if(dB > 20.0f)
		{
			dB = 20.0f;
		}

		synchronized (data)
		{
			data.preamp = dB;
			// Linear gain: 20 dB gives 10, and 12 dB gives about 3.98.
			data.preampCoeff = (float)Math.pow(10, dB/20.0f);
			if(useJNI)
				Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
			
			AudioEqualizerPMPConfig.setPreamp(data.preamp);
		}
	}

	public float getPreamp()
	{
		Log.d(TAG, "getPreamp");
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
		{
			Log.w(TAG, "Equlizer is not initialed yet.");
			return 0;
		}
		
		synchronized (data)
		{
			return data.preamp;
		}
	}
	
	/**
	 * Expects Long keys from freqTableLong and Float dB values. A missing key keeps that band's
	 * old gain, and other value types throw an uncaught ClassCastException.
	 */
	public boolean setBands(Map bam)
	{
		Log.d(TAG, "setBands " + bam);
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
		{
			Log.w(TAG, "Equlizer is not initialed yet.");
			return false;
		}

		synchronized (data)
		{
			try {
				boolean isFlat = true;
				for (int i = 0; i < data.band; ++i)
				{
					Long freq = freqTableLong[i];
					if (bam.containsKey(freq)) {
						float amp = (Float)bam.get(freq);
						// Only bands present in the map count toward isFlat.
						isFlat = isFlat && (amp == 0);
						
						data.bandAmps[i] = amp;
						data.bandCoeffs[i] = convertdB(amp);
					}
					else {
						Log.w(TAG, "setBands miss freq " + freq);
					}
				}
				Log.d(TAG, "isflat = " + isFlat);
				data.flat = isFlat;
				if(useJNI)
					Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));

				AudioEqualizerPMPConfig.setBands(bam);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "Band count does not match!");
				return false;
			}
		}
		return true;
	}
	
    public Map getBands() {
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
		{
			Log.w(TAG, "Equlizer is not initialed yet.");
			return null;
		}
		
		Map bam = new HashMap();
		synchronized (data)
		{
			try {
				for (int i = 0; i < data.band; ++i)
				{
					Long freq = freqTableLong[i];
					bam.put(freq, data.bandAmps[i]);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "Band count does not match!");
			}
		}
		
		return bam;
    }

	@Deprecated
	public boolean setBandList(float[] amps)
	{
		final AudioEqualizerPMP$FilterData data = this.data;
		if (data == null)
		{
			Log.w(TAG, "Equlizer is not initialed yet.");
			return false;
		}

		boolean changed = false;
		synchronized (data)
		{
			try {
				for (int i = 0; i < data.band; ++i)
				{
					// A shorter amps array throws and returns false, leaving the earlier bands
					// already changed.
					data.bandAmps[i] = amps[i];
					data.bandCoeffs[i] = convertdB(amps[i]);
					if(useJNI)
						Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
					changed = true;
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "Band count does not match!");
				changed = false;
			}
		}
		
		return changed;
	}

	private boolean init(int samplerate)
	{
		// A repeat init replaces all state, discarding histories and gains.
		if (data != null)
			Log.w(TAG, "Duplicate init occur");
		data = new AudioEqualizerPMP$FilterData(this);
		if (data == null) {
			//failed to init equalizer
			return false;
		}
		
		synchronized (data)
		{
			Log.d(TAG, "init start");
			data.band = BAND_COUNT;
			data.alpha = new float[data.band];
			data.beta = new float[data.band];
			data.gamma = new float[data.band];
			if ((data.alpha == null) ||
				(data.beta == null) ||
				(data.gamma == null)) {
				Log.e(TAG, "Failed to init equalizer. Out of memory");
				return false;
			}
			for(int i = 0; i < data.band; ++i)
			{
				data.alpha[i] = 0.0f;
				data.beta[i] = 0.0f;
				data.gamma[i] = 0.0f;
			}
			
			data.bandAmps = new float[data.band];
			// These are placeholders: setPreamp below overwrites both preamp and preampCoeff from
			// the stored value.
			data.preamp = 1.0f;
			
			data.flat = true;
			data.preampCoeff = 4.0f;
			data.bandCoeffs = new float[data.band];
			if ((data.bandAmps == null) ||
				(data.bandCoeffs == null)) {
				Log.e(TAG, "Failed to init equalizer. Out of memory");
				return false;
			}
			for(int i = 0; i < data.band; ++i)
				data.bandCoeffs[i] = 0.0f;
			
			for(int i = 0; i < MAX_CHANNEL; ++i){
				data.x[i][1] = data.x[i][0] = 0.0f;
				for (int j = 0; j < data.band; ++j)
					data.y[i][j][1] = data.y[i][j][0] = 0.0f;
			}
			
			Log.d(TAG, "calculate coeffs");
			initCoeffs((float)samplerate, 1.0f);
		}
		
		// Restores the stored gains; setPreamp and setBands take the lock themselves.
		setPreamp(AudioEqualizerPMPConfig.getPreamp());
		Map bams = AudioEqualizerPMPConfig.getBands();
		if (bams != null)
			setBands(bams);

		// Native init runs after the gains are restored, so the setAmp below sends the final
		// coefficients.
		if(useJNI)
		{
			try {
				Log.d(TAG, "Equalizer JNI init " + AudioEqualizerJNI.init(data.band, data.alpha, data.beta, data.gamma));
				Log.d(TAG, "Equalizer JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
			} catch (RuntimeException e){
				Log.d(TAG, "Exception when init JNI");
				useJNI = false;
			}
		}
		Log.d(TAG, "init completed");
		return true;
	}
	
	@Deprecated
	private void setPreset(String preset)
	{
		float amps[];
		float preamp = 0.0f;
		if(preset.equalsIgnoreCase("flat"))
		{
			amps = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			preamp = 12.0f;
		}
		else if(preset.equalsIgnoreCase("treble"))
		{
			amps = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f};
			preamp = 9.0f;
		}
		else if(preset.equalsIgnoreCase("bass"))
		{
			amps = new float[]{5.0f, 4.0f, 3.0f, 2.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			preamp = 9.0f;
		}
		else if(preset.equalsIgnoreCase("pop"))
		{
			amps = new float[]{-1.8f, -1.5f, -0.5f, 1.5f, 3.5f, 3.5f, 1.5f, 0.0f, -1.5f, -1.8f};
			preamp = 9.0f;
		}
		else//default
		{
			amps = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
			preamp = 12.0f;
		}

		// Preamp is set first, so setBandList's native setAmp calls use the new preampCoeff.
		setPreamp(preamp);
		setBandList(amps);

		synchronized (data)
		{
			String str = new String("");
			str += preset;
			str += ":: Boost=";
			str += data.preampCoeff;
			str += " Band:";
			for(int i = 0; i < data.band; ++i)
				str += data.bandCoeffs[i]+" ";
			Log.d(TAG, str);

		}
	}

	/**
	 * Per band: w0 = 2*pi*f/rate, d = w0/r, a = sin(B*d)*sin(A*d), and norm = s/2 + a with s =
	 * sin(d). At 44100 Hz the 1000 Hz band has w0 ≈ 0.1425 and d ≈ 0.1007.
	 */
	private void initCoeffs(float sampleRate, float bandWidth)
	{
		float maxFreq = sampleRate*0.5f;
		float exponent = bandWidth*0.5f;
		float r = (float)Math.pow(2.0f, exponent);
		float A = (1.0f + r)*0.5f;
		float B = (r - 1.0f)*0.5f;

		for (int i = 0; i < BAND_COUNT; ++i)
		{
			float freq = freqTable[i];
			// Bands above half the rate get zero coefficients. At 22050 Hz the limit is 11025, so
			// the 16000 Hz band is silent.
			if(freq <= maxFreq)
			{
				float w0 = 2.0f*PI*freq/sampleRate;	/* center frequency */
				float d  = w0/r;					/* frequency bandwidth */
				float s  = (float)Math.sin(d);
				float a  = (float)Math.sin(B*d) * (float)Math.sin(A*d);
				float halfS = 0.5f*s;
				float norm = halfS + a;
				
				data.alpha[i] = a / norm;
				data.beta[i]  = (halfS - a) / norm;
				data.gamma[i] = (float)Math.cos(w0) * s / norm;
			}
			else
			{
				data.alpha[i] = 0.0f;
				data.beta[i] = 0.0f;
				data.gamma[i] = 0.0f;
			}
		}
	}
	
	private float convertdB(float dB)
	{
		if(dB < -20.0f)
		{
			dB = -20.0f;
		}
		else if(dB > 20.0f)
		{
			dB = 20.0f;
		}
		// Returns the gain beyond unity scaled by a quarter: 0 dB gives 0, 6 dB gives
		// 0.25*(1.995-1) ≈ 0.249, and -20 dB gives -0.225.
		return IN_FACTOR * ((float)Math.pow(10, dB/20.0f) - 1.0f);
	}
	
	private static final float IN_FACTOR = 1.0f/4;
	private static final float PI = (float)Math.PI;
	private static float Raw16ToFloat(short raw16)
	{
		// Divides by 32768, so -32768 maps to -1.0 and 32767 to just under 1.0.
		return raw16 / (float)(Short.MAX_VALUE + 1);
	}
	
	private static short FloatToRaw16(float floatData)
	{
		// Clamps to 16 bits: 1.0 or more gives 32767, below -1.0 gives -32768, and 0.5 gives
		// 16384.
		if(floatData >= 1.0)
			return Short.MAX_VALUE;
		else if(floatData < -1.0)
			return Short.MIN_VALUE;
		else
			return (short)Math.min(Math.round(1.0f*floatData*(Short.MAX_VALUE + 1)), Short.MAX_VALUE);
	}
}
