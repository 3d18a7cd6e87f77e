package com.ericsson.neptune.configuration.settings.client;

import java.util.Map;

/**
 * Stand-in for the Neptune settings provider: the keys of a settings group.
 */
public interface ISettingsProvider {

    Map<String, String> getProperties(String group);
}
