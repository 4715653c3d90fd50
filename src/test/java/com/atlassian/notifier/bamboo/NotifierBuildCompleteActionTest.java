/*
 * Runs the host's build-complete action twice for plan PLAN, once passing with two commits and
 * once failing with none. It checks that each run reaches only the subscriber for its outcome,
 * with a build-results XML body holding the build's key, number, full key, pass flag and commits.
 */
package com.atlassian.notifier.bamboo;

import com.atlassian.bamboo.build.Build;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.results.BuildResults;
import com.atlassian.notifier.core.AuthenticationType;
import com.atlassian.notifier.core.HostTestCase;
import com.atlassian.notifier.core.NotificationSubscriptionImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotifierBuildCompleteActionTest extends HostTestCase {

    @Test
    public void sendsBuildResultsToSuccessOrFailureSubscribers() {
        // The plan key is the resource, and SUCCESS or FAILURE is the event, so each outcome has
        // its own subscriber.
        host.notificationManager.addSubscription("PLAN", "SUCCESS", new NotificationSubscriptionImpl(subscriberUrl("/success"), AuthenticationType.NONE, null, null));
        host.notificationManager.addSubscription("PLAN", "FAILURE", new NotificationSubscriptionImpl(subscriberUrl("/failure"), AuthenticationType.NONE, null, null));
        // LinkedHashSet gives the two commits a fixed iteration order.
        LinkedHashSet<Commit> commits = new LinkedHashSet<Commit>(Arrays.asList(new Commit("alice", "Fix it"), new Commit("bob", "Break it")));

        host.buildCompleteAction.run(new Build("PLAN"), new BuildResults("PLAN", 7, BuildState.SUCCESS, commits));
        // The failed build passes null instead of a commit set, so the action must cope without a
        // commit list.
        host.buildCompleteAction.run(new Build("PLAN"), new BuildResults("PLAN", 8, BuildState.FAILED, null));

        // There is exactly one delivery per run, so neither build also reached the other outcome's
        // subscriber.
        assertEquals(2, deliveries.size());
        Delivery success = deliveries.get(0);
        assertEquals("/success", success.path);
        assertTrue(success.body, success.body.startsWith("<build-results>"));
        // fullKey joins the plan key and build number with a hyphen: PLAN and 7 give PLAN-7.
        assertTrue(success.body, success.body.contains("<buildKey>PLAN</buildKey>") && success.body.contains("<buildNumber>7</buildNumber>")
                && success.body.contains("<fullKey>PLAN-7</fullKey>") && success.body.contains("<pass>true</pass>"));
        // The exact text pins the nesting and indentation XStream writes for a commit, with author
        // before comment as in the fields of CommitNotification.
        assertTrue(success.body, success.body.contains("<commit>\n      <author>alice</author>\n      <comment>Fix it</comment>\n    </commit>")
                && success.body.contains("<author>bob</author>"));
        Delivery failure = deliveries.get(1);
        assertEquals("/failure", failure.path);
        assertTrue(failure.body, failure.body.contains("<fullKey>PLAN-8</fullKey>") && failure.body.contains("<pass>false</pass>"));
    }
}
