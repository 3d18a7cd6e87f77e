package com.ericsson.neptune.stub;

import com.ericsson.neptune.security.NeptunePrincipal;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the Neptune SSO/OAuth2 sign-in, which is not rebuilt: the comma-separated roles of
 * request header X-Neptune-Roles become the request's principal. No header, no principal.
 */
public class SignInFilter implements Filter {

    public static final String ROLES_HEADER = "X-Neptune-Roles";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String roles = ((HttpServletRequest) request).getHeader(ROLES_HEADER);
        if (roles != null) {
            request.setAttribute("neptune_sso_oauth2_principal",
                    new NeptunePrincipal(new HashSet<>(Arrays.asList(roles.trim().split("\\s*,\\s*")))));
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
