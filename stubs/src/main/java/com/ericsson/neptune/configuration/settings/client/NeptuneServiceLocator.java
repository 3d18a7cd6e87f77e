package com.ericsson.neptune.configuration.settings.client;

import java.util.Properties;

/**
 * Stand-in for the Neptune service locator: holds the properties that name the services, of which
 * neptune_base_url is read.
 */
public final class NeptuneServiceLocator {

    static volatile Properties prop = new Properties();

    private NeptuneServiceLocator() {
    }

    public static void setProp(Properties properties) {
        prop = properties;
    }
}
