package testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A line client of the simulator's TCP server, as a user's nc would be.
 */
public class Client implements AutoCloseable
{
    private final Socket socket;
    private final BufferedReader input;
    private final PrintWriter output;

    public Client(int port) throws Exception
    {
        Socket connected = null;
        for (int tries = 0; connected == null; tries++)
        {
            try
            {
                connected = new Socket("localhost", port);
            }
            catch (IOException e)
            {
                if (tries == 100) throw e;
                Thread.sleep(50);
            }
        }
        socket = connected;
        socket.setSoTimeout(5000);
        input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        output = new PrintWriter(socket.getOutputStream(), true);
        input.readLine(); // greeting
    }

    public void send(String command)
    {
        output.println(command);
    }

    /** The next line, or null once the server has closed the connection. */
    public String line() throws IOException
    {
        return input.readLine();
    }

    public String ask(String command) throws IOException
    {
        send(command);
        return line();
    }

    /** The answer of a list command, up to the empty line that ends it. */
    public List<String> list(String command) throws IOException
    {
        send(command);
        List<String> lines = new ArrayList<>();
        for (String line = line(); !line.isEmpty(); line = line()) lines.add(line);
        return lines;
    }

    /** The x, y and angle of an object, from "get name". */
    public float[] placement(String name) throws IOException
    {
        String[] words = ask("get " + name).split(" ");
        line();
        return new float[] {Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])};
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }
}
