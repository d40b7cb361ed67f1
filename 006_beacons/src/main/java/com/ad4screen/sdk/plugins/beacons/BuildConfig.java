package com.ad4screen.sdk.plugins.beacons;

/**
 * Build configuration constants of the plugin.
 */
public final class BuildConfig
{
	/** Application id of the plugin. */
	public static final String APPLICATION_ID = "com.ad4screen.sdk.plugins.beacons";

	/** Build type. */
	public static final String BUILD_TYPE = "release";

	/** Plugin flavor. */
	public static final String FLAVOR = "";

	/** Product version code. */
	public static final int VERSION_CODE = 1300;

	/** Plugin version name. */
	public static final String VERSION_NAME = "1.3.0";

	/** Plugin debug state. */
	public static final boolean DEBUG = false;
}
