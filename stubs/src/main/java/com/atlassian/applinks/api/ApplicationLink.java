// Stand-in for the host application's API: a link to another application, with its remote key.
package com.atlassian.applinks.api;

public class ApplicationLink {
    private final String url;
    private final String remoteKey;

    public ApplicationLink(String url, String remoteKey) {
        this.url = url;
        this.remoteKey = remoteKey;
    }

    public String getUrl() {
        return url;
    }

    public String getRemoteKey() {
        return remoteKey;
    }
}
