/*
 * Holds the version string, version number and force-upgrade flag, parsed once from a service JSON
 * reply; the getters only read what the constructor stored.
 */
package print.io.beans.response;

import org.json.JSONObject;

/**
 * The current SDK version and whether the caller's version must be upgraded.
 */
public class VersionResponse {

	private static final String JSON_VERSION = "Version";

	private static final String JSON_NUMBER_OF_VERSION = "NumberOfVersion";

	private static final String JSON_FORCE_UPGRADE = "ForceUpgrade";


	private String version;

	private int numberOfVersion;

	private boolean forceUpgrade;


	public VersionResponse(JSONObject json) {
		version = json.optString(JSON_VERSION);
		// A missing or non-numeric NumberOfVersion becomes 0, and a missing ForceUpgrade becomes
		// false, so an incomplete reply never forces an upgrade.
		numberOfVersion = json.optInt(JSON_NUMBER_OF_VERSION);
		forceUpgrade = json.optBoolean(JSON_FORCE_UPGRADE);
	}


	public int getNumberOfVersion() {
		return numberOfVersion;
	}

	public String getVersion() {
		return version;
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}
}
