/*
 * Collects device and process metrics and exposes them through static getters. initCpuMetrics
 * fills the static fields: CPU features from the ABI list and /proc/cpuinfo, frequencies from
 * cpufreq sysfs files, core count from the cpu directory entries, total and free memory from
 * /proc/meminfo, and free storage via StatFs. Until it runs, the getters return their initial
 * values, such as -1 or one core. Per-process memory comes from a Debug.MemoryInfo snapshot that
 * refreshMemoryInfoSnapshot replaces. CPU and resident-memory usage shell out to top and
 * /proc/<pid>/statm with a five-second cache, and the network getters query the current
 * GameActivity's system services on each call.
 */
package com.ea.fuel;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.ea.ironmonkey.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

public class DeviceMetrics
{
	// True when the CPU reports NEON or is an x86 / arm64 device.
	public static boolean isNeonSupported()
	{
		// The three flags are set only by gatherCpuFeatures, so this returns false until
		// initCpuMetrics has run.
		return isNeonAvailable || isX86 || isX64;
	}

	public static int getCPUFrequencyMinInKHz()
	{
		return minCpuFrequencyInKHz;
	}
	public static int getCPUFrequencyMaxInKHz()
	{
		return maxCpuFrequencyInKHz;
	}
	
	/**
	 * @return Size of system's free memory in KB.
	 */
	public static int getFreeMemoryInKB() { return freeMemoryInKB; }
	
	/**
	 * @return Size of system's total memory in KB.
	 */
	public static int getTotalMemoryInKB() { return totalMemoryInKB; }
	
	/**
	 * Asks ActivityManager for this process's memory info and stores the single result. The
	 * private, shared, PSS and used getters below read this snapshot and return 0 until it has
	 * been taken at least once.
	 */
	public static void refreshMemoryInfoSnapshot() {
		Context context = GameActivity.GetActivity();
		int pid = android.os.Process.myPid();
		int [] memPid = new int[] {pid};
		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		memoryInfoSnapshot = am.getProcessMemoryInfo(memPid)[0];        
	}
	
	public static int getTotalCleanPrivateMemoryInKB() {
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.getTotalPrivateClean();
	}
	public static int getTotalDirtyPrivateMemoryInKB() {
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.getTotalPrivateDirty();
	}
	
	
	public static int getTotalCleanSharedMemoryInKB() {
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.getTotalSharedClean();
	}
	public static int getTotalDirtySharedMemoryInKB() {
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.getTotalSharedDirty();
	}
	
	
	public static int getTotalPSSMemoryInKB() {
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.getTotalPss();
	}
	
	
	public static int getUsedMemoryInKB() {
		// Sums the native, Dalvik and other PSS fields of the snapshot; for example, 30000 + 20000
		// + 5000 gives 55000 KB.
		return memoryInfoSnapshot==null ? 0 : memoryInfoSnapshot.nativePss + memoryInfoSnapshot.dalvikPss + memoryInfoSnapshot.otherPss;
	}
	
	
	/**
	 * @return Available storage space in KB.
	 */
	public static long getTotalStorageSizeInKB()
	{
		return totalStorageSizeInKB;
	}
	
	public static float getCPUBogoMips() { return bogoMips; }
	
	public static int getNumCpuCores() { return numCores; }
	
	public static String getCpuArch() {
		// Built by getCPUInfo. On API 21 and later it holds each supported ABI followed by a
		// comma; otherwise it holds the single CPU_ABI. It is empty before initCpuMetrics.
		return supportedABIs;
	}
	
	public static String getCpuChipset() {
		return Build.BOARD;
	}
	
	private static final long TOP_CACHE_INTERVAL= 5000;
	private static long topLastRun = 0;
	private static String [] topCachedData = null;
	/**
	 * Runs top once for this process and returns its data row split on whitespace. Within
	 * TOP_CACHE_INTERVAL ms of the last attempt it returns the cached row instead. A failed or
	 * mismatched read also returns the previous row, which is null until one read succeeds.
	 */
	private static String [] getAppTopOutput() {
		long curTime = System.currentTimeMillis();
		if (curTime - topLastRun <= TOP_CACHE_INTERVAL) {
			return topCachedData;
		}
		else {
			// The timestamp is recorded before the command runs, so a failing call is also not
			// retried for five seconds.
			topLastRun = curTime;
			try {
				int pid = android.os.Process.myPid();
				Process process = Runtime.getRuntime().exec("top -n 1 -p "+pid);
		        
		        BufferedReader reader = 
		                new BufferedReader(new InputStreamReader(process.getInputStream()));
		        
		        // skip the header lines of top's output
		        String line;
		        line = reader.readLine();
		        line = reader.readLine();
		        line = reader.readLine();
		        line = reader.readLine();
		        line = reader.readLine();
		        
		        // The sixth line is taken as the process row. It is accepted only when its first
		        // column equals this pid, so a different header layout yields the cached row
		        // instead.
		        line = reader.readLine();
		        reader.close();
		        process.destroy();
		        
		        String[] columns = line.trim().split("\\s+"); 
				if (columns[0].equals(pid+"")) {
					topCachedData = columns;
					return columns;
				} 
				
			}catch (Throwable e) {
				e.printStackTrace();
				
			}
			return topCachedData;
		}
	}
	
	public static float getAppCpuUsage() {
		String [] data = getAppTopOutput();
		if (data != null) {
			// The ninth column (index 8) is read as the CPU percentage and divided by the core
			// count, so 50 on 4 cores gives 12.5. The result is -1 when no top row has ever been
			// read.
			return Float.parseFloat(data[8])/numCores;
		}
		else {
			return -1;
		}
	}
	
	private static final long MEM_CACHE_INTERVAL= 5000;
	private static long memLastRun = 0;
	private static int memCachedData = 0;
	/**
	 * Returns resident memory in KB from /proc/<pid>/statm, cached for MEM_CACHE_INTERVAL ms. A
	 * failure returns -1 but keeps the old cached value, which starts at 0, for later calls within
	 * the interval.
	 */
	public static int getAppMemoryUsage() {
		long curTime = System.currentTimeMillis();
		if (curTime - memLastRun <= MEM_CACHE_INTERVAL) {
			return memCachedData;
		}
		else {
			memLastRun = curTime;			
			try {
				int pid = android.os.Process.myPid();
		        // The second whitespace-separated field is the resident page count, so 12000 pages
		        // give 48000 KB.
		        String results = readSystemFile("/proc/"+pid+"/statm");
		        // resident pages times 4 KB per page
		        int mem = (Integer.parseInt(results.trim().split("\\s+")[1]) * 4);
		        memCachedData = mem;
		        
				return memCachedData;
			}catch (Throwable t) {
				t.printStackTrace();
				return -1;
			}
			
		}
	}

	/**
	 * Must run before the CPU, memory and storage getters return real values. The speed, core,
	 * memory and storage steps swallow their own exceptions and leave the field defaults in place.
	 */
	public static void initCpuMetrics() {
		gatherCpuFeatures();
		gatherCpuSpeed();
		gatherCpuCores();
		
		gatherMemoryMetrics();
		
		gatherStorageMetrics();
	}

	/**
	 * Throws unless initCpuMetrics has detected NEON, x86 or arm64, so it must be called after
	 * that initialisation.
	 */
	public static String getModuleName() {

		if(!isNeonSupported()) {
			throw new RuntimeException("getModuleName(): non-neon is not supported");
		}
		
		return "madden";
	}
	
	private final static String CPU_INFO_FILE = "/proc/cpuinfo";
	private static boolean isNeonAvailable = false;
	private static boolean isX86 = false;
	private static boolean isX64 = false;
	private static int minCpuFrequencyInKHz = -1;
	private static int maxCpuFrequencyInKHz = -1;
	private static int freeMemoryInKB = -1;
	private static int totalMemoryInKB = -1;
	private static long totalStorageSizeInKB = -1;
	private static int numCores = 1;
	private static float bogoMips = -1;
	private static Debug.MemoryInfo memoryInfoSnapshot = null;
	private static String supportedABIs = "";
	
	/**
	 * Concatenates the ABI list and the full text of /proc/cpuinfo into one string for substring
	 * checks. As a side effect it appends the ABIs to supportedABIs rather than resetting that
	 * field. A missing or unreadable cpuinfo leaves only the ABI lines.
	 */
	private static String getCPUInfo() {
		StringBuffer sb = new StringBuffer();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (String abi : Build.SUPPORTED_ABIS) {
				sb.append(abi).append("\n");
				supportedABIs += abi;
				supportedABIs += ",";
			}
		}else {
			sb.append(Build.CPU_ABI).append("\n");
			supportedABIs += Build.CPU_ABI;
		}
		
		if (new File(CPU_INFO_FILE).exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						new File(CPU_INFO_FILE)));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					sb.append(aLine + "\n");
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * These are plain substring tests on the combined text. An arm64-v8a ABI entry sets isX64, an
	 * x86 or x86_64 entry sets isX86, and a neon feature flag in cpuinfo sets isNeonAvailable.
	 */
	private static void gatherCpuFeatures() {
		String input = getCPUInfo();
		isNeonAvailable = input.contains("neon");
		isX86 = input.contains("x86");
		isX64 = input.contains("arm64");
	}

	// -----------------------------------------------------------------------------------
	//                --------  CPU Metrics  (helpers)  --------
	// -----------------------------------------------------------------------------------
	private final static String MIN_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
	private final static String MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	
	/**
	 * All three reads share one try block, so if the minimum frequency read fails, the maximum and
	 * BogoMIPS are not read either and keep -1.
	 */
	private static void gatherCpuSpeed() {
		try {
			minCpuFrequencyInKHz = readSystemFileAsInt(MIN_FREQUENCY_FILE);
			maxCpuFrequencyInKHz = readSystemFileAsInt(MAX_FREQUENCY_FILE);
			bogoMips = gatherCPUBogoMips();
		} catch (Exception ex) {
		}
	}
	
	private static void gatherCpuCores() {
		try {
			File cpuDir = new File("/sys/devices/system/cpu/");
			
			class CpuFilter implements FileFilter
			{
				public boolean accept(File pathname)
				{
					//Check if filename is "cpu", followed by one or more digits
			        if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
			            return true;
			        }
					return false;
				}
			}
			
			// Counts the entries named cpu followed by digits, so cpu0 to cpu7 give 8. If the
			// directory cannot be listed, the resulting exception is swallowed and numCores stays
			// 1.
			File[] files = cpuDir.listFiles(new CpuFilter());
			numCores = files.length;
		} catch (Exception ex) {
		}
	}
	
	
	/**
	 * Reads the file by running cat and collecting its output, and wraps any failure in a plain
	 * Exception.
	 */
	private static String readSystemFile(String pSystemFile) throws Exception {
		try {
			ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", pSystemFile);
			Process process = cmd.start();
			try (InputStream in = process.getInputStream()) {
				return readFully(in);
			} finally {
				process.destroy();
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Integer.parseInt rejects surrounding whitespace, but readFully drops line breaks, so a
	 * single-line value such as 1800000 parses.
	 */
	private static int readSystemFileAsInt(String pSystemFile) throws Exception {
		try {
			String content = readSystemFile(pSystemFile);
			return Integer.parseInt(content);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * Joins lines without separators, so multi-line output runs together into one line.
	 */
	public static final String readFully(InputStream pInputStream) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    Scanner sc = new Scanner(pInputStream);
	    while (sc.hasNextLine()) {
	        sb.append(sc.nextLine());
	    }
	    return sb.toString();
	}
	
	
	// BogoMIPS is not gathered; always reports -1
	private static float gatherCPUBogoMips() {
		return -1;
	}

	// -----------------------------------------------------------------------------------
	//                --------  MEMORY Metrics  --------
	// -----------------------------------------------------------------------------------
	private final static String MEM_INFO_FILE = "/proc/meminfo";
	/**
	 * Each pattern requires the kB unit (none for BogoMIPS) and the trailing newline, and captures
	 * the number as group 1.
	 */
	private final static String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
	private final static String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
	private final static String BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n";

	/**
	 * Runs cat on the file and searches only the first pHorizon characters of its output for the
	 * pattern. It returns the match, or throws when the pattern is absent within that horizon.
	 */
	private static MatchResult matchSystemFile(String pSystemFile, String pPattern, int pHorizon)
			throws Exception
	{
		boolean matchFound = true;
		InputStream in;
		try {
			ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", pSystemFile);
			Process process = cmd.start();
			in = process.getInputStream();
			try (Scanner scanner = new Scanner(in)) {

				if (scanner.findWithinHorizon(pPattern, pHorizon) == null) {
					matchFound = false;
				}
				if (!matchFound) {
					throw new Exception();
				}
				return scanner.match();
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	private static void gatherMemoryMetrics() {
		try {
			MatchResult match = null;

			// A missing MemTotal line throws and skips the MemFree lookup too, leaving both values
			// at -1.
			match = matchSystemFile(MEM_INFO_FILE, MEMTOTAL_PATTERN, 1000);
			if (match.groupCount() > 0) {
				totalMemoryInKB = Integer.parseInt(match.group(1));
			}
			match = matchSystemFile(MEM_INFO_FILE, MEMFREE_PATTERN, 1000);
			if (match.groupCount() > 0) {
				freeMemoryInKB = Integer.parseInt(match.group(1));
			}

		} catch (Exception e)
		{
		}
	}
	
	
	
	/**
	 * Estimates the available storage space in KB as the larger of the free
	 * space on external storage and on the data directory.
	 */
	private static void gatherStorageMetrics()
	{
		long storageExt = 0;
		long storageInt = 0;
		
		try {
			StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Dividing the block count by 1024 before multiplying by the block size yields KB. For
			// example, 2,000,000 free blocks of 4096 bytes give 1953 * 4096 = 7,999,488 KB.
			storageExt = ((external.getFreeBlocks() / 1024L) * external.getBlockSize());
		}
		catch(Exception e) {   
		}
		
		try {
			StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
			storageInt = ((internal.getFreeBlocks() / 1024L) * internal.getBlockSize());
		}
		catch(Exception e) {   
		}
		
		// A failing StatFs leaves its value at 0, so the other location decides the result; if
		// both fail, the result is 0.
		totalStorageSizeInKB = Math.max(storageExt, storageInt);
	}

    // -----------------------------------------------------------------------------------
    //                --------  NETWORK Metrics  --------
    // -----------------------------------------------------------------------------------
    public static String getNetworkCarrierName()
    {
    	// Needs a live GameActivity; the operator name is returned as the TelephonyManager reports
    	// it, with no check for null or empty.
    	Context context = GameActivity.GetActivity();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		
		return carrierName;
    }
    
    public static String getNetworkConnectionType()
    {
        String networkConnectionType;
        Context context = GameActivity.GetActivity();

        NetworkInfo wifi = ((ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi takes precedence, and any other connection, or a device without Wi-Fi, reports
        // "Unknown".
        if (wifi != null && wifi.isConnected()) {
            networkConnectionType = "WiFi";
        }
        else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                default:
                    networkConnectionType = "Unknown";
            }
        }
        return networkConnectionType;
    }
}
