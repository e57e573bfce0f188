package com.ralvarel.MicroFi;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks a writable storage folder under /mnt. The chosen index and the last scan are static, so
 * every instance shares one selection.
 */
public class StorageDetector {
	
	// shared by all instances
	private static int currentUsingStorageIndex = -1;
	private static ArrayList<File>	lastAvailableResult;
	
	// constructor
	public StorageDetector()
	{
		
	}
	
	// get All Available External Storage folder into an arrayList
	public ArrayList<File> getAllAvailableExternalStorage()
	{
		File mountFolderPath = new File("/mnt");
		File[] list = mountFolderPath.listFiles();
		// a folder that can't be listed gives null, and scans as empty
		if(list == null)
			list = new File[0];
		ArrayList<File> arrayResult = new ArrayList<File>();
		for(File tmpFile : list)
		{
			// skip paths containing "."
			if(tmpFile.getPath().contains("."))
				continue;
			// Entries with zero free space are dropped, as are unwritable ones, so only usable
			// mounts are kept.
			if(getFreeSpaceWithPath(tmpFile.getPath()) == 0.0)
				continue;
			if(tmpFile.canWrite())
					arrayResult.add(tmpFile);
		}
		// An empty scan returns null rather than an empty list, and it also clears the cached
		// result.
		if(arrayResult.size() > 0){
			lastAvailableResult = arrayResult;
		} else{
			lastAvailableResult = null;
			arrayResult = null;
		}
		return arrayResult;
	}
	
	// return current using storage object, or null when there is none
	public File getCurrentUsingStorage()
	{
		if(currentUsingStorageIndex == -1){
			getAllAvailableExternalStorage();
			File defaultPath = Environment.getExternalStorageDirectory();
			// Paths under /storage/sdcard0 are mapped to /mnt/sdcard so the default can match an
			// entry of the /mnt scan by exact path.
			if(defaultPath.toString().contains("/storage/sdcard0")){
				defaultPath = new File("/mnt/sdcard");
			}
			// If the scan is empty or no scanned entry matches the default path, the index stays -1.
			for(int i = 0; lastAvailableResult != null && i < lastAvailableResult.size(); i++){
				File tmpPath = lastAvailableResult.get(i);
				if(defaultPath.getPath().equals(tmpPath.getPath())){
					currentUsingStorageIndex = i;
					break;
				}
			}
			
		} 
		return  (currentUsingStorageIndex == -1 || lastAvailableResult == null) ? null : lastAvailableResult.get(currentUsingStorageIndex);
	}
	
	// return current using index, initialize it if needed
	public int getCurrentUsingStorageIndex()
	{
		if(currentUsingStorageIndex == -1)
			getCurrentUsingStorage();
		return currentUsingStorageIndex;
	}
	
	public boolean setCurrentUsingStorageWithIndex(int targetIndex)
	{
		if(lastAvailableResult == null){
			getAllAvailableExternalStorage();
		}
		// An index only refers to a position in the most recent scan.
		if(lastAvailableResult != null && targetIndex < lastAvailableResult.size() && targetIndex >= 0){
			currentUsingStorageIndex = targetIndex;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean checkIfCurrentUsingStorageIsAvailable()
	{
		if(lastAvailableResult == null)
			getAllAvailableExternalStorage();
		
		File targetPath = getCurrentUsingStorage();
		return  (targetPath != null && targetPath.canWrite() && getFreeSpaceWithPath(targetPath.getPath()) > 0);
	}
	
	protected double getFreeSpaceWithPath(String targetPath)
	{
		File filePath = new File(targetPath);
	    StatFs stat = new StatFs(targetPath);
	    long availableBlocks = stat.getAvailableBlocks();
	    long blockSize = stat.getBlockSize();
	    // The multiplication is done in doubles so a large block count cannot overflow. For
	    // example, 1000 blocks of 4096 bytes give 4096000.0 bytes, which is logged as about 3.9
	    // MB.
	    double free_memory = (double) availableBlocks * (double) blockSize;
	    Log.i("StorageDetector", new StringBuilder("Free Space of ").append(targetPath).append(" is :")
	    		.append(String.valueOf(free_memory/1024.0/1024.0)).append("MB")
	    		.append(filePath.canWrite()?" Writtable":" x").toString());
	    return free_memory;
	}
	
}
