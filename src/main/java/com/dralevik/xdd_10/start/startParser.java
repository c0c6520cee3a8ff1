/*
 * Parses the launch settings response by reading the whole stream through
 * statrActivity.readStream, decoding it as UTF-8 and taking two keys.
 */
package com.dralevik.xdd_10.start;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads the launch settings JSON {"img": image URL, "url": link}. A missing key reads as "".
 */
public class startParser {

    public static start getstartParser(InputStream is) throws Exception {
        // The body must be a single JSON object; anything else makes the JSONObject constructor
        // throw to the caller.
        JSONObject json = new JSONObject(new String(statrActivity.readStream(is), "UTF-8"));
        return new start(json.optString("img"), json.optString("url"));
    }
}
