/*
 * Serves one TCP client of the simulator. The constructor opens a line reader and an auto-flushing
 * writer on the socket and greets the client, then run() reads lines until the client disconnects
 * or drop() stops it. Each non-empty line goes to processCommand, which handles help, subscribe,
 * unsubscribe, conn and exit itself and passes any other line, whole, to the command receiver
 * given at construction. Replies come back through receiveAnswer, and simulation updates come back
 * through receiveUpdate, which writes only to subscribed clients. drop() sets the shared writer to
 * null, so the writing methods take a local copy before using it.
 */
package simulator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Calendar;

import zentarix.Console;

public class Connection implements MessageReceiver, Runnable
{
    /**
     * Starts true and is set false only once both streams are open and the greeting has been sent.
     */
    public boolean error;

    public int ID;
    public Calendar timeStamp;
    public boolean isAlive;
    public boolean subscribed;

    private Server server;
    private Socket clientSocket;
    private BufferedReader input;
    private PrintWriter output;
    private MessageReceiver commandReceiver;
    /**
     * Cleared by drop() to end the read loop; isAlive also ends the loop when the client
     * disconnects or a read fails.
     */
    private boolean run;

    public Connection(int ID, Server server, Socket socket, MessageReceiver cmdRecv)
    {
        this.error = true;

        this.ID = ID;
        this.isAlive = false;
        this.subscribed = false;

        this.server = server;

        clientSocket = socket;
        commandReceiver = cmdRecv;
        timeStamp = Calendar.getInstance();

        try
        {
            input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // Auto-flush is on, so each println reaches the client at once.
            output = new PrintWriter(clientSocket.getOutputStream(), true);
        }
        catch (IOException e)
        {
            // Leaves error true and isAlive false, so run() would exit at once and drop() does
            // nothing for this connection.
            return;
        }

        Console.println("[TCP] Established connection with " + clientSocket.getRemoteSocketAddress() + ".");
        output.println("Robot-Box 2D simulator. Type 'help' for list of commands.");

        // Alive from here on, so the server keeps it listed before its thread starts.
        this.isAlive = true;
        this.error = false;
    }

    @Override
    public void run()
    {
        String line;
        run = true;

        while (run && isAlive)
        {
            try
            {
                // Blocks until a whole line arrives; closing the socket in drop() makes this
                // throw, and the catch then ends the loop.
                line = input.readLine();
                // null means the client closed its end of the stream.
                if (line == null)
                {
                    isAlive = false;
                    continue;
                }
            }
            catch (IOException e)
            {
                isAlive = false;
                continue;
            }

            // Empty lines are skipped without reply.
            if (!line.isEmpty()) processCommand(line);
        }

        try
        {
            // drop() may already have closed the socket and set it to null, so both cases are
            // checked before closing here.
            if (clientSocket != null && !clientSocket.isClosed())
            {
                clientSocket.close();
                Console.println("[TCP] Connection with " + clientSocket.getRemoteSocketAddress() + " closed.");
                clientSocket = null;
            }
        }
        catch (IOException e)
        {
            Console.println("[TCP] Error closing connection. Msg: " + e.getMessage());
        }
        isAlive = false;
    }

    private void processCommand(String command)
    {
        // Splits on single spaces: "help conn" gives two words, while a line of only spaces gives
        // an empty array, because trailing empty strings are dropped, and the guard below returns
        // on it.
        String[] words = command.split(" ");
        int wordCount = words.length;
        if (wordCount < 1) return;

        switch (words[0])
        {
            case "help":
                output.println(Server.printHelp(command));
                return;
            case "subscribe":
                // "subscribe" followed by other words is ignored and is not forwarded either.
                if (wordCount != 1) return;
                subscribed = true;
                return;
            case "unsubscribe":
                if (wordCount != 1) return;
                subscribed = false;
                return;
            case "conn":
                output.println(server.printConnections(this));
                return;
            case "exit":
                drop();
                return;
        }

        // Any line not handled above, including unknown first words, reaches the command receiver
        // as the full original line.
        commandReceiver.receiveRequest(this, command);
    }

    public void drop()
    {
        // Does nothing when the connection was never established or has ended.
        if (!isAlive) return;
        run = false;
        try
        {
            if (clientSocket != null && !clientSocket.isClosed())
            {
                // Cleared before closing so that receiveAnswer and receiveUpdate stop writing to
                // this client.
                output = null;
                clientSocket.close();
                Console.println("[TCP] Connection with " + clientSocket.getRemoteSocketAddress() + " closed.");
                clientSocket = null;
            }
        }
        catch (IOException e)
        {
            Console.println("[TCP] Error shutting down server. Msg: " + e.getMessage());
        }
    }

    /**
     * A connection does nothing with requests or commands; it writes only answers and updates to
     * its client.
     */
    @Override
    public void receiveRequest(MessageReceiver sender, String request)
    {
    }

    @Override
    public void receiveAnswer(MessageReceiver sender, String answer)
    {
        // drop() may clear output on another thread, so it is read once.
        PrintWriter out = output;
        if (out != null)
        {
            // Uses print rather than println, so any line ending must already be part of the
            // answer.
            out.print(answer);
            out.flush();
        }
    }

    @Override
    public void receiveUpdate(String update)
    {
        PrintWriter out = output;
        // Updates reach only clients that sent "subscribe", and stop after "unsubscribe".
        if (subscribed && out != null)
        {
            out.println(update);
            out.flush();
        }
    }

    @Override
    public void receiveCommand(String command)
    {
    }
};
