/*
 * Holds the data sent for one finished build: its key, number, full key, whether it passed, and
 * the commits it included. NotifierBuildCompleteAction fills it through the setters and serializes
 * it to XML, so its field names shape the output.
 */
package com.atlassian.notifier.bamboo;

import java.util.List;

public class BuildResultsNotification
{
    private String buildKey;
    private int buildNumber;
    private String fullKey;
    private boolean pass;
    /**
     * Stored and returned as given, with no copy; the commits getter and setter use a different
     * name from this field.
     */
    private List<CommitNotification> commitNotifications;

    public String getBuildKey()
    {
        return buildKey;
    }

    public void setBuildKey(String buildKey)
    {
        this.buildKey = buildKey;
    }

    public int getBuildNumber()
    {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber)
    {
        this.buildNumber = buildNumber;
    }

    public String getFullKey()
    {
        return fullKey;
    }

    public void setFullKey(String fullKey)
    {
        this.fullKey = fullKey;
    }

    public boolean isPass()
    {
        return pass;
    }

    public void setPass(boolean pass)
    {
        this.pass = pass;
    }

    public List<CommitNotification> getCommits()
    {
        return commitNotifications;
    }

    public void setCommits(List<CommitNotification> commitNotifications)
    {
        this.commitNotifications = commitNotifications;
    }
}
