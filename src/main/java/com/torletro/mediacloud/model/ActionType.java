/*
 * Maps action strings from JSON to enum constants. A static table built from each constant's value
 * lets fromString match case-insensitively in the US locale, and it throws on empty or unknown
 * input rather than falling back to a default.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ActionType {
    UPDATE("update"),
    DELETE("delete");
    private static final String TAG = ActionType.class.getSimpleName();
    private static Map typeMap = new HashMap();

    static {
        ActionType[] enumArray = ActionType.values();
        for (ActionType actionType : enumArray) {
            typeMap.put(actionType.value, actionType);
        }
    }

    private ActionType(String string2) {
        this.value = string2;
    }

    /**
     * For example, "Delete" lowercases to "delete" and returns DELETE, while "move" logs an error
     * and throws EnumConstantNotPresentException.
     */
    public static ActionType fromString(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Action type should not be empty.");
        }
        ActionType actionType2 = (ActionType) typeMap.get(string.toLowerCase(Locale.US));
        if (actionType2 == null) {
            Log.e(TAG, "Unsupported action type: " + string);
            throw new EnumConstantNotPresentException(ActionType.class, string);
        }
        return actionType2;
    }

    final String value;
}
