/*
 * Keeps metadata values in a map and, at serialization, copies each known non-null one into the
 * inherited property list in a fixed order: title, album, albumId, artist, albumArtURI, genre,
 * upnpclass, res, mediaAbsFilePath, songTrackID, filePath. Values under other keys are stored but
 * never written. Resources go out under "res" as a JSON array of Resource objects.
 */
package com.torletro.spark.browse;

import java.util.ArrayList;
import java.util.HashMap;

public final class Metadata extends JsonSerializable {
	private HashMap properties2 = new HashMap();
	private ArrayList resources = new ArrayList();

	public final String getTitle() {
		return (String) getProperty("title");
	}

	public final String getArtist() {
		return (String) getProperty("artist");
	}

	public final String getAlbumArtUri() {
		return (String) getProperty("albumArtURI");
	}

	private String getMediaAbsFilePath() {
		return (String) getProperty("mediaAbsFilePath");
	}

	private String getGenre() {
		return (String) getProperty("genre");
	}

	public final String getAlbum() {
		return (String) getProperty("album");
	}

	public final String getAlbumId() {
		return (String) getProperty("albumId");
	}

	private String getUpnpClass() {
		return (String) getProperty("upnpclass");
	}

	private String getSongTrackId() {
		return (String) getProperty("songTrackID");
	}

	public final String getFilePath() {
		return (String) getProperty("filePath");
	}

	/**
	 * Throws IndexOutOfBoundsException when no resource has been added.
	 */
	public final Resource getFirstResource() {
		return (Resource) resources.get(0);
	}

	public final void addResource(Resource res) {
		resources.add(res);
	}

	private Object getProperty(String name) {
		return properties2.get(name);
	}

	/**
	 * Values are untyped, but every getter, and so writeJson, casts to String, so a non-String
	 * value under a known key fails with ClassCastException when it is read.
	 */
	public final void setProperty(String name, Object value) {
		properties2.put(name, value);
	}

	@Override
	public final StringBuilder writeJson(StringBuilder output) {
		int nResources = resources.size();

		if (getTitle() != null) {
			this.addProperty("title", getTitle());
		}
		if (getAlbum() != null) {
			this.addProperty("album", getAlbum());
		}
		if (getAlbumId() != null) {
			this.addProperty("albumId", getAlbumId());
		}
		if (getArtist() != null) {
			this.addProperty("artist", getArtist());
		}
		if (getAlbumArtUri() != null) {
			this.addProperty("albumArtURI", getAlbumArtUri());
		}
		if (getGenre() != null) {
			this.addProperty("genre", getGenre());
		}
		if (getUpnpClass() != null) {
			this.addProperty("upnpclass", getUpnpClass());
		}
		// An empty resources list is left out entirely rather than written as [].
		if (nResources != 0) {
			this.addProperty("res", resources);
		}
		if (getMediaAbsFilePath() != null) {
			this.addProperty("mediaAbsFilePath", getMediaAbsFilePath());
		}
		if (getSongTrackId() != null) {
			this.addProperty("songTrackID", getSongTrackId());
		}
		if (getFilePath() != null) {
			this.addProperty("filePath", getFilePath());
		}

		return super.writeJson(output);
	}
}
