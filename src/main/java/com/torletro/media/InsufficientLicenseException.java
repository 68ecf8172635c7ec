/*
 * Unchecked exception for playback that needs a decoder licence that is not available. It records
 * which licensed component was missing, and can derive that component from an audio MIME type.
 */
package com.torletro.media;

public class InsufficientLicenseException extends RuntimeException {

    public static enum Component {
        DECODER_AC3,
        DECODER_DTS,
        ;
        /**
         * Match is exact: "audio/ac3" and "audio/eac3" give DECODER_AC3, "audio/dts" gives
         * DECODER_DTS. Anything else, including null or an uncanonicalised "audio/x-ms-ac3", gives
         * null.
         */
        static Component of(String mime) {
            if ("audio/ac3".equals(mime) || "audio/eac3".equals(mime)) {
                return Component.DECODER_AC3;
            }
            if ("audio/dts".equals(mime)) {
                return Component.DECODER_DTS;
            }
            return null;
        }
    } // InsufficientLicenseException.Component

    private static final long serialVersionUID = 2915167539262579716L;
    private final Component mComponent;

    public InsufficientLicenseException(String mime) {
        // An unmapped MIME type leaves the component null, and the message reads "No license for
        // null".
        this(Component.of(mime));
    }

    public InsufficientLicenseException(Component component) {
        super("No license for " + component);
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }
}
