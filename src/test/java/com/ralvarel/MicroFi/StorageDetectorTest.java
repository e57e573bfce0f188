/*
 * Checks StorageDetector against folders it makes under /mnt, with ShadowStatFs supplying their
 * sizes and the external storage directory pointed at "second". A folder is expected among those
 * found only once it exists and has stats with free blocks. "full" never gets stats, and "dotted"
 * gets free blocks but is still not expected. The folders are deleted after each test.
 */
package com.ralvarel.MicroFi;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;

/*
 * Makes its own folders under /mnt and leaves the others there alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageDetectorTest
{
	File first = new File("/mnt/microfi-test-1"), second = new File("/mnt/microfi-test-2"),
			full = new File("/mnt/microfi-test-full"), dotted = new File("/mnt/microfi.test");
	
	@After
	public void removeFolders()
	{
		// delete removes only empty folders, which these stay.
		for(File folder : new File[] { first, second, full, dotted })
			folder.delete();
	}
	
	@Test
	public void findsAndChoosesStorage()
	{
		ShadowEnvironment.setExternalStorageDirectory(second.toPath());
		StorageDetector detector = new StorageDetector();
		// nothing usable under /mnt, then no usable folder is the default one
		assertNull(detector.getCurrentUsingStorage());
		// With nothing found, index 0 is refused too.
		assertFalse(detector.checkIfCurrentUsingStorageIsAvailable());
		assertFalse(detector.setCurrentUsingStorageWithIndex(0));
		for(File folder : new File[] { first, second, full, dotted })
			assertTrue(folder.mkdirs());
		for(File folder : new File[] { first, dotted })
			ShadowStatFs.registerStats(folder, 100, 50, 50);
		// "first" and "dotted" now have free space, but the default folder "second" has no stats
		// yet, so there is still no current storage.
		assertNull(detector.getCurrentUsingStorage());
		assertFalse(detector.checkIfCurrentUsingStorageIsAvailable());
		ShadowStatFs.registerStats(second, 100, 50, 50);
		assertTrue(detector.checkIfCurrentUsingStorageIsAvailable());
		
		ArrayList<File> found = detector.getAllAvailableExternalStorage();
		// Only "first" and "second": "full" has no stats and "dotted" is left out.
		assertEquals(2, found.size());
		assertTrue(found.contains(first) && found.contains(second));
		// The current storage defaults to the external storage directory, and its index matches
		// its place in the list.
		assertEquals(second, detector.getCurrentUsingStorage());
		assertEquals(found.indexOf(second), detector.getCurrentUsingStorageIndex());
		assertTrue(detector.checkIfCurrentUsingStorageIsAvailable());
		
		// With two entries, index 2 and index -1 are both out of range.
		assertFalse(detector.setCurrentUsingStorageWithIndex(2));
		assertFalse(detector.setCurrentUsingStorageWithIndex(-1));
		assertTrue(detector.setCurrentUsingStorageWithIndex(found.indexOf(first)));
		assertEquals(first, detector.getCurrentUsingStorage());
		// Zero free and available blocks makes the chosen folder unusable.
		ShadowStatFs.registerStats(first, 100, 0, 0);
		assertFalse(detector.checkIfCurrentUsingStorageIsAvailable());
		
		ShadowStatFs.registerStats(second, 100, 0, 0);
		// With no folder left usable, the result is null rather than an empty list, and the
		// current storage is cleared.
		assertNull(detector.getAllAvailableExternalStorage());
		assertNull(detector.getCurrentUsingStorage());
		assertFalse(detector.checkIfCurrentUsingStorageIsAvailable());
	}
}
