package com.galveza.confluence.plugins.imageslider.bean;

/**
 * Holds the global configuration values of the plugin.
 */
public class GlobalConfigBean {
	private String sendStatistics;

	public String getSendStatistics() {
		return sendStatistics;
	}

	public void setSendStatistics(String sendStatistics) {
		this.sendStatistics = sendStatistics;
	}
	
}
