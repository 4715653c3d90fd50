package com.atlassian.notifier.core.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtils {

    public static final String CONTENT_HTML = "text/html;charset=UTF-8";

    public static final String CONTENT_XML = "text/xml;charset=UTF-8";

    public static final String CONTENT_JAVASCRIPT = "text/javascript;charset=UTF-8";


    public static void sendXmlResponse(HttpServletResponse response, Object message, int responseCode)
            throws IOException {
        String xml = XStreamUtils.toXML(message);
        response.setContentType(CONTENT_XML);
        response.setStatus(responseCode);
        response.setContentLength(xml.getBytes("UTF-8").length);
        response.getWriter().print(xml);
    }

    /**
     * Convenience function to write a text response out with a given
     * content type and status code
     */
    public static void sendTextResponse(HttpServletResponse response, String content,
                                        int responseCode, String contentType) throws IOException {
        response.setContentType(contentType);
        response.setStatus(responseCode);
        response.setContentLength(content.getBytes("UTF-8").length);
        response.getWriter().print(content);
    }

    /**
     * Reads the HttpServletRequest for this request and returns the text.
     * @param request The request with the body to read
     * @return the text of the request body
     * @throws IOException if reading the body fails
     */
    public static String receiveTextRequest(HttpServletRequest request) throws IOException {
        char[] buffer = new char[4096];
        StringWriter content;
        if (request.getContentLength() > 0)
            content = new StringWriter(request.getContentLength());
        else
            content = new StringWriter();
        Reader reader = request.getReader();
        int chars = reader.read(buffer);
        while (chars > 0) {
            content.write(buffer, 0, chars);
            chars = reader.read(buffer);
        }
        return content.toString();
    }

    /**
     * Receives the xml in the body of the servlet and translates it to
     * an object using xstream.
     *
     * @param <T> the expected result type
     * @param request The servlet request containing the XML
     * @param clazz the expected result type
     * @return the object read from the XML
     * @throws IOException if reading the body fails
     */
    public static <T> T receiveXmlRequest(HttpServletRequest request, Class<T> clazz)
            throws IOException {
        String content = receiveTextRequest(request);
        return (T) XStreamUtils.fromXML(content);
    }
}
