/*
 * Holds the off-screen image and Graphics2D that recordings are drawn into, together with the size
 * and scale that map a recorded frame onto it. One set method fits the frame inside an on-screen
 * component, keeping its aspect ratio and centring it with offsets. The other sizes a
 * BufferedImage directly by a given scale for off-screen export. The fields are public and are
 * read directly by the drawing and painting code.
 */
package player;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class DrawingDevice {

	public Image        image;
	public Graphics2D   g2D;
	public int          wndWidth, wndHeight, g2DWidth, g2DHeight;
	public float        imgWidth, imgHeight, imgCenterX, imgCenterY;
	public float        scale;
	public int          offsetx, offsety;
	
	public DrawingDevice() {
		image = null;
		g2D = null;
		wndWidth = 0; wndHeight = 0;
		imgWidth = 0; imgHeight = 0;
		imgCenterX = 0; imgCenterY = 0;
		scale = 0;
		offsetx = 0; offsety = 0;
	}
	
	public DrawingDevice(Component display) {
		this.set(display);
	}
	
	public DrawingDevice(Component display, int frameWidth, int frameHeight){
		this.set(display, frameWidth, frameHeight);
	}
	
	public DrawingDevice(int frameWidth, int frameHeight, float scale){
		this.set(frameWidth, frameHeight, scale);
	}
	
	public void set(Component display) {
		this.set(display, display.getWidth(), display.getHeight());
	}
	
	public void set(Component display, int frameWidth, int frameHeight) {
		wndWidth = display.getWidth();
		wndHeight = display.getHeight();
		float scalex = (float)wndWidth / (float)frameWidth;
		float scaley = (float)wndHeight / (float)frameHeight;
		// The smaller ratio is taken so the whole frame fits: a 400x300 window and an 800x400
		// frame give ratios 0.5 and 0.75, so scale 0.5, a 400x200 image, offsetx 0 and offsety 50.
		scale = (scalex <= scaley)? scalex : scaley;
		imgWidth = frameWidth * scale;
		imgHeight = frameHeight * scale;
		g2DWidth = Math.round(imgWidth);
		g2DHeight = Math.round(imgHeight);
		imgCenterX = imgWidth / 2.0f;
		imgCenterY = imgHeight / 2.0f;
		offsetx = Math.round((wndWidth - imgWidth) / 2);
		offsety = Math.round((wndHeight - imgHeight) / 2);
		// Component.createImage returns null while the component is not displayable, and
		// getGraphics would then fail.
		image = display.createImage(g2DWidth, g2DHeight);
		g2D = (Graphics2D)image.getGraphics();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
			RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	public void set(int frameWidth, int frameHeight, float scale){
		wndWidth = 0;
		wndHeight = 0;
		imgWidth = frameWidth * scale;
		imgHeight = frameHeight * scale;
		imgCenterX = imgWidth / 2.0f;
		imgCenterY = imgHeight / 2.0f;
		g2DWidth = Math.round(imgWidth);
		g2DHeight = Math.round(imgHeight);
		this.scale = scale;
		offsetx = 0; 
		offsety = 0;
		// TYPE_3BYTE_BGR has no alpha channel, so the exported frames are opaque; offsets stay 0
		// because nothing is centred in a window.
		image = new BufferedImage(g2DWidth, g2DHeight, BufferedImage.TYPE_3BYTE_BGR);
		g2D = (Graphics2D)image.getGraphics();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	/**
	 * The cast relies on image being a BufferedImage, which the scale-based set guarantees.
	 */
	public BufferedImage bufferedImage() {
		return ((BufferedImage)image);
	}
}
