/*
 * Turns repository commit events into an XML change-set payload and passes it to the notification
 * manager under the repository's name and the COMMIT event. handleEvent reads the commit's change
 * set through the accessor, copies its author, id, comment, date and up to a fixed number of file
 * paths, then serialises the result and notifies subscribers.
 */
package com.atlassian.notifier.fisheye.commit;

import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.notifier.core.NotificationManager;
import com.atlassian.notifier.core.utils.XStreamUtils;
import com.atlassian.sal.fisheye.appconfig.FisheyeCommitAccessor;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CommitListener implements EventListener {
    /**
     * The file list is cut off after this many paths, whatever the commit's size.
     */
    private static final int MAX_FILES = 20;
    private static final Logger log = Logger.getLogger(CommitListener.class);
    private static final String COMMIT = "COMMIT";

    private final NotificationManager notificationManager;
    private final FisheyeCommitAccessor fisheyeCommitAccessor;

    public CommitListener(NotificationManager notificationManager, FisheyeCommitAccessor fisheyeCommitAccessor) {
        this.notificationManager = notificationManager;
        this.fisheyeCommitAccessor = fisheyeCommitAccessor;
    }

    public void handleEvent(Event event) {
        if ( !(event instanceof CommitEvent) ) {
            // Any other event type, including null, is rejected with an exception rather than
            // ignored.
            throw new IllegalArgumentException("We don't handle this event type: " + (event == null ? "null" : event.getClass().getName()));
        }
        CommitEvent commitEvent = (CommitEvent) event;
        ChangeSet changeSet = fisheyeCommitAccessor.getCommitChangeSet(commitEvent);
        // A commit whose change set cannot be found sends no notification.
        if ( changeSet == null ) {
            return;
        }
        ChangeSetNotification csn = new ChangeSetNotification();
        csn.setAuthor(changeSet.getAuthor());
        csn.setChangeSetId(changeSet.getId());
        csn.setComment(changeSet.getComment());
        csn.setDate(changeSet.getDateValue());
        csn.setRepositoryName(commitEvent.getRepositoryName());

        Collection<String> files = new ArrayList<String>();
        try {
            Iterator<FileRevision> revisions = changeSet.getRevisionInfos();
            int fileCount = 0;
            // hasNext is checked before the counter, and the post-increment compares the old
            // value, so paths 1 to 20 are added and the 21st check stops the loop.
            while ( revisions.hasNext() && fileCount++ < MAX_FILES ) {
                FileRevision revision = revisions.next();
                files.add(revision.getPath().getPath());
            }
        } catch (DbException dbe ) {
            // On a database error, the paths gathered so far are still sent.
            log.error("Error getting revision infos", dbe);
        }
        csn.setFiles(files);

        XStream xstream = XStreamUtils.createXStream();
        // Names the XML root element "change-set" instead of the class name.
        xstream.alias("change-set", ChangeSetNotification.class);
        String data = xstream.toXML(csn);
        notificationManager.notifySubscribers(commitEvent.getRepositoryName(), COMMIT, data);
    }

    public Class[] getHandledEventClasses() {
        return new Class[] {CommitEvent.class};
    }
}
