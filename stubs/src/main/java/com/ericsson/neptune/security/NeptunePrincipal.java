package com.ericsson.neptune.security;

import java.util.Set;

/**
 * Stand-in for the Neptune platform's signed-in user: only the roles that the servlets check.
 */
public class NeptunePrincipal {

    private final Set<String> roles;

    public NeptunePrincipal(Set<String> roles) {
        this.roles = roles;
    }

    public Set<String> getRoles() {
        return roles;
    }
}
