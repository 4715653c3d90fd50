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
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class NotificationManagerImpl implements NotificationManager, InitializingBean, DisposableBean {
    private static final Logger log = Logger.getLogger(NotificationManagerImpl.class);
    private static final String PLUGIN_SETTINGS_PREFIX = "notifier.subscriptions.";

    /**
     * Matches the old package prefix only where "core" does not follow, so
     * "com.atlassian.notifier.Foo" becomes "com.atlassian.notifier.core.Foo" while names already
     * under core are left alone.
     */
    private static final Pattern LEGACY_PACKAGE_NAME_REGEX = Pattern.compile("com\\.atlassian\\.notifier\\.(?!core)");

    private final PluginSettingsFactory pluginSettingsFactory;
    private final RequestFactory<?> requestFactory;
    private final BundleContext bundleContext;
    /**
     * Set in afterPropertiesSet and read by destroy and convertAppLinksUrl, so neither may run
     * before the bean is initialised.
     */
    private volatile ServiceTracker appLinksServiceTracker;

    public NotificationManagerImpl(PluginSettingsFactory pluginSettingsFactory, RequestFactory<?> requestFactory, BundleContext bundleContext) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.requestFactory = requestFactory;
        this.bundleContext = bundleContext;
    }

    public void afterPropertiesSet() throws Exception {
        // Tracks the AppLinks client by interface name; getService returns null while no such
        // service is registered, which convertAppLinksUrl checks on every call.
        appLinksServiceTracker = new ServiceTracker(bundleContext, "com.atlassian.applinks.api.ApplicationLinkClient", null);
        appLinksServiceTracker.open();
    }

    public void destroy() throws Exception {
        appLinksServiceTracker.close();
    }

    /**
     * Returns subscriptions in stored order, or an empty set when nothing is stored under the
     * event key.
     */
    public Collection<NotificationSubscription> getSubscriptions(String resourceName, String notificationEvent) {
        Collection<NotificationSubscription> subscriptions = new LinkedHashSet<NotificationSubscription>();
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);
        Object settings = pluginSettings.get(PLUGIN_SETTINGS_PREFIX + notificationEvent);
        if ( settings != null ) {
            if ( settings instanceof Properties ) {
                Properties props = (Properties)settings;
                // Indices must run on from 1 without gaps; the loop stops at the first missing url
                // key, so with only entries 1 and 3 present just entry 1 is read.
                for ( int i = 1 ; props.containsKey("subscription." + i + ".url") ; i++ ) {
                    String url = props.getProperty("subscription." + i + ".url");
                    String authenticationTypeString = props.getProperty("subscription." + i + ".authenticationType");
                    String username = props.getProperty("subscription." + i + ".username");
                    String password = props.getProperty("subscription." + i + ".password");
                    // A missing or unrecognised type falls back to NONE rather than failing the
                    // whole read.
                    AuthenticationType authenticationType = AuthenticationType.NONE;
                    if ( authenticationTypeString != null ) {
                        try {
                            authenticationType = AuthenticationType.valueOf(authenticationTypeString);
                        } catch (IllegalArgumentException iae ) {
                            log.error("Unknown AuthenticationType, defaulting to NONE", iae);
                        }
                    }
                    subscriptions.add( new NotificationSubscriptionImpl(url, authenticationType, username, password) );
                }
            } else  { // Legacy XStream version
                // Any stored value that is not Properties is taken to be the legacy XStream
                // string; another type would fail this cast.
                String xstreamSettings = (String) settings;
                xstreamSettings = LEGACY_PACKAGE_NAME_REGEX.matcher(xstreamSettings).replaceAll("com.atlassian.notifier.core.");
                Collection<Map<String, Serializable>> data = (Collection<Map<String, Serializable>>) XStreamUtils.fromXML(xstreamSettings);
                for ( Map<String, Serializable> mapObject : data ) {
                    subscriptions.add(deserializeObject(mapObject, NotificationSubscriptionImpl.class));
                }
                // Writes the converted set back as Properties, so the next read takes the
                // Properties branch.
                saveSubscriptions(resourceName, notificationEvent, subscriptions);
            }
        }
        return subscriptions;
    }

    /**
     * An empty or null collection deletes the key instead of storing an empty Properties, which
     * getSubscriptions would then read back as having no subscriptions anyway.
     */
    private void saveSubscriptions(String resourceName, String notificationEvent, Collection<NotificationSubscription> subscriptions) {
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);
        if ( subscriptions != null && !subscriptions.isEmpty() ) {
            Properties props = new Properties();
            // Numbering restarts at 1 on every save, keeping the indices contiguous as
            // getSubscriptions requires.
            int i = 1;
            for ( NotificationSubscription subscription : subscriptions ) {
                props.setProperty("subscription." + i + ".url", subscription.getUrl());
                props.setProperty("subscription." + i + ".authenticationType", subscription.getAuthenticationType().name());
                // Null credentials are left out, because Properties rejects null values; on read a
                // missing key comes back as null.
                if ( subscription.getUsername() != null ) {
                    props.setProperty("subscription." + i + ".username", subscription.getUsername());
                }
                if ( subscription.getPassword() != null ) {
                    props.setProperty("subscription." + i + ".password", subscription.getPassword());
                }
                i++;
            }
            pluginSettings.put(PLUGIN_SETTINGS_PREFIX + notificationEvent, props);
        } else {
            log.debug("Deleting subscriptions");
            pluginSettings.remove(PLUGIN_SETTINGS_PREFIX + notificationEvent);
        }
    }

    /**
     * Validation runs before anything is read or saved, so an invalid subscription leaves storage
     * untouched.
     */
    public void addSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription) throws IllegalArgumentException {
        validateSubscription(notificationSubscription);
        Collection<NotificationSubscription> subscriptions = getSubscriptions(resourceName, notificationEvent);
        if ( !subscriptions.contains(notificationSubscription) ) {
            subscriptions.add( notificationSubscription );
        } else {
            // Removing and re-adding an equal entry replaces the stored instance with the given
            // one and moves it to the end of the insertion-ordered set.
            subscriptions.remove( notificationSubscription );
            subscriptions.add( notificationSubscription );
        }
        saveSubscriptions(resourceName, notificationEvent, subscriptions);
    }

    private void validateSubscription(NotificationSubscription ns) {
        // validate URL
        String url = ns.getUrl();
        if ( url.startsWith("applinks://") ) {
            Matcher matcher = APPLINKS_URL_PATTERN.matcher(url);
            if ( !matcher.matches() ) {
                throw new IllegalArgumentException("Badly formed AppLinks URL: " + url);
            }
        } else {
            try {
                // Both parsers are tried because each rejects input the other accepts; either
                // failure becomes an IllegalArgumentException.
                new URL(url);
                new URI(url);
            } catch (MalformedURLException mue) {
                throw new IllegalArgumentException("Malformed URL: " + url);
            } catch (URISyntaxException use) {
                throw new IllegalArgumentException("Malformed URL: " + url);
            }
        }
        // validate whether username and password need to be set or not
        boolean checkUsername = false;
        boolean checkPassword = false;
        // HTTP_BASIC and SERAPH fall through to TRUSTED_APPS, so they require both username and
        // password, TRUSTED_APPS needs only a username, and NONE needs neither.
        switch( ns.getAuthenticationType() ) {
            case HTTP_BASIC:
            case SERAPH:
                checkPassword = true;
            case TRUSTED_APPS:
                checkUsername = true;
                break;
        }
        // Missing credentials are reported before unexpected ones; for example, NONE with a
        // username fails on the third check, and TRUSTED_APPS with a password fails on the fourth.
        if ( checkUsername && ns.getUsername() == null ) {
            throw new IllegalArgumentException("Username required for authentication type");
        } else if ( checkPassword && ns.getPassword() == null ) {
            throw new IllegalArgumentException("Password required for authentication type");
        } else if ( !checkUsername && ns.getUsername() != null ) {
            throw new IllegalArgumentException("Username not required for authentication type");
        } else if ( !checkPassword && ns.getPassword() != null ) {
            throw new IllegalArgumentException("Password not required for authentication type");
        }
    }

    public void removeSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription) {
        Collection<NotificationSubscription> subscriptions = getSubscriptions(resourceName, notificationEvent);
        if ( subscriptions.contains(notificationSubscription) ) {
            log.info("Removing notification subscription " + notificationSubscription);
            subscriptions.remove(notificationSubscription);
            saveSubscriptions(resourceName, notificationEvent, subscriptions);
        } else {
            log.info("Not removing notification as it doesn't exist " + notificationSubscription);
        }
    }

    /**
     * Deletes the key directly without reading it, so legacy data is removed without being
     * migrated.
     */
    public void removeSubscriptions(String resourceName, String notificationEvent) {
        PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey(resourceName);
        pluginSettings.remove(PLUGIN_SETTINGS_PREFIX + notificationEvent);
    }

    public void notifySubscribers(String resourceName, String notificationEvent, String data) {
        // The HashSet merges equal subscriptions from the four scopes, so each one is posted once,
        // in no fixed order.
        Collection<NotificationSubscription> subscriptions = new HashSet<NotificationSubscription>();
        subscriptions.addAll(getSubscriptions(resourceName, notificationEvent));
        // Each of these lookups can also migrate legacy data stored under its own key.
        subscriptions.addAll(getSubscriptions(null, notificationEvent));
        subscriptions.addAll(getSubscriptions(resourceName, null));
        subscriptions.addAll(getSubscriptions(null, null));

        for ( NotificationSubscription subscription : subscriptions ) {
            String url = subscription.getUrl();
            if ( url.startsWith("applinks://") ) {
                url = convertAppLinksUrl( url, resourceName );
            }
            // A null here means the AppLinks URL could not be resolved; that subscriber is skipped
            // and the rest are still notified.
            if ( url == null ) {
                continue;
            }

            Request<?> request = requestFactory.createRequest(Request.MethodType.POST, url);
            switch ( subscription.getAuthenticationType() ) {
                case HTTP_BASIC:
                    request.addBasicAuthentication(subscription.getUsername(), subscription.getPassword());
                    break;
                case TRUSTED_APPS:
                    request.addTrustedTokenAuthentication(subscription.getUsername());
                    break;
                case SERAPH:
                    request.addSeraphAuthentication(subscription.getUsername(), subscription.getPassword());
                    break;
                case NONE:
                default:
                    // No authentication - do nothing
            }
            request.setRequestContentType("text/xml");
            request.setRequestBody(data);
            if ( log.isDebugEnabled() ) {
                log.debug("About to publish event " + notificationEvent + " to " + url);
            }
            // The elapsed time is logged in the finally block, so failed posts are timed too; only
            // ResponseException is caught, and any other exception stops the remaining posts.
            long start = System.currentTimeMillis();
            try {
                request.execute();
            } catch (ResponseException e) {
                log.warn("Error publishing event " + notificationEvent + " to " + url + ". " + e);
            } finally {
                if ( log.isDebugEnabled() ) {
                    log.debug("Publishing event " + notificationEvent + " to " + url + " took " + (System.currentTimeMillis() - start) + "ms");
                }
            }
        }
    }

    /**
     * Throws rather than returning null when AppLinks is absent, so that case ends the whole
     * notifySubscribers call. Group 1 of the pattern names the application and group 2 is the
     * suffix appended to the link's base URL.
     */
    private String convertAppLinksUrl( String url, String resourceName ) {
        if ( appLinksServiceTracker.getService() == null ) {
            throw new UnsupportedOperationException("AppLinks URL cannot be used because AppLinks is not installed");
        }
        ApplicationLinkClient applicationLinkClient = (ApplicationLinkClient)appLinksServiceTracker.getService();
        Matcher matcher = APPLINKS_URL_PATTERN.matcher(url);
        if ( !matcher.matches() ) {
            log.error("Badly formed applinks URL: " + url);
            return null;
        }
        String application = matcher.group(1);
        String suffix = matcher.group(2);
        ApplicationLink appLink = applicationLinkClient.getLinkedApplication(application, resourceName);
        if ( appLink == null ) {
            // Falls back to the application's link with a null resource when no link exists for
            // this resource.
            appLink = applicationLinkClient.getLinkedApplication(application, null);
            if ( appLink == null ) {
                log.warn("No AppLink configured for application: " + application + " and resource " + resourceName);
                return null;
            }
        }
        if ( appLink.getRemoteKey() != null ) {
            // For example, with remote key "ABC", a suffix of "/rest/${remoteKey}/x" becomes
            // "/rest/ABC/x".
            suffix = suffix.replaceAll("\\$\\{remoteKey\\}", appLink.getRemoteKey());
        }
        return appLink.getUrl() + suffix;
    }

    /**
     * Needs a no-argument constructor on the target class and returns null if it cannot be
     * created. A property that fails to set is logged and skipped, so the object may be only
     * partly filled.
     */
    static <S extends Serializable> S deserializeObject(Map<String, Serializable> map, Class<S> clazz) {
        S object = null;
        try {
            object = clazz.newInstance();
            Map<String, Serializable> beanMap = new BeanMap(object);
            // This changes the caller's map, not a copy.
            map.keySet().retainAll(beanMap.keySet());  // Drop any properties the target class doesn't have
            map.remove("class");                       // Never set the class property from stored data
            for ( Map.Entry<String, Serializable> entry : map.entrySet() ) {
                String property = entry.getKey();
                Serializable value = entry.getValue();
                try {
                    beanMap.put(property, value);
                } catch (Exception e) {
                    log.warn("Error deserialising property " + property + " into class " + clazz.getName() + " with value " + value.toString(), e);
                }
            }
        } catch (IllegalAccessException iae) {
            log.error("Error deserialising object", iae);
        } catch (InstantiationException ie) {
            log.error("Error deserialising object", ie);
        }
        return object;
    }

}
