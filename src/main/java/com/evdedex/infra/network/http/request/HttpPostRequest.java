/*
 * A HttpRequest whose method is always POST; only the URL is given here.
 */
package com.evdedex.infra.network.http.request;

public class HttpPostRequest extends HttpRequest {

    public HttpPostRequest(String url) {
        super(url, HttpMethod.POST);
    }
}
