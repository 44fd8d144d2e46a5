/*
 * Link with a relation name, a trimmed href that is empty when absent, and an HTTP method that
 * defaults to GET.
 */
package com.welvatia.mobility.ui.models;

public class Link {
    private String rel;
    private String href;
    private String httpMethod = "GET";

    public String getRel() {
        return rel;
    }

    public String getHref() {
        return href != null? href.trim() : "";
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }
}
