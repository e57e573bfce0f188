/*
 * Drives the launcher activity under Robolectric against the Camera program in stubs/camera, which
 * runs once per test run as a child process on port 7070 and takes commands through its standard
 * input. Each test builds a new activity, takes the VideoGLSurfaceView it shows as content, and
 * makes a GLRenderer from it. The test itself calls onDrawFrame to render. Status, frames and
 * audio come in asynchronously over the camera's link, so checks poll with waitFor. The camera's
 * temperature, light and press count carry over between tests, so tests look for changes rather
 * than starting values.
 */
package com.ralvarel.MicroFi;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/*
 * The app as its host starts it, against the camera stand-in (stubs/camera) on the link's default
 * address. The native link lives as long as the test run, so each test waits for what it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ELCamActivityTest
{
	/**
	 * Shared by every test and destroyed in stopCamera.
	 */
	static Process camera;
	static PrintStream cameraInput;
	/**
	 * The bytes the camera streams as 'A' packets, which the audio test compares against.
	 */
	static byte[] audio = new byte[10000];
	
	ActivityController<ELCamActivity> controller = Robolectric.buildActivity(ELCamActivity.class).setup();
	/**
	 * onCreate sets the view as the content view, so it is child 0 of android.R.id.content.
	 */
	VideoGLSurfaceView view = (VideoGLSurfaceView)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
	VideoGLSurfaceView.GLRenderer renderer = view.new GLRenderer();
	
	@BeforeClass
	public static void startCamera() throws Exception
	{
		// A fixed seed gives the same 10000 bytes on every run.
		new Random(1).nextBytes(audio);
		File audioFile = File.createTempFile("audio", ".raw");
		Files.write(audioFile.toPath(), audio);
		// Runs Camera.java as a single-file source program on the JVM running the tests, with the
		// port and the audio file path as its arguments.
		camera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/camera/Camera.java", "7070", audioFile.getPath())
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Autoflush sends each println at once, and Camera reads one line at a time.
		cameraInput = new PrintStream(camera.getOutputStream(), true);
	}
	
	@AfterClass
	public static void stopCamera()
	{
		camera.destroy();
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms and fails with "timed out" after 20 seconds. The assert runs only
		// while the condition is still false.
		for(long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}
	
	@Test
	public void start() throws Exception
	{
		cameraInput.println("temp 24.5");
		cameraInput.println("light on");
		// Camera sends the temperature times 10 as a short (24.5 becomes 245), so this waits until
		// the view reads back exactly 24.5.
		waitFor(() -> view.isConnected() && view.getTemperature() == 24.5 && view.isLightOn());
		System.out.println("connected " + view.isConnected() + ", temperature " + view.getTemperature() + ", light " + view.isLightOn());
		cameraInput.println("temp -3.5");
		cameraInput.println("light off");
		// Byte 2 of the status payload is the light byte, so waiting for 0 ensures "light off" has
		// arrived before isLightOn is checked. -3.5 travels as the signed short -35.
		waitFor(() -> view.getTemperature() == -3.5 && view.getCurrentPayLoad()[2] == 0);
		assertFalse(view.isLightOn());
		System.out.println("connected " + view.isConnected() + ", temperature " + view.getTemperature() + ", light " + view.isLightOn());
		view.reconnectSocket();
		// The link drops at once and is then expected to come back on its own.
		assertFalse(view.isConnected());
		waitFor(view::isConnected);
	}
	
	// pixels of the camera stand-in: alpha 255, red the frame's number, green x, blue y
	static int frameNumber(Bitmap snapshot, int x, int y)
	{
		int pixel = snapshot.getPixel(x, y);
		// The mask drops red and keeps alpha, green and blue. At (600, 400) that means green 600 &
		// 0xFF = 88 and blue 400 & 0xFF = 144. Red, the frame number, is returned.
		assertEquals(0xFF000000 | (x & 0xFF) << 8 | (y & 0xFF), pixel & 0xFF00FFFF);
		return pixel >> 16 & 0xFF;
	}
	
	@Test
	public void liveVideo() throws Exception
	{
		renderer.onSurfaceChanged(null, 800, 480);
		// Camera sends profile 3 as 640x480. Pixel (600, 400) becomes non-zero only once a frame
		// that wide is shown.
		view.setImageSourceProfile(3, 25);
		renderer.onDrawFrame(null);
		waitFor(() -> {
			renderer.onDrawFrame(null);
			return view.getSnapshot().getPixel(600, 400) != 0;
		});
		Bitmap snapshot = view.getSnapshot();
		assertEquals(640, snapshot.getWidth());
		assertEquals(480, snapshot.getHeight());
		// Matching frame numbers at opposite corners show the snapshot holds a single frame.
		assertEquals(frameNumber(snapshot, 0, 0), frameNumber(snapshot, 600, 400));
		assertTrue(view.getFPS() > 0);
		view.setImageSourceProfile(0, 25);
		renderer.onDrawFrame(null);
		assertEquals(320, view.getSnapshot().getWidth());
		assertEquals(240, view.getSnapshot().getHeight());
	}
	
	@Test
	public void snapshotButton() throws Exception
	{
		waitFor(view::isConnected);
		while(view.shouldDoSnapshot());
		cameraInput.println("snapshot");
		waitFor(view::shouldDoSnapshot);
		assertFalse(view.shouldDoSnapshot());
	}
	
	@Test
	public void audio() throws Exception
	{
		// The extra 4096 bytes let the last whole-chunk copy fit: 10000 bytes arrive as 4096 +
		// 4096 + 1808, and the third copy reaches byte 12288. Only the first 10000 bytes are
		// compared.
		byte[] read = new byte[audio.length + 4096];
		int length = 0;
		while(length < audio.length){
			waitFor(view::isAudioDataAvailable);
			System.arraycopy(view.getAudioData(), 0, read, length, 4096);
			length += 4096;
		}
		for(int i = 0; i < audio.length; i++)
			assertEquals(audio[i], read[i]);
	}
	
	@Test
	public void recordAndPlayBack() throws Exception
	{
		renderer.onDrawFrame(null);
		File folder = new File(Environment.getExternalStorageDirectory(), ELCamActivity.RecordVideoFolderName);
		waitFor(view::isConnected);
		view.startRecord();
		assertTrue(view.isRecording());
		Thread.sleep(500);
		view.stopRecord();
		assertFalse(view.isRecording());
		File[] recordings = folder.listFiles();
		assertEquals(1, recordings.length);
		
		view.setOffLinePlayBack(true);
		// Offline playback drops the camera link.
		assertFalse(view.isConnected());
		view.startPlayingRecordedFile(recordings[0].getPath());
		renderer.onDrawFrame(null);
		int frames = 0, shown = -1;
		while(view.isPlayingRecordVideoFile()){
			renderer.onDrawFrame(null);
			if(view.isPlayingRecordVideoFile()){
				int next = frameNumber(view.getSnapshot(), 5, 7);
				// Frame numbers are the red byte, so they wrap at 256. Each shown frame must be
				// one past the previous, and -1 means no frame yet.
				assertTrue(shown < 0 || next == (shown + 1 & 0xFF));
				shown = next;
				frames++;
			}
		}
		assertTrue(frames >= 2);
		view.setOffLinePlayBack(false);
		
		// A path that does not exist must leave playback off after the next frame.
		view.startPlayingRecordedFile(recordings[0].getPath() + ".missing");
		renderer.onDrawFrame(null);
		assertFalse(view.isPlayingRecordVideoFile());
	}
	
	@Test
	public void destroy() throws Exception
	{
		// A second activity destroyed before drawing any frame must not fail.
		Robolectric.buildActivity(ELCamActivity.class).setup().destroy();  // before any frame
		renderer.onDrawFrame(null);
		Bitmap snapshot = view.getSnapshot();
		controller.destroy();
		// Destroying the activity must recycle a snapshot taken from its view.
		assertTrue(snapshot.isRecycled());
	}
}
