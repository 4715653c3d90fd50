package com.atlassian.notifier.core;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkClient;
import com.atlassian.notifier.core.utils.XStreamUtils;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BeanMap;
import org.apache.log4j.Logger;

public class NotificationManagerImpl implements NotificationManager
{
    private static final Logger log = Logger.getLogger(NotificationManagerImpl.class);
    /**
     * The event name is appended to this prefix, so a null event gives a key ending in "null";
     * subscriptions for every event are stored and read under that key.
     */
    private static final String PLUGIN_SETTINGS_PREFIX = "notifier.subscriptions.";
    /**
     * Matches the notifier package prefix only when "core" does not follow it, so legacy class
     * names are moved into the core package while names already there are left alone.
     */
    private static final Pattern LEGACY_PACKAGE_NAME_REGEX = Pattern.compile("com\\.atlassian\\.notifier\\.(?!core)");
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationLinkClient applicationLinkClient;
    private final RequestFactory<?> requestFactory;


    /**
     * Leaves the application link client null, so notifySubscribers delivers only to plain URLs.
     */
    public NotificationManagerImpl(PluginSettingsFactory pluginSettingsFactory, RequestFactory<?> requestFactory)
    {
        this(pluginSettingsFactory, null, requestFactory);
    }

    public NotificationManagerImpl(PluginSettingsFactory pluginSettingsFactory, ApplicationLinkClient applicationLinkClient, RequestFactory<?> requestFactory)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationLinkClient = applicationLinkClient;
        this.requestFactory = requestFactory;
    }


    /**
     * Returns a new, mutable, insertion-ordered set that callers may change and pass back to
     * saveSubscriptions; it is empty when nothing is stored for the pair.
     */
    public Collection<NotificationSubscription> getSubscriptions(String resourceName, String notificationEvent)
    {
        Collection<NotificationSubscription> subscriptions = new LinkedHashSet<NotificationSubscription>();

        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);

        Object settings = pluginSettings.get(PLUGIN_SETTINGS_PREFIX + notificationEvent);

        if(settings != null)
        {
            if(settings instanceof Properties)
            {
                Properties props = (Properties)settings;

                // Indices start at 1 and the loop stops at the first missing url key, so with
                // entries 1, 2 and 4 only the first two are read.
                for(int i = 1; props.containsKey("subscription." + i + ".url"); i++)
                {
                    String url = props.getProperty("subscription." + i + ".url");

                    String authenticationTypeString = props.getProperty("subscription." + i + ".authenticationType");
                    String username = props.getProperty("subscription." + i + ".username");
                    String password = props.getProperty("subscription." + i + ".password");

                    // A missing or unrecognised type falls back to NONE rather than dropping the
                    // subscription.
                    AuthenticationType authenticationType = AuthenticationType.NONE;
                    if (authenticationTypeString != null)
                    {
                        try
                        {
                            authenticationType = AuthenticationType.valueOf(authenticationTypeString);
                        }
                        catch(IllegalArgumentException iae)
                        {
                            log.error("Unknown AuthenticationType, defaulting to NONE", iae);
                        }
                    }
                    subscriptions.add(new NotificationSubscriptionImpl(url, authenticationType, username, password));
                }
            }
            else
            {
                // this is the legacy code in here for serialising with XStream.
                // This will automatically transform the old serialisation into
                // the new key/value style

                String xstreamSettings = (String)settings;
                // Class names in the old package are rewritten into the core package before
                // parsing so XStream can resolve them; names already under core are not matched
                // because of the negative lookahead.
                xstreamSettings = LEGACY_PACKAGE_NAME_REGEX.matcher(xstreamSettings).
                        replaceAll("com.atlassian.notifier.core.");
                // The legacy form is a collection of property maps, one per subscription, and
                // deserializeObject turns each map into a bean.
                Collection<Map<String, Serializable>> data = (Collection<Map<String, Serializable>>) XStreamUtils.fromXML(xstreamSettings);

                for(Map<String, Serializable> mapObject : data)
                {
                    subscriptions.add(deserializeObject(mapObject, NotificationSubscriptionImpl.class));
                }

                // Writes the converted set back in Properties form, so the next read takes the
                // Properties branch and the legacy string is replaced.
                saveSubscriptions(resourceName, notificationEvent, subscriptions);
            }

        }
        return subscriptions;
    }

    /**
     * A null or empty collection removes the entry instead of storing an empty Properties, and
     * getSubscriptions then returns an empty set for it. Keys are numbered from 1 in iteration
     * order with no gaps, which is what the reading loop needs.
     */
    private void saveSubscriptions(String resourceName, String notificationEvent, Collection<NotificationSubscription> subscriptions)
    {
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);

        if(subscriptions == null || subscriptions.isEmpty())
        {
            log.debug("Deleting subscriptions");
            pluginSettings.remove(PLUGIN_SETTINGS_PREFIX + notificationEvent);
        }
        else
        {
            Properties props = new Properties();

            int i = 1;
            for(NotificationSubscription subscription : subscriptions)
            {
                props.setProperty("subscription." + i + ".url", subscription.getUrl());
                props.setProperty("subscription." + i + ".authenticationType", subscription.getAuthenticationType().name());

                // Username and password are written only when present because Properties rejects
                // null values; on read, the absent keys come back as null.
                if(subscription.getUsername() != null)
                {
                    props.setProperty("subscription." + i + ".username", subscription.getUsername());
                }

                if(subscription.getPassword() != null)
                {
                    props.setProperty("subscription." + i + ".password", subscription.getPassword());
                }

                i++;
            }

            pluginSettings.put(PLUGIN_SETTINGS_PREFIX + notificationEvent, props);
        }
    }

    /**
     * Validation runs first, so an invalid subscription is never stored, and its
     * IllegalArgumentException reaches the caller.
     */
    public void addSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription) throws IllegalArgumentException
    {
        validateSubscription(notificationSubscription);

        Collection<NotificationSubscription> subscriptions = getSubscriptions(resourceName, notificationEvent);

        if(!subscriptions.contains(notificationSubscription))
        {
            subscriptions.add(notificationSubscription);
        }
        // override the particular subscription if authentication has changed
        else
        {
            // Set.add keeps an existing equal element, so removing it first is what replaces the
            // stored instance with the new one and its authentication details; in the
            // LinkedHashSet the entry also moves to the end.
            subscriptions.remove(notificationSubscription);
            subscriptions.add(notificationSubscription);
        }

        saveSubscriptions(resourceName, notificationEvent, subscriptions);
    }

    private void validateSubscription(NotificationSubscription ns)
    {
        String url = ns.getUrl();

        if(url.startsWith("applinks://"))
        {
            // quick check of the URL
            Matcher matcher = APPLINKS_URL_PATTERN.matcher(url);
            if(!matcher.matches())
            {
                throw new IllegalArgumentException("Badly formed AppLinks URL: " + url);
            }
        }
        else
        {
            try
            {
                // Both parses are needed: URL rejects unknown protocols and URI checks the syntax.
                // Either failure becomes an IllegalArgumentException.
                new URL(url);
                new URI(url);
            }
            catch(MalformedURLException mue)
            {
                throw new IllegalArgumentException("Malformed URL: " + url);
            }
            catch (URISyntaxException use)
            {
                throw new IllegalArgumentException("Malformed URL: " + url);
            }
        }

        // Username and password must be present exactly when the type uses them. SERAPH and
        // HTTP_BASIC need both, TRUSTED_APPS needs only a username, and any other type needs
        // neither, so TRUSTED_APPS with a password is rejected.
        boolean checkUsername = false;
        boolean checkPassword = false;

        switch(ns.getAuthenticationType())
        {
            case SERAPH:
                checkUsername = true;
                checkPassword = true;
                break;
            case HTTP_BASIC:
                checkUsername = true;
                checkPassword = true;
                break;
            case TRUSTED_APPS:
                checkUsername = true;
                break;
        }

        if(checkUsername && ns.getUsername() == null)
        {
            throw new IllegalArgumentException("Username required for authentication type");
        }

        if(checkPassword && ns.getPassword() == null)
        {
            throw new IllegalArgumentException("Password required for authentication type");
        }

        if(!checkUsername && ns.getUsername() != null)
        {
            throw new IllegalArgumentException("Username not required for authentication type");
        }

        if(!checkPassword && ns.getPassword() != null)
        {
            throw new IllegalArgumentException("Password not required for authentication type");
        }
    }

    /**
     * The set is saved only when something was actually removed, and removing the last
     * subscription deletes the entry.
     */
    public void removeSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription)
    {
        Collection<NotificationSubscription> subscriptions = getSubscriptions(resourceName, notificationEvent);
        if(subscriptions.contains(notificationSubscription))
        {
            log.info("Removing notification subscription " + notificationSubscription);
            subscriptions.remove(notificationSubscription);
            saveSubscriptions(resourceName, notificationEvent, subscriptions);
        }
        else
        {
            log.info("Not removing notification as it doesn't exist " + notificationSubscription);
        }
    }

    /**
     * Drops the whole entry for the pair directly, without reading it first.
     */
    public void removeSubscriptions(String resourceName, String notificationEvent)
    {
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);

        pluginSettings.remove(PLUGIN_SETTINGS_PREFIX + notificationEvent);
    }

    public void notifySubscribers(String resourceName, String notificationEvent, String data)
    {
        // make sure we don't have any duplicate subscribers
        Collection<NotificationSubscription> subscriptions = new HashSet<NotificationSubscription>();
        // The four lookups cover the exact resource and event, a null resource, a null event, and
        // both null. The HashSet collapses equal subscriptions so each one is posted once, in no
        // fixed order.
        subscriptions.addAll(getSubscriptions(resourceName, notificationEvent));
        // add in subscriptions for this notification event on any resource
        subscriptions.addAll(getSubscriptions(null, notificationEvent));
        // add in general subscriptions for this resource
        subscriptions.addAll(getSubscriptions(resourceName, null));
        // add in general subscriptions for absolutely everything
        subscriptions.addAll(getSubscriptions(null, null));

        for(NotificationSubscription subscription : subscriptions)
        {

            String url = subscription.getUrl();

            if(url.startsWith("applinks://"))
            {
                url = convertAppLinksUrl(url, resourceName);
            }

            if (url == null)
            {
                // there was an error with the URL, do not process
                continue;
            }

            // Authentication follows the stored type; NONE matches no case and adds nothing.
            Request<?> request = requestFactory.createRequest(Request.MethodType.POST, url);
            switch(subscription.getAuthenticationType())
            {
                case SERAPH:
                    request.addSeraphAuthentication(subscription.getUsername(), subscription.getPassword());
                    break;
                case HTTP_BASIC:
                    request.addBasicAuthentication(subscription.getUsername(), subscription.getPassword());
                    break;
                case TRUSTED_APPS:
                    request.addTrustedTokenAuthentication(subscription.getUsername());
                    break;
            }
            request.setRequestContentType("text/xml");
            request.setRequestBody(data);
            long start = System.currentTimeMillis();
            try
            {
                // A ResponseException is logged and the loop moves on, so one failing endpoint
                // does not stop delivery to the rest; the finally block logs the timing even on
                // failure.
                request.execute();
            }
            catch (ResponseException e)
            {
                log.warn("Error publishing event " + notificationEvent  + " to " + url + ". " + e);
            }
            finally
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Publishing event " + notificationEvent + " to " + url + " took " + (System.currentTimeMillis()-start) + "ms");
                }
            }
        }
    }

    /**
     * Returns null when the URL does not match the pattern or no link is found, and
     * notifySubscribers then skips that subscriber. Group 1 names the application looked up for
     * this resource, and group 2 is appended to the link URL.
     */
    private String convertAppLinksUrl(String url, String resourceName)
    {
        Matcher matcher = APPLINKS_URL_PATTERN.matcher(url);
        if(!matcher.matches())
        {
            log.error("Badly formed applinks URL: " + url);
            return null;
        }
        String application = matcher.group(1);
        String suffix = matcher.group(2);

        ApplicationLink appLink = applicationLinkClient == null ? null : applicationLinkClient.getLinkedApplication(application, resourceName);
        if (appLink == null)
        {
            log.warn("No AppLink configured for application: " + application + " and resource " + resourceName);
            return null;
        }

        // if there is a remote key, replace any remote key markers inside the URL
        if(appLink.getRemoteKey() != null)
        {
            // Example: suffix "/hook/${remoteKey}" with remote key "ABC" and link URL U yields U +
            // "/hook/ABC".
            suffix = suffix.replaceAll("\\$\\{remoteKey\\}", appLink.getRemoteKey());            
        }

        return appLink.getUrl() + suffix;
    }

    /**
     * Builds a bean of clazz from a property map. Only keys that are bean properties are kept, and
     * "class" is dropped since it cannot be set; retainAll and remove change the caller's map
     * itself. A property that fails to set is logged and skipped, and if the class cannot be
     * instantiated the result is null.
     */
    static <S extends Serializable> S deserializeObject(Map<String, Serializable> map, Class<S> clazz)
    {
        S object = null;

        try
        {
            object = clazz.newInstance();
            Map<String, Serializable> beanMap = new BeanMap(object);
            map.keySet().retainAll(beanMap.keySet());
            map.remove("class");

            for(Map.Entry<String, Serializable> entry : map.entrySet())
            {
                String property = entry.getKey();
                Serializable value = entry.getValue();
                try
                {
                    beanMap.put(property, value);
                }
                catch(Exception e)
                {
                    log.warn("Error deserialising property " + property + " into class " + clazz.getName() + " with value " + value.toString(), e);
                }
            }
        }
        catch (IllegalAccessException iae)
        {
            log.error("Error deserialising object", iae);
        }
        catch (InstantiationException ie)
        {
            log.error("Error deserialising object", ie);
        }
        return object;
    }

}
