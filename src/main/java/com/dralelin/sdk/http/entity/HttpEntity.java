package com.dralelin.sdk.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request body: writable to a stream, readable as one, with a content type.
 */
public interface HttpEntity {
    void writeTo(OutputStream out) throws IOException;

    InputStream getContent();

    String getContentType();
}
