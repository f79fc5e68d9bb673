package testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import simulator.Simulator;
import simulator.WorldDefinition;
import zentarix.ZentaRix;

/**
 * Runs the program the way a user does: a world file, or the whole program in its own process.
 */
public class Program
{
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    /** Starts the main class (zentarix.ZentaRix unless given) in a folder of its own. */
    public Program(File folder, Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                for (String line = in.readLine(); line != null; line = in.readLine()) output.append(line).append('\n');
            }
            catch (Exception e)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public Program(File folder, String... args) throws Exception
    {
        this(folder, ZentaRix.class, args);
    }

    /** Waits up to 20 s for the output to hold the text, and returns the output. */
    public String await(String text) throws Exception
    {
        for (int i = 0; i < 400 && output.indexOf(text) < 0; i++) Thread.sleep(50);
        return output.toString();
    }

    /** Waits up to 20 s for the process to end; its exit code, or -1 while it still runs. */
    public int exitCode() throws Exception
    {
        return process.waitFor(20, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    public void kill()
    {
        process.destroyForcibly();
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** The bundled default world as a file in the folder, listening on the given port. */
    public static File defaultWorld(File folder, int port) throws Exception
    {
        String world = new String(ZentaRix.class.getResourceAsStream("/resources/world.xml").readAllBytes(),
                StandardCharsets.UTF_8);
        File file = new File(folder, "world.xml");
        Files.writeString(file.toPath(), world.replace("<port>8888</port>", "<port>" + port + "</port>"));
        return file;
    }

    /**
     * Records the headless simulator on the default world: each request after a pause of the given
     * milliseconds, then one more pause. With no pause the simulation never steps, and the
     * recording holds only its header. Returns the recording, moved into the folder.
     */
    public static File record(File folder, long millis, String... requests) throws Exception
    {
        List<String> before = Arrays.asList(new File(".").list());
        Simulator simulator = new Simulator(new WorldDefinition(defaultWorld(folder, 0).getPath()), false);
        // the simulator ignores updates
        simulator.setUpdateReceiver(simulator);
        if (millis > 0) simulator.start();
        simulator.startRecording();
        for (String request : requests)
        {
            Thread.sleep(millis);
            simulator.receiveRequest(null, request);
        }
        Thread.sleep(millis);
        simulator.stopRecording();
        simulator.finish();
        for (String name : new File(".").list())
            if (name.endsWith(".rec") && !before.contains(name))
                return Files.move(new File(name).toPath(), new File(folder, name).toPath()).toFile();
        throw new AssertionError("no recording written");
    }
}
