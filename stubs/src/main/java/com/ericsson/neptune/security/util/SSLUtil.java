package com.ericsson.neptune.security.util;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the Neptune SSL helper: the JDK's default socket factory.
 */
public class SSLUtil {

    private static final SSLUtil INSTANCE = new SSLUtil();

    public static SSLUtil getInstance() {
        return INSTANCE;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
