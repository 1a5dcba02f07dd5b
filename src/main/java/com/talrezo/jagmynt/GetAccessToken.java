/*
 * Sends form-encoded OAuth2 token requests over HttpURLConnection and parses the JSON reply. Both
 * public methods URL-encode each field, join the fields into a form and pass it to post. post
 * writes the form as the body, then reads either the normal stream or the error stream, depending
 * on the status. It reads the whole body, parses it as a JSON object and disconnects in its
 * finally block.
 */
package com.talrezo.jagmynt;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The OAuth2 token calls. They block, so TokenGet and TokenValidate run them in doInBackground.
 * Each returns the reply body as a JSONObject, error replies included, or null when the server
 * can't be reached or the reply is not JSON.
 */
public class GetAccessToken {

    /**
     * Password grant: the client is identified by the Basic authorization header.
     */
    public JSONObject gettokennew(String url, String username, String password, String grantType, String authorizationEncode) {
        try {
            // Each value is encoded on its own, so a password such as a&b=c is sent as a%26b%3Dc
            // and can't break into extra fields.
            String form = "grant_type=" + encode(grantType) + "&username=" + encode(username) + "&password=" + encode(password);
            // authorizationEncode is used as given, already encoded; only the "Basic " prefix is
            // added here.
            return post(url, form, "Basic " + authorizationEncode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Refresh grant: the client is identified by the form fields.
     */
    public JSONObject gettoken(String url, String refreshToken, String clientId, String clientSecret, String redirectUri, String grantType) {
        try {
            String form = "refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId)
                    + "&client_secret=" + encode(clientSecret) + "&redirect_uri=" + encode(redirectUri)
                    + "&grant_type=" + encode(grantType);
            // null tells post to send no Authorization header.
            return post(url, form, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // A null field becomes an empty value, for example "client_id=", instead of a
        // NullPointerException from URLEncoder.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private JSONObject post(String url, String form, String authorization) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream is called, or no body can be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            OutputStream out = connection.getOutputStream();
            // The body is written and closed before getResponseCode, which sends the request and
            // reads the status.
            out.write(form.getBytes("UTF-8"));
            out.close();

            // Statuses of 400 and above come on the error stream, so the JSON of a refused grant
            // is still parsed. getErrorStream can return null when there is no body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            // A body that is not a JSON object, such as an HTML page, throws JSONException and is
            // returned as null.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
