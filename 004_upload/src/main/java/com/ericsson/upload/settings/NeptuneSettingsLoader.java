/*
 * Reads file upload limits and the upload base path from the Neptune settings service through one
 * cached provider built when the class loads. The static block configures the service locator
 * before constructing that provider, and refreshFileUploadSettings writes the limits into a
 * FileUploadSettings object the caller passes in.
 */
package com.ericsson.upload.settings;

import com.ericsson.cms.service.api.exception.RequestException;
import com.ericsson.neptune.configuration.settings.client.CachedNeptuneSettingProvider;
import com.ericsson.neptune.configuration.settings.client.ISettingsProvider;
import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads from neptune the user File Upload settings
 */
public class NeptuneSettingsLoader {

    private static final String MAX_BANDWIDTH = "max_bandwidth";
    private static final String MAX_SESSIONS = "max_sessions";
    private static final String BASE_UPLOAD_PATH = "uploadedAssets";
    private static final String FILE_UPLOAD_SETTINGS_GROUP = "com.ericsson.cms.contentmgmt.fileuploadserver";
    private static final String CONTENT_LOCATION_SETTINGS_GROUP = "com.ericsson.cms.pmm.pmm";
    private static Logger logger = Logger.getLogger(NeptuneSettingsLoader.class);

    private static final ISettingsProvider SETTINGS_PROVIDER;

    static {
        Properties prop = new Properties();
        prop.setProperty("is_NT_env", "true");
        // The neptune_base_url system property overrides the built-in default URL.
        prop.setProperty("neptune_base_url", System.getProperty("neptune_base_url", "https://settings-app.example:8443"));

        // This runs before the provider is constructed, so the provider is created after the
        // locator has these properties.
        NeptuneServiceLocator.setProp(prop);
        // Request CachedNeptuneSetting Provider
        SETTINGS_PROVIDER = new CachedNeptuneSettingProvider();
    }

    /**
     * The base path comes from a different settings group than the upload limits.
     */
    public String getBaseUploadPath() throws RequestException {
        // Request the getProperties for the group
        return SETTINGS_PROVIDER.getProperties(CONTENT_LOCATION_SETTINGS_GROUP).get(BASE_UPLOAD_PATH);
    }

    /**
     * Get the upload settings from Neptune
     */
    public void refreshFileUploadSettings(final FileUploadSettings fileUploadSettings) {
        String errMsg = "Error parsing neptune settings response";
        // A missing or non-numeric value makes the parse throw NumberFormatException; this is
        // logged, the previous session limit stays, and bandwidth is still read.
        String maxSessionsStr = SETTINGS_PROVIDER.getProperties(FILE_UPLOAD_SETTINGS_GROUP).get(MAX_SESSIONS);
        try {
            fileUploadSettings.setMaxSessions(Integer.parseInt(maxSessionsStr));
        } catch (NumberFormatException e) {
            logger.error(errMsg, e);
        }

        String maxBandwidthStr = SETTINGS_PROVIDER.getProperties(FILE_UPLOAD_SETTINGS_GROUP).get(MAX_BANDWIDTH);
        try {
            long maxBandwidth = Long.parseLong(maxBandwidthStr);
            // The stored value is the setting times 1024, so 500 becomes 512000.
            fileUploadSettings.setMaxBandwidthBps(maxBandwidth * 1024L);
        } catch (NumberFormatException e) {
            logger.error(errMsg, e);
        }
    }
}
