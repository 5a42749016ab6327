/*
 * Builds HTTP requests on top of HttpURLConnection: GET with query parameters, POST with a form,
 * JSON or raw body, and multipart POST. Each request is an inner class, so it uses the factory's
 * optional listener, called before headers are applied and after the response code is read.
 * execute opens a connection, lets the subclass write its body, records the status code and
 * response headers, and reads the success or error stream into body, unzipping gzip. The returned
 * text is that body decoded as UTF-8 unless binary is set.
 */
package se.evrivik.lib.common.net;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import se.evrivik.lib.common.log.Logger;

public class HttpRequestFactory extends BaseRequestFactory
{
    /**
     * May be null; every request made by this factory shares it.
     */
    private final HttpRequestListener listener;

    public HttpRequestFactory()
    {
        this(null);
    }
    
    public HttpRequestFactory(HttpRequestListener requestListener)
    {
        this.listener = requestListener;
    }
    
    public GetRequest createGet(Uri uri, Map<String, String> parameters)
    {
        return new GetRequest(uri, parameters);
    }
    
    public PayloadRequest createPostForm(Uri uri, Map<String, String> parameters)
    {
        return new PayloadRequest(uri, parameters);
    }

    public PayloadRequest createPostJson(Uri uri, String json)
    {
        return new PayloadRequest(uri, json);
    }

    public PayloadRequest createPostBytes(Uri uri, String contentType, byte[] bytes)
    {
        return new PayloadRequest(uri, contentType, bytes);
    }

    public MultipartRequest createPostMultipart(Uri uri,
            Map<String, String> parameters, MultipartBody base)
    {
        return new MultipartRequest(uri, parameters, base);
    }
    
    /**
     * Examples: 404, 500 and 599 count as errors, 600 does not; 304 is neither an error nor a
     * success, so execute reads no stream and body is left unchanged.
     */
    public static boolean isErrorCode(int code)
    {
        return code >= 400 && code < 600;
    }

    public static boolean isSuccessCode(int code)
    {
        return code >= 200 && code < 300;
    }

    
    public abstract class HttpRequest implements Executable
    {
        /**
         * When set, execute still fills body but returns null instead of decoding it as a UTF-8
         * string.
         */
        private boolean binary;

        /**
         * Holds the outgoing payload for PayloadRequest and, once execute has read a response
         * stream, the response bytes instead.
         */
        protected byte[] body;

        private final HashMap<String,String> requestHeaders;

        private final HashMap<String, List<String>> responseHeaders;

        /**
         * Stays -1 until the server replies; the finally block in execute fills it even when the
         * request failed.
         */
        private int responseCode = -1;

        private final String url;

        public HttpRequest(Uri uri, Map<String,String> parameters)
        {
            // Parameters are appended as encoded query parameters in the map's iteration order.
            Uri.Builder uriBuilder = uri.buildUpon();
            if (parameters != null && !parameters.isEmpty()){
                for(Map.Entry<String,String> entry : parameters.entrySet()){
                    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            this.url = uriBuilder.build().toString();
            this.requestHeaders = new HashMap<String, String>();
            // Requests gzip; execute wraps the stream in GZIPInputStream when the response
            // declares gzip encoding.
            this.requestHeaders.put("Accept-Encoding", "gzip");
            this.responseHeaders = new HashMap<String, List<String>>();
        }
        
        public void setBinary(boolean b)
        {   
            binary = b;
        }
        
        public byte[] getBody()
        {
            return body;
        }
        
        @Override
        public String execute() throws IOException
        {
            String stringResult = null;
            HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                // The listener runs before the stored headers are applied, so a header it sets is
                // overwritten by a setHeader value of the same name.
                if(listener != null) listener.beforeRequest(h);
                for(Map.Entry<String, String> e : requestHeaders.entrySet()){
                    h.setRequestProperty(e.getKey(), e.getValue());
                }
                h.getRequestProperties();
                
                // Subclasses set the input and output flags and write the payload here, before the
                // response code is read.
                writeBody(h);
                responseCode = h.getResponseCode();

                if (listener != null) listener.afterResponse(h);

                responseHeaders.putAll(h.getHeaderFields());
                if (h.getDoInput())
                {
                    int contentLength = h.getContentLength();
                    // An unknown length (-1) starts the buffer at 1024 bytes; it grows as the copy
                    // needs.
                    if(contentLength == -1) contentLength = 1024;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength);

                    InputStream src = null;
                    try
                    {
                        // 2xx reads the normal stream and 4xx or 5xx the error stream; any other
                        // code, or a failure opening the stream, leaves src null and body
                        // unchanged.
                        if(isSuccessCode(responseCode))
                            src = h.getInputStream();
                        else if(isErrorCode(responseCode))
                            src = h.getErrorStream();
                    }
                    catch(IOException e){
                        Logger.debug("Error retreiving data stream", e);
                    }
                    if(src != null){
                        if("gzip".equalsIgnoreCase(h.getContentEncoding()))
                            src = new GZIPInputStream(src);
                        
                        shared.lib.util.core.CommonUtils.copyStream(src, buffer, 1024);
                        body = buffer.toByteArray();

                        if(!binary)
                            stringResult = new String(body, "UTF-8");
                    }
                }
            }
            catch(IOException e){
                Logger.error("Error executing HTTP request", e);
                throw e;
            }
            catch(RuntimeException e){
                Logger.error("Error executing HTTP request", e);
                throw e;
            }
            finally
            {
                // Makes sure responseCode is set even when writing or reading failed.
                if(responseCode == -1) responseCode = h.getResponseCode();
                h.disconnect();
            }
            
            return stringResult;
        }

        @Override
        public String toString()
        {
            return url;
        }

        public void setHeader(String name, String value)
        {
            // A later call with the same name replaces the value; values are applied after the
            // listener's beforeRequest.
            requestHeaders.put(name, value);
        }

        @Override
        public int getResponseCode(){
            return responseCode;
        }

        protected abstract void writeBody(HttpURLConnection h) throws IOException;
    }
    
    public class GetRequest extends HttpRequest
    {
        public GetRequest(Uri uri, Map<String,String> parameters)
        {
            super(uri, parameters);
        }
        
        @Override
        protected void writeBody(HttpURLConnection h)
        {
            // No body is sent, so the connection keeps its default GET method.
            h.setDoOutput(false);
            h.setDoInput(true);
        }
    }
    
    public class PayloadRequest extends HttpRequest
    {
        private final String contentType;

        /**
         * Form body: each pair is URL-encoded as key=value and joined with '&', so {a: "x y", b:
         * "1"} becomes a=x+y&b=1 in the map's order. Nothing is added to the query string.
         */
        public PayloadRequest(Uri uri, Map<String, String> parameters)
        {
            super(uri, null);

            try{
                StringBuilder buf = new StringBuilder();
                for(Map.Entry<String,String> p : parameters.entrySet()){
                    if(buf.length() > 0) buf.append('&');
                    buf.append(URLEncoder.encode(p.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                
                this.contentType = "application/x-www-form-urlencoded";
                this.body = buf.toString().getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException ex){
                throw new IllegalStateException("UTF-8 character encoding not found!?");
            }
        }
        
        public PayloadRequest(Uri uri, String json)
        {
            super(uri, null);
            this.contentType = "application/json";

            try{
                this.body = json.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException ex){
                throw new IllegalStateException("UTF-8 character encoding not found!?");
            }
        }
        
        public PayloadRequest(Uri uri, String contentType, byte[] bytes)
        {
            super(uri, null);
            this.contentType = contentType;
            this.body = bytes;
        }
        
        @Override
        protected void writeBody(HttpURLConnection h) throws IOException
        {
            // With output enabled HttpURLConnection sends POST unless another method was set;
            // Content-Length is the payload's byte count.
            h.setDoOutput(true);
            h.setDoInput(true);
            h.setRequestProperty("Content-Type", contentType);
            h.setRequestProperty("Content-Length",
                    Integer.toString(body.length));
            h.getOutputStream().write(body);
        }   
    }

    public class MultipartRequest extends HttpRequest
    {
        /**
         * The boundary comes from the current time in hex, so request objects created at different
         * milliseconds get different boundaries.
         */
        private final String boundary = "-------"
                + Long.toHexString(System.currentTimeMillis());

        private final byte[] partSeparator = ("\r\n--" + boundary + "\r\n")
                .getBytes();

        private final byte[] endSeparator = ("\r\n--" + boundary + "--\r\n")
                .getBytes();

        private final String contentType = "multipart/form-data; boundary="
                + boundary;

        private final MultipartBody parts;

        public MultipartRequest(Uri uri, Map<String, String> queryParameters, MultipartBody base)
        {
            super(uri, queryParameters);

            // Copies the part list, so later additions to base do not change this request; the
            // Part objects themselves are shared.
            if (base != null)
                this.parts = new MultipartBody(base);
            else
                this.parts = new MultipartBody();
        }

        private long computeLength()
        {
            // Must equal the bytes writeBody emits: one part separator before each part, each
            // part's own length, and one end separator. With two parts of 100 and 50 bytes that is
            // 2 * partSeparator.length + 150 + endSeparator.length.
            return endSeparator.length + parts.getContentLength() + partSeparator.length * parts.size();
        }

        @Override
        protected void writeBody(HttpURLConnection h) throws IOException
        {
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setDoInput(true);
            h.setRequestProperty("Content-Type", contentType);
            
            long contentLength = computeLength();
            h.setRequestProperty("Content-Length", String.valueOf(contentLength));
            // Fixed-length streaming uses the long overload, which exists from API 19; there the
            // byte count written must match contentLength exactly.
            if(Build.VERSION.SDK_INT >= 19){
                h.setFixedLengthStreamingMode(contentLength);
            }
            
            BufferedOutputStream dst = null;
            try
            {
                dst = new BufferedOutputStream(h.getOutputStream());
                for (Part p : parts)
                {
                    dst.write(partSeparator);
                    // Each part writes its own headers and data; the separators supply the
                    // boundary and the CRLFs around it.
                    p.writeTo(dst);
                }
                dst.write(endSeparator);
                dst.flush();
            }
            finally
            {
                // Closing the buffered stream also closes the connection's output stream.
                if(dst != null) dst.close();
            }
        }
    }
}
