// Stand-in for the host application's API: a commit that a build includes.
package com.atlassian.bamboo.commit;

public class Commit {
    public static class Author {
        private final String name;

        Author(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Author author;
    private final String comment;

    public Commit(String author, String comment) {
        this.author = new Author(author);
        this.comment = comment;
    }

    public Author getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }
}
