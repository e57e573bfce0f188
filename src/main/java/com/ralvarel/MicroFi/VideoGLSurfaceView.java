/*
 * Shows video by passing display, recording, snapshot, audio and file playback work to native code
 * through a GLSurfaceView. The constructor starts native_start on its own thread and installs
 * GLRenderer. Reconfiguring methods call native_destroy under JNIControlLock and set
 * bShouldInitGL. The GL thread's next onDrawFrame then runs doInitJob instead of rendering. While
 * a reconfiguration holds bIsSettingImageSourceProfile true, onDrawFrame skips the frame rather
 * than waiting on the lock.
 */
package com.ralvarel.MicroFi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * The implemented openGL render for video playback
 */
public class VideoGLSurfaceView extends GLSurfaceView
{
	private GLRenderer renderer;
	/**
	 * The same array is filled and returned on every getCurrentPayLoad call, so a caller's copy is
	 * overwritten by the next call.
	 */
	private byte[] currentPayLoadBuffer = new byte[1024];
	private byte[] currentAudioBuffer = new byte[4096];  // maximum 4096 bytes for audio data
	/**
	 * doInitJob sizes this bitmap from the native image profile, recycling the old one on each
	 * re-init.
	 */
	private Bitmap currentSnapshotBitmap;
	private String playbackTargetFilePathname;
	
	// load the native lib at first
	static {
		System.loadLibrary("ffmpeg");
	}
	
	// private variables
	private boolean bShouldInitGL = false;
	/**
	 * Serialises native calls made from the UI thread with rendering and re-init on the GL thread.
	 */
	private Object JNIControlLock = new Object();
	private boolean bIsSettingImageSourceProfile = false;	// used to control video display control
	public boolean isNormalPlayBack = false;
	public boolean isOffLinePlayBack = false;
	
	private Activity theContextActivity;

		
	public VideoGLSurfaceView(Activity context, String filePathname) {
		super(context);
		theContextActivity = context;
		playbackTargetFilePathname = null;
		// native_start runs on a separate thread so the constructor returns without waiting for
		// it.
		new Thread(){
			@Override
			public void run(){
				native_start();
			}
		}.start();
        setRenderer(new GLRenderer());
	}

	
	public boolean isOffLinePlayBack() {
		return isOffLinePlayBack;
	}


	public void setOffLinePlayBack(boolean isOffLinePlayBack) {
		this.isOffLinePlayBack = isOffLinePlayBack;
		// In this mode GLSurfaceView draws only when a render is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		native_setIsOffLinePlayBack(isOffLinePlayBack);
	}
	
	public void destroyView()
	{
		// Holding the lock keeps native_destroy from running in the middle of a native render or
		// re-init.
		synchronized(JNIControlLock){
			native_destroy();  // close native video display related routines
		}
		// recycle bitmap, made by the first re-init
		if(currentSnapshotBitmap != null)
			currentSnapshotBitmap.recycle();
	}
	
	public boolean isConnected()
	{
		return native_isConnected();
	}
	public double getTemperature()
	{
		return native_getTemperature();
	}
	public boolean isLightOn()
	{
		return native_isLightOn();
	}
	public boolean shouldDoSnapshot()
	{
		return native_shouldDoSnapshot();
	}
	public byte[] getCurrentPayLoad()
	{
		native_getCurrentPayLoad(currentPayLoadBuffer);
		return currentPayLoadBuffer;
	}
	
	public boolean isAudioDataAvailable()
	{
		return native_isAudioDataAvailable();
	}
	
	public byte[] getAudioData()
	{
		native_getAudioData(currentAudioBuffer);
		return currentAudioBuffer;
	}
	
	public Bitmap getSnapshot()
	{			
		// The flag is set before taking the lock, so the GL thread skips frames while the native
		// side fills the bitmap.
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock){
			native_getSnapshot(currentSnapshotBitmap);
		}
		bIsSettingImageSourceProfile = false;
		return currentSnapshotBitmap;
	}
	
	public void setImageSourceProfile(int targetProfile, int targetFPS)
	{			
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock){
			native_destroy();  // close current active imageSourceProfile
			native_setImageSourceProfile(targetProfile, targetFPS);
			// Re-init is deferred to the GL thread, which runs doInitJob on its next frame.
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	public void restartCameraVideo()
	{			
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock){
			native_destroy();  // close current active imageSourceProfile
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	public boolean isRecording()
	{
		return native_isRecording();
	}
	
	public void startRecord()
	{
		// The record folder sits under external storage and is created before native recording
		// starts.
		String targetFolderPath = Environment.getExternalStorageDirectory() + "/" + ELCamActivity.RecordVideoFolderName;
		ELCamActivity.FileUtil.createFolder(targetFolderPath);
		native_startRecord(targetFolderPath);
	}
	
	public void stopRecord()
	{
		native_stopRecord();
	}
	
	public boolean isPlayingRecordVideoFile()
	{
		return native_isPlayingRecordVideoFile();
	}
	
	public int getFPS()
	{
		return native_getFPS();
	}
	
	public void startPlayingRecordedFile(String targetFilePathName)
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock){
			native_destroy();  // close current active imageSourceProfile
			// doInitJob passes this path to native_init on the next frame and then clears it.
			playbackTargetFilePathname = targetFilePathName;
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}	
		
	public void stopPlayingRecordedFile()
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock){
			native_destroy();  // close current active imageSourceProfile
			// With no path, the next native_init call receives null.
			playbackTargetFilePathname = null;
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	private void doInitJob()
	{
		boolean bTargetHighEndDevice = false;
		WindowManager mWinMgr = theContextActivity.getWindowManager();
		Display display = mWinMgr.getDefaultDisplay();
		int displayHeight = display.getHeight();
		int displayWidth = display.getWidth();
		// A 480x800 display counts as high-end because its height reaches 800, while a 480x320
		// display does not.
		if(displayHeight >= 800 || displayWidth >= 800) 
			bTargetHighEndDevice = true;
		
		native_init(playbackTargetFilePathname, bTargetHighEndDevice);
		// Clearing it after one use means later re-inits, such as restartCameraVideo, pass null
		// unless a new file is set.
		if(playbackTargetFilePathname != null){
			playbackTargetFilePathname = null;
		}
		// re-init snapshotBitmap
		if (currentSnapshotBitmap != null && currentSnapshotBitmap.isRecycled() == false) {
			currentSnapshotBitmap.recycle();
			currentSnapshotBitmap = null;
		}
		int nCurrentImageSourceProfile = native_getImageSourceProfile();
		// Profiles 3 and 1 get a 640x480 bitmap (640*480*4 = 1,228,800 bytes at ARGB_8888), and
		// every other profile gets 320x240.
		if(nCurrentImageSourceProfile == 3 || nCurrentImageSourceProfile == 1){ // VGA type
			currentSnapshotBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		} else { // QVGA type
			currentSnapshotBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true consumes every touch event without acting on it.
		return true;
	}
	
	public void reconnectSocket()
	{
		native_reconnectSocket();
	}
	
	public void setIsPlayingRecordVideoFileToFalse()
	{
		native_setIsPlayingRecordVideoFileToFalse();
	}

	/**
	 * Sets the viewport to the surface size and only clears the colour and depth buffers each
	 * frame.
	 */
	class ClearRenderer implements Renderer 
	{
		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
			
		}
		
		public void onSurfaceChanged(GL10 gl, int w, int h) 
		{
			gl.glViewport(0, 0, w, h);
		}
		
		public void onDrawFrame(GL10 gl) 
		{
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
	}

	/* call to native video player */
	
	native void native_init(String filePathName, boolean bIsHighEndDevice);
	native void native_destroy();
	
	native void native_start();
	native void native_gl_render();
	native void native_gl_resize(int width,int height);
	
	native boolean native_isConnected();
	native double native_getTemperature();
	native boolean native_isLightOn();
	
	native void native_getCurrentPayLoad(byte[] payloadBuffer);
	
	native boolean native_isAudioDataAvailable();
	native void native_getAudioData(byte[] audioBuffer);
	
	native boolean native_shouldDoSnapshot();
	native void native_getSnapshot(Bitmap originBitmap);
	
	native int native_getImageSourceProfile();
	native boolean native_setImageSourceProfile(int targetProfile, int targetFPS);
	
	native boolean native_isRecording();
	native void native_startRecord(String targetPath);
	native void native_stopRecord();
	native boolean native_isPlayingRecordVideoFile();
	native int native_getFPS();
	native void native_setIsOffLinePlayBack(boolean isOffLinePlayBack);
	native void native_reconnectSocket();
	native void native_setIsPlayingRecordVideoFileToFalse();
	
// ---------------------- INNER CLASS ---------------------
	class GLRenderer implements Renderer
	{

		@Override
		public void onDrawFrame(GL10 gl) {
			// A reconfiguration is under way, so this frame is dropped instead of blocking the GL
			// thread on the lock.
			if(!bIsSettingImageSourceProfile){
				synchronized(JNIControlLock){
					// The flag is reset after doInitJob, so init runs once per request, and that
					// frame shows no video.
					if(bShouldInitGL){
						doInitJob();
						bShouldInitGL = false;
					} else {
						native_gl_render();
					}
				}
			}
			
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Passes the new surface size to the native renderer each time the surface changes.
			native_gl_resize(width,height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			
		}
	}

}
