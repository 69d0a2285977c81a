package com.telsarix.enginesdk;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class SDKContext extends ContextWrapper {
	private static final String WORKING_DIRECTORY = "telsarix";
	
	public SDKContext(Context base) {
		super(base);
	}
	
	/**
	 * The SDK's private directory of the app, ending in a separator.
	 */
	public static String getWorkingDirectory(Context context) {
		return context.getDir(WORKING_DIRECTORY, Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
	}
}
