/*
 * A named body of shapes with a position and rotation, read from the stream and later moved by
 * object events. It is drawn by passing the caller's offset plus its own position, together with
 * its rotation and the scale, to each shape in its body.
 */
package player;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Object {
	
	protected String name;
	protected ArrayList<Shape> body;
	protected float x, y, rotation;
	
	/**
	 * The copy gets its own body list, filled through Shape.cloneShape, and keeps a null body as
	 * null.
	 */
	public Object(Object object) {
		name = object.name;
		body = null;
		if (object.body != null) {
			body = new ArrayList<Shape>();
			for (Shape shape : object.body) 
				body.add(Shape.cloneShape(shape));
		}
		x = object.x; y = object.y;
		rotation = object.rotation;
	}
	
	public Object(DataInputStream inputStream) throws IOException {
		parseData(inputStream);
	}
	
	/**
	 * The layout is a zero-terminated name, an int shape count, that many shapes, then x, y and
	 * rotation floats; a count of 0 or less leaves the body empty.
	 */
	private void parseData(DataInputStream inputStream) throws IOException {
		name = "";
		byte c = 0;
		do {
			c = inputStream.readByte();
			if (c != 0)
				name += (char)c;
		}
		while (c != 0);
		int shapesCnt = inputStream.readInt();
		body = new ArrayList<>();
		for (int i = 0; i < shapesCnt; i++) body.add(Shape.createShape(inputStream));
		x        = inputStream.readFloat();
		y        = inputStream.readFloat();
		rotation = inputStream.readFloat();
	}
	
	public void applyEvent(Event.Object event) {
		x = event.positionx; 
		y = event.positiony; 
		rotation = event.rotation;
	}
	
	public void draw(DrawingDevice device, float dx, float dy, float scale) {
		for (Shape shape : body) shape.draw(device, dx + x, dy + y, rotation, scale);
	}
}
