/*
 * Loads a signed INI file, verifies it, and answers per-engine questions from it: which Android
 * API levels an engine build supports, each engine's latest build counter, and the optional
 * inside-live-test and early-adopter settings. initialize creates the process-wide instance over a
 * working copy, which is refreshed from the bundled asset when that asset is newer.
 * getSharedInstance builds a fresh instance over the external-storage copy that share writes and
 * deleteFile removes. parseMMSV runs at construction and on update, and it clears the per-engine
 * caches that the API level lookups refill lazily. Lookups, update and destroy synchronize on the
 * class object; share and deleteFile also hold a file lock across processes.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class MMSVManager {
	public static final String MMSV_FILE = "mmsv.ini";
	private static final String LOCK_FILE = MMSV_FILE + ".lck";
	private static final String MMSV_SHARED_DIRECTORY = "/sdcard/TelsaRix/MSDK/ILT/";
	private static final String MMSV_SHARED_PATH = MMSV_SHARED_DIRECTORY + MMSV_FILE;
	private static final String MMSV_SHARED_LOCK_PATH = MMSV_SHARED_DIRECTORY + LOCK_FILE;
	private static final String MMSV_ASSETS_PATH = "telsarix/engine/" + MMSV_FILE;
	private static final String ENGINE_TOKENIZER = ",";
	private static final String MAX_API_SECTION = "MAX_SDK_INT";
	private static final String MIN_API_SECTION = "MIN_SDK_INT";
	private static final String LATEST_ENGINE_SECTION = "LATEST_ENGINE_VERSION";
	private static final String INSIDE_LIVE_TEST_SECTION = "INSIDE_LIVE_TEST";
	private static final String EARLY_ADOPTER_SECTION = "EARLY_ADOPTER";
	private static final String EXPIRATION_KEY = "EXPIRATION";
	private static final String PERCENTAGE_KEY = "PERCENTAGE";
	private static final String ENGINE_VERSION_KEY = "version";
	private static final String TAG = "MMSVManager";
	private static final String EXPIRATION_DATE_REGEX = "\\d{8}";
	private static final String EXPIRATION_DATE_PATTERN = "yyyyMMdd";
	/**
	 * Static and set only by initialize, before the process-wide instance parses, so every
	 * instance created afterwards, shared ones included, can look up this package's
	 * inside-live-test key.
	 */
	private static String PACKAGE_NAME;
	/**
	 * Volatile so the double-checked locking in initialize publishes a fully constructed instance
	 * to getInstance.
	 */
	private static volatile MMSVManager INSTANCE = null;
	/**
	 * Zero marks an uncached engine: SparseIntArray.get returns 0 for a missing key, and only
	 * positive API levels are ever stored in the two API level caches.
	 */
	private final int EMPTY = 0;
	/**
	 * Per-engine caches indexed by ID values. The two API level arrays fill lazily on first
	 * lookup, while latestBuilds is filled in full by each parse.
	 */
	private SparseIntArray minAPILevels = null;
	private SparseIntArray maxAPILevels = null;
	private SparseIntArray latestBuilds = null;
	private SDKVerify verifier = null;
	private INIParser iniParser = null;
	private String mmsvPath = null;
	private boolean isShared = false;
	/**
	 * Last-modified time of the file when the instance was constructed. deleteFile removes the
	 * shared copy only while the file still carries this time, and update does not refresh it.
	 */
	private long modifiedTime = 0;
	private HashMap<String, Properties> mmsvData = null;
	private String insideLiveTestExpDate = null;
	/**
	 * Holds -18 when the section or this package's key is absent, -231 after a rejected value, and
	 * otherwise the parsed non-negative version.
	 */
	private int insideLiveTestAppVersion = -18;
	private String earlyAdopterExpDate = null;
	/**
	 * Each parse resets this to -18 and leaves it there when the section is absent. It becomes
	 * -231 after a rejected value and otherwise holds 0 to 100; construction and clear() leave it
	 * at 0.
	 */
	private int earlyAdopterPercentage = 0;
	
	/**
	 * Engine indexes into the comma-separated counter lists. MAX is their count: it bounds every
	 * engineID check and is the number of latest-version entries required.
	 */
	static class ID {
		static final int ANTI_VIRUS = 0;
		static final int ROOT_CHECKER = 1;
		static final int UPDATER = 2;
		
		private static final int MAX = 3;
	}
	
	/**
	 * Builds a new instance on every call instead of caching one. Returns null when the shared
	 * copy is missing (silently) or fails to load or verify (stack trace printed).
	 */
	public static MMSVManager getSharedInstance() {
		MMSVManager mmsvInstance = null;
		
		try {
			mmsvInstance = new MMSVManager(null, true);
		}
		catch (FileNotFoundException e) {
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		return mmsvInstance;
	}
	
	public static MMSVManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Only the first successful call creates the instance. If the constructor throws, INSTANCE
	 * stays null and the exception reaches the caller, so a later call tries again.
	 */
	static void initialize(SDKContext context) throws SDKVerify.IntegrityException, IOException {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		
		if (INSTANCE == null) {
			synchronized (MMSVManager.class) {
				if (INSTANCE == null) {
					Context base = context.getBaseContext();
					PACKAGE_NAME = base.getPackageName();
					INSTANCE = new MMSVManager(base, false);
				}
			}
		}
	}
	
	/**
	 * Validates inputs before taking the lock, then serves the cached level or computes it from
	 * MIN_SDK_INT. A computed -231 is returned but not cached, so later calls compute it again.
	 */
	int getSupportedMinAPILevel(int engineID, int build) {
		if ((engineID < 0) || (engineID >= ID.MAX) || (build <= 0)) {
			throw new IllegalArgumentException("Invalid parameter.");
		}
		
		synchronized (MMSVManager.class) {
			int minAPILevel = minAPILevels.get(engineID);
			if (minAPILevel == EMPTY) {
				minAPILevel = setMinAPILevel(engineID, build);
			}
			
			return minAPILevel;
		}
	}
	
	int getSupportedMaxAPILevel(int engineID, int build) {
		if ((engineID < 0) || (engineID >= ID.MAX) || (build <= 0)) {
			throw new IllegalArgumentException("Invalid parameter.");
		}
		
		synchronized (MMSVManager.class) {
			int maxAPILevel = maxAPILevels.get(engineID);
			if (maxAPILevel == EMPTY) {
				maxAPILevel = setMaxAPILevel(engineID, build);
			}
			
			return maxAPILevel;
		}
	}

	/**
	 * Every successful parse fills all counters, so 0 here means the entry was never set or was
	 * parsed as 0. Both cases throw instead of returning.
	 */
	int getLatestBuildCounter(int engineID) {
		if ((engineID < 0) || (engineID >= ID.MAX)) {
			throw new IllegalArgumentException("Invalid parameter.");
		}
		
		synchronized (MMSVManager.class) {
			int latestBuild = latestBuilds.get(engineID);
			if (latestBuild == 0) {
				throw new IllegalStateException("Did not set latest engine build counter.");
			}
			
			return latestBuild;
		}
	}
	
	/**
	 * Returns 0 on success and -1 on any failure. Verification runs before anything is cleared, so
	 * an integrity failure keeps the previous data; a later parse failure leaves the caches
	 * cleared and the section fields as far as the setters got.
	 */
	int update() {
		try {
			// The lookups hold the class lock, so the caches and data are replaced under it too.
			synchronized (MMSVManager.class) {
				parseMMSV();
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Copies this instance's file to the shared path under the cross-process lock. Returns -18 on
	 * a shared instance, -26 without write permission, -11 if the directory cannot be made, 2 when
	 * an identically signed copy is already there, 0 on a full copy, -252 on a short copy and -1
	 * on any exception.
	 */
	public int share(Context context) {
		if (isShared) {
			return -18;
		}
		
		if (isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
			SDKLogger.normalLog(TAG, "Cannot share mmsv.ini. Permission denied - write external storage.");
			return -26;
		}
		
		int result = -1;
		RandomAccessFile lockFile = null;
		
		FileInputStream inputFile = null;
		FileOutputStream outputFile = null;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		
		try {
			File directoryPointer = new File(MMSV_SHARED_DIRECTORY);
			if (directoryPointer.exists() == false) {
				if (directoryPointer.mkdirs() == false) {
					// Another process may have created it in the meantime
					if (directoryPointer.exists() == false) {
						SDKLogger.normalLog(TAG, "Cannot make directory for sharing.");
						return -11;
					}
				}
			}
			
			// Serialize access to the shared copy between processes
			lockFile = new RandomAccessFile(MMSV_SHARED_LOCK_PATH, "rw");
			// FileChannel.lock blocks until the exclusive lock is granted. Closing lockFile in the
			// finally block releases it, and the finally block also runs for the early return
			// below.
			lockFile.getChannel().lock();
			
			if (isAlreadyShared() == true) {
				SDKLogger.normalLog(TAG, "Already shared mmsv.ini.");
				return 2;
			}
			
			inputFile = new FileInputStream(mmsvPath);
			inputChannel = inputFile.getChannel();
			
			// Opening the output truncates any existing shared copy, so the already-shared check
			// above must come first to leave a matching copy untouched.
			outputFile = new FileOutputStream(MMSV_SHARED_PATH);
			outputChannel = outputFile.getChannel();
			
			long fileSize = inputChannel.size();
			// transferFrom may move fewer bytes than requested; a shortfall counts as failure and
			// is not retried.
			long transferred = outputChannel.transferFrom(inputChannel, 0, fileSize);
			if (transferred == fileSize) {
				SDKLogger.normalLog(TAG, "Success to share mmsv.ini.");
				result = 0;
			}
			else {
				SDKLogger.normalLog(TAG, "Fail to share mmsv.ini. transferred: " + transferred);
				result = -252;
			}
		}
		catch (Throwable t) {
			SDKLogger.normalLog(TAG, t.toString());
			result = -1;
		}
		finally {
			SDKUtils.close(inputChannel);
			SDKUtils.close(outputChannel);
			SDKUtils.close(inputFile);
			SDKUtils.close(outputFile);
			SDKUtils.close(lockFile);
		}
		
		// Remove the partially copied file
		if (result == -252) {
			try {
				File copiedFile = new File(MMSV_SHARED_PATH);
				copiedFile.delete();
			}
			catch (Throwable ignored) {}
		}
		
		return result;
	}
	
	public int getEarlyAdopterPercentage() {
		return earlyAdopterPercentage;
	}
	
	public String getEarlyAdopterExpiration() {
		return earlyAdopterExpDate;
	}
	
	public int getInsideLiveTestApplication() {
		return insideLiveTestAppVersion;
	}

	public String getInsideLiveTestExpiration() {
		return insideLiveTestExpDate;
	}
	
	/**
	 * Today is formatted and re-parsed so that it lands on midnight, like the input. Expiry needs
	 * today to be strictly later, so a date equal to today is not yet expired. A string that
	 * cannot be parsed prints a trace and counts as not expired.
	 */
	public boolean isExpired(String date) {
		if (date == null) {
			throw new IllegalArgumentException("date cannot be null.");
		}
		
		try {
			SimpleDateFormat simpleDateFromat = new SimpleDateFormat(EXPIRATION_DATE_PATTERN, java.util.Locale.getDefault());
			Date compareDate = simpleDateFromat.parse(date);
			Date todayDate = simpleDateFromat.parse(simpleDateFromat.format(new Date()));
			
			if (todayDate.compareTo(compareDate) > 0) {
				return true;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Works only on a shared instance. Returns -18 otherwise, 2 if the file is gone, -26 without
	 * write permission, 0 or -11 from the delete, -23 when the modification time differs from the
	 * one seen at construction, and -1 on any exception.
	 */
	public int deleteFile(Context context) {
		if (isShared == false) {
			return -18;
		}
		
		int result = -1;
		RandomAccessFile lockFile = null;
		
		try {
			lockFile = new RandomAccessFile(MMSV_SHARED_LOCK_PATH, "rw");
			lockFile.getChannel().lock();
			
			File target = new File(MMSV_SHARED_PATH);
			if (target.exists() == false) {
				result = 2;
			}
			else if (isPermissionGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
				result = -26;
			}
			else if (modifiedTime == target.lastModified()) {
				result = target.delete() ? 0 : -11;
			}
			else {
				// The shared file was replaced by someone else
				result = -23;
			}
		}
		catch (Throwable t) {
			SDKLogger.normalLog(TAG, "Shared mmsv.ini cannot be deleted. This error ignored.");
			result = -1;
		}
		finally {
			SDKUtils.close(lockFile);
		}
		
		return result;
	}
	
	/**
	 * Unlike destroy, drops this instance's state without taking the class lock and without
	 * resetting INSTANCE.
	 */
	public void close() {
		clear();
	}
	
	/**
	 * Clears under the class lock so no lookup sees half-cleared state, then resets INSTANCE so
	 * the next initialize builds a new instance.
	 */
	void destroy() {
		synchronized (MMSVManager.class) {
			clear();
			INSTANCE = null;
		}
	}
	

	/**
	 * Caches are allocated before any file work because parseMMSV and clear() use them. The
	 * process-wide path lives in the SDK working directory and is patched from assets first; the
	 * shared path is used as it is. Any failure clears partial state and rethrows the same
	 * exception.
	 */
	private MMSVManager(Context context, boolean isShared) throws SDKVerify.IntegrityException, IOException {
		try {
			verifier = new SDKVerify();
			iniParser = new INIParser();
			minAPILevels = new SparseIntArray(ID.MAX);
			maxAPILevels = new SparseIntArray(ID.MAX);
			latestBuilds = new SparseIntArray(ID.MAX);
			
			if (isShared) {
				this.isShared = true;
				mmsvPath = MMSV_SHARED_PATH;
			}
			else {
				this.isShared = false;
				mmsvPath = SDKContext.getWorkingDirectory(context) + MMSV_FILE;
				patchMMSV(context);
			}
			
			File mmsvPointer = new File(mmsvPath);
			if (mmsvPointer.exists() == false) {
				throw new FileNotFoundException();
			}
			
			modifiedTime = mmsvPointer.lastModified();
			parseMMSV();
		}
		catch (FileNotFoundException notFount) {
			SDKLogger.normalLog(TAG, "Cannot found mmsv.ini, shared: " + isShared);
			clear();
			throw notFount;
		}
		catch (Throwable t) {
			SDKLogger.normalLog(TAG, "mmsv.ini error, " + t.toString());
			clear();
			throw t;
		}
	}
	
	/**
	 * File.lastModified returns 0 for a missing file, so a first run copies the asset whenever its
	 * recorded time is positive. A nonzero copy result becomes an IOException that fails
	 * construction.
	 */
	private void patchMMSV(Context context) throws IOException {
		File mmsvPointer = new File(mmsvPath);
		// Replace the working copy when the bundled asset is newer
		if (SDKMetaData.getLastModifiedTime(MMSV_ASSETS_PATH) > mmsvPointer.lastModified()) {
			mmsvPointer.delete();
			if (SDKUtils.copyFromAsset(	context,
										MMSV_ASSETS_PATH,
										mmsvPath,
										SDKMetaData.getLastModifiedTime(MMSV_ASSETS_PATH)) != 0) {
				throw new IOException("Cannot copy mmsv.ini from assets.");
			}
		}
	}
	
	/**
	 * Verification and the signature offset are checked before the caches are touched. The parser
	 * receives the offset with the path, and a null result is a format error. The latest-version
	 * section is mandatory and read first; the other two are optional, and each resets its fields
	 * before reading.
	 */
	private void parseMMSV() throws SDKVerify.IntegrityException, IOException {
		if (verifier.verifyFiles(new String[] { mmsvPath }) == false) {
			throw new SDKVerify.IntegrityException("mmsv.ini integrity check has failed.");
		}
		
		int signatureStartOffset = verifier.getSignatureStartOffset(mmsvPath);
		
		if (signatureStartOffset <= 0) {
			throw new SDKVerify.IntegrityException("cannot find signature mmsv.ini or empty contents.");
		}
		
		minAPILevels.clear();
		maxAPILevels.clear();
		latestBuilds.clear();
		if (mmsvData != null) {
			mmsvData.clear();
		}

		mmsvData = iniParser.parse(mmsvPath, signatureStartOffset);
		if (mmsvData == null) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini data format.");
		}
		
		setLatestBuilds();
		setInsideLiveTest();
		setEarlyAdopter();
	}
	
	/**
	 * Takes the first MAX comma-separated entries, trimmed, and ignores any extras. For example,
	 * version = 12, 7, 30 stores 12 for ANTI_VIRUS, 7 for ROOT_CHECKER and 30 for UPDATER. The
	 * catch reports the index and text of the first entry that fails.
	 */
	private void setLatestBuilds() throws InvalidPropertiesFormatException {
		Properties props = mmsvData.get(LATEST_ENGINE_SECTION);
		if (props == null) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini LATEST_ENGINE_SECTION");
		}
		
		String versionValue = props.getProperty(ENGINE_VERSION_KEY);
		// String.split drops trailing empty tokens, so a value like 12,7, yields two entries and
		// fails the length check.
		String[] versions = versionValue.split(ENGINE_TOKENIZER);
		if (versions.length < ID.MAX) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Insufficient latest engine. " + versionValue);
		}
		
		int i = 0;
		String realValue = null;
		try {
			for (; i < ID.MAX; ++i) {
				realValue = versions[i].trim();
				latestBuilds.put(i, Integer.parseInt(realValue));
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid latest engine build counter, engine: " + i + ", " + realValue);
		}
	}
	
	/**
	 * A present section must carry an eight-digit EXPIRATION. The app version comes from a key
	 * equal to this package name and must be a non-negative integer; otherwise the field is set to
	 * -231 before throwing.
	 */
	private void setInsideLiveTest() throws InvalidPropertiesFormatException {
		Properties props = mmsvData.get(INSIDE_LIVE_TEST_SECTION);
		insideLiveTestAppVersion = -18;
		insideLiveTestExpDate = null;
		
		if (props == null) {
			return;
		}
		
		String expirationDate = props.getProperty(EXPIRATION_KEY);
		if (isValidExpDateFormat(expirationDate) == false) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT expiration.");
		}
		
		insideLiveTestExpDate = expirationDate;
		
		// With no key for this package, or no package name (a shared instance in a process that never
		// called initialize), the version stays at -18.
		String appVersionString = PACKAGE_NAME == null ? null : props.getProperty(PACKAGE_NAME);
		if (appVersionString != null) {
			int appVersion = -18;
			try {
				insideLiveTestAppVersion = appVersion = Integer.parseInt(appVersionString);
			}
			catch (Throwable t1) {
				insideLiveTestAppVersion = -231;
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT app version number format.");
			}
			if (appVersion < 0) {
				insideLiveTestAppVersion = -231;
				throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid ILT app version number value.");
			}
		}
	}
	
	/**
	 * A present section must carry an eight-digit EXPIRATION and a PERCENTAGE from 0 to 100
	 * inclusive. For example, 0 and 100 pass, while 101, -1, text or a missing key set -231 before
	 * throwing.
	 */
	private void setEarlyAdopter() throws InvalidPropertiesFormatException {
		Properties props = mmsvData.get(EARLY_ADOPTER_SECTION);
		earlyAdopterPercentage = -18;
		earlyAdopterExpDate = null;
		
		if (props == null) {
			return;
		}
		
		String expirationDate = props.getProperty(EXPIRATION_KEY);
		if (isValidExpDateFormat(expirationDate) == false) {
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter expiration.");
		}
		
		earlyAdopterExpDate = expirationDate;
		
		String percentageString = props.getProperty(PERCENTAGE_KEY);
		if (percentageString == null) {
			earlyAdopterPercentage = -231;
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage.");
		}
		
		int percentageValue;
		try {
			percentageValue = Integer.parseInt(percentageString);
			earlyAdopterPercentage = percentageValue;
		}
		catch (Throwable e) {
			earlyAdopterPercentage = -231;
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage format.");
		}
		
		if (percentageValue < 0 || percentageValue > 100) {
			earlyAdopterPercentage = -231;
			throw new InvalidPropertiesFormatException("Invalid mmsv.ini - Invalid EarlyAdopter percentage value.");
		}
	}
	
	/**
	 * Nulls every reference and resets the scalar fields. The null checks let it run again after
	 * an earlier clear, or after a constructor that failed before allocating.
	 */
	private void clear() {
		if (minAPILevels != null) {
			minAPILevels.clear();
			minAPILevels = null;
		}
		
		if (maxAPILevels != null) {
			maxAPILevels.clear();
			maxAPILevels = null;
		}
		
		if (latestBuilds != null) {
			latestBuilds.clear();
			latestBuilds = null;
		}
		
		if (mmsvData != null) {
			mmsvData.clear();
			mmsvData = null;
		}
		
		verifier = null;
		iniParser = null;
		mmsvPath = null;
		
		modifiedTime = 0;
		isShared = false;
		insideLiveTestAppVersion = -18;
		earlyAdopterPercentage = 0;
		
		insideLiveTestExpDate = null;
		earlyAdopterExpDate = null;
	}
	
	/**
	 * Trace with MIN_SDK_INT entries 14 = 100 and 21 = 200 for engine 0: build 150 meets level 14
	 * and stops at 21, returning 14. Build 250 returns 21. Build 50 meets neither and returns
	 * -231.
	 */
	private int setMinAPILevel(int engineID, int build) {
		if (mmsvData == null) {
			throw new IllegalStateException("MMSVManager is destroyed.");
		}
		
		if (minAPILevels.get(engineID) != EMPTY) {
			return minAPILevels.get(engineID);
		}
		
		int minAPILevel = -231;
		Enumeration<String> apiLevels = getPropertySortedKeys(MIN_API_SECTION);
		if (apiLevels == null) {
			return minAPILevel;
		}
		
		// Keep the highest API level whose required build is met
		while (apiLevels.hasMoreElements()) {
			String level = apiLevels.nextElement();
			int engineBuild = getBuildCounter(	mmsvData.get(MIN_API_SECTION).getProperty(level),
												engineID);
			// Zero comes from a blank token and -231 from a missing or unparsable one. Either way
			// the level is skipped rather than ending the scan.
			if (engineBuild <= 0) {
				continue;
			}
			
			if (engineBuild <= build) {
				try {
					minAPILevel = Integer.parseInt(level);
				}
				catch (Throwable t) {
					t.printStackTrace();
					minAPILevel = -231;
					break;
				}
				
				continue;
			}
			
			break;
		}
		
		if (minAPILevel > 0) {
			minAPILevels.put(engineID, minAPILevel);
		}
		
		return minAPILevel;
	}
	
	/**
	 * Trace with MAX_SDK_INT entries 28 = 100 and 29 = 300 for engine 0: build 150 takes 28, then
	 * 29 needs more and yields 29 - 1 = 28. Build 300 meets both and returns 29. If 28 needed 200,
	 * build 150 would return 27.
	 */
	private int setMaxAPILevel(int engineID, int build) {
		if (mmsvData == null) {
			throw new IllegalStateException("MMSVManager is destroyed.");
		}
		
		if (maxAPILevels.get(engineID) != EMPTY) {
			return maxAPILevels.get(engineID);
		}
		
		int maxAPILevel = -231;
		Enumeration<String> apiLevels = getPropertySortedKeys(MAX_API_SECTION);
		if (apiLevels == null) {
			return maxAPILevel;
		}
		
		// The first API level requiring a newer build bounds the supported range
		while (apiLevels.hasMoreElements()) {
			String level = apiLevels.nextElement();
			int engineBuild = getBuildCounter(	mmsvData.get(MAX_API_SECTION).getProperty(level),
												engineID);
			if (engineBuild <= 0) {
				continue;
			}
			
			try {
				maxAPILevel = Integer.parseInt(level);
				if (engineBuild <= build) {
					continue;
				}
				else {
					maxAPILevel -= 1;
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
				maxAPILevel = -231;
			}
			
			break;
		}
		
		if (maxAPILevel > 0) {
			maxAPILevels.put(engineID, maxAPILevel);
		}
		
		return maxAPILevel;
	}
	
	/**
	 * Keeps only keys that parse as integers and sorts them numerically, so 9 precedes 21 where a
	 * string sort would reverse them. Returns null for a missing or empty section, and the callers
	 * turn that into -231.
	 */
	private Enumeration<String> getPropertySortedKeys(String section) {
		if (section == null) {
			return null;
		}
		
		Properties props = mmsvData.get(section);
		if (props == null || props.size() == 0) {
			return null;
		}
		
		Vector<String> vector = new Vector<String>();
		for (String key : props.stringPropertyNames()) {
			try {
				Integer.parseInt(key);
				vector.add(key);
			}
			catch (Throwable ignored) {}
		}
		
		Collections.sort(vector, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int left = Integer.parseInt(lhs);
				int right = Integer.parseInt(rhs);
				
				if (left < right) {
					return -1;
					
				}
				else if (left > right) {
					return 1;
				}
				else {
					return 0;
				}
				
			}
		});
		
		return vector.elements();
	}
	
	/**
	 * Picks the engineID-th comma-separated token. It returns -231 when there are too few tokens
	 * or the token is not an integer, and 0 when it is blank after trimming; for 100,,50, engine 1
	 * gets 0 and engine 2 gets 50.
	 */
	private int getBuildCounter(String textVal, int engineID) {
		String[] counters = textVal.split(ENGINE_TOKENIZER);
		
		if (counters.length <= engineID) {
			return -231;
		}
		
		int counter = -231;
		try {
			String realValue = counters[engineID].trim();
			if (realValue.length() == 0) {
				return 0;
			}
			
			counter = Integer.parseInt(realValue);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		return counter;
	}
	
	/**
	 * Checks only for exactly eight digits; whether they form a real date is left to isExpired.
	 */
	private boolean isValidExpDateFormat(String date) {
		if (date == null) {
			return false;
		}
		
		return Pattern.compile(EXPIRATION_DATE_REGEX).matcher(date).matches();
	}
	
	/**
	 * Returns false for a null context or permission. So share then reports -26, and deleteFile
	 * does too when the file exists.
	 */
	private boolean isPermissionGranted(Context context, String permission) {
		return ((context != null) && (permission != null) && (context.getPackageManager()
				.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED));
	}
	
	/**
	 * Compares the signed data of the shared copy with that of this instance's file, byte for
	 * byte. A missing copy, null signed data or any exception counts as not shared, which lets
	 * share overwrite the copy.
	 */
	private boolean isAlreadyShared() {
		try {
			File file = new File(MMSV_SHARED_PATH);
			if (file.exists() == false) {
				return false;
			}
			
			byte[] sharedSign = verifier.getSignedData(MMSV_SHARED_PATH);
			if (sharedSign == null) {
				return false;
			}
			
			byte[] savedSign = verifier.getSignedData(mmsvPath);
			if (Arrays.equals(savedSign, sharedSign) == true) {
				return true;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}
}
