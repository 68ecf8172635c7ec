package com.torletro.huf4android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The WebView as Robolectric has it, keeping every bridge the page can call and every script it is sent. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public static final Map<String, Object> bridges = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        bridges.put(name, object);
        super.addJavascriptInterface(object, name);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The JSON the page's callback is called with, once the native side calls it; the script is taken off the list. */
    public static JSONObject answer(String callback) throws Exception {
        String call = "javascript:try{" + callback + "(";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            for (String script : scripts) {
                if (script.startsWith(call)) {
                    scripts.remove(script);
                    String argument = script.substring(call.length(), script.lastIndexOf(");}catch"));
                    return new JSONObject(new JSONArray("[" + argument + "]").getString(0));
                }
            }
        }
        throw new AssertionError("no " + callback + " in " + scripts);
    }
}
