// Stand-in for the host application's API: a commit to a repository.
package com.atlassian.fisheye.event;

import com.atlassian.event.Event;

public class CommitEvent implements Event {
    private final String repositoryName;
    private final String changeSetId;

    public CommitEvent(String repositoryName, String changeSetId) {
        this.repositoryName = repositoryName;
        this.changeSetId = changeSetId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getChangeSetId() {
        return changeSetId;
    }
}
