/*
 * Lookup tables that map a browse-type key such as "photo_file" or "dms" to a drawable resource or
 * a layout ratio. The values are read from the static fields of PhotoStyle, VideoStyle, MusicStyle
 * and DmsStyle at call time, so changing those fields changes every later result. Each getter is a
 * chain of exact, case-sensitive compareTo tests. Keys are distinct, so the order of the tests
 * does not change the result. A null key throws NullPointerException in every getter except
 * getDefaultRatio, and an unmatched key gets the getter's fallback value.
 */
package com.torletro.browser;

public final class BrowserSpecs
{
  /**
   * Returns 0 for an unknown key, including "music" or "Photo_file". "photo_dms_file" shares the
   * photo file background, and "video_dms_file" shares the video one. "music_folder" returns
   * MusicStyle.iconRes, which is its default grid icon unless that field has been reassigned.
   */
  static int getBrowseType(String paramString)
  {
    return ( paramString.compareTo("photo_file")==0 ? PhotoStyle.photoFileBgRes : (paramString.compareTo("photo_folder")==0 ? PhotoStyle.photoFolderBgRes : (paramString.compareTo("photo_browseByFolder")==0 ? PhotoStyle.browseFolderRes : (paramString.compareTo("photo_dms_file")==0 ? PhotoStyle.photoFileBgRes : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoFileBgRes : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoFolderBgRes : (paramString.compareTo("video_browseByFolder") == 0 ? VideoStyle.browseFolderRes : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoFileBgRes : (paramString.compareTo("music_folder") == 0 ? MusicStyle.iconRes : (paramString.compareTo("dms_folder") == 0 ? DmsStyle.dmsFolderIconRes : (paramString.compareTo("dms") == 0 ? DmsStyle.dmsIconRes : 0)))))))))) );
  }

  /**
   * Only the value 2 gives 5 columns; every other value, such as 0, 1 or 3, gives 3.
   */
  static int getColumnCount(int paramInt)
  {
    return ( paramInt == 2 ? 5 : 3);
  }

  /**
   * Unlike getBrowseType, the ratio getters have no case for "video_browseByFolder", so it falls
   * to 1f here. Examples: "photo_file" gives photoStateRatio 0.0, "dms" gives 0.2, and
   * "video_folder" gives videoWidthRatio 0.1.
   */
  static float getIconWidthRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoStateRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoLeftRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoStateRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? DmsStyle.dmsIconWidthRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoFolderRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoWidthRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoFolderRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.iconWidthRatio : (paramString.compareTo("dms") == 0 ? DmsStyle.dmsIconWidthRatio : (paramString.compareTo("dms_folder") == 0 ? DmsStyle.dmsIconWidthRatio : 1f))))))))) );
  }

  /**
   * "photo_file" and "photo_dms_file" give 0.035, "photo_folder" gives 0.0, the DMS and
   * browse-by-folder keys give 0.2, and unknown keys give 1f.
   */
  static float getIconHeightRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoCheckRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoTopRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoCheckRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? DmsStyle.dmsIconHeightRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoTextRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoHeightRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoTextRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.iconHeightRatio : (paramString.compareTo("dms") == 0 ? DmsStyle.dmsIconHeightRatio :(paramString.compareTo("dms_folder") == 0 ? DmsStyle.dmsIconHeightRatio : 1f))))))))) );
  }

  /**
   * "photo_file" gives photoBoxRatio 0.035, "photo_folder" gives photoBottomRatio 0.0, video keys
   * give 0.1, and unknown keys give 1f.
   */
  static float getPaddingRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoBoxRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoBottomRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoBoxRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? DmsStyle.dmsPaddingRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoSubtitleRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoScaleRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoSubtitleRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.paddingRatio : (paramString.compareTo("dms") == 0 ? DmsStyle.dmsPaddingRatio : (paramString.compareTo("dms_folder") == 0 ? DmsStyle.dmsPaddingRatio : 1f))))))))) );
  }

  /**
   * "photo_file" gives photoArrowRatio 0.018, "photo_folder" gives 0.0, the DMS keys give 0.2, and
   * unknown keys give 1f.
   */
  static float getTextRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoArrowRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoRightRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoArrowRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? DmsStyle.dmsTextRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoBadgeRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoMarginRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoBadgeRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.textRatio : (paramString.compareTo("dms") == 0 ? DmsStyle.dmsTextRatio : (paramString.compareTo("dms_folder") == 0 ? DmsStyle.dmsTextRatio : 1f))))))))) );
  }

  /**
   * "dms" and "dms_folder" differ here: "dms" takes photoFolderRatio 0.165, while "dms_folder"
   * takes photoGrabberRatio 0.045, the same as "photo_file" and "photo_browseByFolder".
   */
  static float getMarginRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoGrabberRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoFolderRatio : ( paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoGrabberRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoGrabberRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoStateRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoLeftRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoStateRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.marginRatio : (paramString.compareTo("dms_folder") == 0 ? PhotoStyle.photoGrabberRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoFolderRatio : 1f))))))))) );
  }

  /**
   * "photo_folder" and "dms" both give photoBadgeRatio 0.205. "photo_file", the other photo keys
   * and "dms_folder" give photoAlphaRatio 0.03.
   */
  static float getSubtitleRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoAlphaRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoBadgeRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoAlphaRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoAlphaRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoArrowRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoRightRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoArrowRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.subtitleRatio : (paramString.compareTo("dms_folder") == 0 ? PhotoStyle.photoAlphaRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoBadgeRatio : 1f))))))))) );
  }

  /**
   * Both photo fields used here are 0.05, so every photo and DMS key gives 0.05, video keys give
   * 0.1, and unknown keys give 1f.
   */
  static float getDurationRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoDefaultRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoTextRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoDefaultRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoDefaultRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoCheckRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoTopRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoCheckRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.durationRatio : (paramString.compareTo("dms_folder") == 0 ? PhotoStyle.photoDefaultRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoTextRatio : 1f))))))))) );
  }

  /**
   * Photo and DMS keys give 0.055 through either photoDurationRatio or photoSubtitleRatio, video
   * keys give 0.1, and unknown keys give 1f.
   */
  static float getTitleRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoDurationRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoSubtitleRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoDurationRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoDurationRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoBoxRatio : (paramString.compareTo("video_folder") == 0 ? VideoStyle.videoBottomRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoBoxRatio : (paramString.compareTo("music_folder") == 0 ? MusicStyle.titleRatio : (paramString.compareTo("dms_folder") == 0 ? PhotoStyle.photoDurationRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoSubtitleRatio : 1f))))))))) );
  }

  /**
   * This getter and the five after it handle only seven keys. "video_folder",
   * "video_browseByFolder", "music_folder" and "dms_folder" all fall to 1f. Examples: "photo_file"
   * gives 0.04, "photo_folder" gives 0.02, "video_file" gives 0.03, and "dms" gives 0.055.
   */
  static float getStateRatio(String paramString)
  {
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoInsetRatio : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoSpacingRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoInsetRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoInsetRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoDurationRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoDurationRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoSubtitleRatio : 1f)))))) );
  }

  /**
   * "photo_file", "photo_folder" and "video_file" all give 0.03, while "dms" gives photoTextRatio
   * 0.05.
   */
  static float getBadgeRatio(String paramString)
  {

    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoEdgeRatio :(paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoFrameRatio : (paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoEdgeRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoEdgeRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoDefaultRatio : (paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoDefaultRatio : (paramString.compareTo("dms") == 0 ? PhotoStyle.photoTextRatio : 1f)))))) );
  }

  /**
   * "photo_file" gives 0.035, "photo_folder" gives 0.14, "video_file" gives 0.02, and "dms" reuses
   * photoFolderRatio 0.165.
   */
  static float getCheckRatio(String paramString)
  {

    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoFadeRatio :(paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoGridRatio :(paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoFadeRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoFadeRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoGrabberRatio:(paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoGrabberRatio : (paramString.compareTo("dms")==0 ? PhotoStyle.photoFolderRatio :1f)))))) );
  }

  /**
   * "photo_file" gives 0.01, "photo_folder" gives 0.19, "video_file" gives 0.02, and "dms" reuses
   * photoBadgeRatio 0.205.
   */
  static float getBoxRatio(String paramString)
  {

    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoHighlightRatio :(paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoRowRatio :(paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoHighlightRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoHighlightRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoAlphaRatio:(paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoAlphaRatio : (paramString.compareTo("dms")==0 ? PhotoStyle.photoBadgeRatio :1f)))))) );
  }

  /**
   * "photo_file" and "dms" give 0.0385, "photo_folder" gives 0.15, and "video_file" gives 0.05.
   */
  static float getArrowRatio(String paramString)
  {

    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoSelectRatio :(paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoColumnRatio :(paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoSelectRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoSelectRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoFadeRatio:(paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoFadeRatio : (paramString.compareTo("dms")==0 ? PhotoStyle.photoSelectRatio :1f)))))) );
  }

  /**
   * "photo_file" and "dms" give 0.615, "photo_folder" gives 0.638, and "video_file" gives 0.5.
   */
  static float getGrabberRatio(String paramString)
  {

    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoLargeRatio :(paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoHeightRatio :(paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoLargeRatio : (paramString.compareTo("photo_browseByFolder") == 0 ? PhotoStyle.photoLargeRatio : (paramString.compareTo("video_file") == 0 ? VideoStyle.videoEdgeRatio:(paramString.compareTo("video_dms_file") == 0 ? VideoStyle.videoEdgeRatio : (paramString.compareTo("dms")==0 ? PhotoStyle.photoLargeRatio :1f)))))) );
  }

  /**
   * Only "photo_file" and "photo_dms_file" give photoFileHeight 160. Every other key gives
   * photoFolderHeight 180, whether it is "photo_folder", a video key or unknown, and so does null
   * through the catch. The inner photo_folder test therefore does not change the result.
   */
  static float getDefaultRatio(String paramString)
  {
    try{
    return ( paramString.compareTo("photo_file") == 0 ? PhotoStyle.photoFileHeight :(paramString.compareTo("photo_dms_file") == 0 ? PhotoStyle.photoFileHeight : (paramString.compareTo("photo_folder") == 0 ? PhotoStyle.photoFolderHeight : PhotoStyle.photoFolderHeight)) );
    }catch(NullPointerException e){
    	// a missing type falls back to the folder height
    	return PhotoStyle.photoFolderHeight;
    }
  }
}
