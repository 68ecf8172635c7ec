/*
 * Builds and normalizes slash-separated remote paths under the /PDVD/ root for each media type,
 * thumbnail paths that mirror a media path under /PDVD/.thumb/, and local files under the public
 * external-storage folders. A path counts as a file path exactly when it does not end in a slash,
 * and toDirectoryPath, getParentDirectory and getFileName all rest on that test. The path builders
 * pass their results through removeDoubleSlashes, so the literal "//" in the constants collapses
 * to one slash. All members are static and share no state.
 */
package com.torletro.mediacloud.util;

import android.content.Context;
import android.os.Environment;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.MediaUtils;

import java.io.File;

public final class MediaPaths {

	/* make folder name end with slash */
	public static String toDirectoryPath (String path) {
		String dir_path = path;
		if (dir_path == null)
			return "";

		if (dir_path.indexOf("/") != 0) {
			dir_path = "/" + dir_path;
		}
		
		if (isFilePath(dir_path)) {
			dir_path += "/";
		}

		return dir_path;
	}

	public static String getMobileUploadPath (MediaType type) {
		// Playlist resolves to the playlist folder and Undefined throws, both through
		// getMediaTypePath.
		return removeDoubleSlashes(getMediaTypePath(type) + "/mobile_upload/");
	}

	public static String getMobileThumbPath (MediaType type) {
		// Places the type value under .thumb/ and does not special-case Undefined or Playlist.
		return removeDoubleSlashes("/PDVD//" + ".thumb/" + type.value + "/" + "mobile_upload/");
	}

	public static String getMediaTypePath (MediaType type) {
		// Undefined has no folder and is rejected; Playlist uses its own hidden folder instead of
		// its type value.
		if (type == MediaType.Undefined)
			throw new IllegalArgumentException("MediaType is undefined. Please make sure that it should be one of Music, Video, Photo,Playlist.");

		if (type == MediaType.Playlist)
			return getPlaylistPath();

		return removeDoubleSlashes("/PDVD//" + type.value + "/");
	}

	public static String getPlaylistPath () {
		return removeDoubleSlashes("/PDVD//" + ".playlist/");
	}

	public static String getThumbnailPath (String path) {
		String thumb_path = null;
		// Only paths starting with /PDVD/ have a thumbnail; null and anything else give null.
		if (path == null || path.indexOf("/PDVD/") != 0) {
			return null;
		}
		// Drops the six-character "/PDVD/" prefix, so "/PDVD/x/a.png" becomes
		// "/PDVD/.thumb/x/a.png.jpg".
		thumb_path = path.substring(6);
		thumb_path = removeDoubleSlashes("/PDVD//.thumb/") + thumb_path + ".jpg";
		return thumb_path;
	}

	public static String getParentFolderName (String path) {
		// Returns the segment just before the last slash, so "/a/b/c.mp3" and "/a/b/" both give
		// "b"; the path must contain a slash.
		int end_index = path.lastIndexOf("/");
		int start_index = path.substring(0, end_index - 1).lastIndexOf("/", end_index) + 1;
		return path.substring(start_index, end_index);
	}

	public static String getParentDirectory (String path) {
		// Any path without a trailing slash loses its last segment, so "/a/b/c.mp3" gives "/a/b/"
		// and "/a/b" gives "/a/"; "/a/b/" is returned as it is.
		if (isFilePath(path)) {
			return toDirectoryPath(path.substring(0, path.lastIndexOf("/")));
		} else {
			return toDirectoryPath(path);
		}
	}

	public static String getFileName (String path) {
		if (!isFilePath(path))
			return null;

		return path.substring(path.lastIndexOf("/") + 1);
	}

	public static String removeDoubleSlashes (String path) {
		String result = null;

		if (path == null)
			return null;

		result = path;
		// Loops because one replaceAll pass over "///" leaves "//".
		while (result.indexOf("//") >= 0) {
			result = result.replaceAll("//", "/");
		}
		
		return result;
	}

	public static boolean isFilePath (String path) {
		// An empty string counts as a directory, because -1 equals length - 1.
		return path != null && path.lastIndexOf("/") != path.length() - 1;
	}
	
	public static void renameLegacyFolder(final String type){
		String top_folder = Environment.getExternalStoragePublicDirectory(type).getPath();
		String foldername_Old = top_folder + "/Acme Drive";
		String foldername_New = top_folder + "/Acme Cloud";
		
		File dir_old = new File(foldername_Old);
		File dir_new = new File(foldername_New);
		
		// Renames only when the old folder exists as a directory inside the public folder for the
		// given type.
		if(dir_old.exists() && dir_old.isDirectory()){
			dir_old.renameTo(dir_new);
		}
	}

	public static File getLocalFile (MediaItem item, MediaItem src_folder) {
		String top_folder = null;

		// Music, Video and Photo use the matching public folder; any other type falls back to
		// Downloads.
		switch (item.getMediaType()) {
		case Music:
			top_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
			break;
		case Video:
			top_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
			break;
		case Photo:
			top_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
			break;
		default:
			top_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
			break;
		}

		top_folder += "/Acme Cloud";

		String path = null;
		// With a source folder, both the path and the folder name come from it; otherwise
		// "/a/b/c.mp3" gives path "/a/b/" and folder name "b".
		if (src_folder != null)
			path = src_folder.getString("path");
		else
			path = getParentDirectory(item.getString("path"));

		String folder_name = null;
		if (src_folder != null)
			folder_name = src_folder.getTitle();
		else
			folder_name = getParentFolderName(path);

		path = MediaUtils.joinPaths(path);
		
		return new File(top_folder + "/" + path + "/" + folder_name + "/" + item.getName());
	}

	public static File getLocalFileInDir (MediaItem item, String dirpath){
		// dirpath must already end in a separator, since the name is appended directly.
		return new File(dirpath + item.getName());
	}
	
	public static boolean isThumbPath (String path) {
		return path != null && path.indexOf("/PDVD/.thumb") == 0;
	}

	public static String getCacheKey (Context context, File file) {
		// Appends a dot and the file's extension to the salted path, so the key keeps the file's
		// type suffix.
		return MediaUtils.replaceChars(file.getPath(), "*", MediaUtils.getCacheSalt(context)) + "." + MediaUtils.getExtension(file.getName());
	}
}
