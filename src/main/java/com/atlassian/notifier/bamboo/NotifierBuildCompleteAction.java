/*
 * Runs when a Bamboo build completes and tells the subscribers of that build's key about the
 * result. run first converts the build results into a BuildResultsNotification, reading them
 * inside a transaction. It then serializes that object to XML with XStream and passes the XML to
 * the NotificationManager, with a SUCCESS or FAILURE event name chosen by the pass flag.
 */
package com.atlassian.notifier.bamboo;

import com.atlassian.bamboo.build.Build;
import com.atlassian.bamboo.build.CustomBuildCompleteAction;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.results.BuildResults;
import com.atlassian.notifier.core.NotificationManager;
import com.atlassian.notifier.core.utils.XStreamUtils;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NotifierBuildCompleteAction implements CustomBuildCompleteAction
{
    private final NotificationManager notificationManager;
    private final TransactionTemplate transactionTemplate;
    /**
     * Event names sent as the second argument to notifySubscribers.
     */
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    public NotifierBuildCompleteAction(NotificationManager notificationManager, TransactionTemplate transactionTemplate)
    {
        this.notificationManager = notificationManager;
        this.transactionTemplate = transactionTemplate;
    }

    public void run(final @NotNull Build build, final @NotNull BuildResults buildResults)
    {
        BuildResultsNotification buildResultsNotification = convertBuildResults(buildResults);
        // A fresh XStream is made on each run; the aliases name the root element build-results and
        // each commit element commit instead of using the class names.
        final XStream xstream = XStreamUtils.createXStream();
        xstream.alias("build-results", BuildResultsNotification.class);
        xstream.alias("commit", CommitNotification.class);

        // Only the SUCCESS build state counts as a pass, so every other state reports FAILURE.
        if (buildResultsNotification.isPass())
        {
            notificationManager.notifySubscribers(build.getKey(), SUCCESS, xstream.toXML(buildResultsNotification));
        }
        else
        {
            notificationManager.notifySubscribers(build.getKey(), FAILURE, xstream.toXML(buildResultsNotification));
        }
    }

    private BuildResultsNotification convertBuildResults(final @NotNull BuildResults buildResults)
    {
        // Created outside the callback so the anonymous class can fill it and so it can be
        // returned after execute finishes.
        final BuildResultsNotification buildResultsNotification = new BuildResultsNotification();
        // Build results and their commits are read inside a transaction
        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                buildResultsNotification.setBuildKey(buildResults.getBuildKey());
                buildResultsNotification.setBuildNumber(buildResults.getBuildNumber());
                buildResultsNotification.setFullKey(buildResults.getFullKey());
                buildResultsNotification.setPass(buildResults.getBuildState().equals(BuildState.SUCCESS));
                List<CommitNotification> commitNotifications = new ArrayList<CommitNotification>();
                Set<Commit> commits = buildResults.getBuildResultsSummary().getCommits();
                // A null commit set leaves an empty list, so the notification never carries a null
                // commits list.
                if (commits != null)
                {
                    for (Commit commit : commits)
                    {
                        CommitNotification commitNotification = new CommitNotification();
                        // Only the author's name and the commit comment are kept for each commit.
                        commitNotification.setAuthor(commit.getAuthor().getName());
                        commitNotification.setComment(commit.getComment());
                        commitNotifications.add(commitNotification);
                    }
                }
                buildResultsNotification.setCommits(commitNotifications);
                // The callback's return value is ignored; the results pass back through the
                // captured object.
                return null;
            }
        });

        return buildResultsNotification;
    }
}
