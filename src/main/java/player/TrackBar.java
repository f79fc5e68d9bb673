/*
 * Paints a 30-pixel-high player control strip and turns mouse input into calls on the bound
 * Player. The left 30 pixels hold one button that switches between play and pause. The track runs
 * from x=50 to 20 pixels short of the right edge, and a ball on it marks position as a fraction of
 * duration. Mouse movement sets hover flags that decide what a press does: the button starts or
 * pauses, the ball or track calls hold, drags seek with setPlayingLocation, and release calls
 * release. While the ball is held it follows the mouse rather than position.
 */
package player;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Track bar is the GUI for the player, it contains a position track bar and play/pause/stop buttons.
 * 
 * User can drag the track ball to move the playing position.
 * Buttons are bound to the player they control.
 */
public class TrackBar extends Component implements MouseListener, MouseMotionListener
{
	// component fields	
	private Player player;			// bound player
	/**
	 * Same units as duration; the ball's x is proportional to position over duration.
	 */
	private int position;			// current playing position
	private int duration;			// duration
	/**
	 * Stop is shown until a player with a loaded file is bound, and presses on it do nothing.
	 */
	private int buttonType;			// play/pause/stop button type
	private boolean buttonHover;	// hover on button
	private boolean trackBarHover;	// hover on track bar
	private boolean trackBallHover;	// hover on track ball
	/**
	 * While true, paint keeps the dragged x instead of recomputing it from position.
	 */
	private boolean trackBallHolding;// user is dragging track ball
	private int trackBallXPos;		// x position of track ball
	
	// drawing fields
	private BasicStroke normalStroke;
	private BasicStroke boldStroke;
	private Color activeColor;
	private Color hoverColor;
	private Polygon playBtnPolygon;
	private Polygon stopBtnPolygon;
	private Polygon pauseBtnPolygon1;
	private Polygon pauseBtnPolygon2;

	// button type enum
	private final static int BTN_PLAY = 1;
	private final static int BTN_STOP = 2;
	private final static int BTN_PAUSE = 3;
	
	public TrackBar()
	{
		player = null;
		position = 0;
		duration = 0;
		buttonType = BTN_STOP;
		buttonHover = false;
		trackBarHover = false;
		trackBallHover = false;
		trackBallHolding = false;
		trackBallXPos = 0;

		normalStroke = new BasicStroke(1);
		boldStroke = new BasicStroke(2);
		activeColor = new Color(60, 60, 60);
		hoverColor = new Color(96, 96, 96);
		// Button shapes fit inside the 7..23 square that mouseMoved treats as the button.
		playBtnPolygon = new Polygon(new int[]{23, 7, 7}, new int[]{15, 7, 23}, 3);
		stopBtnPolygon = new Polygon(new int[]{7, 23, 23, 7}, new int[]{7, 7, 23, 23}, 4);
		pauseBtnPolygon1 = new Polygon(new int[]{7, 13, 13, 7}, new int[]{7, 7, 23, 23}, 4);
		pauseBtnPolygon2 = new Polygon(new int[]{17, 23, 23, 17}, new int[]{7, 7, 23, 23}, 4);

		setPreferredSize(new Dimension(100, 30));
		
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	/**
	 * A null player is ignored and leaves the previous binding; the button shows play only when
	 * the player already has a file.
	 */
	void bindToPlayer(Player newPlayer)
	{
		if (newPlayer == null)
			return;
		
		player = newPlayer;
		buttonType = newPlayer.fileLoaded() ? BTN_PLAY : BTN_STOP;
	}
	
	void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public void updatePosition(int position)
	{
		this.position = position;
		repaint();
	}

	/**
	 * Moves the ball to the end and re-arms the play button so the next press calls start.
	 */
	void setFinished()
	{
		position = duration;
		buttonType = BTN_PLAY;
		repaint();
	}
	
	/**
	 * Maps position to x on the track: 50 plus position/duration of the track width (width-70).
	 * Example: width 300, duration 1000, position 500 gives 50 + 0.5*230 = 165. Zero duration pins
	 * the ball at 50.
	 */
	private void computeTrackBallXPos() {
		trackBallXPos = 50;
		if(duration > 0)
		{
			int trackWidth = getWidth() - 70;
			trackBallXPos = 50 + (int)Math.round((double)position / duration * trackWidth);
		}
	}
	
	public void paint(Graphics g)
	{
		// enable anti alias
		Graphics2D g2D = (Graphics2D)g;
		g2D.setRenderingHint(
		        RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_ON);
		
		// draw background
		g2D.setStroke(normalStroke);
		g2D.setColor(Color.lightGray);
		g2D.fillRect(0, 0, getWidth(), getHeight());
				
		// separation line
		g2D.setColor(Color.gray);
		g2D.drawLine(30, 0, 30, 30);
		
		// track bar
		g2D.setStroke(boldStroke);
		g2D.setColor(Color.black);
		g2D.drawLine(50, 15, getWidth() - 20, 15);

		// draw control buttons
		switch (buttonType) {
		case BTN_PLAY:
			g2D.setStroke(normalStroke);
			g2D.setColor(buttonHover ? hoverColor : activeColor);
			g2D.fillPolygon(playBtnPolygon);
			break;
			
		case BTN_STOP:
			g2D.setStroke(normalStroke);
			g2D.setColor(buttonHover ? hoverColor : activeColor);
			g2D.fillPolygon(stopBtnPolygon);
			break;
			
		case BTN_PAUSE:
			g2D.setStroke(normalStroke);
			g2D.setColor(buttonHover ? hoverColor : activeColor);			
			g2D.fillPolygon(pauseBtnPolygon1);
			g2D.fillPolygon(pauseBtnPolygon2);
			break;
		}
		
		// update track ball position
		if(!trackBallHolding)
		{
			// Skipped during a drag so that updatePosition calls made meanwhile don't pull the
			// ball away from the mouse.
			computeTrackBallXPos();
		}	

		// track ball
		g2D.setColor(Color.white);
		// The ball is a 20-pixel white disc with a 10-pixel inner dot, both centred on
		// trackBallXPos at y=15.
		g2D.fillOval(trackBallXPos - 10, 5, 20, 20);
		g2D.setColor(trackBallHover ? hoverColor : activeColor);
		g2D.fillOval(trackBallXPos - 5, 10, 10, 10);
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Checks the button, then the ball, then the bar, so overlapping hover flags resolve in that
	 * order; hold is always called before any seek.
	 */
	@Override
	public void mousePressed(MouseEvent e) 
	{
		if(buttonHover)
		{
			switch (buttonType) 
			{
			
			case BTN_PLAY:
				player.start();
				buttonType = BTN_PAUSE;
				repaint();
				break;
			
			case BTN_PAUSE:
				player.pause();
				buttonType = BTN_PLAY;
				repaint();
				break;
				
			default:
				break;
			}
		}
		else
		if(trackBallHover)
		{
			trackBallHolding = true;
			player.hold();
		}
		else 
		if(trackBarHover)
		{
			trackBallHolding = true;
			player.hold();
			mouseDragged(e); // move to the dropped location
		}
	}

	/**
	 * Calls release only for a hold this component started, then re-runs hover detection because
	 * drags do not update the hover flags.
	 */
	@Override
	public void mouseReleased(MouseEvent e) 
	{
		if(trackBallHolding)
		{
			trackBallHolding = false;
			player.release();
		}
		// notify if mouse hovers
		mouseMoved(e);
	}

	/**
	 * Clamps x to the track and converts it back to position, the inverse of computeTrackBallXPos;
	 * with width 300 and duration 1000, x=165 gives 1000*115/230 = 500.
	 */
	@Override
	public void mouseDragged(MouseEvent e) 
	{
		if(trackBallHolding)
		{
			Point p = e.getPoint();
			
			int maxx = getWidth() - 20;
			int trackWidth = maxx - 50;
			trackBallXPos = p.x;
			if(trackBallXPos < 50) trackBallXPos = 50;
			if(trackBallXPos > maxx) trackBallXPos = maxx;
			position = (int)Math.round((double)duration * (trackBallXPos - 50) / trackWidth);
			
			player.setPlayingLocation(position);
			repaint();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// detect hover on buttons
		Point p = e.getPoint();
		
		// Only one hover change is handled per event: a changed flag repaints and returns, leaving
		// the later flags to the next mouse movement.
		boolean newButtonHover = p.x >= 7 && p.x <= 23 && p.y >= 7 && p.y <=23;		
		if(newButtonHover != buttonHover)
		{
			buttonHover = newButtonHover;
			repaint();
			return;
		}
		
		// detect hover on track ball
		boolean newTrackBallHover = p.y >= 10 && p.y <= 20 && Math.abs(p.x - trackBallXPos) <= 10;
		if(newTrackBallHover != trackBallHover)
		{
			trackBallHover = newTrackBallHover;
			repaint();
			return;
		}
		
		// detect hover on track bar
		trackBarHover = p.x >= 50 && p.x <= getWidth() - 20 && p.y >= 7 && p.y <= 23;
	}
}
