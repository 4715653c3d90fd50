// Stand-in for the host application's API: a build plan.
package com.atlassian.bamboo.build;

public class Build {
    private final String key;

    public Build(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
