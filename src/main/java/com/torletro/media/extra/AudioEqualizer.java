package com.torletro.media.extra;

import java.util.Map;

/**
 * The audio equalizer of an engine. Gains are in dB; the band map goes from centre frequency in
 * Hz to gain.
 */
public interface AudioEqualizer {
    void setPreamp(float db);

    float getPreamp();

    /**
     * Takes a map of the same shape that getBands returns.
     */
    void setBandAmp(Map bands);

    Map getBands();

    void configureEqualizer(String key, String value);
}
