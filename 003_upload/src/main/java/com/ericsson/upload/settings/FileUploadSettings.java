package com.ericsson.upload.settings;

public class FileUploadSettings {

	/**
	 * Bytes per second
	 */
	private long maxBandwidthBps;
	
	private int maxSessions;

	public FileUploadSettings(long maxBandwidthBps, int maxSessions)
	{
		this.maxBandwidthBps = maxBandwidthBps;
		this.maxSessions = maxSessions;
	}
	
	
	public long getMaxBandwidthBps() {
		return maxBandwidthBps;
	}
	
	/**
	 * Takes bytes per second; the loader converts from KB before calling.
	 */
	public void setMaxBandwidthBps(long maxBandwidthBps) {
		this.maxBandwidthBps = maxBandwidthBps;
	}
	
	public int getMaxSessions() {
		return maxSessions;
	}
	
	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

}
