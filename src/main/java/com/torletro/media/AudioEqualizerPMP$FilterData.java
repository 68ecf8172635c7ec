/*
 * Per-instance filter state for AudioEqualizerPMP: band coefficients, gains, and histories sized
 * for up to 32 channels and 16 bands. Callers synchronize on it.
 */
package com.torletro.media;

class AudioEqualizerPMP$FilterData
{
		final AudioEqualizerPMP outer;
		int band;
		boolean flat;
		float[] alpha;
		float[] beta;
		float[] gamma;
		// per-channel input history
		float[][] x;
		// per-channel, per-band output history
		float[][][] y;
		float preamp;
		float[] bandAmps;
		float preampCoeff;
		float[] bandCoeffs;
		
		AudioEqualizerPMP$FilterData(AudioEqualizerPMP outer)
		{
			this.outer = outer;
			band = 10;
			x = new float[32][2];
			y = new float[32][16][2];
		}
	}
