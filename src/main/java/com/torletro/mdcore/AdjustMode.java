/*
 * Adjustment kinds; PhotoFx passes the ordinal to native code, so order matters.
 */
package com.torletro.mdcore;

public enum AdjustMode
{
	eWhiteBalance,
	eContrast,
	eBrightness,
	eFixLighting,
	eFixAll
}
