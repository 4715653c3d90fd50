// Stand-in for the host application's API: one file changed by a change set.
package com.evbevex.fisheye.rep;

public class FileRevision {
    public static class Path {
        private final String path;

        Path(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private final Path path;

    public FileRevision(String path) {
        this.path = new Path(path);
    }

    public Path getPath() {
        return path;
    }
}
