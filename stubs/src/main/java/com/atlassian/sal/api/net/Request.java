// Stand-in for the host application's API: an outgoing HTTP request, built and then executed.
package com.atlassian.sal.api.net;

public interface Request<T extends Request<?>> {
    enum MethodType { POST }

    T addBasicAuthentication(String username, String password);

    T addTrustedTokenAuthentication(String username);

    T addSeraphAuthentication(String username, String password);

    T setRequestContentType(String contentType);

    T setRequestBody(String requestBody);

    /**
     * Sends the request and returns the response body. Throws when the connection fails or the
     * answer is an error status.
     */
    String execute() throws ResponseException;
}
