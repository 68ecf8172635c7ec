/*
 * Mutable static drawable ids and ratios for video entries, read by BrowserSpecs for the video
 * keys at call time. Most ratios are 0.1; the rest range from 0.02 to 0.5.
 */
package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_01.R;

final class VideoStyle
{
  static int videoFolderBgRes = R.drawable.browser_video_folder_bg;
  static int videoFileBgRes = R.drawable.browser_video_file_bg;
  static int browseFolderRes = R.drawable.browser_folder;
  static int videoCheckboxFrameRes = R.drawable.framecheckbox_video;
  static int checkboxBgRes = R.drawable.checkbox_bg;
  static int checkboxCheckRes = R.drawable.checkbox_check;
  static float videoWidthRatio = 0.1F;
  static float videoHeightRatio = 0.1F;
  static float videoScaleRatio = 0.1F;
  static float videoMarginRatio = 0.1F;
  static float videoLeftRatio = 0.1F;
  static float videoTopRatio = 0.1F;
  static float videoBottomRatio = 0.1F;
  static float videoRightRatio = 0.1F;
  /**
   * Names do not follow the getters they feed: getIconWidthRatio takes videoFolderRatio for
   * "video_file" but videoWidthRatio for "video_folder".
   */
  static float videoFolderRatio = 0.1F;
  static float videoTextRatio = 0.1F;
  static float videoSubtitleRatio = 0.1F;
  static float videoBadgeRatio = 0.1F;
  static float videoStateRatio = 0.1F;
  static float videoCheckRatio = 0.1F;
  static float videoBoxRatio = 0.1F;
  static float videoArrowRatio = 0.1F;
  static float videoGrabberRatio = 0.02F;
  static float videoDefaultRatio = 0.03F;
  static float videoDurationRatio = 0.03F;
  static float videoAlphaRatio = 0.02F;
  static float videoFadeRatio = 0.05F;
  static float videoEdgeRatio = 0.5F;
}
