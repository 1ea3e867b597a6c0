package com.midero.skin.qxaxka192;

/** The update descriptor read from the update server: version, url and description of the launcher. */
public class UpdataInfo {
	private String version;
	private String url;
	private String description;

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * This is null until a descriptor sets it; the tests poll for it to become non-null.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
