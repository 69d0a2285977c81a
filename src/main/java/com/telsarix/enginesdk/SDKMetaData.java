package com.telsarix.enginesdk;

import java.util.HashMap;

/**
 * Modification times of the bundled assets, kept here because an APK keeps none.
 */
public class SDKMetaData {
	private static final HashMap<String, Long> ASSET_TIMES = new HashMap<String, Long>();
	
	static {
		ASSET_TIMES.put("telsarix/engine/" + MMSVManager.MMSV_FILE, 1767225600000L);
	}
	
	/**
	 * Returns 0 for an asset the SDK does not bundle.
	 */
	public static long getLastModifiedTime(String asset) {
		Long time = ASSET_TIMES.get(asset);
		return (time == null) ? 0 : time;
	}
}
