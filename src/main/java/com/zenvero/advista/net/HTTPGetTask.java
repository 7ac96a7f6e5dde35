/*
 * Runs the owner's execute as a pool task, records each attempt in lastResponse, forwards only
 * successes to handleResponse, and returns the success flag to the pool.
 */
package com.zenvero.advista.net;

class HTTPGetTask extends HttpThreadPoolManager.AbstractHttpTask {
    public final HTTPGet owner;

    public HTTPGetTask(HTTPGet owner, String url, HttpThreadPoolManager.HttpTaskCallback callback) {
        super(url, callback);
        this.owner = owner;
    }

    @Override
    public final boolean execute() {
        HTTPResponse response = owner.execute();
        owner.lastResponse = response;
        if (response.success) {
            owner.handleResponse(response);
        }
        return response.success;
    }
}
