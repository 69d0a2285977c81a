/*
 * Stand-in for the vendor's signature verifier com.telsarix.enginesdk.SDKVerify. The real one
 * checks the vendor signature appended to each SDK file with the vendor's key, which cannot be
 * had; this one finds no valid signature in any file, so MMSVManager refuses to load mmsv.ini.
 */
package com.telsarix.enginesdk;

public class SDKVerify {
	private static final String TAG = "SDKVerify";
	
	public static class IntegrityException extends Exception {
		public IntegrityException(String message) {
			super(message);
		}
	}
	
	public boolean verifyFiles(String[] paths) {
		for (String path : paths) {
			SDKLogger.normalLog(TAG, "No vendor key to verify " + path);
		}
		return false;
	}
	
	/**
	 * -1: no signature found.
	 */
	public int getSignatureStartOffset(String path) {
		return -1;
	}
	
	public byte[] getSignedData(String path) {
		return null;
	}
}
