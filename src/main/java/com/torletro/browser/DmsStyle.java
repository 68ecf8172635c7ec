/*
 * Drawable ids for DMS entries and folders, plus four ratios all set to 0.2, which BrowserSpecs
 * returns for the DMS keys.
 */
package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_01.R;

final class DmsStyle
{
  static int dmsIconRes = R.drawable.browser_dms;
  static int dmsFolderIconRes = R.drawable.browser_folder;
  static float dmsIconWidthRatio = 0.2F;
  static float dmsIconHeightRatio = 0.2F;
  static float dmsPaddingRatio = 0.2F;
  static float dmsTextRatio = 0.2F;
}
