/*
 * Checks that VideoCodec decodes a 64x48 MJPEG frame into a luma plane, rejects a truncated frame,
 * and throws for an unknown codec name.
 */
package com.ralvarel.MicroFi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoCodecTest
{
	@Test
	public void decodesAJpegFrame() throws Exception
	{
		// black on the left half, white on the right
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(32, 0, 32, 48);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		
		VideoCodec codec = new VideoCodec("mjpeg", 64, 48, 65536);
		codec.getRawFrameBuffer().put(jpeg.toByteArray());
		// The whole JPEG is put in the raw buffer, and decodeFrame receives its byte count.
		assertEquals(1, codec.decodeFrame(jpeg.size()));
		ByteBuffer luma = codec.getDecodedFrameBuffer(0);
		// The row stride is the plane's capacity over 48 rows and may exceed 64.
		int lineSize = luma.capacity() / 48;
		assertTrue(lineSize >= 64);
		// Row 20 is sampled at x 8 (black half) and x 56 (white half), with margins for JPEG
		// error.
		assertTrue((luma.get(20 * lineSize + 8) & 0xFF) < 30);
		assertTrue((luma.get(20 * lineSize + 56) & 0xFF) > 225);
		// Ten bytes of a frame must give a negative result.
		assertTrue(codec.decodeFrame(10) < 0);
	}
	
	@Test(expected = RuntimeException.class)
	public void unknownCodecThrows()
	{
		new VideoCodec("no-such-codec", 64, 48, 1024);
	}
}
