/*
 * Logs each retry of a pool task and, once retries are exhausted, hands the owner's handleResponse
 * a failed response.
 */
package com.zenvero.advista.net;

import com.zenvero.advista.log.ALog;

class HTTPGetCallback implements HttpThreadPoolManager.HttpTaskCallback {
    public final HTTPGet owner;

    public HTTPGetCallback(HTTPGet owner) {
        this.owner = owner;
    }

    @Override
    public final void onRetry(int retryCount, int maxRetries) {
        ALog.info("ADVISTA", "Retrying HTTP GET: " + owner.getUrl() + " (" + retryCount + "/" + maxRetries + ")");
    }

    @Override
    public final void onFailure(Exception e) {
        ALog.debug("ADVISTA", "HTTP GET failed after retries: " + owner.getUrl(), e);
        // Reusing the last attempt keeps its statusCode; a fresh response is used only when no
        // attempt stored one.
        HTTPResponse response = owner.lastResponse != null ? owner.lastResponse : new HTTPResponse();
        response.success = false;
        owner.handleResponse(response);
    }
}
