package com.atlassian.notifier.bamboo;

/**
 * One commit of a build, serialized by XStream under the alias "commit".
 */
public class CommitNotification
{
    private String author;
    private String comment;

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
