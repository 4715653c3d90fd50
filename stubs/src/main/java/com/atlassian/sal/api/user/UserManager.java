// Stand-in for the host application's API: who makes the current request, and who administers.
package com.atlassian.sal.api.user;

public interface UserManager {
    String getRemoteUsername();

    boolean isSystemAdmin(String username);
}
