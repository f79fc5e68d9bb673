package simulator;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import zentarix.Console;

public class Server extends Thread implements MessageReceiver {

	//FIELDS
	//======
	public boolean error; 
	private ServerSocket serverSocket; // Server socket.
	private CopyOnWriteArrayList<Connection> connections; // List of all connections, walked by the simulator's thread too.
	private MessageReceiver commandReceiver; // Command receiver.
	private boolean run; // Server loop control.

	//CONSTRUCTOR
	//===========

	public Server(int tcpPort) {
		this.error = true;
		this.connections = new CopyOnWriteArrayList<Connection>();
		this.commandReceiver = null;

		try {
			// The constructor of ServerSocket creates a new ServerSocket and binds it
			// to the port specified as the argument (variable tcpPort). When the
			// constructor returns, we know that the server is already bound to the
			// port and is listening for connections on that port.
			// NOTE: Methods of ServerSocket and Socket may throw IOException.
			this.serverSocket = new ServerSocket(tcpPort);
		} catch (IOException e) {
			Console.println("[TCP] Cannot create server socket on port " + tcpPort + ". Msg: " + e.getMessage());
			return;
		}

		Console.println("[TCP] Listening on port " + tcpPort + ".");
		this.error = false;
	}

	//PUBLIC METHODS
	//==============

	public void setMessageReceiver(MessageReceiver msgReceiver) {
		this.commandReceiver = msgReceiver;
	}

	// Blocks, accepts a request, creates and starts a connection thread, and goes
	// to accept a new request.
	public void run() {
		if (commandReceiver == null) {
			Console.println("[TCP] No message receiver registered.");
			return;
		}

		Socket clientSocket;
		// Maintain the list of current connections to the minimum.
		// These are connections where alive is true.
		// NOTE: Connection items will be referred to with variable con. This should
		// not be confused with connections list.
		run = true;
		do {
			try {
				// NOTE: accept() throws InterruptedIOException,
				// SecurityException, IOException and
				// IllegalBlockingModeException.
				clientSocket = this.serverSocket.accept();

				// Accept was successful.
				clearConnections();
				// Create new Connection item con and have it start running in a thread.
				int newID = createConnectionID();
				if (newID == 0) {
					clientSocket.close();
					continue; // There are too many connections corresponding to all possible IDs.
				}

				// NOTE: The server itself is passed to the connection as its message
				// receiver, so the server distributes its commands further.
				Connection newConnection = new Connection(newID, this, clientSocket, this);
				connections.add(newConnection);

				Thread thread = new Thread(newConnection);
				thread.start();

			} catch (IOException e) {
			}

		} while (run);
	}

	public void finish() {
		run = false;
		for (Connection con : connections) {
			con.drop();
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			Console.println("[TCP] Error shutting down server. Msg: " + e.getMessage());
		}
		Console.println("[TCP] Server stopped.");
	}

	//PRIVATE METHODS
	//===============

	// Returns true if the connections list already contains a connection with
	// the given ID or false if not.
	private boolean containsConnection(int ID) {
		for (Connection con : connections) {
			if (con.ID == ID)
				return true;
		}
		return false;
	}

	// Returns the connection given by it's ID.
	private Connection getConnectionByID(int ID) {
		for (Connection con : connections) {
			if (con.ID == ID)
				return con;
		}
		return null;
	}

	// Clears all dead connections.
	private void clearConnections() {
		int i = 0;
		while (i < connections.size()) {
			Connection con = connections.get(i);
			if (con.isAlive)
				i++;
			else
				connections.remove(con);
		}
	}

	// Finds and returns an ID that is not used for a connection.
	private int createConnectionID() {
		for (int i = 1; i < 100; i++) {
			if (!containsConnection(i))
				return i;
		}
		return 0; // No ID is available for the connection:
	}

	//MessageReceiver interface methods
	//=================================

	public void receiveAnswer(MessageReceiver sender, String answer) {
	}

	public void receiveUpdate(String update) {
		for (Connection connection : connections) {
			if (connection.isAlive)
				connection.receiveUpdate(update);
		}
	}

	// Sender is the connection that received the command.
	public void receiveRequest(MessageReceiver sender, String request) {
		String[] words = request.split(" ");
		Connection connection;
		int wordCount = words.length;
		if (wordCount < 1)
			return; // This should not happen.
		switch (words[0]) {

		// drop [ID1 ID2...IDn] // terminates connections ID1..IDn
		case "drop": {
			if (wordCount == 1) {
				// Drop all connections.
				for (Connection con : connections) {
					con.drop();
				}
			} else {
				// Drop specific connections.
				for (int i = 1; i < words.length; i++) {
					int dropId = 0; // If parsing fails, no connection is dropped.
					try {
						dropId = Integer.parseInt(words[i]);
					} catch (NumberFormatException e) {
						continue;
					}
					connection = getConnectionByID(dropId);
					if (connection != null)
						connection.drop();
				}
			}
			break;
		}

		// shutdown host simulator.
		case "shutdown":
			Console.println("[TCP] Received remote shutdown command.");
			Console.println("[Application] Closing.");
			finish();

			// Wait until finish() is finished,i.e. until server thread ends.
			while (this.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			// Pass the 'shutdown' request on to the command receiver.
			commandReceiver.receiveRequest(sender, request);
			break;

		// default - simply move the command further.
		default: {
			commandReceiver.receiveRequest(sender, request);
			break;
		}

		} // end switch
	}

	public void receiveCommand(String command) {
	}

	//METHODS THAT ARE CALLED FROM MESSAGE RECEIVER
	//=============================================

	public String printConnections(Connection thisConnection) {
		String out = "";
		String nl = System.lineSeparator();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeStamp;

		out += "ID  Established          Subscribed  Alive  Me" + nl;
		out += "--  -------------------  ----------  -----  --" + nl;
		for (Connection connection : connections) {
			// ID
			out += String.format("%2d  ", connection.ID);

			// timestamp
			timeStamp = format.format(connection.timeStamp.getTime());
			out += timeStamp + "  ";

			// Subscribed / not subscribed
			out += connection.subscribed ? "       yes  " : "        no  ";

			// Alive / not alive
			out += connection.isAlive ? "  yes  " : "   no  ";

			// this connection
			out += connection == thisConnection ? " x" : "  ";

			// end line
			out += nl;
		}

		return out;
	}

	//STATIC METHODS
	//==============

	public static String printHelp(String command) {
		String[] words = command.toLowerCase().split(" ");
		int wordCount = words.length;
		if (wordCount < 1 || !words[0].equals("help"))
			return ""; // This should not have happened.

		String out = "";
		String nl = System.lineSeparator();
		if (wordCount == 1) {
			out += nl;
			out += "Robot-Box 2D simulator list of commands" + nl;
			out += "---------------------------------------------------------" + nl;
			out += "help        - Print this message." + nl;
			out += "version     - Print protocol version number." + nl;
			out += "bodies      - Print the list of all objects." + nl;
			out += "robots      - Print the list of all robots." + nl;
			out += "items       - Print the list of all items." + nl;
			out += "body        - Print object's body." + nl;
			out += "get         - Print object's placement." + nl;
			out += "wheels      - Set power on wheels." + nl;
			out += "stop        - Stop all wheels." + nl;
			out += "place       - Reposition an object." + nl;
			out += "mouse       - Get mouse position." + nl;
			out += "subscribe   - Subscribe to events." + nl;
			out += "unsubscribe - Unsubscribe from events." + nl;
			out += "draw        - Draw a shape." + nl;
			out += "cpu         - Print the current CPU usage." + nl;
			out += "reset       - Reset the current world." + nl;
			out += "conn        - Display information on TCP connections." + nl;
			out += "drop        - Terminate chosen TCP connections." + nl;
			out += "exit        - Terminate TCP connection." + nl;
			out += "shutdown    - Shut down the simulator." + nl;
			out += "about       - About this software." + nl;
			out += "---------------------------------------------------------" + nl;
			out += "(Type 'help [command]' for detailed command description.)" + nl;
		} else {
			switch (words[1]) {

			case "help":
				out += "help <command>" + nl;
				out += "  Prints help for all given commands." + nl;
				break;

			case "version":
				out += "version" + nl;
				out += "  Prints the version of the communication protocol." + nl;
				break;

			case "bodies":
				out += "bodies" + nl;
				out += "  Prints the list of all objects. Phantoms without a body" + nl;
				out += "  are ommited. The list ends with an empty line." + nl;
				break;

			case "items":
				out += "items" + nl;
				out += "  Prints the list of all items. Phantoms with a body are" + nl;
				out += "  also seen as items. The list ends with an empty line." + nl;
				break;

			case "robots":
				out += "robots" + nl;
				out += "  Prints the list of all robots and their heading directions." + nl;
				out += "  Robots can be controlled by the 'wheels' command. The list ends" + nl;
				out += "  with an empty line." + nl;
				break;

			case "get":
				out += "get [<obj_name_1> ... <obj_name_n>]" + nl;
				out += "  Prints name, position (x,y) and angle in degrees of objects named " + nl;
				out += "  <object_name_i>. Given values are in single precision float format" + nl;
				out += "  and separated by spaces. If no object name is given, all objects" + nl;
				out += "  are returned. The list ends with an empty line." + nl;
				break;

			case "body":
				out += "body [<obj_name_1> ... <obj_name_n>]" + nl;
				out += "  Prints out the bodies of given objects. If no object is given, all" + nl;
				out += "  objects are returned. The list ends with an empty line. The output" + nl;
				out += "  is in the following form:" + nl;
				out += "    <object_name> <shape_1> <shape_2> ... <shape_n>" + nl;
				out += "  where <shape_i> can either be a convex polygon:" + nl;
				out += "    polygon <x1>,<y1>;<x2>,<y2>;...<xm>,<ym>" + nl;
				out += "  of planar points <xi>,<yi>; or a circle:" + nl;
				out += "    circle <x>,<y>,<radius>" + nl;
				out += "  Points and radius are given in single precision floating point format." + nl;
				break;

			case "wheels":
				out += "wheels [<obj_name>] <left> <right>" + nl;
				out += "  Sets power on left and right wheels." + nl;
				out += "  <obj_name> - Name of object to which the values are to be set." + nl;
				out += "               If not given, values are set to all wheeled objects." + nl;
				out += "  <left>     - Float value for the left wheel." + nl;
				out += "  <right>    - Float value for the right wheel." + nl;
				break;

			case "stop":
				out += "stop" + nl;
				out += "  Stops left and right wheels on all controllable objects." + nl;
				out += "  Equal to command 'wheels 0 0'." + nl;
				break;

			case "place":
				out += "place <obj_name> <x> <y> <angle>" + nl;
				out += "  Instantly moves an object to the given position and orientation." + nl;
				out += "  <obj_name> - Name of the object to be repositioned." + nl;
				out += "  <x>,<y>    - New location of the object." + nl;
				out += "  <angle>    - New orientation of the object." + nl;
				break;

			case "mouse":
				out += "mouse" + nl;
				out += "  Prints current x and y mouse coordinates using the same metric" + nl;
				out += "  as used for objects." + nl;
				break;

			case "subscribe":
				out += "subscribe" + nl;
				out += "  Subscribes to receiving events. An event is a change in" + nl;
				out += "  position or orientation of an object or a mouse action." + nl;
				out += "  For object event new position and orientation is received." + nl;
				out += "  For mouse events, new mouse position, a button press/release" + nl;
				out += "  or wheel scroll is received." + nl;
				break;

			case "unsubscribe":
				out += "unsubscribe" + nl;
				out += "  Unsubscribes from object placement change events." + nl;
				break;

			case "draw":
				if (wordCount == 2) {
					out += "draw <image> <clear|dot|line|circle|arc>" + nl;
					out += "  image  - Each shape belongs to an image." + nl;
					out += "  clear  - Clear the image." + nl;
					out += "  dot    - Draw a dot." + nl;
					out += "  line   - Draw a line." + nl;
					out += "  circle - Draw a circle." + nl;
					out += "  arc    - Draw an arc." + nl;
					out += "Type 'help draw <command>' for the list of arguments." + nl;
				} else {
					switch (words[2]) {
					case "clear":
						out += "draw <image> clear" + nl;
						out += "  Clears all shapes belonging to the given image." + nl;
						break;

					case "dot":
						out += "draw <image> dot <y> <y> <color>" + nl;
						out += "  Draws a dot at (x,y) using the specified color." + nl;
						out += "  Available colors: white, black, red, green, blue" + nl;
						out += "  cyan, yellow, magenta." + nl;
						break;

					case "line":
						out += "draw <image> line <x1> <y1> <x2> <y2> <color>" + nl;
						out += "  Draws a line from (x1,y1) to (x2,y2) using the" + nl;
						out += "  specified color." + nl;
						out += "  Available colors: white, black, red, green, blue" + nl;
						out += "  cyan, yellow, magenta." + nl;
						break;

					case "circle":
						out += "draw <image> circle <y> <y> <radius> <color>" + nl;
						out += "  Draws a circle at (x,y) of radius <radius> using" + nl;
						out += "  the specified color." + nl;
						out += "  Available colors: white, black, red, green, blue" + nl;
						out += "  cyan, yellow, magenta." + nl;
						break;

					case "arc":
						out += "draw <image> arc <y> <y> <radius> <startAngle> <endAngle> <color>" + nl;
						out += "  Draws an arc at (x,y) of radius <radius> from" + nl;
						out += "  <startAngle> to <endAngle> (in degrees) using the" + nl;
						out += "  specified color. The arc is always drawn in the CCW" + nl;
						out += "  direction. Available colors: white, black, red, green," + nl;
						out += "  blue, cyan, yellow, magenta." + nl;
						break;

					default:
						out += "Unknown command '" + words[2] + "'." + nl;
						break;
					} // end switch
				}
				break;

			case "cpu":
				out += "cpu" + nl;
				out += "  Prints the current CPU usage." + nl;
				break;

			case "reset":
				out += "reset" + nl;
				out += "  Resets the current world to its initial state." + nl;
				break;

			case "conn":
				out += "conn" + nl;
				out += "  Displays information on all TCP connections." + nl;
				break;

			case "drop":
				out += "drop [<ID1> ... <IDn>]" + nl;
				out += "  Terminates all TCP connections given by their IDs." + nl;
				out += "  if no ID is given, all connections are terminated." + nl;
				break;

			case "exit":
				out += "exit" + nl;
				out += "  Terminates TCP connection from the server side." + nl;
				break;

			case "shutdown":
				out += "shutdown" + nl;
				out += "  Shuts down the simulator." + nl;
				break;

			case "about":
				out += "about" + nl;
				out += "  Prints the message from the author." + nl;
				break;

			default:
				out += "Unknown command '" + words[1] + "'." + nl;
				break;
			} // end switch
		}
		return out;
	}
} // end class
