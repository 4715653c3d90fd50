/*
 * Exposes notification subscriptions over HTTP so a system administrator can list, add and remove
 * them through the notification manager. The overridden service method checks that the caller is
 * an admin. It then runs the normal HTTP-method dispatch inside a host transaction, so each
 * handler below executes within it. Every handler first calls getSubResources, which turns the
 * path after an optional leading "/notifier" into a resource name and event, and builds a
 * subscription from the url, username, password and authenticationType parameters. A null result
 * means an error response was already sent, and a "*" segment becomes null before the handlers
 * pass it to the manager.
 */
package com.atlassian.notifier.core.servlet;

import com.atlassian.notifier.core.AuthenticationType;
import com.atlassian.notifier.core.NotificationManager;
import com.atlassian.notifier.core.NotificationSubscription;
import com.atlassian.notifier.core.NotificationSubscriptionImpl;
import com.atlassian.notifier.core.utils.HttpUtils;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.spi.HostContextAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NotificationSubscriptionServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(NotificationSubscriptionServlet.class);

    private final NotificationManager notificationManager;

    private final UserManager userManager;

    private final HostContextAccessor hostContextAccessor;

    public NotificationSubscriptionServlet(HostContextAccessor hostContextAccessor, UserManager userManager,
                                     NotificationManager notificationManager) {
        this.hostContextAccessor = hostContextAccessor;
        this.userManager = userManager;
        this.notificationManager = notificationManager;
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // A null remote username, meaning no logged-in user, or a user who is not a system admin
        // gets a 403 without the transaction being started.
        String username = userManager.getRemoteUsername();
        if (username != null && userManager.isSystemAdmin(username)) {
            hostContextAccessor.doInTransaction(new HostContextAccessor.HostTransactionCallback() {
                public Object doInTransaction() {
                    try {
                        // super.service dispatches to doGet, doPost, doPut or doDelete by HTTP
                        // method; the callback cannot throw its checked exceptions, so they are
                        // turned into a 500 status and logged here instead of propagating.
                        NotificationSubscriptionServlet.super.service(request, response);
                    }
                    catch (IOException e) {
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        log.fatal(e, e);
                    }
                    catch (ServletException e) {
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        log.fatal(e, e);
                    }
                    return null;
                }
            });
        }
        else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only an administrator can manage subscriptions");
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // With no url parameter the subscription is null and all subscriptions for the resource
        // and event are removed; with one, only that subscription is removed, and 204 is answered
        // in both cases.
        ParsedUrl parsedUrl = getSubResources(request, response);
        if (parsedUrl == null) return;
        if (parsedUrl.notificationSubscription == null)
            notificationManager.removeSubscriptions(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent());
        else
            notificationManager.removeSubscription(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent(), parsedUrl.notificationSubscription);
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ParsedUrl parsedUrl = getSubResources(request, response);
        if (parsedUrl == null) return;
        try {
            // An IllegalArgumentException from the manager is reported to the client as a 404
            // carrying its message, while success answers 201.
            notificationManager.addSubscription(parsedUrl.getResourceName(),
                    parsedUrl.notificationEvent, parsedUrl.notificationSubscription);
            response.setStatus(HttpServletResponse.SC_CREATED);
        }
        catch (IllegalArgumentException iae) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                               iae.getMessage());
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // PUT is handled exactly as POST, so both add a subscription.
        doPost(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ParsedUrl parsedUrl = getSubResources(request, response);
        if (parsedUrl == null) return;
        // When a url parameter was given, retainAll keeps only the entries equal to the parsed
        // subscription, and it works directly on the collection the manager returned.
        Collection<NotificationSubscription> subs = notificationManager.getSubscriptions(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent());
        if (parsedUrl.notificationSubscription != null)
            subs.retainAll(Arrays.asList(parsedUrl.notificationSubscription));
        // Copies are built with a null password so stored credentials are not written into the XML
        // response.
        Collection<NotificationSubscription> passwordLessSubs = new ArrayList<NotificationSubscription>();
        for (NotificationSubscription sub : subs) {
            passwordLessSubs.add(new NotificationSubscriptionImpl(sub.getUrl(),
                                                                  sub.getAuthenticationType(), sub.getUsername(),
                                                                  null));
        }
        HttpUtils.sendXmlResponse(response, passwordLessSubs, HttpServletResponse.SC_OK);
    }

     /**
      * Holds one request's parsed target: a null resourceName or notificationEvent comes from "*"
      * or an absent path, and a null subscription means no url parameter was sent.
      */
     class ParsedUrl {
        String resourceName;
        String notificationEvent;
        NotificationSubscription notificationSubscription;

        public String getResourceName() {
            return resourceName;
        }

        public String getNotificationEvent() {
            return notificationEvent;
        }
    }

    /**
     * Parses the PathInfo property and the parameters of the request and returns the sub resources
     * for general use. If there is a missing resource or an unknown authentication type, it sends a 404
     * and this method will return null back to the caller.
     * @param request the http servlet request
     * @param response the http servlet response
     * @return the parsed sub resources and subscription. If there is a missing
     * resource or an unknown authentication type, null is returned and a 404 is sent.
     * @throws IOException if an error occurs during the 404 send.
     */
    private ParsedUrl getSubResources(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        ParsedUrl parsedUrl = new ParsedUrl();
        String pathInfo = request.getPathInfo();
        // The lookahead strips "/notifier" only as a whole segment, so "/notifier/jira/created"
        // becomes "/jira/created" while "/notifierX/a/b" is left intact.
        if (pathInfo != null) pathInfo = pathInfo.replaceFirst("^/notifier(?=/|$)", "");
        // A null or empty remaining path leaves the resource name and event null, the same result
        // as passing "*" for both.
        if (pathInfo != null && pathInfo.length() > 0) {
            // The leading slash makes split[0] empty, so "/jira/created" gives ["", "jira",
            // "created"]; "/jira/" drops its trailing empty piece and gives only two, which is
            // answered with 404, and segments after the second are ignored.
            String[] split = pathInfo.split("/");
            if (split.length < 3) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                   "You must specify at least 2 sub resources. Resource name and notification type. eg. /notifier/resourceName/eventType");
                return null;
            }
            parsedUrl.resourceName = split[1];
            parsedUrl.notificationEvent = split[2];
        }
        String url = request.getParameter("url");
        if (url != null) {
            NotificationSubscriptionImpl subscription = new NotificationSubscriptionImpl();
            subscription.setUrl(url);
            subscription.setUsername(request.getParameter("username"));
            subscription.setPassword(request.getParameter("password"));
            String authenticationType = request.getParameter("authenticationType");
            if (authenticationType != null) {
                try {
                    // valueOf needs the exact constant name, so "NONE" is accepted but "none" ends
                    // in a 404 and a null return; a missing parameter defaults to NONE instead.
                    subscription.setAuthenticationType(AuthenticationType.valueOf(authenticationType));
                }
                catch (IllegalArgumentException iae) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                       "Unknown notification type: " + authenticationType);
                    return null;
                }
            }
            else subscription.setAuthenticationType(AuthenticationType.NONE);
            parsedUrl.notificationSubscription = subscription;
        }
        if ("*".equals(parsedUrl.resourceName))
            parsedUrl.resourceName = null;
        if ("*".equals(parsedUrl.notificationEvent))
            parsedUrl.notificationEvent = null;
        return parsedUrl;
    }
}
