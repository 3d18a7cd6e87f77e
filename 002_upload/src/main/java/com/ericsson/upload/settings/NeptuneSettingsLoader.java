/*
 * Reads upload settings from a remote settings service through one client, whose base URL comes
 * from a system property or falls back to a default. It supplies the base upload folder and copies
 * the session and bandwidth limits into a FileUploadSettings object.
 */
package com.ericsson.upload.settings;

import com.ericsson.cms.service.api.neptunesetting.NeptuneSettingClient;

import org.apache.log4j.Logger;

public class NeptuneSettingsLoader
{
    private static final String NEPTUNE_FETCH_BASE_URL = System.getProperty("neptune_base_url",
            "https://settings-app.example:8443");
    private static final String MAX_BANDWIDTH = "max_bandwidth";
    private static final String MAX_SESSIONS = "max_sessions";
    private static final String BASE_UPLOAD_PATH = "uploadedAssets";
    private static final String FILE_UPLOAD_SETTINGS_GROUP = "com.ericsson.cms.contentmgmt.fileuploadserver";
    private static final String CONTENT_LOCATION_SETTINGS_GROUP = "com.ericsson.cms.pmm.pmm";

    private static Logger logger = Logger.getLogger(NeptuneSettingsLoader.class);

    private NeptuneSettingClient neptuneSettingClient = new NeptuneSettingClient.NeptuneSettingClientBuilder()
            .baseURL(NEPTUNE_FETCH_BASE_URL).build();

    public String getBaseUploadPath() throws Exception
    {
        // Fetched on every call, with no caching.
        return neptuneSettingClient.getSetting(CONTENT_LOCATION_SETTINGS_GROUP, BASE_UPLOAD_PATH);
    }

    public void refreshFileUploadSettings(FileUploadSettings fileUploadSettings)
    {
        String errMsg = "Error parsing neptune settings response";
        String maxSessionsStr = neptuneSettingClient.getSetting(FILE_UPLOAD_SETTINGS_GROUP, MAX_SESSIONS);
        try
        {
            // A null or non-numeric value throws NumberFormatException, which is logged and leaves
            // maxSessions as it was; the bandwidth is still read afterwards.
            fileUploadSettings.setMaxSessions(Integer.parseInt(maxSessionsStr));
        } catch (NumberFormatException e)
        {
            logger.error(errMsg, e);
        }

        String maxBandwidthStr = neptuneSettingClient.getSetting(FILE_UPLOAD_SETTINGS_GROUP, MAX_BANDWIDTH);
        try
        {
            long maxBandwidth = Long.parseLong(maxBandwidthStr);
            // The setting is scaled by 1024, so 5120 becomes 5,242,880. A bad value is logged and
            // leaves the bandwidth unchanged.
            fileUploadSettings.setMaxBandwidthBps(maxBandwidth * 1024L);
        } catch (NumberFormatException e)
        {
            logger.error(errMsg, e);
        }
    }
}
