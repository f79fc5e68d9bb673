/*
 * Shows a recording inside an AWT component and plays it on its own thread. openFile loads a
 * Recording, and each resize rebuilds the DrawingDevice and draws into it. start launches run,
 * which advances currentTime by FRAME_LENGTH per tick through setPlayingLocation: it applies
 * events, draws into the off-screen image and requests a repaint, and paint copies that image to
 * the screen. recordingMonitor guards the recording's state and displayMonitor guards the device
 * and its image between the play thread and the AWT event thread. With no file loaded, the device
 * is filled with grey noise and the screen message.
 */
package player;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import simulator.Monitor;

public class Player extends Component 
	implements Runnable, ComponentListener {

	/**
	 * Newest file version this player accepts; Recording rejects a file whose version number is
	 * higher.
	 */
	public static double playback_ver = 0.5;
	
	DrawingDevice    drawingDevice;
	
	private TrackBar  trackBar = null;
	private Monitor   displayMonitor, recordingMonitor;
	private Recording recording;
	private String    screenMsg;
	private Thread    thread;
	/**
	 * volatile because these flags are set by callers on other threads while the play loop polls
	 * them.
	 */
	private volatile boolean threadRunning, threadPause, onHold;
	private Font      boldFont;
	
	private int       currentTime;

	/**
	 * Length of one playback step in milliseconds, also used by Converter as the step between
	 * exported frames.
	 */
	static final int FRAME_LENGTH = 40;
	
	public Player() {
		super();
		drawingDevice = null;
		displayMonitor = new Monitor();
		recordingMonitor = new Monitor();
		recording = null;
		screenMsg = null;
		thread = null;
		threadRunning = false;
		threadPause = false;
		onHold = false;
		currentTime = 0;
		boldFont = new Font("SansSerif", Font.BOLD, 12);
		this.setPreferredSize(new Dimension(400, 300));
		this.addComponentListener(this);
	}
	
	public void openFile(String fileName) {
		screenMsg = null;
		File file = new File(fileName);
		if (!file.exists() || !file.canRead()) {
			screenMsg = "Cannot open file " + fileName;
			return;	
		}
		try {
			recording = new Recording(file);
		} 
		catch (IOException e) {
			recording = null;
			screenMsg = "Unsupported file format " + fileName;
			return;
		}
		this.setPreferredSize(new Dimension(recording.getFrameWidth(), 
			recording.getFrameHeight()));
		this.setBackground(recording.getBackgroundColor());
		if (this.trackBar != null) trackBar.setDuration(recording.getDuration());
	}
	
	public boolean fileLoaded() {
		return (recording != null);
	}
	
	/**
	 * Without a recording the device fills the whole component; with one it fits the recording's
	 * frame size inside it.
	 */
	private void createDrawingDevice() {
		if (recording == null) {
			displayMonitor.lock();
			if (drawingDevice == null) drawingDevice = new DrawingDevice();
			drawingDevice.set(this);
			displayMonitor.unlock();
		}
		else {
			displayMonitor.lock();
			if (drawingDevice == null) drawingDevice = new DrawingDevice();
			drawingDevice.set(this, recording.getFrameWidth(), recording.getFrameHeight());
			displayMonitor.unlock();
		}
	}
	
	public void addTrackBar(TrackBar trackBar) {
		if (trackBar == null) return;
		this.trackBar = trackBar;
		trackBar.bindToPlayer(this);
		if (recording != null) {
			trackBar.setDuration(recording.getDuration());
		} else {
			trackBar.setDuration(0);
		}
	}
	
	/**
	 * A start while the thread is already running only clears the pause flag.
	 */
	public void start() {
		if (threadRunning) {
			if (threadPause) threadPause = false;
			return;
		}
		// Set before the thread starts, so a second call right after this one finds it running.
		threadRunning = true;
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * interrupt cuts short any sleep in run, whose loop then sees threadRunning false and ends.
	 */
	public void stop() {
		threadRunning = false;
		if (thread != null) thread.interrupt();
	}
	
	public void pause() {
		threadPause = true;
	}
	
	/**
	 * Needs a loaded recording; times past the end are clamped, so 5040 with a duration of 5000
	 * becomes 5000.
	 */
	public void setPlayingLocation(int time) {
		recordingMonitor.lock();
		currentTime = time;
		if (currentTime > recording.getDuration()) 
			currentTime = recording.getDuration();
		
		recording.applyEventsUntil(currentTime);
		recordingMonitor.unlock();
		// Drawing happens under displayMonitor so paint never copies a half-drawn image; repaint
		// only queues the copy to the screen.
		displayMonitor.lock();
		draw();
		displayMonitor.unlock();
		this.repaint();
	}
	
	public boolean isRunning() {
		return threadRunning;
	}
	
	public void hold() {
		onHold = true;
	}
	
	public void release() {
		onHold = false;
	}
	
	@Override
	public void run() {
		threadRunning = true;
		// Starting at the end of a recording rewinds it to 0 first.
		if (recording.isFinished()) setPlayingLocation(0);
		// onHold keeps the loop alive even after the last event has been applied, so a hold that
		// reaches the end does not end playback.
		while (threadRunning && (onHold || !recording.isFinished())) {
			if (threadPause) {
				try {
					Thread.sleep(FRAME_LENGTH);
				}
				catch (InterruptedException e) {
				}
				continue;
			}
			// While held, the loop polls every millisecond instead of advancing currentTime.
			if (onHold) {
				try {
					Thread.sleep(1);
				}
				catch (InterruptedException e) {
				}
				continue;
			}
			setPlayingLocation(currentTime + FRAME_LENGTH);
			if (trackBar != null) trackBar.updatePosition(currentTime);
			waitTick();
		}
		if (trackBar != null) trackBar.setFinished();
		threadRunning = false;
	}
	
	private void waitTick() {
		long time = System.currentTimeMillis();
		// Sleeps to the next multiple of FRAME_LENGTH on the wall clock: at a clock value ending
		// in 1013 ms it sleeps 40 - 13 = 27 ms, so steps stay on a 40 ms grid even when drawing
		// takes time.
		int sleepTime = FRAME_LENGTH - (int)(time % FRAME_LENGTH);
		try {
			Thread.sleep(sleepTime);
		} 
		catch (InterruptedException e) {	
		}
	}
	
	private void draw() {
		if (recording == null) drawNoise();
		else recording.drawCurrentFrame(drawingDevice);
		if (screenMsg != null) {
			Graphics2D g2D = drawingDevice.g2D;
			int textWidth  = g2D.getFontMetrics(boldFont).stringWidth(screenMsg);
			int textHeight = boldFont.getSize();
			g2D.setColor(Color.white);
			g2D.setFont(boldFont);
			// The message is drawn after the frame so it sits on top, centred on the component
			// size rather than the device image.
			g2D.drawString(screenMsg, 
				(this.getWidth() - textWidth) / 2, 
				(this.getHeight() - textHeight) / 2);
		}
	}
	
	private void drawNoise() {
		BufferedImage img = new BufferedImage(drawingDevice.g2DWidth, drawingDevice.g2DHeight, 
			BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = (
			(DataBufferByte)img.getRaster().getDataBuffer()).getData();
		Random rnd = new Random();
		rnd.nextBytes(pixels);
		// Bytes are signed, so every value from 128 to 255 reads as negative and becomes 0; about
		// half the pixels end up black and the rest stay between 1 and 127, giving dark noise.
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] <= 0) pixels[i] = 0;
		drawingDevice.g2D.drawImage(img, 0, 0, null);
	}
	
	@Override
	public void paint(Graphics g) {
		displayMonitor.lock();
		// The offsets centre the letterboxed image inside the component. A paint that comes before
		// the first resize has created the device draws nothing.
		if (drawingDevice != null)
			g.drawImage(drawingDevice.image, drawingDevice.offsetx, drawingDevice.offsety, null);
		displayMonitor.unlock();
		g.dispose();
	}
	
 	@Override
	public void componentResized(ComponentEvent e) {
		// Each resize fits the device to the new component size and redraws the current frame into
		// it.
		createDrawingDevice();
		displayMonitor.lock();
		draw();
		displayMonitor.unlock();
	}

	@Override
	public void componentHidden(ComponentEvent e) {	
	}

	@Override
	public void componentMoved(ComponentEvent e) {	
	}

	@Override
	public void componentShown(ComponentEvent e) {	 
	}
}
