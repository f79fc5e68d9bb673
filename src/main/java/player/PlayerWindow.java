/*
 * Builds the top-level window: a Player in the centre showing the given file, a TrackBar below it
 * bound to that player, and window icons loaded from the classpath. The window sizes itself with
 * pack from the player's preferred size, which openFile sets to the recording's frame size.
 * Closing the window stops the play thread before disposing the frame.
 */
package player;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import zentarix.Console;

public class PlayerWindow extends JFrame implements WindowListener {

	private Player     player;
	private TrackBar   trackBar;

	public PlayerWindow(String fileName) {
		super();
		this.setTitle("Robot Simulation Player");
		this.getContentPane().setBackground(Color.black);
		this.setLocationByPlatform(true);
		addWindowListener(this);
		ArrayList<Image> icons = new ArrayList<>();
		// Four icon sizes are supplied so the platform can pick the one that fits each place it
		// shows an icon.
		icons.add(new ImageIcon(this.getClass().getResource("/resources/robot16.png")).getImage());
		icons.add(new ImageIcon(this.getClass().getResource("/resources/robot32.png")).getImage());
		icons.add(new ImageIcon(this.getClass().getResource("/resources/robot64.png")).getImage());
		icons.add(new ImageIcon(this.getClass().getResource("/resources/robot128.png")).getImage());
		this.setIconImages(icons);
		player = new Player(); 
		trackBar = new TrackBar();
		player.openFile(fileName);
		player.addTrackBar(trackBar);
		setLayout(new BorderLayout());
		add(player, BorderLayout.CENTER);
		add(trackBar, BorderLayout.SOUTH);	
		// pack runs after openFile, so the window fits the recording's frame size, or 400x300 when
		// no recording could be opened.
		pack();
	}
	
	/**
	 * Scales the player's current size, then adds the track bar height and the window insets:
	 * scale 2 with a 400x300 player and a 30 px track bar gives 800 by 630 before insets.
	 */
	public void setSizeByScale(float scale) { 
		int width = Math.round(scale * player.getWidth());
		int height = Math.round(scale * player.getHeight());
		height += trackBar.getHeight();
		width += getInsets().left + getInsets().right;
		height += getInsets().top + getInsets().bottom;
		this.setSize(width, height);
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The player is repainted along with the frame so its image is copied to the screen again
		// whenever the window repaints.
		player.repaint();
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		Console.println("[Application] Closing.");
    	if (player != null) player.stop();
    	this.dispose();
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	
}
