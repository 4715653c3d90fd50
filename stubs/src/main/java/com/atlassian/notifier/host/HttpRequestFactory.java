// Stand-in for the host's request service: its requests really go out over HTTP. HTTP_BASIC sends
// a standard Basic Authorization header; the trusted-application and Seraph sign-ins, which belong
// to the host, are sent plainly as the headers X-Trusted-User, X-Seraph-User and X-Seraph-Password.
package com.atlassian.notifier.host;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestFactory implements RequestFactory<HttpRequestFactory.HttpRequest> {

    public HttpRequest createRequest(Request.MethodType methodType, String url) {
        return new HttpRequest(methodType, url);
    }

    public static class HttpRequest implements Request<HttpRequest> {
        private final Request.MethodType methodType;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private String requestBody = "";

        HttpRequest(Request.MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        public HttpRequest addBasicAuthentication(String username, String password) {
            String credentials = username + ":" + password;
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        public HttpRequest addTrustedTokenAuthentication(String username) {
            headers.put("X-Trusted-User", username);
            return this;
        }

        public HttpRequest addSeraphAuthentication(String username, String password) {
            headers.put("X-Seraph-User", username);
            headers.put("X-Seraph-Password", password);
            return this;
        }

        public HttpRequest setRequestContentType(String contentType) {
            headers.put("Content-Type", contentType);
            return this;
        }

        public HttpRequest setRequestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public String execute() throws ResponseException {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(methodType.name());
                headers.forEach(connection::setRequestProperty);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if ( status >= 400 ) {
                    throw new ResponseException(url + " answered " + status, null);
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new ResponseException(url + " could not be reached: " + e, e);
            }
        }
    }
}
