/*
 * Runs the commit listener on the fixture that HostTestCase provides. Each test registers
 * subscriptions on host.notificationManager, stores a change set in host.commitAccessor, and hands
 * an event to host.commitListener. It then inspects the requests recorded in the inherited
 * deliveries list, both the path and the XML body.
 */
package com.atlassian.notifier.fisheye.commit;

import com.atlassian.event.Event;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.notifier.core.AuthenticationType;
import com.atlassian.notifier.core.HostTestCase;
import com.atlassian.notifier.core.NotificationSubscriptionImpl;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommitListenerTest extends HostTestCase {

    @Test
    public void sendsTheChangeSetToTheRepositorysCommitSubscribers() {
        // The repository has both a COMMIT and a SUCCESS subscription, so the expected single
        // delivery to /commits shows that only the COMMIT subscribers get the change set.
        host.notificationManager.addSubscription("repo", "COMMIT", new NotificationSubscriptionImpl(subscriberUrl("/commits"), AuthenticationType.NONE, null, null));
        host.notificationManager.addSubscription("repo", "SUCCESS", new NotificationSubscriptionImpl(subscriberUrl("/builds"), AuthenticationType.NONE, null, null));
        List<FileRevision> revisions = new ArrayList<FileRevision>();
        // Twenty-five files is more than the twenty the body is expected to carry, which exercises
        // the cut-off.
        for ( int i = 0 ; i < 25 ; i++ ) {
            revisions.add(new FileRevision("src/File" + i + ".java"));
        }
        // Date(0) is the epoch, which is why the expected date is 1970-01-01 00:00:00.0 UTC.
        host.commitAccessor.addChangeSet("repo", new ChangeSet("cs42", "alice", "Fix the build", new Date(0), revisions));

        host.commitListener.handleEvent(new CommitEvent("repo", "cs42"));

        assertEquals(1, deliveries.size());
        String xml = deliveries.get(0).body;
        assertEquals("/commits", deliveries.get(0).path);
        assertTrue(xml, xml.startsWith("<change-set>"));
        assertTrue(xml, xml.contains("<author>alice</author>") && xml.contains("<changeSetId>cs42</changeSetId>")
                && xml.contains("<comment>Fix the build</comment>") && xml.contains("<repositoryName>repo</repositoryName>")
                && xml.contains("<date>1970-01-01 00:00:00.0 UTC</date>"));
        // Splitting yields one more piece than there are matches, so twenty file entries give 21
        // pieces, and 21 minus 1 gives 20.
        assertEquals(20, xml.split("<string>src/File").length - 1);
        // With File19 present and File20 absent, the kept entries are the first twenty revisions,
        // in order.
        assertTrue(xml.contains("<string>src/File19.java</string>") && !xml.contains("src/File20.java"));
    }

    @Test
    public void refusesOtherEvents() {
        try {
            // An anonymous Event is not a CommitEvent, so the listener has to reject it.
            host.commitListener.handleEvent(new Event() {});
            fail("Handled an event that is not a commit");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("We don't handle this event type"));
        }
    }
}
