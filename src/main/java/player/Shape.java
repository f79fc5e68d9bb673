/*
 * Reads drawable shape records from a binary stream, copies them and paints them onto a
 * DrawingDevice's Graphics2D. Each record starts with a header that the base parseData reads: a
 * type byte, then, for any type but clear, x and y floats, an int RGB color and a filled byte.
 * createShape reads that header once and hands the base Shape plus the stream to the matching
 * subclass constructor, whose own parseData override reads the type-specific body. Drawing rotates
 * world coordinates about the origin by degrees, adds an offset, multiplies by a scale and flips y
 * against the device height, since world y grows upward and Graphics2D y grows downward.
 */
package player;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Base class for drawable shapes (without physics properties)
 * 
 *
 * @property x Shape location in X axis
 * @property y Shape location in Y axis
 * @property color Shape color
 * @property filled The shape is filled(true) or empty(false)
 */
public class Shape 
{
	/**
	 * Type codes stored as the first byte of every record; createShape and cloneShape dispatch on
	 * them, and a clear record carries no further header fields.
	 */
	final public static int SHAPE_CLEAR = 0;
	final public static int SHAPE_POLYGON = 1;
	final public static int SHAPE_CIRCLE = 2;
	final public static int SHAPE_IMAGE = 3;
	
	/**
	 * Message of the IOException thrown when a record's type, image bytes or byte count cannot be
	 * accepted.
	 */
	final public static String errMsg_invalidShape = "Invalid shape.";
	
	/**
	 * Only the no-argument and copy constructors assign it; a shape read from a stream keeps a
	 * null tag because the header carries none.
	 */
	public String tag; // shape tag can be used in removing it
	
	protected int type;
	protected float x;
	protected float y;
	protected Color color;
	protected boolean filled;
	
	public static class Polygon extends Shape
	{
		/**
		 * Vertices relative to the shape's x and y, in world units.
		 */
		protected ArrayList<Point2D.Float> points;

		/**
		 * Device-pixel buffers refilled by every draw call; they are sized to the point count when
		 * the record is parsed, so draw fills them without allocating.
		 */
		private int[] xPoints;
		private int[] yPoints;
		
		/**
		 * Deep-copies the points and pixel buffers so the copy can be drawn independently of the
		 * original; null lists or arrays stay null.
		 */
		public Polygon(Polygon polygon)
		{
			super(polygon);
			points = null;
			xPoints = null;
			yPoints = null;
			if(polygon.points != null)
			{
				points = new ArrayList<Point2D.Float>();
				for(Point2D.Float point : polygon.points)
					points.add(new Point2D.Float(point.x, point.y));
			}
			if(polygon.xPoints != null)
			{
				xPoints = new int[polygon.xPoints.length];
				for(int i = 0;i < xPoints.length;i++)
					xPoints[i] = polygon.xPoints[i];
			}
			if(polygon.yPoints != null)
			{
				yPoints = new int[polygon.yPoints.length];
				for(int i = 0;i < yPoints.length;i++)
					yPoints[i] = polygon.yPoints[i];
			}
		}
		
		/**
		 * Reads a whole record by itself, the header through a plain Shape, because the base
		 * constructor would call this class's parseData. createShape instead reads the header once
		 * and passes it to the two-argument constructor.
		 */
		public Polygon(DataInputStream inputStream) throws IOException 
		{
			super(new Shape(inputStream));
			
			parseData(inputStream);

			xPoints = new int[points.size()];
			yPoints = new int[points.size()];
		}
		
		/**
		 * Used by createShape after it has read the header; a header whose type is not polygon is
		 * rejected before any body bytes are read.
		 */
		public Polygon(Shape shape, DataInputStream inputStream) throws IOException
		{
			super(shape);
			
			if (shape.type != SHAPE_POLYGON)
				throw new IOException(errMsg_invalidShape);
			
			parseData(inputStream);

			// The buffers are sized after parsing because their length must equal the point count;
			// a record with zero points gives empty arrays.
			xPoints = new int[points.size()];
			yPoints = new int[points.size()];
		}
		
		@Override
		protected void parseData(DataInputStream inputStream) throws IOException
		{
			points = new ArrayList<Point2D.Float>();
			
			int pointsCnt = inputStream.readInt();
			for (int i = 0; i < pointsCnt; ++i)
			{
				float x = inputStream.readFloat();
				float y = inputStream.readFloat();
				points.add(new Point2D.Float(x, y));
			}
		}
		
		/**
		 * Each vertex is offset by the shape position, rotated about the world origin, shifted by
		 * dx and dy, scaled, rounded and flipped. Example: x=1, y=2, point (1,1), no rotation or
		 * offset, scale 10, g2DHeight 100 gives px0=2, py0=3 and pixel (20, 70).
		 */
		@Override
		public void draw(DrawingDevice device, float dx, float dy, float rotation, float scale) 
		{
			float sin = (float)Math.sin(Math.toRadians(rotation));
			float cos = (float)Math.cos(Math.toRadians(rotation));
			
			for(int i = 0;i < points.size();++i)
			{
				Point2D.Float p = points.get(i);
				
				// translate and rotate by dx, dy, rotation
				float px0 = x + p.x;
				float py0 = y + p.y;
				float px = dx + px0 * cos - py0 * sin;
				float py = dy + px0 * sin + py0 * cos;

				// scale to image size
				px *= scale;
				py *= scale;
				
				// image coordinates to g2D coordinates
				xPoints[i] = Math.round(px);
				yPoints[i] = device.g2DHeight - Math.round(py);
			}

			device.g2D.setColor(color);
			// filled chooses fillPolygon over an outline drawn with the device's current stroke.
			if(filled)
				device.g2D.fillPolygon(xPoints, yPoints, points.size());
			else
				device.g2D.drawPolygon(xPoints, yPoints, points.size());			
		}
		
	}

	public static class Circle extends Shape
	{
		/**
		 * Radius in world units, multiplied by the scale when drawn.
		 */
		protected float radius;
		protected boolean isArc; // false: circle, true: arc
		/**
		 * Degrees as read from the stream; draw truncates them to int for drawArc, which measures
		 * counterclockwise from three o'clock.
		 */
		protected float arcStart;
		protected float arcExtend;
		
		public Circle(Circle circle)
		{
			super(circle);
			radius = circle.radius;
			isArc = circle.isArc;
			arcStart = circle.arcStart;
			arcExtend = circle.arcExtend;
		}
		
		/**
		 * Reads a whole record by itself, in the same way as the Polygon stream constructor.
		 */
		public Circle(DataInputStream inputStream) throws IOException
		{
			super(new Shape(inputStream));
			parseData(inputStream);
		}

		public Circle(Shape shape, DataInputStream inputStream) throws IOException
		{
			super(shape);
			
			if (shape.type != SHAPE_CIRCLE)
				throw new IOException(errMsg_invalidShape);
			
			parseData(inputStream);
		}

		@Override
		protected void parseData(DataInputStream inputStream) throws IOException
		{
			radius = inputStream.readFloat();
			isArc = inputStream.readByte() == 1;
			if(isArc)
			{
				arcStart = inputStream.readFloat();
				arcExtend = inputStream.readFloat();
			}
		}

		/**
		 * Only the centre is rotated; the oval's bounding box is the scaled centre minus the
		 * scaled radius on each side. Example: x=2, y=3, no offset or rotation, scale 10, radius
		 * 1, g2DHeight 100 gives centre (20, 30) and a 20 by 20 box at (10, 60).
		 */
		@Override
		public void draw(DrawingDevice device, float dx, float dy, float rotation, float scale) 
		{
			float sin = (float)Math.sin(Math.toRadians(rotation));
			float cos = (float)Math.cos(Math.toRadians(rotation));
			
			// translate and rotate by dx, dy, rotation
			float cx = dx + x * cos - y * sin;
			float cy = dy + x * sin + y * cos;
			
			// scale to image size
			cx *= scale;
			cy *= scale;
			
			// image coordinates to g2D coordinates
			int radiusX = Math.round(radius * scale);
			int radiusY = Math.round(radius * scale);
			int xPoint = Math.round(cx) - radiusX;
			int yPoint = device.g2DHeight - Math.round(cy) - radiusY;

			device.g2D.setColor(color);
			// Arcs are drawn as outlines whatever filled says.
			if(isArc)
				device.g2D.drawArc(xPoint, yPoint, 2 * radiusX, 2 * radiusY, (int)arcStart, (int)arcExtend);
			else
			{
				if(filled)
					device.g2D.fillOval(xPoint, yPoint, 2 * radiusX, 2 * radiusY);
				else
					device.g2D.drawOval(xPoint, yPoint, 2 * radiusX, 2 * radiusY);
			}
		}
	}
	
	public static class Image extends Shape
	{
		/**
		 * Requested size of the whole image in world units, read from the stream.
		 */
		protected float sizex;
		protected float sizey;
		
		protected float imgScaleX; // image pixel * imgScale / pixel = image meter
		protected float imgScaleY; 
		/**
		 * Pixel size of the decoded image, kept as floats for the scale and anchor arithmetic.
		 */
		protected float width;
		protected float height;
		protected BufferedImage bufferedImage;
		
		public Image(Image image)
		{
			super(image);
			sizex = image.sizex;
			sizey = image.sizey;
			imgScaleX = image.imgScaleX;
			imgScaleY = image.imgScaleY;
			width = image.width;
			height = image.height;
			bufferedImage = image.bufferedImage; // point to the same buffered image of the original image
		}
		
		public Image(DataInputStream inputStream) throws IOException
		{
			super(new Shape(inputStream));
			parseData(inputStream);
		}
		
		public Image(Shape shape, DataInputStream inputStream) throws IOException
		{
			super(shape);
		
			if (shape.type != SHAPE_IMAGE)
				throw new IOException(errMsg_invalidShape);
			
			parseData(inputStream);
		}
		
		@Override
		protected void parseData(DataInputStream inputStream) throws IOException
		{
			sizex = inputStream.readFloat();
			sizey = inputStream.readFloat();
			
			int dataSize = inputStream.readInt();
			byte[] data = readBytes(inputStream, dataSize);
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			bufferedImage = ImageIO.read(is);
			// ImageIO returns null for bytes in a format that no installed reader knows.
			if (bufferedImage == null)
				throw new IOException(errMsg_invalidShape);
			
			// compute scales
			width = bufferedImage.getWidth();
			height = bufferedImage.getHeight();
			// World units per pixel; for example sizex 2 over a 200-pixel-wide image gives 0.01.
			imgScaleX = sizex / width;
			imgScaleY = sizey / height;
		}

		/**
		 * Reads exactly size bytes, looping because a single read may return fewer than asked; a
		 * stream that ends early raises EOFException, and a negative size is rejected before any
		 * read.
		 */
		private static byte[] readBytes(DataInputStream inputStream, int size) throws IOException
		{
			if (size < 0)
				throw new IOException(errMsg_invalidShape);
			// The initial capacity is capped at the buffer size so a large declared length
			// reserves no memory before the bytes actually arrive.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
			byte[] buffer = new byte[8192];
			int remaining = size;
			while (remaining > 0)
			{
				int n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
				if (n < 0)
					throw new EOFException();
				out.write(buffer, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		}

		/**
		 * Places the image so that its centre sits at the rotated, offset position, doing the
		 * arithmetic in image-pixel units under a scaled Graphics2D transform.
		 */
		@Override
		public void draw(DrawingDevice device, float dx, float dy, float rotation, float scale) 
		{
			// Device height expressed in image pixels once the scale below is applied, used to
			// flip y within that scaled space.
			int areaHeight = Math.round(device.g2DHeight / (imgScaleY * scale));
			
			float rad = (float)Math.toRadians(rotation);
			float sin = (float)Math.sin(rad);
			float cos = (float)Math.cos(rad);
			
			// translate and rotate by dx, dy, rotation
			float px = dx + x * cos - y * sin;
			float py = dy + x * sin + y * cos;
			
			// scale to image size
			float anchorx = px / imgScaleX - width / 2.0f; // image position from the center of image
			// Top edge in the upward y of world space, the centre plus half the height;
			// subtracting it from areaHeight turns it into a downward g2D y.
			float anchory = py / imgScaleY + height / 2.0f;
			
			// The rotation pivots on the image centre in device pixels and uses the negated angle
			// because g2D y points down, so positive world angles still turn counterclockwise on
			// screen.
			AffineTransform origTransform = device.g2D.getTransform();
			// axis is rotated by using the rotation center
			device.g2D.rotate(-rad, Math.round(px * scale), device.g2DHeight - Math.round(py * scale)); 
			// counter axis rotation is used
			device.g2D.scale(imgScaleX * scale, imgScaleY * scale);
			// These coordinates are in image pixels because of the scale, which makes one image
			// pixel imgScaleX*scale device pixels wide, e.g. 0.01*10 = 0.1.
			device.g2D.drawImage(bufferedImage, Math.round(anchorx), areaHeight - Math.round(anchory), null);
			// restore the graphics matrix
			device.g2D.setTransform(origTransform);
		}
	}
	
	public Shape()
	{
		type = SHAPE_CLEAR;
		x = 0;
		y = 0;
		color = null;
		filled = false;
		tag = "";
	}
	
	/**
	 * Copies header fields only and shares the Color object, which is immutable.
	 */
	public Shape(Shape shape)
	{
		type = shape.type;
		x = shape.x;
		y = shape.y;	
		color = shape.color;
		filled = shape.filled;
		tag = shape.tag;
	}
	
	/**
	 * Reads only the header; createShape relies on this before choosing a subclass.
	 */
	public Shape(DataInputStream inputStream) throws IOException
	{
		parseData(inputStream);
	}
	
	protected void parseData(DataInputStream inputStream) throws IOException
	{
		type = inputStream.readByte();
		// A clear record consists of its type byte alone.
		if(type != SHAPE_CLEAR)
		{
			x = inputStream.readFloat();
			y = inputStream.readFloat();
			// Color(int) uses only the low 24 RGB bits, so the color is always opaque.
			color = new Color(inputStream.readInt());
			filled = inputStream.readByte() == 1;
		}
	}
	
	/**
	 * Any type other than polygon, circle or image, including clear, returns the base Shape
	 * holding only its header, whose draw paints nothing.
	 */
	public static Shape createShape(DataInputStream inputStream) throws IOException
	{
		Shape shape = new Shape(inputStream);
		
		switch(shape.type)
		{
		case SHAPE_POLYGON:
			shape = new Polygon(shape, inputStream);
			break;
		case SHAPE_CIRCLE:
			shape = new Circle(shape, inputStream);
			break;
		case SHAPE_IMAGE:
			shape = new Image(shape, inputStream);
			break;
		default:
			break;
		}
		
		return shape;
	}
	
	/**
	 * Chooses the copy constructor by the type field, so the cast requires that field to match the
	 * object's class; images share their decoded pixels, while polygons get fresh point lists.
	 */
	public static Shape cloneShape(Shape shape)
	{
		Shape newShape = null;
		
		switch(shape.type)
		{
		case SHAPE_POLYGON:
			newShape = new Polygon((Polygon)shape); 
			break;
		case SHAPE_CIRCLE:
			newShape = new Circle((Circle)shape); 
			break;
		case SHAPE_IMAGE:
			newShape = new Image((Image)shape); 
			break;
		default:
			newShape = new Shape(shape); 
			break;
		}	
		
		return newShape;
	}
	
	/**
	 * Draws at the shape's world position with no offset or rotation.
	 */
	public void draw(DrawingDevice device, float scale)
	{
		draw(device, 0, 0, 0, scale);
	}
	
	/**
	 * Base shapes, clear ones included, paint nothing; subclasses override this.
	 */
	public void draw(DrawingDevice device, float dx, float dy, float rotation, float scale)
	{

	}

}
