// Stand-in for the host application's API: creates outgoing HTTP requests.
package com.atlassian.sal.api.net;

public interface RequestFactory<T extends Request<?>> {
    T createRequest(Request.MethodType methodType, String url);
}
