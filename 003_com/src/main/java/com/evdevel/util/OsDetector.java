/*
 * Answers questions about the running OS and Java version from system properties, reading each
 * property on first use and caching it in a static field. detectOsType classifies the OS once and
 * also stores the parsed numeric os.version that isWindowsVersionAtMost compares against. No
 * synchronization guards these caches.
 */
package com.evdevel.util;

public class OsDetector {

	private static final int UNKNOWN_OS = -1;
	private static final int WINDOWS_XP = 0;
	private static final int MAC = 1;
	private static final int LINUX = 2;
	private static final int WINDOWS_VISTA = 3;
	
	public static final String UNKNOWN_VALUE = "Unknown";

	/**
	 * UNKNOWN_OS means "not yet detected". detectOsType never returns it, so once detection has
	 * finished it is not repeated.
	 */
	private static int osType = UNKNOWN_OS;
	private static String osVersion = UNKNOWN_VALUE;
	private static String osName = UNKNOWN_VALUE;
	private static String osArch = UNKNOWN_VALUE;
	private static String javaVersion = UNKNOWN_VALUE;
	private static float osVersionNumber = 0;
	private static float javaSpecVersion = -1;
	
	private OsDetector() {
	}

	public static boolean isWindows() {
		if (osType ==  UNKNOWN_OS) {
			osType = detectOsType();
		}
		// Windows covers both the XP and the Vista classifications.
		return osType == WINDOWS_XP || isVista();
	}

	public static boolean isMac() {
		if (osType ==  UNKNOWN_OS) {
			osType = detectOsType();
		}
		return osType == MAC;
	}

	public static boolean isLinux() {
		if (osType ==  UNKNOWN_OS) {
			osType = detectOsType();
		}
		return osType == LINUX;
	}
	
	public static boolean isVista() {
		if (osType ==  UNKNOWN_OS) {
			osType = detectOsType();
		}
		return osType == WINDOWS_VISTA;
	}
	
	/**
	 * This methods returns the <b>os.version</b> property
	 */
	public static String getOsVersion() {
		// A property whose value is literally "Unknown" matches the sentinel, so it is read again
		// on every call.
		if (osVersion.equals(UNKNOWN_VALUE)) {
			osVersion = System.getProperty("os.version");
		}
		return osVersion;
	}
	
	/**
	 * This method returns the <b>os.name</b> property
	 */
	public static String getOsName() {
		if (osName.equals(UNKNOWN_VALUE)) {
			osName = System.getProperty("os.name");
		}
		return osName;
	}
	
	/**
	 * This method returns the <b>os.arch</b> property
	 */
	public static String getOsArch() {
		if (osArch.equals(UNKNOWN_VALUE)) {
			osArch = System.getProperty("os.arch");
		}
		return osArch;
	}

	/**
	 * This method returns the <b>java.version</b> property
	 */
	public static String getJavaVersion() {
		if (javaVersion.equals(UNKNOWN_VALUE)) {
			javaVersion = System.getProperty("java.version");
		}
		return javaVersion;
	}
		
	/**
	 * Detects the OS type and stores the numeric OS version.
	 * 
	 * @return The current OS type.
	 */
	private static int detectOsType() {
		osVersionNumber = parseOsVersion();
		String upperName = System.getProperty("os.name").toUpperCase();
		if (upperName.startsWith("WIN")) {
			// isWindowsVersionAtMost(6) is true when os.version parses to 6 or more. For example,
			// "6.1" gives WINDOWS_VISTA and "5.1" gives WINDOWS_XP.
			if (isWindowsVersionAtMost(6)) {
				return WINDOWS_VISTA;
			}
			return WINDOWS_XP;
		} else if (upperName.startsWith("MAC OS")) {
			return MAC;
		} else if (upperName.startsWith("LINUX")) {
			return LINUX;
		} else {
			// Any name that does not start with WIN, MAC OS or LINUX is classified as WINDOWS_XP,
			// so isWindows returns true for it.
			return WINDOWS_XP;
		}
	}
	
	private static float parseOsVersion() {
		String osVersion = System.getProperty("os.version");
		float result = 0f;
		try {
			// Only a number such as "6.1" parses. A value like "10.15.7" throws and yields 0,
			// which callers treat as unparsed.
			result = Float.parseFloat(osVersion);			
		} catch (Exception e) {
			result=0f;
		}
		return result;
	}
	
	private static void loadJavaSpecVersion() {
		String javaSpecVersion = System.getProperty("java.specification.version");
			
		try {
			OsDetector.javaSpecVersion = Float.parseFloat(javaSpecVersion);
		} catch (Exception e) {
			// For example, "1.8" parses to 1.8 and "11" to 11.0. A value that cannot be parsed is
			// taken as 1.5.
			OsDetector.javaSpecVersion = 1.5f; // default to 1.5
		}			
	}
	
	public static boolean isJava15() {
		if (OsDetector.javaSpecVersion == -1) {
			loadJavaSpecVersion();
		}
		// An exact float match. It holds when the property is "1.5", because both sides are the
		// same float conversion of 1.5.
		return OsDetector.javaSpecVersion == 1.5f;	
	}
	
	public static boolean isJava16OrLater() {
		if (OsDetector.javaSpecVersion == -1) {
			loadJavaSpecVersion();
		}		
		return OsDetector.javaSpecVersion >= 1.6f;	
	}

	public static boolean isWindowsVersionAtMost(float version) { 
		// 0 doubles as "not parsed", so an OS version that parses to 0 is read again on each call.
		if (osVersionNumber == 0) {
			osVersionNumber = parseOsVersion();
		}
		return version <= osVersionNumber;		
	}

	public static boolean isJavaSpecAtLeast(float version) {
		if (OsDetector.javaSpecVersion == -1) {
			loadJavaSpecVersion();
		}
		return javaSpecVersion >= version;
	}

}
