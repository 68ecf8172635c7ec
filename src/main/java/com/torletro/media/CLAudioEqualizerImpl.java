/*
 * Wraps one AudioEqualizerPMP instance, built from the stream format, behind both the
 * media-transformer processing interface and the equalizer control interface. Every call is passed
 * to that instance. getExtraInterface returns this same object for any type it implements, so code
 * holding only a transformer can reach the equalizer controls.
 */
package com.torletro.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.media.extra.AudioEqualizer;

import java.nio.ByteBuffer;
import java.util.Map;

public class CLAudioEqualizerImpl implements CLMediaTransformer.MediaTransformerAPI, AudioEqualizer {
    private static final String TAG = "CLAudioEqualizerImpl";
    private AudioEqualizerPMP impl;
    CLAudioEqualizerImpl(MediaFormat fmt){
        impl = new AudioEqualizerPMP(fmt);
    }

    @Override
    public void release(){
        impl.release();
    }

    @Override
    public CLMediaTransformer.Status process(MediaCodec.BufferInfo inInfo, ByteBuffer inInfoBuffer, MediaCodec.BufferInfo outInfo, ByteBuffer outBuffer) {
        AudioEqualizerPMP$Status result = impl.process(inInfo, inInfoBuffer, outInfo, outBuffer);
        // Any delegate status other than PROCESS_OK collapses into ERROR_UNKOWN.
        return result == AudioEqualizerPMP$Status.PROCESS_OK ? CLMediaTransformer.Status.PROCESS_OK : CLMediaTransformer.Status.ERROR_UNKOWN;
    }

    @Override
    public void configure(String key, String value){
        impl.configure(key, value);
    }

    @Override
    public MediaFormat getOutputFormat() {
        return impl.getOutputFormat();
    }

    @Override
    public Object getExtraInterface(Class targetClass){
        Object target = null;
        // returns this if it implements the requested interface, otherwise null
        try{
            // A type this object does not implement makes cast throw, and the catch turns that
            // into null.
            target = targetClass.cast(this);
        } catch (Throwable e){
        }
        return target;
    }

    @Override
    public void configureEqualizer(String key, String value) { impl.configure(key, value); }
    @Override
    public void setPreamp(float db) { Log.d(TAG, "setPreamp: " + Float.toString(db)); impl.setPreamp(db); }
    @Override
    public void setBandAmp(Map bands) {
        Log.d(TAG, "setBandAmp: " + bands.toString());
        boolean result = impl.setBands(bands);
        // A rejected band map is reported as an unchecked exception, not a return value.
        if(!result) throw new RuntimeException("setBandAmp failed");
    }
    @Override
    public float getPreamp() { return impl.getPreamp(); }
    @Override
    public Map getBands() { return impl.getBands(); }
}
