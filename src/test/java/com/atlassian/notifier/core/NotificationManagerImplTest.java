package com.atlassian.notifier.core;

import com.atlassian.notifier.host.HttpRequestFactory;
import com.atlassian.notifier.host.MemoryPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NotificationManagerImplTest extends HostTestCase {
    /**
     * Gives the Felix framework a fresh storage directory for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder frameworkStorage = new TemporaryFolder();

    private static NotificationSubscription subscription(String url, AuthenticationType type, String username, String password) {
        return new NotificationSubscriptionImpl(url, type, username, password);
    }

    @Test
    public void keepsSubscriptionsPerResourceAndEvent() {
        NotificationManager manager = host.notificationManager;
        manager.addSubscription("repo", "COMMIT", subscription("http://a.example/", AuthenticationType.NONE, null, null));
        manager.addSubscription("repo", "COMMIT", subscription("http://b.example/", AuthenticationType.HTTP_BASIC, "bob", "old"));
        // This third add has the same URL as the second, so it replaces it: the scope keeps two
        // entries, and the later type and password win.
        manager.addSubscription("repo", "COMMIT", subscription("http://b.example/", AuthenticationType.SERAPH, "bob", "new"));

        // The subscriptions are copied into a list so entries can be read by position, and the
        // replaced entry is still second.
        List<NotificationSubscription> subscriptions = new ArrayList<NotificationSubscription>(manager.getSubscriptions("repo", "COMMIT"));
        assertEquals(2, subscriptions.size());
        assertEquals(AuthenticationType.SERAPH, subscriptions.get(1).getAuthenticationType());
        assertEquals("new", subscriptions.get(1).getPassword());
        // A different event on the same resource is a separate scope.
        assertTrue(manager.getSubscriptions("repo", "BUILD").isEmpty());
        // The any-resource scope holds nothing, so getSubscriptions reads one scope only and does
        // not merge the narrower repo scope into it.
        assertTrue(manager.getSubscriptions(null, "COMMIT").isEmpty());

        // Removal matches by URL, so a freshly built equal object removes the stored one.
        manager.removeSubscription("repo", "COMMIT", subscription("http://a.example/", AuthenticationType.NONE, null, null));
        assertEquals(Arrays.asList(subscriptions.get(1)), new ArrayList<NotificationSubscription>(manager.getSubscriptions("repo", "COMMIT")));
        // Clears the whole repo/COMMIT scope at once.
        manager.removeSubscriptions("repo", "COMMIT");
        assertTrue(manager.getSubscriptions("repo", "COMMIT").isEmpty());
    }

    @Test
    public void rejectsSubscriptionsThatBreakTheRules() {
        // Each entry breaks one rule, in the same order as the expected messages: no protocol, a
        // space in the host, an applinks URL with no application, HTTP_BASIC without a password,
        // TRUSTED_APPS without a username, TRUSTED_APPS with a password, and NONE with a username.
        List<NotificationSubscription> broken = Arrays.asList(
                subscription("no-protocol", AuthenticationType.NONE, null, null),
                subscription("http://a b/", AuthenticationType.NONE, null, null),
                subscription("applinks://", AuthenticationType.NONE, null, null),
                subscription("http://a.example/", AuthenticationType.HTTP_BASIC, "bob", null),
                subscription("http://a.example/", AuthenticationType.TRUSTED_APPS, null, null),
                subscription("http://a.example/", AuthenticationType.TRUSTED_APPS, "bob", "pw"),
                subscription("http://a.example/", AuthenticationType.NONE, "bob", null));
        List<String> messages = new ArrayList<String>();
        for ( NotificationSubscription subscription : broken ) {
            try {
                host.notificationManager.addSubscription("repo", "COMMIT", subscription);
                // fail throws an AssertionError, which the catch below does not take, so accepting
                // any of these ends the test.
                fail("Accepted " + subscription);
            } catch (IllegalArgumentException expected) {
                messages.add(expected.getMessage());
            }
        }
        // The messages give the credential rules: HTTP_BASIC needs a password, TRUSTED_APPS needs
        // a username but takes no password, and NONE takes no username.
        assertEquals(Arrays.asList("Malformed URL: no-protocol", "Malformed URL: http://a b/", "Badly formed AppLinks URL: applinks://",
                "Password required for authentication type", "Username required for authentication type",
                "Password not required for authentication type", "Username not required for authentication type"), messages);
        // Rejected subscriptions leave nothing stored.
        assertTrue(host.notificationManager.getSubscriptions("repo", "COMMIT").isEmpty());
    }

    @Test
    public void readsTheLegacyXmlFormatAndRewritesIt() {
        // The value is written straight into the settings for resource repo, under the key the
        // manager reads for event COMMIT, without going through addSubscription.
        PluginSettings settings = host.pluginSettingsFactory.createSettingsForKey("repo");
        // This is a list of maps whose enum element is named by a class in another package than
        // the current AuthenticationType, plus an extra retired entry, and it must still be read.
        settings.put("notifier.subscriptions.COMMIT", "<list><map>"
                + "<entry><string>url</string><string>http://old.example/</string></entry>"
                + "<entry><string>authenticationType</string><com.atlassian.notifier.AuthenticationType>HTTP_BASIC</com.atlassian.notifier.AuthenticationType></entry>"
                + "<entry><string>username</string><string>bob</string></entry>"
                + "<entry><string>password</string><string>pw</string></entry>"
                + "<entry><string>retired</string><string>dropped</string></entry>"
                + "</map></list>");

        NotificationSubscription read = host.notificationManager.getSubscriptions("repo", "COMMIT").iterator().next();
        assertEquals("http://old.example/", read.getUrl());
        assertEquals(AuthenticationType.HTTP_BASIC, read.getAuthenticationType());
        assertEquals("bob", read.getUsername());
        assertEquals("pw", read.getPassword());
        // After the read, the setting holds Properties with one numbered group of keys per
        // subscription, such as subscription.1.url.
        Properties rewritten = (Properties) settings.get("notifier.subscriptions.COMMIT");
        assertEquals("http://old.example/", rewritten.getProperty("subscription.1.url"));
        assertEquals("HTTP_BASIC", rewritten.getProperty("subscription.1.authenticationType"));
    }

    @Test
    public void deliversToEveryScopeOnceWithItsAuthentication() {
        NotificationManager manager = host.notificationManager;
        manager.addSubscription("repo", "COMMIT", subscription(subscriberUrl("/both"), AuthenticationType.HTTP_BASIC, "bob", "pw"));
        // The same /both URL is also subscribed in the any-resource scope, with no authentication.
        manager.addSubscription(null, "COMMIT", subscription(subscriberUrl("/both"), AuthenticationType.NONE, null, null));
        manager.addSubscription(null, "COMMIT", subscription(subscriberUrl("/any-resource"), AuthenticationType.TRUSTED_APPS, "trusted", null));
        manager.addSubscription("repo", null, subscription(subscriberUrl("/any-event"), AuthenticationType.SERAPH, "sam", "pw"));
        manager.addSubscription(null, null, subscription(subscriberUrl("/anything"), AuthenticationType.NONE, null, null));
        // This subscription and the next are for another resource and another event, so neither
        // should match repo/COMMIT.
        manager.addSubscription("other", "COMMIT", subscription(subscriberUrl("/other"), AuthenticationType.NONE, null, null));
        manager.addSubscription("repo", "BUILD", subscription(subscriberUrl("/build"), AuthenticationType.NONE, null, null));

        manager.notifySubscribers("repo", "COMMIT", "<commit/>");

        // Four deliveries, not five: /both sits in two matching scopes but is sent once, while
        // /other and /build are left out.
        assertEquals(Arrays.asList("/any-event", "/any-resource", "/anything", "/both"), deliveredPaths());
        for ( Delivery delivery : deliveries ) {
            assertEquals("<commit/>", delivery.body);
            assertEquals("text/xml", delivery.headers.getFirst("Content-Type"));
            if ( delivery.path.equals("/both") ) {
                // The Authorization header shows that the repo-scoped /both subscription's
                // HTTP_BASIC credentials are the ones used for the shared URL.
                assertEquals("Basic Ym9iOnB3", delivery.headers.getFirst("Authorization"));
            } else if ( delivery.path.equals("/any-resource") ) {
                // TRUSTED_APPS sends only the user name, in a header of its own.
                assertEquals("trusted", delivery.headers.getFirst("X-Trusted-User"));
            } else if ( delivery.path.equals("/any-event") ) {
                // SERAPH also sends its user in a header; its password is not checked here.
                assertEquals("sam", delivery.headers.getFirst("X-Seraph-User"));
            }
        }
    }

    @Test
    public void failedDeliveriesDoNotStopTheOthers() {
        NotificationManager manager = host.notificationManager;
        manager.addSubscription("repo", "COMMIT", subscription(subscriberUrl("/fail"), AuthenticationType.NONE, null, null));
        // Port 1 on loopback is meant to refuse the connection, so this delivery fails without any
        // HTTP answer.
        manager.addSubscription("repo", "COMMIT", subscription("http://127.0.0.1:1/unreachable", AuthenticationType.NONE, null, null));
        manager.addSubscription("repo", "COMMIT", subscription(subscriberUrl("/ok"), AuthenticationType.NONE, null, null));

        manager.notifySubscribers("repo", "COMMIT", "<commit/>");

        // Both reachable paths were hit, so neither a 500 answer nor a refused connection stopped
        // the delivery to /ok.
        assertEquals(Arrays.asList("/fail", "/ok"), deliveredPaths());
    }

    @Test
    public void resolvesAppLinksUrlsForTheResourceFirstThenApplicationWide() {
        // Application CI gets a link for repo with key RK and an application-wide link with key
        // GK; the expected paths show the last argument is what ${remoteKey} becomes.
        host.applicationLinkClient.addLink("CI", "repo", subscriberUrl("/repo-link"), "RK");
        host.applicationLinkClient.addLink("CI", null, subscriberUrl("/global-link"), "GK");
        NotificationManager manager = host.notificationManager;
        // The path after the application name is appended to the linked URL, with ${remoteKey}
        // replaced by that link's key.
        manager.addSubscription(null, "COMMIT", subscription("applinks://CI/hook/${remoteKey}", AuthenticationType.NONE, null, null));
        // No link exists for UNLINKED, and no delivery for it is expected, yet notifying still
        // returns normally.
        manager.addSubscription(null, "COMMIT", subscription("applinks://UNLINKED/hook", AuthenticationType.NONE, null, null));

        manager.notifySubscribers("repo", "COMMIT", "<commit/>");
        // Resource other has no CI link of its own, so it must fall back to the application-wide
        // one.
        manager.notifySubscribers("other", "COMMIT", "<commit/>");

        // repo used its own link and key, other used the application-wide ones, and UNLINKED
        // produced nothing.
        assertEquals(Arrays.asList("/global-link/hook/GK", "/repo-link/hook/RK"), deliveredPaths());
    }

    @Test
    public void appLinksUrlsFailWithoutAppLinks() throws Exception {
        // A bare OSGi framework with no other bundles installed.
        Felix framework = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, frameworkStorage.getRoot().getPath()));
        framework.start();
        // The manager is built by hand with in-memory settings; afterPropertiesSet runs before
        // use, and destroy runs in the finally before the framework stops.
        NotificationManagerImpl manager = new NotificationManagerImpl(new MemoryPluginSettingsFactory(), new HttpRequestFactory(), framework.getBundleContext());
        manager.afterPropertiesSet();
        try {
            // The exception may come from adding or from notifying; either way fail is never
            // reached.
            manager.addSubscription("repo", "COMMIT", subscription("applinks://CI/hook", AuthenticationType.NONE, null, null));
            manager.notifySubscribers("repo", "COMMIT", "<commit/>");
            fail("Delivered an AppLinks URL without AppLinks");
        } catch (UnsupportedOperationException expected) {
            assertEquals("AppLinks URL cannot be used because AppLinks is not installed", expected.getMessage());
        } finally {
            manager.destroy();
            framework.stop();
        }
    }
}
