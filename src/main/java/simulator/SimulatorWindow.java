package simulator;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import zentarix.Console;

public class SimulatorWindow extends JFrame implements KeyListener,
		MouseListener, MouseMotionListener, MouseWheelListener,
		WindowListener, ComponentListener {

	//FIELDS
	//======
	
	public boolean error;
	private final Simulator simulator;     
	private final Server server;
	private Image memImage;
    private Monitor imageMonitor;
    
    // Arrow keys status.
	private boolean keyUp, keyDown, keyLeft, keyRight;

	//CONSTRUCTOR
	//===========
	
	public SimulatorWindow(WorldDefinition worldDef) {
		this.error = false;
		this.memImage = null;
		this.imageMonitor = null;

		// The server is started as the first item, so if any error occurs during
		// creation of the server (e.g., when port is already occupied) the error
		// is discovered before creation of other threads.
		this.server = new Server(worldDef.tcpPort);
		if (this.server.error) {
			this.error = true;
			this.simulator = null;
			return;
		}
		
		this.simulator = new Simulator(worldDef);
		this.simulator.setUpdateReceiver(this.server);
		this.server.setMessageReceiver(this.simulator);
		int width = Math.round(worldDef.width * worldDef.ppm);
		int height = Math.round(worldDef.height * worldDef.ppm);
		
		// Correct the width and height for layout. The insets are known only once the frame has
		// its native peer.
		this.addNotify();
		width += this.getInsets().left + this.getInsets().right;
		height += this.getInsets().top + this.getInsets().bottom;

		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;

		// Initialize frame:
		ArrayList<Image> icons = new ArrayList<Image>();
		icons.add(new ImageIcon(getClass().getResource("/resources/robot16.png")).getImage());
		icons.add(new ImageIcon(getClass().getResource("/resources/robot32.png")).getImage());
		icons.add(new ImageIcon(getClass().getResource("/resources/robot64.png")).getImage());
		icons.add(new ImageIcon(getClass().getResource("/resources/robot128.png")).getImage());
		this.setIconImages(icons);
		this.setSize(width, height);
		this.setTitle("Robot-Box 2D Simulator");
		this.setVisible(true);
	}
	
	//PUBLIC ACTION METHODS
	//=====================
	
	public void start() {
		if (simulator == null)
			return;
		
		// Initialize window:
		memImage = this.createImage(this.getWidth(), this.getHeight());
		if (memImage == null) {
			Console.println("[Frame] Error: Cannot create buffer image. Terminating.");
			System.exit(1);
		}

		// Initialize imageMonitor:
		this.imageMonitor = new Monitor();
		
		// Assign Image and Monitor to simulator.
		simulator.setDrawImage(memImage);
		simulator.setCallWindow(this);
		simulator.setImageMonitor(imageMonitor);
		simulator.start();

		// Add event handlers.
		this.addKeyListener(this);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addMouseWheelListener(this);
		this.addWindowListener(this);
		this.addComponentListener(this);
		
		// Start server.
		server.start();
	}
	
	//PRIVATE METHODS
	//===============
	
	// Applies the current state of the arrow keys to simulator wheels.
	private void applyArrowKeys() {
		float left = 0F, right = 0F;
		if (keyLeft) {
			left -= 1F;
			right += 1F;
		}
		if (keyRight) {
			left += 1F;
			right -= 1F;
		}
		if (keyUp) {
			left += 1F;
			right += 1F;
		}
		if (keyDown) {
			left -= 1F;
			right -= 1F;
		}
		if (left > 1F)
			left = 1F;
		if (left < -1F)
			left = -1F;
		if (right > 1F)
			right = 1F;
		if (right < -1F)
			right = -1F;
		simulator.setWheelPower(left, right);
	}

	//WINDOW EVENT METHODS
	//====================
	
	public void paint(Graphics g) {
		g.drawImage(memImage, 0, 0, null);
		g.dispose();
	}

	public void windowClosing(WindowEvent e) {
		Console.println("[Application] Closing.");
		server.finish();
		while (server.isAlive()== true) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {}
		}
		simulator.finish();
		while (simulator.isAlive()== true) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {}
		}
		this.dispose();
	}

	public void windowClosed(WindowEvent e) {
		if (simulator.isRecording())
			simulator.stopRecording();
		System.exit(0);
	}

	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	// KEYBOARD EVENT METHODS
	//========================
	
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {

		// Arrow keys.
		case KeyEvent.VK_LEFT:
			keyLeft = true;
			applyArrowKeys();
			break;
		case KeyEvent.VK_RIGHT:
			keyRight = true;
			applyArrowKeys();
			break;
		case KeyEvent.VK_DOWN:
			keyDown = true;
			applyArrowKeys();
			break;
		case KeyEvent.VK_UP:
			keyUp = true;
			applyArrowKeys();
			break;

		// FUNCTION KEYS - always global, no matter what is selected.
		case KeyEvent.VK_F6:
			simulator.toggleDrawInfo();
			break;
		case KeyEvent.VK_F7:
			simulator.toggleCaptureMouse();
			break;
		case KeyEvent.VK_F8:
			simulator.takeSnapshot();
			break;
		case KeyEvent.VK_F9:
			if (simulator.isRecording() == true)
				simulator.stopRecording();
			else
				simulator.startRecording();
			break;
		case KeyEvent.VK_F5:
			simulator.reset();
			break;

		// NUMBERS - always select object no. 0 .. 9.
		// We have to use key char here, since we want to catch num and non-num keys!
		default:
			char ch = e.getKeyChar();
			if (ch >= '0' && ch <= '9') {
				simulator.setActiveObject(ch - '0');
				break;
			}

			// CHAR KEYS:
			switch (ch) {
			case 'i':
			case 'I':
				simulator.toggleDrawInfo();
				break;
			case 'm':
			case 'M':
				simulator.toggleCaptureMouse();
				break;
			case 's':
			case 'S':
				simulator.takeSnapshot();
				break;
			case 'r':
			case 'R':
				if (simulator.isRecording() == true)
					simulator.stopRecording();
				else
					simulator.startRecording();
				break;
			case 'n':
			case 'N':
			// reset
				simulator.reset();
				break;
			case 'c':
			case 'C':
			// clear all drawings:
				simulator.clearAllDrawings();
				break;
			}

		}
	}

	// Handles key releases.
	public void keyReleased(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			keyLeft = false;
			applyArrowKeys();
			break;
		case KeyEvent.VK_RIGHT:
			keyRight = false;
			applyArrowKeys();
			break;
		case KeyEvent.VK_DOWN:
			keyDown = false;
			applyArrowKeys();
			break;
		case KeyEvent.VK_UP:
			keyUp = false;
			applyArrowKeys();
			break;
		}
	}

	// This method is by design to handle only clicks on printable characters,
	// so it is not used.
	public void keyTyped(KeyEvent e) {}

	//MOUSE EVENT METHODS
	//===================
	
	public void mousePressed(MouseEvent e) {
		simulator.mousePressed(e.getButton() == MouseEvent.BUTTON3);
	}

	public void mouseReleased(MouseEvent e) {
		simulator.mouseReleased(e.getButton() == MouseEvent.BUTTON3);
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}

	public void mouseMoved(MouseEvent e) {
		simulator.mouseMoved(e.getX(), e.getY());
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	public void mouseExited(MouseEvent e) {
		simulator.mouseExit();
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		simulator.mouseWheel(e.getWheelRotation());
	}

	//COMPONENT EVENT METHODS
	//=======================
	
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}

	// Repaint screen buffer when window size changes.
	public void componentResized(ComponentEvent e) {
		this.imageMonitor.lock();
		
		Image newImage = this.createImage(this.getWidth(), this.getHeight());
		if (newImage == null) {
			Console.println("[Frame] Error: Cannot create buffer image. Terminating.");
			this.imageMonitor.unlock();
			System.exit(1);
		}
		// Draw the old image onto the new one.
		Graphics g = newImage.getGraphics();
		g.drawImage(memImage, 0, 0, null);
		g.dispose();
		// Garbage collector will dispose the old image.
		memImage = newImage;
		simulator.setDrawImage(memImage);
		
		this.imageMonitor.unlock();
	}

} //end class
