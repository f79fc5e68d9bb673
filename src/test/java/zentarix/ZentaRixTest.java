/*
 * Checks how ZentaRix.main treats its arguments. Refused arguments are run in this JVM with
 * System.out captured, and restore puts back the stream and the console output that -nooutput may
 * have switched off. Help and a first run with no arguments are run as separate processes in an
 * empty temporary folder, so the files they write can be checked there.
 */
package zentarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testing.Client;
import testing.Program;

public class ZentaRixTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrintStream stdout = System.out;

    @After
    public void restore()
    {
        System.setOut(stdout);
        // A run with -nooutput may leave console output off for later tests.
        Console.setOutActive(true);
    }

    private String run(String... args)
    {
        // Only arguments that main refuses, or that make it stop, may go through run, since here
        // main is expected to return and let the output be read.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        ZentaRix.main(args);
        System.setOut(stdout);
        return captured.toString().trim();
    }

    @Test
    public void refusedArgumentsPrintTheirMessageAndStartNothing()
    {
        assertEquals("Unsupported switch -x.", run("-x"));
        assertEquals("Missing scaling factor after switch -scale.", run("-scale"));
        // The scale value is checked before the recording file is looked at.
        assertEquals("Invalid scaling factor big.", run("-scale", "big", "run.rec"));
        assertEquals("Cannot convert a world definition file.", run("-convert", "world.xml"));
        assertEquals("Unexpected switch -avi.", run("-avi", "world.xml"));
        assertEquals("Player needs to run GUI.", run("-nogui", "run.rec"));
        assertEquals("Unexpected switch -avi.", run("-avi", "run.rec"));
        // parsing stops at the first error
        assertEquals("Unsupported switch -y.", run("-y", "-z"));
    }

    @Test
    public void helpPrintsTheSwitchesAndStartsNothing() throws Exception
    {
        Program program = new Program(folder.getRoot(), "-help");
        try
        {
            assertEquals(0, program.exitCode());
            String usage = program.await("");
            for (String item : new String[] {".xml", ".rec", "-help", "-nooutput", "-nogui", "-scale F", "-convert", "-avi"})
                assertTrue(usage.contains(item));
            // An empty folder shows that -help wrote no world file.
            assertEquals(0, folder.getRoot().list().length);
        }
        finally
        {
            program.kill();
        }
    }

    @Test
    public void nooutputSilencesTheConsoleOnlyAfterTheArgumentsAreChecked()
    {
        // Argument errors are printed even when -nooutput comes first.
        assertEquals("Unsupported switch -x.", run("-nooutput", "-x"));
        String missing = new File(folder.getRoot(), "missing.xml").getPath();
        assertTrue(run(missing).contains("Cannot open world definition file"));
        // Once the arguments pass, -nooutput silences even the failure to open the world.
        assertEquals("", run("-nooutput", missing));
    }

    @Test
    public void firstRunWritesTheDefaultWorldAndStartsTheSimulatorOnIt() throws Exception
    {
        // With no world argument, the program writes the default world into its empty working
        // folder and listens on the bundled port, 8888.
        Program program = new Program(folder.getRoot(), "-nogui");
        try
        {
            assertTrue(program.await("Listening on port 8888").contains("Creating world definition file 'world.xml'...OK"));
            try (Client client = new Client(8888))
            {
                assertEquals("0.5", client.ask("version"));
                assertEquals(5, client.list("bodies").size());
            }
            // The file written is byte for byte the bundled resource.
            assertArrayEquals(getClass().getResourceAsStream("/resources/world.xml").readAllBytes(),
                    Files.readAllBytes(new File(folder.getRoot(), "world.xml").toPath()));
        }
        finally
        {
            program.kill();
        }
    }
}
