package com.atlassian.notifier.fisheye.commit;

import java.util.Collection;
import java.util.Date;

/**
 * Serialized by XStream, which takes element names from field names, so renaming a field changes
 * the XML subscribers receive.
 */
public class ChangeSetNotification {
    private String author;
    private String changeSetId;
    private String comment;
    private Date date;
    private String repositoryName;
    private Collection<String> files;

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public void setFiles(Collection<String> files) {
        this.files = files;
    }
}
