// Stand-in for the host application's API: a change set of a repository.
package com.evbevex.fisheye.rep;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChangeSet {
    private final String id;
    private final String author;
    private final String comment;
    private final Date dateValue;
    private final List<FileRevision> revisionInfos;

    public ChangeSet(String id, String author, String comment, Date dateValue, List<FileRevision> revisionInfos) {
        this.id = id;
        this.author = author;
        this.comment = comment;
        this.dateValue = dateValue;
        this.revisionInfos = revisionInfos;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public Iterator<FileRevision> getRevisionInfos() throws DbException {
        return revisionInfos.iterator();
    }
}
