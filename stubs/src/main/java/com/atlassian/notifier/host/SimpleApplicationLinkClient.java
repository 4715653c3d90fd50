// Stand-in for the host's AppLinks service: holds the links that the host adds, per application
// and resource, a null resource being the application-wide link.
package com.atlassian.notifier.host;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleApplicationLinkClient implements ApplicationLinkClient {
    private final Map<List<String>, ApplicationLink> links = new ConcurrentHashMap<List<String>, ApplicationLink>();

    public void addLink(String application, String resourceName, String url, String remoteKey) {
        links.put(Arrays.asList(application, resourceName), new ApplicationLink(url, remoteKey));
    }

    public ApplicationLink getLinkedApplication(String application, String resourceName) {
        return links.get(Arrays.asList(application, resourceName));
    }
}
