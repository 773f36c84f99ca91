/*
 * Behaves like NanoHTTPD 2.2.0 except for the added public Response constructors and the serve
 * override that stores uploads.
 */
package com.zalberia.droidoverwifi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NanoHTTPD release that DowServer was written against (public Response
 * constructors), which no registry serves: it hands on to org.nanohttpd:nanohttpd 2.2.0 and keeps
 * the members that DowServer calls.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

  public NanoHTTPD(int port) {
    super(port);
  }

  public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

    public Response(Status status, String mimeType, InputStream data) {
      // In 2.2.0, a length of -1 makes the body go out chunked.
      super(status, mimeType, data, -1);
    }

    public Response(Status status, String mimeType, String txt) {
      this(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
    }

    private Response(Status status, String mimeType, byte[] bytes) {
      super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }
  }

  /**
   * Saves each file of a multipart POST to the folder in the "path" header under the name in the
   * "filename" header (both percent-encoded; the name may hold sub-folders, which are made), then
   * answers Not Found, as the library's default serve does.
   */
  @Override
  public Response serve(IHTTPSession session) {
    Map<String, String> files = new HashMap<String, String>();
    try {
      session.parseBody(files);
      File target = new File(decodePercent(session.getHeaders().get("path")), decodePercent(session.getHeaders().get("filename")));
      target.getParentFile().mkdirs();
      for (String temp : files.values()) {
        Files.copy(new File(temp).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException | ResponseException e) {
      return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Upload failed: " + e.getMessage());
    }
    return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
  }
}
