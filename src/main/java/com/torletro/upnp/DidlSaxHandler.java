package com.torletro.upnp;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.torletro.dms.json.JsonArray;
import com.torletro.dms.json.JsonBuilder;
import com.torletro.dms.json.JsonException;
import com.torletro.util2.Log2;

/**
 * 
 * DIDL content parser.
 * 
 * This handler class parses DIDL content into {@link JsonBuilder} format. 
 * 
 */
public final class DidlSaxHandler extends DefaultHandler {

	/**
	 * These two are static, so their state is shared by every handler instance and is never
	 * reset between documents.
	 */
	private static boolean		initialized 		= false;
	private static boolean 		prefixesMapped		= false;
	private HashMap 			namespaceMap 		= new HashMap();

	private boolean				utf8Default;
	private boolean				insideItem 			= false;
	private String 				encodedChar;
	private StringBuilder		textBuffer;
	private JsonBuilder			result 				= new JsonBuilder();
	private JsonArray			currentItem;
	private Map 				itemProperties,
								resourceProperties;


	/**
	 * Called by the garbage collector on an object when garbage collection determines that 
	 * there are no more references to the object.
	 */
	@Override
	public final void finalize() {
		// Clears this instance's namespace map.
		namespaceMap.clear();

		try {
			super.finalize();

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * @return the parsing result.
	 */
	public final String[] getResults() {
		// The first slot is always empty; only the second holds the JSON result.
		return new String[] {"", result.toString()};
	}

	/**
	 * @param tag the full tag.
	 * @return true if a tag is a tag defined in DIDL, false otherwise.
	 */
	private static boolean isKnownTag(final String tag) {
		return tag.equalsIgnoreCase("item") 				|| tag.equalsIgnoreCase("container") 			||
				tag.equalsIgnoreCase("res")					|| tag.equalsIgnoreCase("id")					||
				tag.equalsIgnoreCase("numberReturned")		|| tag.equalsIgnoreCase("totalMatches")			||
				tag.equalsIgnoreCase("updateId")			|| tag.equalsIgnoreCase("parentid")				||
				tag.equalsIgnoreCase("childCount")			|| tag.equalsIgnoreCase("duration")				||
				tag.equalsIgnoreCase("bitrate")				|| tag.equalsIgnoreCase("protocolInfo")			||
				tag.equalsIgnoreCase("size")				|| tag.equalsIgnoreCase("resolution")			||
				tag.equalsIgnoreCase("dc:title")			|| tag.equalsIgnoreCase("dc:date")				||
				tag.equalsIgnoreCase("upnp:class")			|| tag.equalsIgnoreCase("upnp:artist")			||
				tag.equalsIgnoreCase("upnp:album")			|| tag.equalsIgnoreCase("upnp:albumArtURI")		||
				tag.equalsIgnoreCase("upnp:genre")			|| tag.equalsIgnoreCase("upnp:originalTrackNumber") ;
	}

	/**
	 * Maps a full DIDL tag name into a shortened form for use in the result.
	 * @param tag the tag.
	 * @return the shortened and mapped tag.
	 */
	private static String mapTagName(final String tag) {
		// Unknown tags fall through to "Error!!" plus the tag, but callers check isKnownTag first.
		return tag.equalsIgnoreCase("numberReturned") 			? "numberReturned" 			: 
				tag.equalsIgnoreCase("totalMatches")			? "totalMatches"			: 
					tag.equalsIgnoreCase("id")					? "id"						: 
						tag.equalsIgnoreCase("updateId")			? "updateId"				: 
							tag.equalsIgnoreCase("parentid")			? "parentid"				: 
								tag.equalsIgnoreCase("childCount")			? "childCount"				: 
									tag.equalsIgnoreCase("duration")			? "duration"				: 
										tag.equalsIgnoreCase("bitrate")				? "bitrate"					: 
											tag.equalsIgnoreCase("protocolInfo")		? "protocolInfo"			: 
												tag.equalsIgnoreCase("size")				? "size"					: 
													tag.equalsIgnoreCase("resolution")			? "resolution"				: 
														tag.equalsIgnoreCase("dc:title")			? "title"					: 
															tag.equalsIgnoreCase("dc:date")				? "date"					: 
																tag.equalsIgnoreCase("upnp:class")			? "upnpclass"				: 
																	tag.equalsIgnoreCase("upnp:artist")			? "artist"					: 
																		tag.equalsIgnoreCase("upnp:album")			? "album"					: 
																			tag.equalsIgnoreCase("upnp:albumArtURI")	? "albumArtURI"				:
																				tag.equalsIgnoreCase("upnp:genre")			? "genre"					: 
																					tag.equalsIgnoreCase("upnp:originalTrackNumber") ? "track"			:
																						"Error!!" + tag;
	}

	/** Replaces all found occurrences of a string with the another string.
	 * @param sb the input StringBuilder object in which to replace the string.
	 * @param findString the string to find.
	 * @param replaceString the replacement string.
	 * @return a reference to the StringBuilder object after replacement.
	 */
	private static StringBuilder replaceAll(final StringBuilder sb, final String findString, final String replaceString) {
		int pos = 0;
		final int findLength = findString.length();
		final int replaceLength = replaceString.length();

		while ((pos = sb.indexOf(findString, pos)) >= 0) {
			sb.replace(pos, pos + findLength, replaceString);
			// Resuming after the replacement text keeps a replacement that contains the search
			// string from being matched again.
			pos += replaceLength;
		}

		return sb;
	}

	/**
	 * Called by the SAX parser when it starts parsing an XML document.
	 */
	@Override
	public final void startDocument() {
		
		//
		// If the default charset is UTF-8, non-ASCII chars are not escaped.
		//

		if (Charset.defaultCharset().toString().indexOf("UTF-8") >= 0) {
			utf8Default = true;
		} else {
			utf8Default = false;
		}

		textBuffer = new StringBuilder();
	}

	/**
	 * Called by the SAX parser when it is done parsing an XML document.
	 */
	@Override
	public final void endDocument() {

		// Keeps "mediaArray" present even when the document has no item or container.
		if (!result.map.containsKey("mediaArray")) {
			try {
				result.put("mediaArray", new JsonArray());

			} catch (JsonException je) {
				je.printStackTrace();

			}
		}
	}

	/**
	 * Called by the SAX parser when it encounters a new XML Namespace in a XML document. 
	 * This is where we track namespaces so we can accurately map names in the DIDL 
	 * document.
	 * @param prefix the Namespace prefix.
	 * @param uri the Namespace URI.
	 */
	@Override
	public final void startPrefixMapping(final String prefix, final String uri) {
		// Only dc and upnp prefixes are recorded, and only until the parser is seen to report
		// qualified names.
		if (!prefixesMapped && 
				prefix.length() > 0 && 
				(prefix.equalsIgnoreCase("dc") || prefix.equalsIgnoreCase("upnp")) && 
				uri.length() > 0) {
			namespaceMap.put(uri, prefix);
		}
	}

	/**
	 * Called by the SAX parser when it leaves the scope of a XML Namespace in a XML document. 
	 * @param prefix the Namespace prefix.
	 */
	@Override
	public final void endPrefixMapping(final String prefix) {
		return;
	}

	/**
	 * Called by the SAX parser when it encounters the beginning of a XML element. 
	 * This is where all the parsing is done.
	 */
	@Override
	public final void startElement(final String namespaceURI, 
			final String sName, 				// simple name (localName)
			final String qName, 				// qualified name
			final Attributes attrs) {			// Attributes

		int numAttrs = 0;
		String name  = sName;

		// Decided once per process from the first element: a non-empty qName means qualified names
		// are used from then on.
		if (!initialized) {
			if (qName.length() > 0)	prefixesMapped = true;
			initialized = true;
		}

		//
		//	If the parser reports qualified names, use qName as the element name. 
		//	Otherwise, build the prefixed name from the tracked Namespace and sName.
		//

		if (!prefixesMapped) {
			if (namespaceURI.length() > 0 && namespaceMap.containsKey(namespaceURI) && sName.length() > 0) {
				name = ((String) namespaceMap.get(namespaceURI)).concat(":").concat(sName);
			}
		} else {
			name = qName;
		}

		// Each container or item starts with defaults for every output key, so every entry has the
		// same fields.
		if (name.equalsIgnoreCase("container") || name.equalsIgnoreCase("item")) {
			insideItem = true;
			itemProperties = new HashMap();
			itemProperties.put("usn", "remote");
			itemProperties.put("id", "");
			itemProperties.put("parentid", "");
			itemProperties.put("upnpclass", "");										
			itemProperties.put("childCount", "0");
			itemProperties.put("title", "");
			itemProperties.put("album", "");
			itemProperties.put("artist", "");
			itemProperties.put("genre", "");
			itemProperties.put("albumArtURI", "");														
			itemProperties.put("locationx", "");												
			itemProperties.put("locationy", "");												
			itemProperties.put("date", "");									
			itemProperties.put("track", "");													
			itemProperties.put("orientation", "");												
			itemProperties.put("res", "");
			// Res entries of this item collect here and are attached when the closing item tag
			// arrives.
			currentItem = new JsonArray();
			numAttrs = attrs.getLength();
			if (prefixesMapped) {
				for (int i = 0; i < numAttrs; i++) {
					if (isKnownTag(attrs.getQName(i))) {
						String key = mapTagName(attrs.getQName(i));
						String val = attrs.getValue(i);
						itemProperties.put(key, val);
					}
				}
			} else {
				for (int i = 0; i < numAttrs; i++) {
					if (isKnownTag(attrs.getLocalName(i))) {
						String key = mapTagName(attrs.getLocalName(i));
						String val = attrs.getValue(i);
						itemProperties.put(key, val);
					}
				}
			}

		} else if (name.equalsIgnoreCase("res")) {
			// Defaults for one res element; its attributes overwrite them, and the element text
			// becomes "url" on close.
			resourceProperties = new HashMap();
			resourceProperties.put("protocolInfo", "");
			resourceProperties.put("url", "");
			resourceProperties.put("localurl", "");
			resourceProperties.put("duration", "");
			resourceProperties.put("size", "0");
			resourceProperties.put("resolution", "");											
			resourceProperties.put("filepath", "");
			resourceProperties.put("mimetype", "");												
			resourceProperties.put("bitrate", "");

			numAttrs = attrs.getLength();
			if (prefixesMapped) {
				for (int i = 0; i < numAttrs; i++) {
					if (isKnownTag(attrs.getQName(i))) {
						String key = mapTagName(attrs.getQName(i));
						String val = attrs.getValue(i);
						resourceProperties.put(key, val);
					}
				}
			} else {
				for (int i = 0; i < numAttrs; i++) {
					if (isKnownTag(attrs.getLocalName(i))) {
						String key = mapTagName(attrs.getLocalName(i));
						String val = attrs.getValue(i);
						resourceProperties.put(key, val);
					}
				}
			}
		}

		return;
	}

	/**
	 * Called by the SAX parser when it encounters the end of a XML element. 
	 * This is where all the parsing is done.
	 */
	@Override
	public final void endElement(final String namespaceURI,	// namespace URI
			final String sName,						// simple name (localName)
			final String qName) {					// qualified name

		String 	value;
		String  name  	= qName;
		
		// If the parser gives no qName, fall back to the prefix looked up from the namespace, then
		// to the local name.
		if (!prefixesMapped) {
			if (namespaceURI.length() > 0 && namespaceMap.containsKey(namespaceURI) && sName.length() > 0) {
				name = ((String) namespaceMap.get(namespaceURI)).concat(":").concat(sName);
			} else if (name.length() == 0) {
				name = sName;
			}
		}

		// Text of unknown elements is dropped so it cannot leak into the next known tag.
		if (!isKnownTag(name)) {
			textBuffer.setLength(0);
			return;
		}

		//
		// Unescape the XML predefined entities and the numeric reference &#39;.
		//

		StringBuilder unescaped = replaceAll(textBuffer, "&quot;", "\""); 
		unescaped = replaceAll(unescaped, "&#39;", "'");
		unescaped = replaceAll(unescaped, "&apos;", "'");
		unescaped = replaceAll(unescaped, "&lt;"  , "<");
		unescaped = replaceAll(unescaped, "&gt;"  , ">");
		// Done last so that "&amp;lt;" becomes "&lt;" and is not decoded a second time.
		unescaped = replaceAll(unescaped, "&amp;" , "&"); // Needs to be last

		//
		// If the default Charset is not UTF-8, escape any non-ASCII
		// char as a numeric character reference.
		//
		if (utf8Default == false) {
			encodedChar = "";
			int inLen = unescaped.length();
			StringBuilder outBuf = new StringBuilder(inLen*6);
			for (int i = 0; i < inLen; i++) {
				char ch = unescaped.charAt(i);
				// For example 'é' (233) becomes "&#233;"; each char is handled on its own, so a
				// surrogate pair yields two references.
				if (ch > 0x007F) {
					encodedChar = "&#" + Integer.toString(ch, 10) + ";";
					outBuf.append(encodedChar);
				} else {
					encodedChar = String.valueOf(ch);
					outBuf.append(encodedChar);
				}
			}
			unescaped = outBuf;
		}

		// Strip whitespace.
		value = unescaped.toString().trim();

		if (name.equalsIgnoreCase("container") || name.equalsIgnoreCase("item")) {
			insideItem = false;
			try {
				//including current resource data into current item
				if(name.equalsIgnoreCase("item")) {
					// Only items get their res list; containers keep the empty default string.
					itemProperties.put("res", currentItem);
				}
				result.append("mediaArray", itemProperties);

			} catch (JsonException je) {
				je.printStackTrace();

			}
		} else if (name.equalsIgnoreCase("res")) {
			resourceProperties.put("url", value);

			String protocolInfo = (String)resourceProperties.get("protocolInfo");

			// The mime type is the third colon-separated field, so "http-get:*:audio/mpeg:*" gives
			// "audio/mpeg"; fewer than three colons leaves the default.
			int startIdx = protocolInfo.indexOf(":");
			if (startIdx>0) {
				startIdx++;
				int endIdx = protocolInfo.indexOf(":", startIdx);
				if (endIdx>0) {
					startIdx = endIdx+1;
					endIdx = protocolInfo.indexOf(":", startIdx);
					if (endIdx>0) {
						resourceProperties.put("mimetype", protocolInfo.substring(startIdx, endIdx));
					}
				}
			}

			//add resource data to current item
			currentItem.add(resourceProperties);
		}

		String key = mapTagName(name);

		// Empty text never overwrites a default; values outside an item go to the top level of the
		// result.
		if (!value.equals("")) {
			if (!insideItem) {
				try {
					result.put(key, value);
				} catch (JsonException je) {
					je.printStackTrace();
				}
			} else {
				// The text of res was already stored as its url, so it is not put into the item.
				if (!name.equalsIgnoreCase("res")) {
					itemProperties.put(key, value);
				}
			}
		}

		textBuffer.setLength(0);
	}

	/**
	 * Called by the SAX parser in order to pass along an array of character text.
	 */
	@Override
	public final void characters (final char buf[], final int offset, final int len) {
		textBuffer.append(buf, offset, len);
	}

	/**
	 * Called by the SAX parser when it encounters a warning.
	 */
	@Override
	public final void warning (final SAXParseException exception) {
		Log2.log("MyDefaultHandler", "[warning] Line:\t" + exception.getLineNumber());
		Log2.log("MyDefaultHandler", "[warning] Character:\t" + exception.getColumnNumber());
		Log2.log("MyDefaultHandler", "[warning] Message:\t" + exception.getMessage());
	}

	/**
	 * Called by the SAX parser when it encounters an error.
	 */
	@Override
	public final void error (final SAXParseException exception) {
		Log2.log("MyDefaultHandler", "[error] Line\t" + exception.getLineNumber());
		Log2.log("MyDefaultHandler", "[error] Character:\t" + exception.getColumnNumber());
		Log2.log("MyDefaultHandler", "[error] Message:\t" + exception.getMessage());
	}

	/**
	 * Called by the SAX parser when it encounters a fatal error.
	 */
	@Override
	public final void fatalError (final SAXParseException exception) {
		Log2.log("MyDefaultHandler", "[fatalError] Line:\t" + exception.getLineNumber());
		Log2.log("MyDefaultHandler", "[fatalError] Character:\t" + exception.getColumnNumber());
		Log2.log("MyDefaultHandler", "[fatalError] Message:\t" + exception.getMessage());
	}
}
