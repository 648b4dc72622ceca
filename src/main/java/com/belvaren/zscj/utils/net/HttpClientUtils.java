/*
 * Sends a POST request and parses the reply body as a JSON object. If any parameter is a file, the
 * whole request is built as multipart/form-data by writeMultipart. Otherwise the parameters are
 * URL-encoded as UTF-8 name=value pairs joined with '&'. Any IOException, including the one
 * getInputStream throws for HTTP error statuses, is rethrown as NetConnectionException. A reply
 * that is not valid JSON surfaces as JSONException.
 */
package com.belvaren.zscj.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST 请求；有文件时用 multipart/form-data
 */
public class HttpClientUtils {

    /**
     * The boundary separates the multipart parts, so it must not occur inside any field value or
     * file content.
     */
    private static final String BOUNDARY = "----zscjFormBoundary7MA4YWxk";

    public static JSONObject requestByPost(String url, List<NameValuePairEx> params)
            throws NetConnectionException, JSONException {
        // A single file parameter is enough to switch the encoding of every parameter.
        boolean multipart = false;
        for (NameValuePairEx p : params) {
            multipart |= p.getType() == NameValuePairEx.TYPE_FILE;
        }
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are 10 seconds to connect and 30 seconds for each read of the reply.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", multipart
                    ? "multipart/form-data; boundary=" + BOUNDARY
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            out = conn.getOutputStream();
            if (multipart) {
                writeMultipart(new DataOutputStream(out), params);
            } else {
                StringBuilder body = new StringBuilder();
                for (NameValuePairEx p : params) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // A null value is sent as an empty string, so a pair like "a" with null
                    // becomes "a=".
                    body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
                out.write(body.toString().getBytes("UTF-8"));
            }
            // The request body is closed before the reply is read. Closing it again in finally
            // does no harm.
            out.close();
            in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // The loop reads until read returns -1 at end of stream, collecting the whole reply
            // before decoding it as UTF-8.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } catch (IOException e) {
            throw new NetConnectionException(e);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each part is written as a boundary line, its headers, a blank line, the body and a CRLF. The
     * closing boundary ends with "--".
     */
    private static void writeMultipart(DataOutputStream out, List<NameValuePairEx> params) throws IOException {
        for (NameValuePairEx p : params) {
            out.writeBytes("--" + BOUNDARY + "\r\n");
            if (p.getType() == NameValuePairEx.TYPE_FILE) {
                File f = new File(p.getValue());
                // The filename sent is only the last segment of the local path, and the content
                // type is always generic binary.
                out.write(("Content-Disposition: form-data; name=\"" + p.getName() + "\"; filename=\""
                        + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // A path that is not an existing file still gets its headers, but with an empty
                // body.
                if (f.isFile()) {
                    FileInputStream in = new FileInputStream(f);
                    try {
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + p.getName() + "\"\r\n\r\n"
                        + (p.getValue() == null ? "" : p.getValue())).getBytes("UTF-8"));
            }
            out.writeBytes("\r\n");
        }
        out.writeBytes("--" + BOUNDARY + "--\r\n");
    }
}
