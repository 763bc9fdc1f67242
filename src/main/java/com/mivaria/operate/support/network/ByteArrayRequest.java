/*
 * POST request whose body is a raw byte array, which Method.openConnection writes as is instead of
 * form-encoding parameters.
 */
package com.mivaria.operate.support.network;

/**
 * 以原始字节为请求体的 POST 请求（如 protobuf），Content-Type 由调用方通过请求头指定
 */
public class ByteArrayRequest extends Request {
    public byte[] data = new byte[0];

    public ByteArrayRequest(String url) {
        super(Method.POST);
        api(url);
    }

    public ByteArrayRequest body(byte[] data) {
        // Null becomes an empty array, sent as a zero-length body.
        this.data = data == null ? new byte[0] : data;
        return this;
    }

    @Override
    public ByteArrayRequest header(String field, String value) {
        super.header(field, value);
        return this;
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }
}
