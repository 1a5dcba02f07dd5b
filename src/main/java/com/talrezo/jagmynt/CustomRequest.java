/*
 * Posts a JSON object and hands the listener the reply parsed as a JSON array. A reply that can't
 * be decoded, or that isn't an array, becomes a ParseError instead. Volley parses in
 * parseNetworkResponse and then delivers the result to the listeners given here.
 */
package com.talrezo.jagmynt;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Sends a JSON object as the body and delivers the reply parsed as a JSON array. Subclasses add
 * their own headers.
 */
public class CustomRequest extends JsonRequest<JSONArray> {

    public CustomRequest(int method, String url, JSONObject body,
                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null body is passed on as a null string, so no request body is sent rather than the
        // text "null".
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, and UTF-8 is used when the
            // header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry is derived from the reply's own headers.
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A reply such as the object {"error":"x"} fails here because it is not an array.
            return Response.error(new ParseError(e));
        }
    }
}
