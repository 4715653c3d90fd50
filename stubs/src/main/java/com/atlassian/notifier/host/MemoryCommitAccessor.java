// Stand-in for the host's repository access: the change sets that the host has recorded, per
// repository and change set id.
package com.atlassian.notifier.host;

import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.sal.fisheye.appconfig.FisheyeCommitAccessor;
import com.evbevex.fisheye.rep.ChangeSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCommitAccessor implements FisheyeCommitAccessor {
    private final Map<List<String>, ChangeSet> changeSets = new ConcurrentHashMap<List<String>, ChangeSet>();

    public void addChangeSet(String repositoryName, ChangeSet changeSet) {
        changeSets.put(Arrays.asList(repositoryName, changeSet.getId()), changeSet);
    }

    public ChangeSet getCommitChangeSet(CommitEvent commitEvent) {
        return changeSets.get(Arrays.asList(commitEvent.getRepositoryName(), commitEvent.getChangeSetId()));
    }
}
