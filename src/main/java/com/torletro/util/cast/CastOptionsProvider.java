/*
 * Gives the Cast framework its options, a fixed receiver application id, and returns null for
 * additional session providers.
 */
package com.torletro.util.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

	@Override
	public CastOptions getCastOptions(Context context) {
		return new CastOptions.Builder()
				.setReceiverApplicationId("CC1AD845")
				.build();
	}

	@Override
	public List getAdditionalSessionProviders(Context context) {
		return null;
	}
}
