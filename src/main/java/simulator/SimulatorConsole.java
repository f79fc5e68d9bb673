package simulator;

import zentarix.Console;

public class SimulatorConsole {

	//FIELDS
	//======
	public boolean error;
	private final Simulator simulator;     
	private final Server server;

	//CONSTRUCTOR
	//===========
	
	public SimulatorConsole(WorldDefinition worldDef) {
		this.error = false;

		// The server is started as the first item, so if any error occurs during
		// creation of the server (e.g., when port is already occupied) the error
		// is discovered before creation of other threads.
		this.server = new Server(worldDef.tcpPort);
		if (this.server.error) {
			this.error = true;
			this.simulator = null;
			return;
		}
		
		this.simulator = new Simulator(worldDef, false);
		this.simulator.setUpdateReceiver(this.server);
		this.server.setMessageReceiver(this.simulator);
	}

	public void start() {		
		simulator.start();
		server.start();
	}
	
	public void finish() {		
		Console.println("[Application] Closing.");
		server.finish();
		while (server.isAlive()== true) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
		simulator.finish();
		while (simulator.isAlive()== true) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
	}

} //end class
