/*
 * Performs one HTTPS request and returns the whole reply body parsed as a JSON array; every screen
 * shown here makes its server calls through this method. The params are first joined into one
 * form-encoded string, which then goes either into the POST body or onto the URL as a query. The
 * body is read fully into memory before parsing, and any exception on the way becomes a null
 * return.
 */
package com.draveto.adana;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

/**
 * Sends a request to the lodge's HTTPS servers and parses the reply body as a JSON array.
 */
public class JSONParser {

    /**
     * "POST" sends the params form-encoded in UTF-8, "GET" appends them as a query. Returns null
     * on any failure: no connection, an error status or a reply that is not a JSON array.
     */
    public JSONArray makeHttpsRequest(String url, String method, List<NameValuePair> params) {
        try {
            // The name "username" with value "a b&c" gives "username=a+b%26c"; '&' goes only
            // between pairs, never before the first.
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            HttpsURLConnection conn;
            // Matched case-sensitively; any method other than exactly "POST" is sent as a GET.
            if (method.equals("POST")) {
                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                // setDoOutput has to come before getOutputStream, which otherwise refuses to hand
                // out a body stream.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            } else {
                // An empty params list still appends a bare "?".
                conn = (HttpsURLConnection) new URL(url + "?" + query).openConnection();
            }

            // For an HTTP status of 400 or above, getInputStream throws, and the catch below turns
            // that into null, so error pages never reach JSON parsing.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1. Decoding waits until every byte is
            // in, so a UTF-8 character split across two chunks is still decoded whole.
            for (int n; (n = is.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            is.close();
            return new JSONArray(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
