/*
 * Static file, asset and device helpers. Most of them catch their own exceptions and return false,
 * 0 or null, or simply print the error. Directory copy and move recurse through subdirectories.
 * The first-run flags live in a "config" preference file opened in multi-process mode.
 */
package com.gardetia.v5.sharpsz;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utility {
    /**
     * Set only by GetMetaData when the meta-data value is non-null, and null until then.
     */
    public static String mChannel;

	/**
	 * Creates the parent directories of the path, not the path itself. For "/a/b/c.txt" it creates
	 * /a/b. A path with no parent makes getParentFile return null, and the exception is caught.
	 */
	public static synchronized void makeDirs(String path_name) {
		try
        {
			File path_file = new File(path_name);
			File parentFile = path_file.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
        } catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * A directory is recreated at dst and each child is copied by the same name, recursively. A
	 * file is copied byte for byte, overwriting dst.
	 */
	public static synchronized void copyDir(File src, File dst)
	{
		try {
			if (src.isDirectory()) {
				if (!dst.exists()) {
					dst.mkdirs();
				}
				String[] files = src.list();
				for (String file : files) {
					File srcFile = new File(src, file);
					File dstFile = new File(dst, file);
					copyDir(srcFile, dstFile);
				}
			}
			else
			{
				Log.e("", dst.getPath());
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst);
					
				byte[] buf = new byte[1024];
				int readNum;
				while (true) {
					readNum = in.read(buf);
					if (readNum <= 0) break;
					out.write(buf, 0, readNum);
				}
				in.close();
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Files are moved by renaming. A source directory is deleted after its children are moved, but
	 * delete only works on an empty directory, so it stays if any rename failed.
	 */
	public static synchronized void moveDir(File src, File dst)
	{
		try {
			if (src.isDirectory()) {
				if (!dst.exists()) {
					dst.mkdirs();
				}
				String[] files = src.list();
				for (String file : files) {
					File srcFile = new File(src, file);
					File dstFile = new File(dst, file);
					moveDir(srcFile, dstFile);
				}
				src.delete();
			}
			else
			{
				src.renameTo(dst);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getDefaultSDPath(Context appCtx) {
		return appCtx.getFilesDir().getAbsolutePath();
	}

	/**
	 * Returns true until ClearFirstRun stores false for the same flag, and false if the
	 * preferences cannot be read.
	 */
	public static boolean GetFirstRun(Context context, String Flag) {
		try {
			SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
			return setting.getBoolean(Flag, true);
		} catch (Exception e) {
			return false;
		}
	}

	public static void ClearFirstRun(Context context, String Flag) {
		try {
			SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
			// commit writes synchronously, so a following GetFirstRun sees false.
			setting.edit().putBoolean(Flag, false).commit();
		} catch (Exception e) {
		}
	}

	public static void GetMetaData(Context context) {
		try {
			String name = "UMENG_CHANNEL";
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the app has no meta-data bundle, metaData is null and the exception is caught,
			// leaving mChannel unchanged.
			String channel_name = appInfo.metaData.getString(name);
			Log.e("", "GetMetaData "+ name + " = " + channel_name);
			if (channel_name!=null) {
				mChannel = channel_name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to target/filename, so every directory in filename must already exist under target;
	 * copyAssetsDir creates them before it recurses.
	 */
	public static boolean copyAssetData(Context context, String filename, String target) {
		try {
			Log.e("", "copyAssetData " + filename + " " + target);
			InputStream is = context.getAssets().open(filename);
			FileOutputStream os = new FileOutputStream(target + File.separator + filename);
			byte[] buf = new byte[10240];
			while (true) {
				int count = is.read(buf);
				if (count <= 0) break;
				os.write(buf, 0, count);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void copyAssetsDir(Context context, String dir, String target) {
		try {
			String[] files = context.getAssets().list(dir);
			for (String file:files) {
				// An empty dir means the assets root, whose entries are used as they are;
				// otherwise they are joined, e.g. dir "a" and file "b" give "a/b".
				String filename = dir;
				if (filename.isEmpty()) {
					filename = file;
				}
				else {
					filename += File.separator + file;
				}
				try {
					// Opening only succeeds for files; directories fall through to the catch
					InputStream is = context.getAssets().open(filename);
					is.close();
					Log.e("", "create assets file " + filename);
					copyAssetData(context, filename, target);
					
				} catch (Exception e) {
					// Recreates the asset directory under target before recursing into it.
					File f = new File(target + File.separator + filename);
					if (!f.exists() || !f.isDirectory()) {
						f.mkdirs();
					}
					Log.e("", "create assets dir " + filename);
					copyAssetsDir(context, filename, target);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Returns available bytes as free blocks times block size, e.g. 1000 blocks of 4096 bytes give
	 * 4,096,000. Returns 0 on error.
	 */
	public static long GetSpace(String path) {
		try {
			StatFs lStatFs = new StatFs(path);
			long lCount = lStatFs.getAvailableBlocks();
			long lSize = lStatFs.getBlockSize();
			long capacity = lCount * lSize;
			Log.e("TAG", "GetSpace size :" + path + "/" + capacity);
			return capacity;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns null when the running-process list is null or has no entry with that pid.
	 */
	public static String getProcessName(Context cxt, int pid) {  
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();  
        if (runningApps == null) {  
           return null;  
        }  
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {  
           if (procInfo.pid == pid) {  
             return procInfo.processName;  
           }  
        }  
        return null;  
    } 

	/**
	 * Returns free space in whole megabytes, using integer division, e.g. 2560 blocks of 4096
	 * bytes give 10485760 / 1024 / 1024 = 10. Returns 0 on error.
	 */
	public static long GetSDFreeSize(String SDCard) {  
		try {  
		    File path = new File(SDCard);  
		    StatFs sf = new StatFs(path.getPath());  
		    long blockSize = sf.getBlockSize();
		    long availCount = sf.getAvailableBlocks(); 
		    return availCount * blockSize / 1024 / 1024;
		} catch (Exception e) {
			e.printStackTrace();
		    return 0;
		}
	}
}
