/*
 * Fetches JSON settings groups from a settings REST service and maps selected keys into
 * application values. makeRequest builds the URL from a base plus a group name and applies the
 * SSLUtil socket factory when the connection is HTTPS. It returns the body, or an empty string on
 * failure. getBaseUploadPath reads uploadedAssets and rethrows any error to its caller.
 * refreshFileUploadSettings updates a caller-owned FileUploadSettings in place and only logs
 * errors, leaving the earlier values untouched.
 */
package com.ericsson.upload.settings;

import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.util.SSLUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class NeptuneSettingsLoader {

	private static final String MAX_BANDWIDTH = "max_bandwidth";
	private static final String MAX_SESSIONS = "max_sessions";
	private static final String BASE_UPLOAD_PATH = "uploadedAssets";
	private static final String FILE_UPLOAD_SETTINGS_GROUP = "com.ericsson.cms.contentmgmt.fileuploadserver";
	private static final String CONTENT_LOCATION_SETTINGS_GROUP = "com.ericsson.cms.pmm.pmm";

	
	/**
	 * Evaluated once at class load from the neptune_base_url system property, so changing that
	 * property later has no effect; makeRequest appends the group name directly after the trailing
	 * slash.
	 */
	private static final String REST_BASE_URL = System.getProperty("neptune_base_url", "https://app:8443")
			+ "/cms/services/settings/";
	
	private static Logger logger = Logger.getLogger(NeptuneSettingsLoader.class);
	
	protected AuthProviderClient providerClient = new AuthProviderClient();

	
	/**
	 * Gets the base path for uploaded assets from the Neptune settings
	 * @return base upload path
	 */
	public String getBaseUploadPath() throws Exception {
		
		String jsonResponse;
		
		try {
			jsonResponse = makeRequest(CONTENT_LOCATION_SETTINGS_GROUP);
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readValue(jsonResponse, JsonNode.class);
			JsonNode uploadedAssets = root.get(BASE_UPLOAD_PATH);
			// A missing key is turned into an exception, so callers get an error rather than a
			// null path to scan.
			if(uploadedAssets == null){
				throw new Exception("Could not find neptune settings for uploadedAssets");
			}
			// asText returns the node's textual form, so a numeric value still yields its digits
			// as a string.
			return uploadedAssets.asText();
		} catch (Exception ex) {
			logger.error("Error parsing neptune settings response", ex); 
			throw ex;
		}
	}
	
	/**
	 * Refresh the FileUploadSettings with values found in the Neptune settings
	 * @param settings The settings to be updated
	 */
	public void refreshFileUploadSettings(FileUploadSettings settings){
		
		String jsonResponse;
		
		try {
			jsonResponse = makeRequest(FILE_UPLOAD_SETTINGS_GROUP);
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readValue(jsonResponse, JsonNode.class);
			JsonNode jsonMaxSessions = root.get(MAX_SESSIONS);
			// Each key is applied only when present, so a response lacking one leaves that field
			// as it was while the other is still updated.
			if(jsonMaxSessions != null){
				settings.setMaxSessions(jsonMaxSessions.asInt());
			}
			JsonNode jsonMaxBandwidth = root.get(MAX_BANDWIDTH);
			if(jsonMaxBandwidth != null){
				// The service value is in KB and is converted to bytes per second; for example,
				// 500 becomes 512,000.
				settings.setMaxBandwidthBps(jsonMaxBandwidth.asLong() * 1024);
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed, so a caller cannot tell a failed refresh from one
			// that changed nothing.
			logger.error("Error parsing neptune settings response", ex); 
		}
	}
	
	protected String makeRequest(String settingsGroup) throws IOException{
		// create url
		URL url = new URL(REST_BASE_URL + settingsGroup);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLSocketFactory sslSocketFactory = SSLUtil.getInstance()
					.getSslSocketFactory();
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		}

		// create get request
		conn.setDoOutput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");

		conn.connect();

		String response = providerClient.readRequestResponse(conn);

		// Both a non-200 status and a null or empty body count as failure.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
				&& response != null && !response.isEmpty()) {
			return response;
		}
		logger.error("Got invalid response from neptune with status "
				+ conn.getResponseCode() + " and response "
				+ response);
		// Failure is signalled by an empty string rather than an exception; each caller passes it
		// to the JSON parser inside its own try block.
		return "";
	}
}
