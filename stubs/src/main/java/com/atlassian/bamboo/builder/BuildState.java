// Stand-in for the host application's API: how a build ended.
package com.atlassian.bamboo.builder;

public enum BuildState {
    SUCCESS, FAILED, UNKNOWN
}
