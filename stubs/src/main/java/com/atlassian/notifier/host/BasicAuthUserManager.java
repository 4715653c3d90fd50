// Sign-in stand-in for the host's user service: as a filter in front of the servlet, it takes the
// remote user from the user name of the request's HTTP Basic Authorization header, with no
// password check. The system administrators are the names it is given.
package com.atlassian.notifier.host;

import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class BasicAuthUserManager implements UserManager, Filter {
    private final ThreadLocal<String> remoteUsername = new ThreadLocal<String>();
    private final Collection<String> systemAdmins;

    public BasicAuthUserManager(Collection<String> systemAdmins) {
        this.systemAdmins = systemAdmins;
    }

    public String getRemoteUsername() {
        return remoteUsername.get();
    }

    public boolean isSystemAdmin(String username) {
        return systemAdmins.contains(username);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        if ( authorization != null && authorization.startsWith("Basic ") ) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            remoteUsername.set(credentials.split(":", 2)[0]);
        }
        try {
            chain.doFilter(request, response);
        } finally {
            remoteUsername.remove();
        }
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
