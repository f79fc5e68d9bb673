/*
 * Loads a whole recording file into memory and replays it. The file holds a double version, a
 * World record and then event records until the stream is exhausted. The constructor closes the
 * stream and derives the frame size in pixels from the world size times ppm. Playback state is a
 * working world copied from the initial world plus the index of the next event; applyEventsUntil
 * advances that index and resetEvents rewinds it.
 */
package player;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Recording {

	private DataInputStream       inputStream;
	private double                fileVer = 0.0;
	private World                 initialWorld;
	private World                 world = null;
	private int                   frameWidth, frameHeight;
	private ArrayList<Event>      events;
	private int                   eventIndex = 0;

	public static final String errMsg_unsupported = "Unsupported file format.";

	public Recording(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		inputStream = new DataInputStream(bis);	
		try {
			parseData(inputStream);
		} finally {
			inputStream.close();
		}
		// A world 10 units wide at 40 ppm gives a frame 400 pixels wide, rounded to the nearest
		// pixel.
		frameWidth = Math.round(world.width * world.ppm);
		frameHeight = Math.round(world.height * world.ppm);
	}

	private void parseData(DataInputStream inputStream) throws IOException {
		fileVer = inputStream.readDouble();
		if (fileVer > Player.playback_ver) throw new IOException(errMsg_unsupported);
		initialWorld = new World(inputStream);
		// The initial world is kept untouched and copied, so the working world can be rebuilt for
		// any rewind.
		world = new World(initialWorld);
		events = new ArrayList<Event>();
		// Reads records until available() reports 0; the constructor closes the stream.
		while (inputStream.available() > 0) {
			Event event = Event.createEvent(inputStream);
			events.add(event);
		}
	}

	public int getDuration() {
		// Duration is the time of the last event; a recording without events lasts 0 ms.
		return events.isEmpty() ? 0 : events.get(events.size() - 1).eventTime;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public Color getBackgroundColor() {
		return world.bgColor;
	}

	public int applyEventsUntil(int time) {
		// A finished recording, or a next pending event later than the target, rewinds to the
		// initial world and replays from the first event: with events at 0, 100 and 200 and the
		// index at 2, a call for 150 resets and applies the events at 0 and 100 again.
		if ((eventIndex >= events.size()) || (events.get(eventIndex).eventTime > time)) 
			this.resetEvents();
		int count = 0;
		while ((eventIndex < events.size()) && (events.get(eventIndex).eventTime <= time)) {
			world.applyEvent(events.get(eventIndex++));
			count++;
		}
		// Counts every event applied in this call, including the ones replayed after a rewind.
		return count;
	}

	public void resetEvents() {
		world = new World(initialWorld);
		eventIndex = 0;
	}

	public boolean isFinished() {
		return eventIndex >= events.size();
	}

	public void drawCurrentFrame(DrawingDevice device) {
		world.draw(device);
	}
}
