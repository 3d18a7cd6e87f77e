package com.ericsson.cms.service.api.neptunesetting;

import com.ericsson.cms.service.api.exception.RequestException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the Neptune settings client: reads a settings group from the settings service at
 * {baseURL}/cms/services/settings/{group}.
 */
public class NeptuneSettingClient {

    private final String baseURL;

    private NeptuneSettingClient(String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * The key's value, null when the group has no such key.
     */
    public String getSetting(String group, String key) {
        return getSettings(group).get(key);
    }

    /**
     * All keys of the group; a missing group or an unreachable service throws RequestException.
     */
    public Map<String, String> getSettings(String group) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseURL + "/cms/services/settings/" + group)
                    .openConnection();
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("status " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                return new ObjectMapper().readValue(in, new TypeReference<Map<String, String>>() {
                });
            }
        } catch (Exception e) {
            throw new RequestException("Could not read settings group " + group, e);
        }
    }

    public static class NeptuneSettingClientBuilder {

        private String baseURL;

        public NeptuneSettingClientBuilder baseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public NeptuneSettingClient build() {
            return new NeptuneSettingClient(baseURL);
        }
    }
}
