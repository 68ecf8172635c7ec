package com.torletro.spark.browse;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * External MediaStore content URIs; in uris, index 0 is null and indices 1 to 3 are audio, video
 * and image.
 */
public interface MediaUris {
	
	Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	Uri[] uris = new Uri[] {null, audioUri, videoUri, imageUri};
}
