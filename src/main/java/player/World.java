/*
 * Holds the world's view parameters, static shapes and objects, read from a stream or deep-copied
 * from another World, and paints them on a DrawingDevice. applyEvent and draw both take
 * objectMonitor's lock before touching the view or the lists, so event handling and drawing go
 * through the same monitor.
 */
package player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import simulator.Monitor;

/**
 * World stores drawable objects and static shapes
 * 
 */
public class World 
{
	/*
	 * World size unit: meter
	 * pixels per meter (ppm)
	 */
	protected float width;
	protected float height;
	/**
	 * Pixels per meter, multiplied by the device scale in draw.
	 */
	protected float ppm;
	/**
	 * World point that draw places at the image centre.
	 */
	protected float centerx, centery;
	protected Color bgColor;
	protected ArrayList<Shape> shapes;
	protected ArrayList<Object> objects;
	
	// tool fields
	private BasicStroke penStroke;
	private Monitor objectMonitor;
	
	/**
	 * Shapes and objects are copied one by one, and the copy gets its own monitor and stroke, so
	 * it shares no lock with the original.
	 */
	public World(World world)
	{
		width = world.width;
		height = world.height;
		ppm = world.ppm;
		centerx = world.centerx;
		centery = world.centery;
		bgColor = new Color(world.bgColor.getRGB());
		penStroke = new BasicStroke(2);
		objectMonitor = new Monitor();

		shapes = null;
		if(world.shapes != null)
		{
			shapes = new ArrayList<Shape>();
			for(Shape shape : world.shapes)
				shapes.add(Shape.cloneShape(shape));
		}

		objects = null;
		if(world.objects != null)
		{
			objects = new ArrayList<Object>();
			for(Object object : world.objects)
				objects.add(new Object(object));
		}
	}
	
	public World(DataInputStream inputStream) throws IOException
	{
		penStroke = new BasicStroke(2);
		objectMonitor = new Monitor();
		parseData(inputStream);
	}
	
	private void parseData(DataInputStream inputStream) throws IOException
	{
		width = inputStream.readFloat();
		height = inputStream.readFloat();
		ppm = inputStream.readFloat();
		centerx = inputStream.readFloat();
		centery = inputStream.readFloat();
		bgColor = new Color(inputStream.readInt());
		
		int shapesCnt = inputStream.readInt();
		shapes = new ArrayList<Shape>();
		for(int i = 0;i < shapesCnt; ++i)
		{
			shapes.add(Shape.createShape(inputStream));
		}
		
		int objectsCnt = inputStream.readInt();
		objects = new ArrayList<Object>();
		for(int i = 0;i < objectsCnt; ++i)
		{
			objects.add(new Object(inputStream));
		}
	}
	
	public void applyEvent(Event event)
	{
		objectMonitor.lock();
		
		switch(event.eventType)
		{
		case Event.EVENT_TYPE_WORLD: // world view change
			Event.World eventWorld = (Event.World)event;
			ppm = eventWorld.ppm;
			centerx = eventWorld.centerx;
			centery = eventWorld.centery;
			break;

		case Event.EVENT_TYPE_OBJECT: // object change, index is 1-based
			Event.Object eventObject = (Event.Object)event;
			// The index is 1-based, so 0 and values above the list size are ignored.
			if(eventObject.index > objects.size() || eventObject.index == 0)
				break;
			Object object = objects.get(eventObject.index - 1);
			object.applyEvent(eventObject);
			break;
			
		case Event.EVENT_TYPE_DRAW: // drawing
			Event.Draw eventDraw = (Event.Draw)event;
			switch(eventDraw.drawType)
			{
			case Event.Draw.DRAW_TYPE_CLEAR: // remove shapes with the given tag
				// Matches are collected first and removed afterwards because removing while
				// iterating the list would throw ConcurrentModificationException; shapes read from
				// a stream have a null tag and are never matched.
				ArrayList<Shape> toRemove = new ArrayList<Shape>();
				for(Shape shape: shapes)
					if(shape.tag != null && shape.tag.equals(eventDraw.drawTag))
						toRemove.add(shape);
				shapes.removeAll(toRemove);
				break;
				
			case Event.Draw.DRAW_TYPE_SHAPE: // add a shape
				shapes.add(eventDraw.shape);
				break;
			}
			break;
		}
		objectMonitor.unlock();
	}
	
	public void draw(DrawingDevice device)
	{
		objectMonitor.lock();
		
		// image transform parameters
		float scale = device.scale * ppm;
		// image space coordinate
		float dx = device.imgCenterX / scale - centerx; // image center X
		float dy = (device.imgHeight - device.imgCenterY) / scale - centery; // image center Y
		
		// background
		device.g2D.setColor(bgColor);
		device.g2D.fillRect(0, 0, device.g2DWidth, device.g2DHeight);
		device.g2D.setStroke(penStroke);
		
		// draw shapes
		for(Shape shape: shapes)
			shape.draw(device, dx, dy, 0, scale);

		// draw objects
		for(Object object: objects)
			object.draw(device, dx, dy, scale);
		objectMonitor.unlock();
	}
}
