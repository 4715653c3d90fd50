// Stand-in for the host application's API: the results of a finished build.
package com.atlassian.bamboo.results;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.commit.Commit;

import java.util.Set;

public class BuildResults {
    public static class Summary {
        private final Set<Commit> commits;

        Summary(Set<Commit> commits) {
            this.commits = commits;
        }

        public Set<Commit> getCommits() {
            return commits;
        }
    }

    private final String buildKey;
    private final int buildNumber;
    private final BuildState buildState;
    private final Summary buildResultsSummary;

    public BuildResults(String buildKey, int buildNumber, BuildState buildState, Set<Commit> commits) {
        this.buildKey = buildKey;
        this.buildNumber = buildNumber;
        this.buildState = buildState;
        this.buildResultsSummary = new Summary(commits);
    }

    public String getBuildKey() {
        return buildKey;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getFullKey() {
        return buildKey + "-" + buildNumber;
    }

    public BuildState getBuildState() {
        return buildState;
    }

    public Summary getBuildResultsSummary() {
        return buildResultsSummary;
    }
}
