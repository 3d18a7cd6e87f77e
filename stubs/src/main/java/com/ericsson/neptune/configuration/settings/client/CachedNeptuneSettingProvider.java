package com.ericsson.neptune.configuration.settings.client;

import com.ericsson.cms.service.api.neptunesetting.NeptuneSettingClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Neptune cached settings provider: reads each group from the settings service at
 * the locator's neptune_base_url and keeps it for CACHE_MILLIS.
 */
public class CachedNeptuneSettingProvider implements ISettingsProvider {

    static final long CACHE_MILLIS = 1000;

    private final NeptuneSettingClient client = new NeptuneSettingClient.NeptuneSettingClientBuilder()
            .baseURL(NeptuneServiceLocator.prop.getProperty("neptune_base_url")).build();
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> getProperties(String group) {
        Cached cached = cache.get(group);
        if (cached == null || System.currentTimeMillis() - cached.time > CACHE_MILLIS) {
            cached = new Cached(client.getSettings(group));
            cache.put(group, cached);
        }
        return cached.settings;
    }

    private static final class Cached {
        private final long time = System.currentTimeMillis();
        private final Map<String, String> settings;

        private Cached(Map<String, String> settings) {
            this.settings = settings;
        }
    }
}
