/*
 * Tests the JSON helpers of this package: escaping by quote, parsing objects and arrays with key
 * order kept, errors for an index past the end or unclosed text, and building nested output with
 * accumulate and append.
 */
package com.torletro.dms.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObjectTest {

    @Test
    public void quotesStrings() {
        // Besides the quote, backslash and newline, the slash in "</x>" is escaped as "\/"; null
        // quotes to an empty pair of quotes.
        assertEquals("\"a\\\"b\\\\c\\n<\\/x>\"", JsonResult.quote("a\"b\\c\n</x>"));
        assertEquals("\"\"", JsonObject.quote(null));
    }

    @Test
    public void parsesObjectsAndArrays() {
        JsonBuilder action = new JsonBuilder("{\"InstanceID\":\"0\",\"Speed\":1,\"Seek\":null}");
        // Keys come back in the text's order, and "Seek" keeps its key although its value is null.
        assertEquals("[InstanceID, Speed, Seek]", action.map.keySet().toString());
        assertEquals("0", action.map.get("InstanceID"));
        // The number is read as an Integer, so it equals 1 and not "1".
        assertEquals(1, action.map.get("Speed"));

        JsonList args = new JsonList("[\"play\", 2]");
        assertEquals(2, args.values.size());
        assertEquals("play", args.get(0));
        try {
            // Index 2 is past the two values, which throws JsonException.
            args.get(2);
            fail();
        } catch (JsonException expected) {
        }
        try {
            new JsonArray("[\"unclosed\"");
            fail();
        } catch (JsonParseException expected) {
        }
    }

    /** accumulate keeps one value plain and turns repeats into an array; append always builds one. */
    @Test
    public void buildsNestedText() {
        JsonBuilder j = new JsonBuilder();
        j.accumulate("Sink", "http-get:*:audio/mpeg:*");
        j.accumulate("Container", "1");
        j.accumulate("Container", "2");
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("res", new JsonArray().add("u"));
        j.append("mediaArray", item);
        assertEquals("{\"Sink\":\"http-get:*:audio\\/mpeg:*\",\"Container\":[\"1\",\"2\"],"
                + "\"mediaArray\":[{\"res\":[\"u\"]}]}", j.toString());
        try {
            // "Sink" already holds a plain string, so append throws JsonException instead of
            // making it an array.
            j.append("Sink", "x");
            fail();
        } catch (JsonException expected) {
        }
    }
}
