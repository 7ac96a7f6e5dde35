package com.zenvero.advista.net;

/**
 * Outcome of one request: whether it answered 200, the body, and the HTTP code (responseCode for
 * POST, statusCode for GET).
 */
public class HTTPResponse {
    public boolean success;
    public String body;
    public int responseCode;
    public int statusCode;
}
