/*
 * Identifies the device by comparing android.os.Build values with a fixed table of known device
 * profiles, once, when the class is loaded. The static initializer picks the first table entry
 * whose product and model both match, ignoring case, or else builds a new profile from the live
 * Build fields, and getCurrent returns that choice. isWorkaroundDevice combines the choice with a
 * set of flagged table entries and a test for a product starting with "htc". Table entries fill
 * only some fields and leave the rest null.
 */
package com.torletro.wonton;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;

public class DeviceProfile {
	
	private final static String LOG_TAG = DeviceProfile.class.getSimpleName();
	/**
	 * Values copied from, or compared with, the Build fields of the same names; only product and
	 * model are used for matching.
	 */
	public final String product;
	public final String model;
	public final String brand;
	public final String manufacturer;
	public final String fingerprint;
	public final String device;
	
	/**
	 * Set in the static block to a table entry or to a profile built from Build.
	 */
	protected static DeviceProfile current = null;
	
	/**
	 * Each constant is one table entry, with arguments in constructor order: product, model,
	 * brand, manufacturer, fingerprint, device. Since only product and model are matched, nulls in
	 * the other fields do not affect detection.
	 */
	public static final DeviceProfile HARMONY = new DeviceProfile(
			"harmony",
			"UPC300-2.2",
			"Flextronics",
			"malata",
			null,
			"harmony"
			);
	
	public static final DeviceProfile GT_P1000 = new DeviceProfile(
			"GT-P1000",
			"GT-P1000",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile GT_P1010 = new DeviceProfile(
			"GT-P1010",
			"GT-P1010",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile GT_P7510 = new DeviceProfile(
			"GT-P7510",
			"GT-P7510",
			"samsung",
			"samsung",
			null,
			"GT-P7510"
			);
	
	/**
	 * The two Flyer entries share a product, as do the two Sensation entries and the two
	 * Transformer entries, so the model is what tells them apart.
	 */
	public static final DeviceProfile HTC_FLYER_P510E = new DeviceProfile(
			"htc_flyer",
			"HTC Flyer P510e",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile HTC_FLYER_P512 = new DeviceProfile(
			"htc_flyer",
			"HTC Flyer P512",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile HTC_SENSATION_Z710E = new DeviceProfile(
			"htc_pyramid",
			"HTC Sensation Z710e",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile HTC_SENSATION_XE = new DeviceProfile(
			"htc_pyramid",
			"HTC Sensation XE with Beats Audio Z715e",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile HTC_DESIRE_HD = new DeviceProfile(
			"htc_ace",
			"Desire HD",
			null,
			null,
			null,
			null
			);
	
	public static final DeviceProfile GT_I9100 = new DeviceProfile(
			"GT-I9100",
			"GT-I9100",
			"samsung",
			"samsung",
			null,
			"GT-I9100"
	);
	public static final DeviceProfile XOOM = new DeviceProfile(
			"trygon",
			"Xoom",
			"verizon",
			"Motorola",
			null,
			"stingray"
	);
	public static final DeviceProfile MILESTONE = new DeviceProfile(
			"umts_sholes",
			"Milestone",
			"MOTO_RTSEA",
			"motorola",
			null,
			"umts_sholes"
	);
	public static final DeviceProfile ME863 = new DeviceProfile(
			"SLNHK",
			"ME863",
			"MOTO",
			"motorola",
			null,
			"umts_solana"
	);
	public static final DeviceProfile LG_P990 = new DeviceProfile(
			"lge_star",
			"LG-P990",
			"lge",
			"lge",
			null,
			"p990"
	);
	public static final DeviceProfile GT_N7000 = new DeviceProfile(
			"GT-N7000",
			"GT-N7000",
			"samsung",
			"samsung",
			null,
			"GT-N7000"
	);
	public static final DeviceProfile MT15I = new DeviceProfile(
			"MT15i_1249-7962",
			"MT15i",
			"SEMC",
			"Sony Ericsson",
			null,
			"MT15i"
	);
	public static final DeviceProfile LT18I = new DeviceProfile(
			"LT18i_1255-2210",
			"LT18i",
			"SEMC",
			"Sony Ericsson",
			null,
			"LT18i"
	);
	public static final DeviceProfile GALAXY_NEXUS = new DeviceProfile(
			"yakjuzs",
			"Galaxy Nexus",
			"samsung",
			"samsung",
			null,
			"maguro"
	);
	public static final DeviceProfile NEXUS_S = new DeviceProfile(
			"soju",
			"Nexus S",
			"google",
			"samsung",
			null,
			"crespo"
	);
	public static final DeviceProfile GT_I9000 = new DeviceProfile(
			"GT-I9000",
			"GT-I9000",
			"samsung",
			"samsung",
			null,
			"GT-I9000"
	);

	public static final DeviceProfile GT_I9300 = new DeviceProfile(
			"m0zs",
			"GT-I9300",
			"samsung",
			"samsung",
			null,
			"m0"
	);

	public static final DeviceProfile TRANSFORMER_TF101 = new DeviceProfile(
			"TW_epad",
			"Transformer TF101",
			"asus",
			"asus",
			null,
			"TF101"
	);
	
	public static final DeviceProfile TRANSFORMER_PRIME_TF201 = new DeviceProfile(
			"TW_epad",
			"Transformer Prime TF201",
			"asus",
			"asus",
			null,
			"TF201"
	);
	
	public static final DeviceProfile SONY_TABLET_S = new DeviceProfile(
			"nbx03_002",
			"Sony Tablet S",
			"Sony",
			"Sony",
			null,
			"nbx03"
	);
	public static final DeviceProfile HTC_WILDFIRE_S = new DeviceProfile(
			"htc_marvel",
			"HTC Wildfire S A510e",
			"htc_asia_tw",
			"HTC",
			null,
			"marvel"
	);
	public static final DeviceProfile ACER_A501 = new DeviceProfile(
			"picasso3g_generic1",
			"A501",
			"acer",
			"Acer",
			null,
			"picasso"
	);
	
	/**
	 * Raw HashSet of table entries; DeviceProfile does not override equals or hashCode, so
	 * membership is by object identity, which holds because current is the very constant object
	 * when a table entry matches.
	 */
	private static HashSet flaggedDevices = null;
	/**
	 * Private, so the only profiles are the table constants and the one built from Build in the
	 * static block.
	 */
	private DeviceProfile(String product, String model, String brand, String manufacturer, String fingerprint, String device){
		this.product = product;
		this.model = model;
		this.brand = brand;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.device = device;
		
	}
	static {
		// Runs once at class load, after the constants above, since static initializers run in the
		// order they are written. Tests go top to bottom and stop at the first match; for example,
		// PRODUCT "m0zs" with MODEL "gt-i9300" selects GT_I9300 because both comparisons ignore
		// case.
		if(Build.PRODUCT.equalsIgnoreCase(HARMONY.product)
				&& Build.MODEL.equalsIgnoreCase(HARMONY.model))
		{
			current = HARMONY;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P1000.product)
				&& Build.MODEL.equalsIgnoreCase(GT_P1000.model))
		{
			current = GT_P1000;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P1010.product)
				&& Build.MODEL.equalsIgnoreCase(GT_P1010.model))
		{
			current = GT_P1010;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P7510.product)
				&& Build.MODEL.equalsIgnoreCase(GT_P7510.model))
		{
			current = GT_P7510;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P510E.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_FLYER_P510E.model))
		{
			current = HTC_FLYER_P510E;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P512.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_FLYER_P512.model))
		{
			current = HTC_FLYER_P512;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_Z710E.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_SENSATION_Z710E.model))
		{
			current = HTC_SENSATION_Z710E;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_XE.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_SENSATION_XE.model))
		{
			current = HTC_SENSATION_XE;
		}
		
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_DESIRE_HD.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_DESIRE_HD.model))
		{
			current = HTC_DESIRE_HD;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9100.product)
				&& Build.MODEL.equalsIgnoreCase(GT_I9100.model))
		{
			current = GT_I9100;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(XOOM.product)
				&& Build.MODEL.equalsIgnoreCase(XOOM.model))
		{
			current = XOOM;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(MILESTONE.product)
				&& Build.MODEL.equalsIgnoreCase(MILESTONE.model))
		{
			current = MILESTONE;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(ME863.product)
				&& Build.MODEL.equalsIgnoreCase(ME863.model))
		{
			current = ME863;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(LG_P990.product)
				&& Build.MODEL.equalsIgnoreCase(LG_P990.model))
		{
			current = LG_P990;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_N7000.product)
				&& Build.MODEL.equalsIgnoreCase(GT_N7000.model))
		{
			current = GT_N7000;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(MT15I.product)
				&& Build.MODEL.equalsIgnoreCase(MT15I.model))
		{
			current = MT15I;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(LT18I.product)
				&& Build.MODEL.equalsIgnoreCase(LT18I.model))
		{
			current = LT18I;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GALAXY_NEXUS.product)
				&& Build.MODEL.equalsIgnoreCase(GALAXY_NEXUS.model))
		{
			current = GALAXY_NEXUS;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(NEXUS_S.product)
				&& Build.MODEL.equalsIgnoreCase(NEXUS_S.model))
		{
			current = NEXUS_S;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9000.product)
				&& Build.MODEL.equalsIgnoreCase(GT_I9000.model))
		{
			current = GT_I9000;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(TRANSFORMER_TF101.product)
				&& Build.MODEL.equalsIgnoreCase(TRANSFORMER_TF101.model))
		{
			current = TRANSFORMER_TF101;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(TRANSFORMER_PRIME_TF201.product)
				&& Build.MODEL.equalsIgnoreCase(TRANSFORMER_PRIME_TF201.model))
		{
			current = TRANSFORMER_PRIME_TF201;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(SONY_TABLET_S.product)
				&& Build.MODEL.equalsIgnoreCase(SONY_TABLET_S.model))
		{
			current = SONY_TABLET_S;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_WILDFIRE_S.product)
				&& Build.MODEL.equalsIgnoreCase(HTC_WILDFIRE_S.model))
		{
			current = HTC_WILDFIRE_S;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(ACER_A501.product)
				&& Build.MODEL.equalsIgnoreCase(ACER_A501.model))
		{
			current = ACER_A501;
		}
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9300.product)
				&& Build.MODEL.equalsIgnoreCase(GT_I9300.model))
		{
			current = GT_I9300;
		}
		else{
			// No table entry matched, so this profile mirrors the live Build values, including the
			// fingerprint that table entries leave null, and it is never in flaggedDevices.
			current = new DeviceProfile(
								Build.PRODUCT, 
								Build.MODEL, 
								Build.BRAND, 
								Build.MANUFACTURER, 
								Build.FINGERPRINT, 
								Build.DEVICE);
		}

		// Entries for which isWorkaroundDevice is true even when the product does not start with
		// "htc".
		flaggedDevices = new HashSet();
		flaggedDevices.add(GT_I9000);
		flaggedDevices.add(GT_I9100);
		flaggedDevices.add(GT_P1000);
		flaggedDevices.add(GT_P1010);
		flaggedDevices.add(GT_N7000);
		flaggedDevices.add(LG_P990);

		// Logs the chosen profile in the multi-line form built by toString.
		Log.v(LOG_TAG, current.toString());
	}
	
	public static DeviceProfile getCurrent(){
		return current;
	}

	/**
	 * True when Build.PRODUCT, lowercased with Locale.US so the user's locale cannot change the
	 * mapping, starts with "htc", or when the matched entry is flagged. For example, product
	 * "htc_flyer" is true by its prefix alone, while GT_P7510 is false because it is neither.
	 */
	public static boolean isWorkaroundDevice() {
		return (Build.PRODUCT.toLowerCase(Locale.US).startsWith("htc") || flaggedDevices.contains(current));
	}

	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("PRODUCT: ").append(product).append("\n")
		.append("MODEL: ").append(model).append("\n")
		.append("BRAND: ").append(brand).append("\n")
		.append("MANUFACTURER: ").append(manufacturer).append("\n")
		.append("FINGERPRINT: ").append(fingerprint).append("\n")
		.append("DEVICE: ").append(device);
		return b.toString();
	}
}
