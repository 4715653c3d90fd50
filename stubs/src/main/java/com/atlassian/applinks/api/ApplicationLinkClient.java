// Stand-in for the host application's API: the links configured to other applications.
package com.atlassian.applinks.api;

public interface ApplicationLinkClient {
    /**
     * The link to the application for the resource, or for no resource when resourceName is null;
     * null when there is none.
     */
    ApplicationLink getLinkedApplication(String application, String resourceName);
}
