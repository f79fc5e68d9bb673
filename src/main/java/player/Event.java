/*
 * Reads the timed records of a recording stream. Every record starts with a header made of an int
 * time and a type byte. createEvent reads that header into a plain Event and then builds the
 * World, Object or Draw subclass, which reads the payload that follows from the same stream. Each
 * subclass also has a constructor that reads its own header and rejects any other type with an
 * IOException. An unknown type byte comes back as a bare Event with no payload read.
 */
package player;

import java.io.DataInputStream;
import java.io.IOException;

public class Event {

	/**
	 * Milliseconds on the recording timeline; Recording compares it with the playback time to
	 * decide which events are due.
	 */
	public int        eventTime;
	public int        eventType;
	
	public static final int EVENT_TYPE_UNDEFINED = 0;
	public static final int EVENT_TYPE_WORLD     = 1;
	public static final int EVENT_TYPE_OBJECT    = 2;
	public static final int EVENT_TYPE_DRAW      = 3;
	
	/**
	 * The payload is three floats, read in the order ppm, centerx, centery.
	 */
	public static class World extends Event {
		
		public float      width, height, ppm, centerx, centery;
		
		public World() {
			width = 0.0f; height = 0.0f;
			ppm = 0.0f;
			centerx = 0.0f; centery = 0.0f;
		}
		
		public World(DataInputStream inputStream) throws IOException {
			super(inputStream);
			if (eventType != EVENT_TYPE_WORLD) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		/**
		 * The header-taking constructors continue on a stream whose header createEvent has already
		 * consumed, so only the payload is read.
		 */
		public World(Event header, DataInputStream inputStream) throws IOException {
			eventTime = header.eventTime;
			eventType = header.eventType;
			if (eventType != EVENT_TYPE_WORLD) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		private void parseData(DataInputStream inputStream) throws IOException {
			this.ppm    = inputStream.readFloat();
			this.centerx = inputStream.readFloat();
			this.centery = inputStream.readFloat();
		}
	}

	/**
	 * The payload is an int index followed by x, y and rotation floats; inside Event the name
	 * Object refers to this class, not java.lang.Object.
	 */
	public static class Object extends Event {
		
		public int        index;
		public float      positionx;
		public float      positiony;
		public float      rotation;
		
		public Object() { 
			eventType = EVENT_TYPE_OBJECT;
			index = 0;
			positionx = 0.0f; positiony = 0.0f;
			rotation = 0.0f;
		}
		
		public Object(DataInputStream inputStream) throws IOException {
			super(inputStream);
			if (eventType != EVENT_TYPE_OBJECT) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		public Object(Event header, DataInputStream inputStream) throws IOException {
			eventTime = header.eventTime;
			eventType = header.eventType;
			if (eventType != EVENT_TYPE_OBJECT) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		private void parseData(DataInputStream inputStream) throws IOException {
			index     = inputStream.readInt();
			positionx = inputStream.readFloat();
			positiony = inputStream.readFloat();
			rotation  = inputStream.readFloat();
		}
	}
	
	public static class Draw extends Event {
		
		public static final int DRAW_TYPE_CLEAR = 0;
		public static final int DRAW_TYPE_SHAPE = 1;
		
		public int        drawType;
		public String     drawTag;
		public Shape      shape;

		public Draw() {
			eventType = EVENT_TYPE_DRAW;
			drawType = DRAW_TYPE_CLEAR;
			drawTag = "";
			shape = null;
		}
		
		public Draw(DataInputStream inputStream) throws IOException {
			super(inputStream);
			if (eventType != EVENT_TYPE_DRAW) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		public Draw(Event header, DataInputStream inputStream) throws IOException {
			eventTime = header.eventTime;
			eventType = header.eventType;
			if (eventType != EVENT_TYPE_DRAW) 
				throw new IOException(Recording.errMsg_unsupported);
			parseData(inputStream);
		}
		
		private void parseData(DataInputStream inputStream) throws IOException {
			// The draw type is one byte, then the tag is a zero-terminated byte string, each byte
			// cast to one char; the closing zero is consumed but not added.
			drawType = inputStream.readByte();
			drawTag = "";
			byte c = 0;
			do {
				c = inputStream.readByte();
				if (c != 0)
					drawTag += (char)c;
			} 
			while (c != 0);
			// Only a shape draw carries more payload; a clear or any other draw type reads nothing
			// further and leaves shape null.
			switch (drawType) {
			case DRAW_TYPE_CLEAR:
				shape = null;
				break;
			case DRAW_TYPE_SHAPE:
				shape = Shape.createShape(inputStream);
				// The tag is copied onto the parsed shape so the shape carries it.
				shape.tag = drawTag;
				break;
			}
		}
	};
	
	public Event() {
		eventTime = 0;
		eventType = EVENT_TYPE_UNDEFINED;
	}
	
	public Event(DataInputStream inputStream) throws IOException {
		eventTime = inputStream.readInt();
		eventType = inputStream.readByte();
	}
	
	
	/**
	 * The switch has no default, so a record of unknown type is returned as the header-only Event.
	 */
	public static Event createEvent(DataInputStream inputStream) throws IOException {
		Event event = new Event(inputStream);
		switch (event.eventType) {
		case EVENT_TYPE_WORLD:
			event = new World(event, inputStream);
			break; 
		case EVENT_TYPE_OBJECT:
			event = new Object(event, inputStream);
			break;
		case EVENT_TYPE_DRAW:
			event = new Draw(event, inputStream);
			break;
		}
		return event;
	}
}
