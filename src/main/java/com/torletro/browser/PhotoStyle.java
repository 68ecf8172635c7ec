/*
 * Mutable static drawable ids and ratios for photo entries, read by BrowserSpecs whenever a getter
 * is called. Several fields feed more than one key: photoFolderRatio 0.165 also serves "dms" in
 * getMarginRatio and getCheckRatio, and photoBadgeRatio 0.205 also serves "dms" in
 * getSubtitleRatio and getBoxRatio.
 */
package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_01.R;

final class PhotoStyle
{
  static int photoFolderBgRes = R.drawable.browser_photo_folder_bg;
  static int photoFileBgRes = R.drawable.browser_photo_file_bg;
  static int browseFolderRes = R.drawable.browser_folder;
  static int photoCheckboxFrameRes = R.drawable.framecheckbox_photo;
  static int checkboxBgRes = R.drawable.checkbox_bg;
  static int checkboxCheckRes = R.drawable.checkbox_check;
  static float photoOffsetRatio = 0.0F;
  static float photoWidthRatio = 0.1F;
  static float photoScaleRatio = 0.85F;
  static float photoMarginRatio = 0.1F;
  static float photoLeftRatio = 0.0F;
  static float photoTopRatio = 0.0F;
  static float photoBottomRatio = 0.0F;
  static float photoRightRatio = 0.0F;
  static float photoFolderRatio = 0.165F;
  static float photoTextRatio = 0.05F;
  static float photoSubtitleRatio = 0.055F;
  static float photoBadgeRatio = 0.205F;
  static float photoStateRatio = 0.0F;
  static float photoCheckRatio = 0.035F;
  static float photoBoxRatio = 0.035F;
  static float photoArrowRatio = 0.018F;
  static float photoGrabberRatio = 0.045F;
  static float photoDefaultRatio = 0.05F;
  static float photoDurationRatio = 0.055F;
  static float photoAlphaRatio = 0.03F;
  static float photoFadeRatio = 0.035F;
  static float photoEdgeRatio = 0.03F;
  static float photoInsetRatio = 0.04F;
  static float photoHighlightRatio = 0.01F;
  static float photoSelectRatio = 0.0385F;
  static float photoLargeRatio = 0.615F;
  static float photoGridRatio = 0.14F;
  static float photoFrameRatio = 0.03F;
  static float photoSpacingRatio = 0.02F;
  static float photoRowRatio = 0.19F;
  static float photoColumnRatio = 0.15F;
  static float photoHeightRatio = 0.638F;
  /**
   * getDefaultRatio returns photoFileHeight 160 for the two file keys and photoFolderHeight 180
   * for everything else, including null and unknown keys.
   */
  static float photoFolderHeight = 180F;
  static float photoFileHeight = 160F;
}
