/*
 * Wraps a native codec that the ffmpeg library, loaded once per class, sets up from a codec name,
 * frame size and buffer size. The constructor throws a RuntimeException when native init returns
 * false, and finalize releases the native resources.
 */
package com.ralvarel.MicroFi;

import java.nio.ByteBuffer;

public class VideoCodec {

	static int count = 0;
	/**
	 * Each instance takes the current static count and then increments it, so the first three
	 * instances get 0, 1 and 2.
	 */
	private final int uid = VideoCodec.count++;
	
	// load ffmpeg
	static
	{
		System.loadLibrary("ffmpeg"); 
	}
		

	/* Constructor */
	public VideoCodec(String codecName,int width,int height,int bufferSize)
	{
		if(!init(codecName,width,height,bufferSize))
		 throw new RuntimeException("could not initialize ffmpeg codec");
	}
	/* constructor ends */
	
	@Override
	protected void finalize()
	{
		freeResources();
	}
	
	/* native methods */
	
	// returns boolean
	private native boolean init(String codecName, int width, int height, int bufferSize);
	// returns nothing
	private native void freeResources();
	public native int decodeFrame(int size);
	public native ByteBuffer getRawFrameBuffer();
	public native ByteBuffer getDecodedFrameBuffer(int index);
	/* methods ends */
		
}
