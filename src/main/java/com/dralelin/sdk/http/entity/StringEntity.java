/*
 * Encodes a string into bytes with the given charset once, at construction. Those bytes are then
 * served as a request body, along with a content type that names the charset.
 */
package com.dralelin.sdk.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class StringEntity implements HttpEntity {
    public final byte[] bytes;
    public final String contentType;

    public StringEntity(String content) throws UnsupportedEncodingException {
        this(content, "text/plain", "UTF-8");
    }

    public StringEntity(String content, String charset) throws UnsupportedEncodingException {
        this(content, "text/plain", charset);
    }

    public StringEntity(String content, String mimeType, String charset) throws UnsupportedEncodingException {
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        } else {
            // An unknown charset name throws UnsupportedEncodingException here, so a bad charset
            // fails when the entity is built rather than when it is sent.
            this.bytes = content.getBytes(charset);
            String actualMimeType = mimeType != null ? mimeType : "text/plain";
            // With the defaults the type becomes "text/plain; charset=UTF-8"; a null mimeType
            // falls back to text/plain.
            this.contentType = actualMimeType + "; charset=" + (charset != null ? charset : "UTF-8");
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(this.bytes);
        out.flush();
    }

    @Override
    public InputStream getContent() {
        ByteArrayInputStream in = new ByteArrayInputStream(this.bytes);
        return in;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public String toString() {
        return new String(this.bytes, StandardCharsets.UTF_8);
    }
}
