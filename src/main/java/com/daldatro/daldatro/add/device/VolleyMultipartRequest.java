/*
 * Builds a multipart/form-data upload for Volley. getBody writes one text part for each getParams
 * entry, then one file part for each getByteData entry, then the closing delimiter. Subclasses
 * supply the parts by overriding those two methods. getBodyContentType announces the same boundary
 * field that each delimiter uses, so header and body always agree. The reply is not parsed:
 * parseNetworkResponse wraps it with its cache headers and deliverResponse gives it to the
 * listener unchanged.
 */
package com.daldatro.daldatro.add.device;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Volley request with a multipart/form-data body: a text part for each entry of getParams and a
 * file part for each entry of getByteData. The answer is handed on as the raw NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Computed once per instance, so the Content-Type header and every delimiter in the body carry
     * the same value.
     */
    private final String boundary = "daldatro-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * File parts to send, by part name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // The default of null means no file parts; getBody checks for null and skips them.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // For params {name=a} and one file "p.jpg" of type image/jpeg under "img", the body reads:
        // --B, the name header, a blank line, "a"; --B, the filename and Content-Type headers, a
        // blank line, the bytes; then --B--, each line ending in CRLF.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // String.valueOf turns a null value into the text "null" instead of throwing.
                    writePart(body, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n",
                            String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writePart(body, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n", part.getContent());
                }
            }
            // The closing delimiter ends with "--" and is written even when there are no parts at
            // all.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, and getBody may only throw
            // AuthFailureError, so the error is wrapped in one.
            throw new AuthFailureError("Could not build the multipart body", e);
        }
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String headers, byte[] content) throws IOException {
        // The headers already end in CRLF, and the extra CRLF here makes the blank line that
        // separates a part's headers from its content.
        body.write(("--" + boundary + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through as is; parseCacheHeaders only derives Volley's cache
        // entry from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        mListener.onResponse(response);
    }

    /**
     * One file to send: its name, bytes and MIME type.
     */
    public static class DataPart {
        /**
         * The byte array is stored and returned by reference, with no copy.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
