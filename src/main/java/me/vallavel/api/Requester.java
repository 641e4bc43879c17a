/*
 * Runs a single HTTPS request described by a RequestBuilder and returns the status code and body.
 * The builder decides the method, the URL suffix or body, and the headers. The connection uses
 * SSLCerts' socket factory and fixed timeouts. Codes 200, 201 and 202 return the body, and 400
 * returns the error body. Any other code ends in an IOException.
 */
package me.vallavel.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import me.vallavel.app.MsgxApplication;
import me.vallavel.utils.L;

public class Requester {

    @SuppressWarnings({"ThrowFromFinallyBlock", "SameParameterValue"})
    public static Response request(RequestBuilder builder) throws IOException {
        HttpsURLConnection connection = null;
        OutputStream outputStream = null;
        try {
            final String method = builder.getMethod();
            final URL url;
            // For GET the parameters go in the URL; for other methods the URL stays bare and the
            // parameters become the body below.
            if (method.equals(RequestBuilder.GET)) {
                url = new URL(builder.getUrl() + builder.buildGetString());
            } else {
                url = new URL(builder.getUrl());
            }
            L.e("Url:" + url);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory((SSLSocketFactory) SSLCerts.getOrCreateSocketFactory(MsgxApplication.getInstance()));
            HashMap<String, String> headers = builder.getHeaders();
            for (String key : headers.keySet()) {
                // header values may carry the auth token, so only the name is logged
                L.e("Header " + key);
                connection.addRequestProperty(key, headers.get(key));
            }
            // The connection timeout is 10 seconds and the read timeout is 20 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);

            // The body is written only for non-GET requests that have parameters. For example, the
            // log shows username=bob&password=x as username&password.
            if (!method.equals(RequestBuilder.GET) && !TextUtils.isEmpty(builder.buildPostString())) {
                // the body may carry a password, so only the parameter names are logged
                L.e("Post params:" + builder.buildPostString().replaceAll("=[^&]*", ""));
                connection.setDoOutput(true);
                connection.setDoInput(true);
                outputStream = connection.getOutputStream();
                // getBytes() encodes with the platform default charset.
                outputStream.write(builder.buildPostString().getBytes());
                outputStream.flush();
                outputStream.close();
            }

            int responseCode = connection.getResponseCode();
            L.e("Response code " + responseCode);

            if (responseCode == HttpsURLConnection.HTTP_CREATED
                    || responseCode == HttpsURLConnection.HTTP_ACCEPTED
                    || responseCode == HttpsURLConnection.HTTP_OK) {

                String response = streamToString(connection.getInputStream());
                // a sign-in or sign-up answer carries the auth token, so only the length is logged
                L.e("Response: " + response.length() + " chars");
                return new Response(responseCode, response);
            } else {
                String errorMessage;
                try {
                    errorMessage = streamToString(connection.getErrorStream());
                    L.e("Error message: " + errorMessage);

                    // A 400 response is returned rather than thrown, so callers can read field
                    // errors from the body.
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        return new Response(responseCode, errorMessage);
                    }

                } catch (Exception ex) {
                    L.e(ex);
                }

                throw new IOException("Server return code " + responseCode);
            }

        } finally {
            closeSafe(outputStream);
            closeSafe(connection);
        }
    }

    /**
     * Lines are joined with no separator, so line breaks in the response are dropped. The reader
     * uses the platform default charset.
     */
    public static String streamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        closeSafe(reader);
        return sb.toString();
    }

    public static void closeSafe(@Nullable Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A separate overload is needed because an HttpURLConnection is released with disconnect(),
     * not close(). Its errors are swallowed like those of the Closeable overload.
     */
    public static void closeSafe(@Nullable HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

}
