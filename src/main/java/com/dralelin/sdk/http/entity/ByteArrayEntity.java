/*
 * Wraps a slice of a byte array as a request body, writing or streaming exactly length bytes
 * starting at offset, with a fixed content type.
 */
package com.dralelin.sdk.http.entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayEntity implements HttpEntity {
    public final String contentType;
    public final int length;
    /**
     * The caller's array is stored, not copied, so later changes to it show up in what writeTo
     * sends.
     */
    public final byte[] data;
    public final int offset;

    public ByteArrayEntity(byte[] bytes) {
        // Defaults the slice to the whole array and the type to application/x-www-form-urlencoded.
        this(bytes, 0, bytes.length, "application/x-www-form-urlencoded");
    }

    public ByteArrayEntity(byte[] bytes, String mimeType) throws IllegalArgumentException {
        this(bytes, 0, bytes.length, mimeType);
    }

    public ByteArrayEntity(byte[] bytes, int off, int len, String mimeType) {
        if (bytes == null) {
            throw new IllegalArgumentException("data may be not null");
        } else if (off >= 0 && off <= bytes.length && len >= 0 && off + len >= 0 && off + len <= bytes.length) {
            this.data = bytes;
            this.offset = off;
            this.length = len;
            this.contentType = mimeType;
        } else {
            throw new IndexOutOfBoundsException("offset: " + off + " len: " + len + " data.length: " + bytes.length);
        }
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(this.data, this.offset, this.length);
        out.flush();
    }

    @Override
    public InputStream getContent() {
        ByteArrayInputStream in = new ByteArrayInputStream(this.data, this.offset, this.length);
        return in;
    }
}
