package com.gartedor.start.util;

import com.gartedor.start.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Class provides static methods for parsing JVM version number from JVM properties or "release" file
 */
public class VersionUtil
{
	private static final String JVM_VERSION_PROPERTY = "java.version";
	private static final String[] JVM_DATAMODEL_PROPERTIES = new String[] {"sun.arch.data.model", "com.ibm.vm.bitmode", "os.arch" };
	private static final String JRE_RELEASE_VERSION = "JAVA_VERSION";
	private static final String JRE_RELEASE_DATAMODEL = "OS_ARCH";

public static long getJreReleaseVersion()
{
String lReleaseValue = System.getProperty(JVM_VERSION_PROPERTY);
// -1 means unknown, while 0 from the parser means unparseable.
if (lReleaseValue == null)
	return -1;
return parseJavaVersion(lReleaseValue);
}

public static long getDownloadedJreReleaseVersion(File pJrePath)
{
String lReleaseValue = readDownloadedJreReleaeProperty(pJrePath, JRE_RELEASE_VERSION);
if (lReleaseValue == null)
	return -1;
return parseJavaVersion(lReleaseValue);
}

public static int getJreDataModel()
{
for (String lProperty: JVM_DATAMODEL_PROPERTIES)
	{
	String lValue = System.getProperty(lProperty);
	if (lValue != null)
		{
		// Only the first property present decides, and any value without "64" counts as 32.
		int lModel = lValue.contains("64") ? 64 : 32;
		return lModel;
		}
	}
return -1;
}

public static int getDownloadedJreDataModel(File pJrePath)
{
String lReleaseValue = readDownloadedJreReleaeProperty(pJrePath, JRE_RELEASE_DATAMODEL);
if (lReleaseValue == null)
	return -1;
int lModel = lReleaseValue.contains("64") ? 64 : 32;
return lModel;
}

public static long parseJavaVersion(String pVersionString)
{
return parseJavaVersion(pVersionString, false);
}

public static long parseJavaVersion(String pVersionString, boolean pSetMaxRevision)
{
if (pVersionString == null)
	return -1;
long lVersion = 0;
int val1 = 0;
int val2 = 0;
int val3 = 0;
int val4 = 0;
// Underscores become dots so the 1.N update number lands in the fourth part.
String[] arr = pVersionString.replace('_', '.').split("\\.");
if (arr.length >= 1)
	try
	{
	val1 = Integer.parseInt(arr[0]);
	}
	catch (NumberFormatException e)
		{
		//do nothing, values stays 0
		}
if (arr.length >= 2)
	try
	{
	val2 = Integer.parseInt(arr[1]);
	}
	catch (NumberFormatException e)
		{
		//do nothing, values stays 0
		}
if (arr.length >= 3)
	try
	{
	val3 = Integer.parseInt(arr[2]);
	}
	catch (NumberFormatException e)
		{
		//do nothing, values stays 0
		}
if (arr.length >= 4)
	try
	{
	val4 = Integer.parseInt(arr[3]);
	}
	catch (NumberFormatException e)
		{
		//do nothing, values stays 0
		}
// Encodes the version as major*100000 + minor*1000 + revision, so "1.8.0_292" gives 800292 and
// "11.0.2" gives 1100002. A revision of 1000 or more spills into the minor digits. A leading
// number from 2 to 8, or one that fails to parse, leaves the result at 0.
if (val1 == 1) //java 1.N scheme
	lVersion = val2 * 100000L + val3 * 1000L + (pSetMaxRevision ? 999 : val4);
else if (val1 > 8)
	lVersion = val1 * 100000L + val2 * 1000L + (pSetMaxRevision ? 999 : val3);
return lVersion;
}

private static String readDownloadedJreReleaeProperty(File pJrePath, String pProperty)
{
File lReleasefile = new File(pJrePath, "release");
if(!lReleasefile.exists())
	{
	Log.log.warning("Unpacked JVM 'release' file missing :" + lReleasefile);
	return null;
	}
try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lReleasefile), StandardCharsets.UTF_8)))
{
String lProperty = pProperty + "=";
String lVersionstr = null;
String line;
while ((line=in.readLine()) != null)
	{
	if (line.startsWith(lProperty))
		{
		// Quotes become spaces and are trimmed, so JAVA_VERSION="17.0.1" yields 17.0.1. Only the
		// first matching line is used.
		lVersionstr = line.substring(lProperty.length()).replace('"', ' ').trim();
		break;
		}
	}
if (lVersionstr == null)
	{
	Log.log.warning("No " + pProperty + " line in 'release' file", "file", lReleasefile);
	return null;
	}
return lVersionstr;
}
catch (Exception e)
	{
	Log.log.warning("Failed to read version from 'release' file", "file", lReleasefile, e);
	return null;
	}
}
}
