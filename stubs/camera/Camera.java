/*
 * Stand-in for the WiFi camera, a device: plays the camera on 127.0.0.1 for the app's native
 * link (stubs/ffmpeg/player.c). Run: java stubs/camera/Camera.java PORT [AUDIO_FILE]
 *
 * Packets, both ways: a type byte, a 4-byte big-endian length, then that many bytes.
 * Camera to app, every 1000/fps ms (10 fps until asked), for as long as the link lasts:
 *   'S' status, 1024 bytes: 0-1 temperature x10 (signed), 2 light (1 on), 3 profile in force,
 *       4-7 presses of the snapshot button so far, the rest 0.
 *   'V' video frame: width and height (4 bytes each), then width*height ARGB pixels of 4 bytes,
 *       row by row: alpha 255, red the frame's number, green x, blue y (their low bytes);
 *       640x480 for profiles 1 and 3, else 320x240.
 *   'A' audio: AUDIO_FILE in chunks of at most 4096 bytes, all after the first frame of a link.
 * App to camera:
 *   'P' profile and frames per second (4 bytes each), followed from the next packet on.
 * Its standard input changes its state, a line at a time: "temp 24.5", "light on", "light off",
 * "snapshot" (one press of the button). It ends with its standard input.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.Arrays;

public class Camera
{
	static volatile double temperature = 20;
	static volatile boolean light;
	static volatile int presses, profile, fps = 10;
	
	public static void main(String[] args) throws Exception
	{
		byte[] audio = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : new byte[0];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		new Thread(Camera::readCommands).start();
		int frame = 0;
		while(true){
			try(Socket link = server.accept()){
				DataInputStream in = new DataInputStream(link.getInputStream());
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
				new Thread(() -> readRequests(in)).start();
				for(int sent = 0; ; frame++){
					int width = profile == 1 || profile == 3 ? 640 : 320, height = width * 3 / 4;
					ByteBuffer status = ByteBuffer.allocate(1024);
					status.putShort((short)Math.round(temperature * 10)).put((byte)(light ? 1 : 0)).put((byte)profile).putInt(presses);
					send(out, 'S', status.array());
					ByteBuffer video = ByteBuffer.allocate(8 + width * height * 4).putInt(width).putInt(height);
					for(int y = 0; y < height; y++)
						for(int x = 0; x < width; x++)
							video.putInt(0xFF000000 | (frame & 0xFF) << 16 | (x & 0xFF) << 8 | (y & 0xFF));
					send(out, 'V', video.array());
					for(; sent < audio.length; sent += 4096)
						send(out, 'A', Arrays.copyOfRange(audio, sent, Math.min(sent + 4096, audio.length)));
					out.flush();
					Thread.sleep(1000 / Math.max(fps, 1));
				}
			} catch(IOException e){
				// the link dropped: wait for the next one
			}
		}
	}
	
	static void send(DataOutputStream out, char type, byte[] data) throws IOException
	{
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
	}
	
	static void readRequests(DataInputStream in)
	{
		try{
			while(true){
				int type = in.readByte(), length = in.readInt();
				if(type == 'P'){
					profile = in.readInt();
					fps = in.readInt();
				} else
					in.skipBytes(length);
			}
		} catch(IOException e){
			// the link dropped
		}
	}
	
	static void readCommands()
	{
		try(BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))){
			for(String line; (line = lines.readLine()) != null; ){
				String[] word = line.trim().split("\\s+");
				if(word[0].equals("temp"))
					temperature = Double.parseDouble(word[1]);
				else if(word[0].equals("light"))
					light = word[1].equals("on");
				else if(word[0].equals("snapshot"))
					presses++;
			}
		} catch(IOException e){
		}
		System.exit(0);
	}
}
