package com.ralvarel.MicroFi;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/*
 * The launcher activity: shows the camera's live video
 */
public class ELCamActivity extends Activity
{
	// recordings go into this folder under the external storage
	public static String RecordVideoFolderName = "MicroFi";
	
	private VideoGLSurfaceView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		videoView = new VideoGLSurfaceView(this, null);
		setContentView(videoView);
		videoView.restartCameraVideo();
	}
	
	@Override
	protected void onDestroy()
	{
		videoView.destroyView();
		super.onDestroy();
	}
	
	public static class FileUtil
	{
		// makes the folder and its parents when missing
		public static void createFolder(String path)
		{
			new File(path).mkdirs();
		}
	}
}
