/*
 * Reads panorama values from an XMP string with a namespace-aware pull parser. It walks every
 * event in the document and matches start tags by their local name only, at any depth. Each
 * matched element's text is converted into the matching PanoramaMetadata field. Values given as
 * attributes instead of element text are not read. A null input yields a default object, but any
 * parse failure yields null.
 */
package com.torletro.util;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Simple XMP parser that reads the panorama tags by their element names
 */
final class PanoramaMetadataParser {

    public static PanoramaMetadata parse(String xmpString) {
        PanoramaMetadata meta = null;
        if (xmpString == null) {
            meta = new PanoramaMetadata();
        } else {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);

                // XML parser may choke on BOM, so strip it out.
                xmpString = new String(xmpString.getBytes("UTF-8"), "UTF-8");
                // The check looks only at the very start, but once it matches, every BOM character
                // in the string is removed.
                if (xmpString.startsWith("\uFEFF")) { // invisible BOM character
                    xmpString = xmpString.replace("\uFEFF", "");
                }

                XmlPullParser xpp = factory.newPullParser();
                // The text is already decoded, so the parser reads its characters as they are.
                xpp.setInput(new StringReader(xmpString));
                // Moves to the first start tag. Non-whitespace text before it throws, which leads
                // to a null result.
                xpp.nextTag();

                meta = parseMetadata(xpp);
            } catch (Exception e) {
                // On any exception meta stays null, so callers must handle a null result as well
                // as a default one.
                e.toString();
            }
        }
        return meta;
    }

    private static PanoramaMetadata parseMetadata(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if (xpp == null) {
            return null;
        }
        PanoramaMetadata metadata = new PanoramaMetadata();
        // Visits every event until the document ends, so matching elements nested anywhere are
        // read.
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Unknown names are ignored. If a name appears twice, the later value overwrites
                // the earlier one.
                switch (xpp.getName()) {
                    case "Spherical":
                        // nextText requires text-only content; an element that has child elements
                        // throws, and the whole parse returns null.
                        metadata.spherical = parseBoolean(xpp.nextText());
                        break;
                    case "Stitched":
                        metadata.stitched = parseBoolean(xpp.nextText());
                        break;
                    case "StitchingSoftware":
                        metadata.stitchingSoftware = xpp.nextText();
                        break;
                    case "ProjectionType":
                        metadata.projectionType = xpp.nextText();
                        break;
                    case "StereoMode":
                        metadata.stereoMode = xpp.nextText();
                        break;
                    case "SourceCount":
                        metadata.sourceCount = parseInt(xpp.nextText());
                        break;
                    case "InitialViewHeadingDegrees":
                        metadata.initialViewHeading = parseInt(xpp.nextText());
                        break;
                    case "InitialViewPitchDegrees":
                        metadata.initialViewPitch = parseInt(xpp.nextText());
                        break;
                    case "InitialViewRollDegrees":
                        metadata.initialViewRoll = parseInt(xpp.nextText());
                        break;
                    case "CroppedAreaImageWidthPixels":
                        metadata.croppedAreaWidth = parseInt(xpp.nextText());
                        break;
                    case "CroppedAreaImageHeightPixels":
                        metadata.croppedAreaHeight = parseInt(xpp.nextText());
                        break;
                    case "CroppedAreaLeftPixels":
                        metadata.croppedAreaLeft = parseInt(xpp.nextText());
                        break;
                    case "CroppedAreaTopPixels":
                        metadata.croppedAreaTop = parseInt(xpp.nextText());
                        break;
                    case "FullPanoWidthPixels":
                        metadata.fullPanoWidth = parseInt(xpp.nextText());
                        break;
                    case "FullPanoHeightPixels":
                        metadata.fullPanoHeight = parseInt(xpp.nextText());
                        break;
                    case "Timestamp":
                        metadata.timestamp = parseTimestamp(xpp.nextText());
                        break;
                }
            }
            // After nextText the parser sits on the element's end tag, so next() moves past it.
            eventType = xpp.next();
        }
        return metadata;
    }

    /**
     * Whitespace is trimmed and the match ignores case: " TRUE " gives true, while any other text,
     * such as "1", gives false.
     */
    private static boolean parseBoolean(String value) {
        boolean retVal = false;
        try {
            value = value.trim();
            retVal = Boolean.parseBoolean(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Whitespace is trimmed first: " 42 " gives 42. Text such as "4.5", "" or a value beyond int
     * range prints a stack trace and gives 0.
     */
    private static int parseInt(String value) {
        int retVal = 0;
        try {
            value = value.trim();
            retVal = Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Same rules as parseInt, for the long Timestamp value.
     */
    private static long parseTimestamp(String value) {
        long retVal = 0L;
        try {
            value = value.trim();
            retVal = Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
