/*
 * Renders a recording into an H.264 video: each frame is drawn to an off-screen image, saved as a
 * numbered PNG in a _tmp directory, and the sequence is handed to the external ffmpeg program.
 * convert runs the whole pipeline in order. It checks the input file, asks ffmpeg for its encoder
 * list, prepares _tmp, then steps the Recording forward one player frame at a time while savePng
 * writes each image. It then runs the encoder, and deleteFrames removes the PNGs and the
 * directory. Every failure prints a message through Console and returns early instead of throwing.
 */
package player;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

import zentarix.Console;

public class Converter {
	
	/**
	 * Paths are used as given; scale multiplies the recording's frame size to give the pixel size
	 * of the exported frames.
	 */
	private String      inputFile, outputFile;
	private float       scale;
	private Recording   recording;
	
	public Converter(String inputFile, String outputFile, float scale) {
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.scale = scale;
	}
	
	public void convert() {
		File fileIn = new File(inputFile);
		if (!fileIn.exists() || !fileIn.canRead()) {
			Console.println("[Converter] Cannot open file " + inputFile);
			return;	
		}
		// Becomes true once any line of the encoder list mentions H.264; the remaining output is
		// still read to the end before waitFor.
		boolean codecSupport = false;	
		Console.print("[Converter] Verifying FFmpeg package...");
		try  {
			ProcessBuilder processBuilder = new ProcessBuilder("ffmpeg", "-encoders");			
			// Redirect error stream to output stream.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            String line;
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null) {
        		if (!codecSupport) 
        			if (line.contains("H.264")) codecSupport = true;
            }
            reader.close();
            process.waitFor();
        }
		catch (Exception ex) {
    		Console.println("FAILED");
    		Console.println("[Converter] FFmpeg package is needed to run conversion. Make sure "
    				+ "the executable 'ffmpeg' is in your path.");
    		return;
    	}
		Console.println("OK");
    	if (!codecSupport) {
    		Console.println("[Converter] Error: Support for codec H.264 not found.");
    		return;
    	}
		
		// Frames go to a relative _tmp directory; a plain file with that name is deleted first so
		// that mkdir can create the directory.
		File tmpDir = new File("_tmp");
		if (tmpDir.exists() && !tmpDir.isDirectory()) {
			if (!tmpDir.delete()){
				Console.println("[Converter] Unable to write to disk.");
				return;
			}
		}
		// mkdir also returns false when _tmp already exists as a directory, so its result is not
		// checked here; a directory that could not be made shows up as a failing savePng.
		tmpDir.mkdir();
		
		try {
			recording = new Recording(fileIn);
		} 
		catch (IOException e) {
			Console.println("[Converter] Error reading file " + inputFile);
			return;
		}
		DrawingDevice drawingDevice = new DrawingDevice(recording.getFrameWidth(), 
				recording.getFrameHeight(), scale);
		int duration = recording.getDuration();
		Console.print("[Converter] Setting up frames.");
		int time = 0;
		int imgIdx = 0;
		while (!recording.isFinished()) {
			// Prints a dot when the elapsed percentage, by integer division, is a multiple of ten:
			// with duration 2000, time 200 gives 100*200/2000 = 10 and a dot, while time 240 gives
			// 12 and none.
			if (100 * time / duration % 10 == 0) Console.print(".");
			recording.drawCurrentFrame(drawingDevice);
			// imgIdx is post-incremented, so the first frame is frame00000.png and after a failure
			// imgIdx is one past the frame that failed.
			if (!savePng(drawingDevice.bufferedImage(), imgIdx++, tmpDir)) {
				Console.println("FAILED");
				// The frames written so far and the _tmp directory are removed.
				deleteFrames(imgIdx - 1, tmpDir);
				return;
			}
			// Each step is one player frame of 40 ms, which matches the -r 25 frame rate because
			// 1000 / 40 = 25.
			time += Player.FRAME_LENGTH;
			// The loop ends once this step reaches the last event time, because isFinished reports
			// true only when every event has been applied.
			recording.applyEventsUntil(time);
		}
		// The loop exits right after applying the last events without drawing them, so the final
		// state is drawn and saved here.
		recording.drawCurrentFrame(drawingDevice);
		if (!savePng(drawingDevice.bufferedImage(), imgIdx, tmpDir)) {
			Console.println("FAILED");
			// Here imgIdx was not incremented, so it names the failed frame itself and every index
			// up to it is deleted.
			deleteFrames(imgIdx, tmpDir);
			return;
		}
		
		Console.println(".OK");
		// The input pattern matches the names savePng writes, and -y lets ffmpeg overwrite an
		// existing output file; because the command is split on spaces, outputFile must not
		// contain spaces.
		String cmd = "ffmpeg -i " + tmpDir.getName() + "/frame%05d.png " + 
				"-c:v libx264 -r 25 -pix_fmt yuv420p -y " + outputFile;
		Console.print("[Converter] Converting.");
		
		boolean success = true;
		try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd.split(" "));            
            // Redirect error stream to output stream.
            processBuilder.redirectErrorStream(true);
            
            Process process = processBuilder.start();
            String line;
            BufferedReader reader = new BufferedReader(new 
            	InputStreamReader(process.getInputStream()));
            // One dot is printed for every ten lines of ffmpeg output as a progress indicator.
            int i = 0;
            while ((line = reader.readLine()) != null) {
            	if (++i == 10){ 
            		i = 0;
            		Console.print(".");
            	}
            }
            reader.close();
            process.waitFor();
        } 
		catch (Exception ex) {
            Console.println("FAILED");
            success = false;
        }
		// The exit code of ffmpeg is not read; success depends on the output file existing
		// afterwards.
		File fileOut = new File(outputFile);
		if (!fileOut.exists()) {
			Console.println("FAILED");
			success = false;
		}
		if (success) Console.println("OK");
		
		Console.print("[Converter] Cleaning up...");
		// imgIdx is the final frame saved after the loop.
		deleteFrames(imgIdx, tmpDir);
		Console.println("OK");
		
		if (success)
			Console.println("[Converter] File " + outputFile + " has been created successfully.");
	}

	/**
	 * Deletes the frames from lastIdx down to 0, then the _tmp directory.
	 */
	private void deleteFrames(int lastIdx, File tmpDir) {
		// Failed deletes are ignored; tmpDir.delete only succeeds once the directory is empty.
		for (; lastIdx >= 0; lastIdx--)
			new File(String.format("%s/frame%05d.png", tmpDir.getName(), lastIdx)).delete();
		tmpDir.delete();
	}

	/**
	 * Writes _tmp/frameNNNNN.png with a five-digit zero-padded index, so index 42 gives
	 * frame00042.png, and turns an IOException into false.
	 */
	private boolean savePng(BufferedImage image, int imgIdx, File tmpDir) {
		File pngFile = new File(
				String.format("%s/frame%05d.png", tmpDir.getName(), imgIdx));
		try { 
			ImageIO.write(image, "png", pngFile);
			return true;
		} 
		catch (IOException e) {
			return false;
		}
	}

}
