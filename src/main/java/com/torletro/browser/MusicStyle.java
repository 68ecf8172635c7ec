/*
 * Static ratios and icon ids for music entries. BrowserSpecs reads iconRes and eight of the ratios
 * for the "music_folder" key. Most ratios are 0.1. The exceptions are fade and inset at 0.02,
 * scale and offset at 0.03, edge at 0.05 and highlight at 0.5.
 */
package com.torletro.browser;

import com.torletro.powerdvd.PDA111031_01.R;

final class MusicStyle
{
	
  public static int iconRes;
  static float iconWidthRatio;
  static float iconHeightRatio;
  static float paddingRatio;
  static float textRatio;
  static float marginRatio;
  static float durationRatio;
  static float titleRatio;
  static float subtitleRatio;
  static float badgeRatio;
  static float checkRatio;
  static float boxRatio;
  static float arrowRatio;
  static float grabberRatio;
  static float stateRatio;
  static float selectRatio;
  static float alphaRatio;
  static float fadeRatio;
  static float scaleRatio;
  static float offsetRatio;
  static float insetRatio;
  static float edgeRatio;
  static float highlightRatio;
  static boolean showNewTag = false;
  static int mode = 0;
  static int defaultIconRes = R.drawable.browser_music_grid;

  /**
   * Static initializers run in textual order, so defaultIconRes is already set when this block
   * copies it into iconRes. If the block were moved above that declaration, iconRes would stay 0.
   */
  static
  {
    iconRes = defaultIconRes;
    iconWidthRatio = 0.1F;
    iconHeightRatio = 0.1F;
    paddingRatio = 0.1F;
    textRatio = 0.1F;
    marginRatio = 0.1F;
    durationRatio = 0.1F;
    titleRatio = 0.1F;
    subtitleRatio = 0.1F;
    badgeRatio = 0.1F;
    checkRatio = 0.1F;
    boxRatio = 0.1F;
    arrowRatio = 0.1F;
    grabberRatio = 0.1F;
    stateRatio = 0.1F;
    selectRatio = 0.1F;
    alphaRatio = 0.1F;
    fadeRatio = 0.02F;
    scaleRatio = 0.03F;
    offsetRatio = 0.03F;
    insetRatio = 0.02F;
    edgeRatio = 0.05F;
    highlightRatio = 0.5F;
  }
}
