/*
 * Builds a Volley POST whose body is a two-part multipart/form-data payload: the JSON text first,
 * then the raw bytes of one file. getBody assembles the whole body in memory whenever Volley asks
 * for it, and getBodyContentType advertises the same per-instance boundary, so header and
 * delimiters always agree. parseNetworkResponse turns the reply bytes into a JSONObject, which
 * deliverResponse hands to the listener.
 */
package com.pelverix.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A multipart/form-data POST of the JSON request body, as a text part named "json", and of one
 * file under the part name the caller gives. The reply is a JSON object, or null when the body is
 * empty.
 */
final class MultipartJsonRequest extends Request<JSONObject> {
   static final String JSON_PART_NAME = "json";
   private static final String CRLF = "\r\n";
   private static final Charset UTF_8 = Charset.forName("UTF-8");
   
   private final File file;
   private final String filePartName;
   private final String jsonBody;
   private final Response.Listener<JSONObject> listener;
   /**
    * The boundary is random per request with its dashes removed, so it is unlikely to appear
    * inside the JSON or the file bytes. Both the header and every delimiter in getBody read this
    * one field.
    */
   private final String boundary = "----np" + UUID.randomUUID().toString().replace("-", "");
   
   MultipartJsonRequest(String url, File file, String filePartName, String jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
      super(Method.POST, url, errorListener);
      this.file = file;
      this.filePartName = filePartName;
      this.jsonBody = jsonBody;
      this.listener = listener;
      // Volley neither stores this reply in its cache nor serves it from there.
      setShouldCache(false);
   }
   
   @Override
   public String getBodyContentType() {
      return "multipart/form-data; boundary=" + boundary;
   }
   
   @Override
   public byte[] getBody() {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         // Each part is a delimiter line, its headers, a blank line, then the content. The CRLF
         // after the content belongs to the next delimiter.
         write(out, "--" + boundary + CRLF);
         write(out, "Content-Disposition: form-data; name=\"" + JSON_PART_NAME + "\"" + CRLF);
         write(out, "Content-Type: application/json; charset=utf-8" + CRLF + CRLF);
         write(out, jsonBody + CRLF);
         
         write(out, "--" + boundary + CRLF);
         write(out, "Content-Disposition: form-data; name=\"" + filePartName + "\"; filename=\"" + file.getName() + "\"" + CRLF);
         write(out, "Content-Type: " + contentType(file.getName()) + CRLF + CRLF);
         final InputStream in = new FileInputStream(file);
         try {
            final byte[] buffer = new byte[8192];
            // The file is copied in 8 KB chunks; the loop ends when read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, n);
            }
         } finally {
            in.close();
         }
         // A delimiter ending in two dashes closes the multipart body.
         write(out, CRLF + "--" + boundary + "--" + CRLF);
      } catch (IOException e) {
         // getBody cannot declare IOException, so a missing or unreadable file becomes an
         // unchecked IllegalStateException during the send.
         throw new IllegalStateException("Failed to read " + file, e);
      }
      return out.toByteArray();
   }
   
   @Override
   protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
      // An empty body counts as success with a null JSONObject, which ParsedResponse is written to
      // accept.
      if (response.data == null || response.data.length == 0) {
         return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
      }
      try {
         // The charset comes from the Content-Type header of the reply, falling back to UTF-8.
         final String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
         return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
         return Response.error(new ParseError(e));
      } catch (JSONException e) {
         return Response.error(new ParseError(e));
      }
   }
   
   @Override
   protected void deliverResponse(JSONObject response) {
      listener.onResponse(response);
   }
   
   private static void write(ByteArrayOutputStream out, String text) throws IOException {
      out.write(text.getBytes(UTF_8));
   }
   
   private static String contentType(String fileName) {
      // Lower-casing lets "PHOTO.JPG" match. The type is chosen by extension only: "a.png" gives
      // image/png, and "a.gif" gives application/octet-stream.
      final String name = fileName.toLowerCase();
      if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
         return "image/jpeg";
      }
      if (name.endsWith(".png")) {
         return "image/png";
      }
      return "application/octet-stream";
   }
}
