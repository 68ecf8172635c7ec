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
    /**
     * Static, so both outlive a single test; tests clear scripts before they wait on them.
     */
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

    /**
     * What follows start in the first script the page is sent that begins with it, up to the call's
     * closing parenthesis, waiting for it up to 20 s; the script is taken off the list.
     */
    public static String told(String start) throws Exception {
        String prefix = "javascript:try{" + start;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Scripts posted to the main looper are only sent once it runs.
            ShadowLooper.idleMainLooper();
            for (String script : scripts) {
                if (script.startsWith(prefix)) {
                    // Taken off so a later call with the same start waits for the next such script
                    // instead of matching this one again.
                    scripts.remove(script);
                    // The result runs from just after the prefix up to the last ");}catch", so it
                    // keeps the call's opening parenthesis and drops the closing one: told("f") on
                    // "javascript:try{f(\"1\");}catch(e){}" gives "(\"1\"".
                    return script.substring(prefix.length(), script.lastIndexOf(");}catch"));
                }
            }
        }
        throw new AssertionError("page not told " + start + " in " + scripts);
    }

    /** The JSON the page's callback is called with, once the native side calls it. */
    public static JSONObject answer(String callback) throws Exception {
        // told drops the "(", so wrapping the rest in brackets makes the quoted argument a
        // one-item JSON array; getString(0) unescapes it before it is parsed as an object.
        return new JSONObject(new JSONArray("[" + told(callback + "(") + "]").getString(0));
    }
}
