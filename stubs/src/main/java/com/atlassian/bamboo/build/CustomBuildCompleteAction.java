// Stand-in for the host application's API: run by the host when a build has finished.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.results.BuildResults;

public interface CustomBuildCompleteAction {
    void run(Build build, BuildResults buildResults);
}
