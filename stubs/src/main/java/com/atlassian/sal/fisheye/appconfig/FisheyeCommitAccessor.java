// Stand-in for the host application's API: the change set that a commit event reports.
package com.atlassian.sal.fisheye.appconfig;

import com.atlassian.fisheye.event.CommitEvent;
import com.evbevex.fisheye.rep.ChangeSet;

public interface FisheyeCommitAccessor {
    ChangeSet getCommitChangeSet(CommitEvent commitEvent);
}
