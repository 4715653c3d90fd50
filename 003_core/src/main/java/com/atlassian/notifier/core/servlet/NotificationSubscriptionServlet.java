/*
 * Exposes subscription management over HTTP for system administrators. The path names the resource
 * and event, request parameters describe one subscription, and GET, POST/PUT and DELETE map to
 * reading, adding and removing through the notification manager. service checks the caller first
 * and then runs the normal method dispatch inside a host transaction. getSubResources turns each
 * request into a ParsedUrl, or sends an error response and returns null, and each handler stops on
 * null.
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

public class NotificationSubscriptionServlet extends HttpServlet
{

    private static final Logger log = Logger.getLogger(NotificationSubscriptionServlet.class);
    private final NotificationManager notificationManager;
    private final UserManager userManager;
    private final HostContextAccessor hostContextAccessor;

    public NotificationSubscriptionServlet(HostContextAccessor hostContextAccessor, UserManager userManager, NotificationManager notificationManager)
    {
        this.hostContextAccessor = hostContextAccessor;
        this.userManager = userManager;
        this.notificationManager = notificationManager;
    }


    /**
     * Anonymous callers and non-admins get 403 before any dispatch. Otherwise the HttpServlet
     * dispatch runs inside the host transaction, and IO or servlet failures from a handler are
     * logged and turned into a 500 status rather than propagated.
     */
    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername();

        if (username == null || !userManager.isSystemAdmin(username))
        {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only an administrator can manage subscriptions");
             return;
        }

        hostContextAccessor.doInTransaction(new HostContextAccessor.HostTransactionCallback<Object>()
        {
            public Object doInTransaction()
            {
                try
                {
                    NotificationSubscriptionServlet.super.service(request, response);
                }
                catch(IOException e)
                {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    log.fatal(e,e);
                }
                catch(ServletException e)
                {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    log.fatal(e,e);
                }
                return null;
            }
        });
    }

    /**
     * Without a url parameter, every subscription for the pair is removed; with one, only the
     * matching subscription is removed. Both reply 204 even when nothing existed.
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ParsedUrl parsedUrl = getSubResources(request, response);
        if(parsedUrl == null)
        {
            return;
        }

        if(parsedUrl.notificationSubscription == null)
        {
            notificationManager.removeSubscriptions(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent());
        }
        else
        {
            notificationManager.removeSubscription(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent(), parsedUrl.notificationSubscription);
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ParsedUrl parsedUrl = getSubResources(request, response);
        if(parsedUrl == null)
        {
            return;
        }

        try
        {
            // Validation errors from addSubscription, such as a malformed URL or a missing
            // password, are returned as 404 with the exception message.
            notificationManager.addSubscription(parsedUrl.getResourceName(), parsedUrl.notificationEvent, parsedUrl.notificationSubscription);
            response.setStatus(HttpServletResponse.SC_CREATED);
        }
        catch(IllegalArgumentException iae)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, iae.getMessage());
        }


    }

    /**
     * PUT behaves exactly like POST, so sending an existing subscription replaces it.
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ParsedUrl parsedUrl = getSubResources(request, response);
        if(parsedUrl == null)
        {
            return;
        }

        // With a url parameter, the result is narrowed to subscriptions equal to the one built
        // from the parameters.
        Collection<NotificationSubscription> subs = notificationManager.getSubscriptions(parsedUrl.getResourceName(), parsedUrl.getNotificationEvent());

        if(parsedUrl.notificationSubscription != null)
        {
            subs.retainAll(Arrays.asList(parsedUrl.notificationSubscription));
        }

        // Copies are made with a null password so stored passwords are never written into the XML
        // response.
        Collection<NotificationSubscription> passwordLessSubs = new ArrayList<NotificationSubscription>();
        for(NotificationSubscription sub : subs)
        {
            passwordLessSubs.add(new NotificationSubscriptionImpl(sub.getUrl(), sub.getAuthenticationType(), sub.getUsername(), null));
        }
        HttpUtils.sendXmlResponse(response, passwordLessSubs, HttpServletResponse.SC_OK);
    }

    /**
     * A null resource name or event means a wildcard, matching the null lookups in
     * notifySubscribers.
     */
    class ParsedUrl
    {
        String resourceName;
        String notificationEvent;
        NotificationSubscription notificationSubscription;

        public String getResourceName()
        {
            return resourceName;
        }

        public String getNotificationEvent()
        {
            return notificationEvent;
        }
    }

    private ParsedUrl getSubResources(HttpServletRequest request, HttpServletResponse response)  throws IOException
    {
        ParsedUrl parsedUrl = new ParsedUrl();


        // When there is no path info, both names stay null, which is the same as two wildcards.
        String pathInfo = request.getPathInfo();
        if(pathInfo != null)
        {
            // A leading "/notifier" segment is removed. "/notifier/myResource/created" becomes
            // "/myResource/created", which splits into "", "myResource", "created". Segments after
            // the third are ignored.
            pathInfo = pathInfo.replaceFirst("^/notifier(?=/|$)", "");
            String[] split = pathInfo.split("/");

            if(split.length < 3)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "You must specify at least 2 sub resources. Resource name and notification type. eg. /notifier/resourceName/eventType");
                return null;
            }
            parsedUrl.resourceName = split[1];
            parsedUrl.notificationEvent = split[2];
        }

        String url = request.getParameter("url");

        if(url != null)
        {
            // The username and password parameters are taken as given, or null when absent;
            // validation in addSubscription decides whether they fit the type.
            NotificationSubscriptionImpl subscription = new NotificationSubscriptionImpl();
            subscription.setUrl(url);
            subscription.setUsername(request.getParameter("username"));
            subscription.setPassword(request.getParameter("password"));

            String authenticationType = request.getParameter("authenticationType");
            if(authenticationType != null)
            {
                try
                {
                    subscription.setAuthenticationType(AuthenticationType.valueOf(authenticationType));
                }
                catch(IllegalArgumentException iae)
                {
                    // An unknown type ends the request with 404 here, so the handler receives null
                    // and does nothing further.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown notification type: " + authenticationType);
                    return null;
                }
            }
            else
            {
                subscription.setAuthenticationType(AuthenticationType.NONE);
            }
            parsedUrl.notificationSubscription = subscription;

        }

        if("*".equals(parsedUrl.resourceName))
        {
            parsedUrl.resourceName = null;
        }

        if("*".equals(parsedUrl.notificationEvent))
        {
            parsedUrl.notificationEvent = null;
        }

        return parsedUrl;
    }
}
