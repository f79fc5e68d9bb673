/*
 * Each test starts a headless SimulatorConsole on the bundled default world, rewritten to listen
 * on a free port, and connects one line Client to it; after the test the client is closed before
 * the simulator is finished. Single-line answers are read with ask, answers ended by an empty line
 * with list, and an object's x, y and angle with placement, which sends "get". Tests that check
 * movement sleep between commands so that the simulation can step in the meantime. The shutdown
 * test instead runs the whole program in a process of its own.
 */
package simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testing.Client;
import testing.Program;

/**
 * The headless simulator (-nogui) on the default world, driven over TCP.
 */
public class TcpCommandsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private int port;
    private SimulatorConsole simulator;
    private Client client;

    @Before
    public void start() throws Exception
    {
        // The port was free when it was checked; the world file gets this port in place of the
        // bundled one, so the simulator's server and the client meet on it.
        port = Program.freePort();
        WorldDefinition world = new WorldDefinition(Program.defaultWorld(folder.getRoot(), port).getPath());
        simulator = new SimulatorConsole(world);
        // The simulator must be started before the Client is made, although the Client retries its
        // connection every 50 ms in case the server is still opening.
        simulator.start();
        client = new Client(port);
    }

    @After
    public void finish() throws Exception
    {
        client.close();
        simulator.finish();
    }

    /**
     * Lets list answers be compared without depending on the order in which the server lists them.
     */
    private static HashSet<String> set(String... items)
    {
        return new HashSet<>(Arrays.asList(items));
    }

    @Test
    public void helpListsTheCommandsAndDescribesEach() throws Exception
    {
        client.send("help");
        // The help answer opens with an empty line and a title, and the loop below skips its
        // remaining lines up to the closing empty line.
        assertEquals("", client.line());
        assertEquals("Robot-Box 2D simulator list of commands", client.line());
        while (!client.line().isEmpty()) ;
        // A command after help narrows the answer to that command's syntax line, followed by more
        // lines that the next loop drains.
        assertEquals("wheels [<obj_name>] <left> <right>", client.ask("help wheels"));
        while (!client.line().isEmpty()) ;
        assertEquals("draw <image> line <x1> <y1> <x2> <y2> <color>", client.ask("help draw line"));
    }

    @Test
    public void versionAboutCpuAndUnknownCommands() throws Exception
    {
        assertEquals("0.5", client.ask("version"));
        assertTrue(client.ask("about").startsWith("Author: "));
        // The about answer has two more lines; reading them here keeps the cpu answer the next
        // line read.
        client.line();
        client.line();
        assertTrue(client.ask("cpu").matches("-?\\d+%"));
        // The unknown command is echoed in lower case, so "JUMP" comes back as 'jump'.
        assertEquals("Unrecognized command 'jump'.", client.ask("JUMP"));
    }

    @Test
    public void listsOfBodiesRobotsAndItems() throws Exception
    {
        assertEquals(set("robot1", "robot2", "box", "ball", "goal"), new HashSet<>(client.list("bodies")));
        assertEquals(set("robot1 90.0", "robot2 90.0"), new HashSet<>(client.list("robots")));
        assertEquals(set("box", "ball", "goal"), new HashSet<>(client.list("items")));
    }

    @Test
    public void getAndBodyAnswerForTheNamedObjectsOrAll() throws Exception
    {
        assertEquals(List.of("robot1 4.0 5.0 0.0"), client.list("get robot1"));
        // With two names, only the goal's line comes back.
        assertEquals(List.of("goal 16.0 11.0 0.0"), client.list("get goal ball"));
        assertEquals(List.of("ball 12.0 7.0 0.0"), client.list(""));
        // A bare get answers one line for each of the five bodies.
        assertEquals(5, client.list("get").size());
        assertEquals(List.of("ball circle 0.0,0.0,0.5"), client.list("body ball"));
        assertTrue(client.list("body robot1").get(0).startsWith("robot1 polygon "));
        // An unknown name gives only the closing empty line, so the list is empty.
        assertEquals(List.of(), client.list("get nobody"));
    }

    @Test
    public void wheelsDriveTheNamedRobotAndStopHaltsIt() throws Exception
    {
        client.send("wheels robot1 1 1");
        Thread.sleep(700);
        float[] moved = client.placement("robot1");
        // the wheels head 90 degrees: straight up
        assertEquals(4f, moved[0], 0.01);
        assertTrue(moved[1] > 5.2f);
        // The other robot is compared exactly with its start at 8, 5, 0, showing the named command
        // drove robot1 alone.
        assertArrayEquals(new float[] {8, 5, 0}, client.placement("robot2"), 0);

        client.send("stop");
        // 1500 ms gives robot1 time to come to rest after stop; over the next 200 ms its y may
        // then change by less than 0.05.
        Thread.sleep(1500);
        float[] before = client.placement("robot1");
        Thread.sleep(200);
        assertTrue(client.placement("robot1")[1] - before[1] < 0.05f);

        // without a name every robot turns; a bad number changes nothing
        client.send("wheels 1 -1");
        client.send("wheels robot2 x 1");
        Thread.sleep(300);
        // robot2 started at angle 0, so passing 180 within 300 ms shows the unnamed command turns
        // it and the malformed one did not stop it.
        assertTrue(client.placement("robot2")[2] > 180f);
    }

    @Test
    public void placeMovesBodiesAndUntouchablesAndResetPutsThemBack() throws Exception
    {
        client.send("place box 1 2 45");
        client.send("place goal 3 4 10");
        Thread.sleep(100);
        // The box is checked within 1e-4, but the goal must come back exactly as placed.
        assertArrayEquals(new float[] {1, 2, 45}, client.placement("box"), 1e-4f);
        assertArrayEquals(new float[] {3, 4, 10}, client.placement("goal"), 0);
        client.send("reset");
        Thread.sleep(100);
        // reset restores the placements from the world file, the same 16, 11, 0 that get reports
        // for the goal before any change.
        assertArrayEquals(new float[] {6, 9, 0}, client.placement("box"), 0);
        assertArrayEquals(new float[] {16, 11, 0}, client.placement("goal"), 0);
    }

    @Test
    public void mouseGivesThePointerPosition() throws Exception
    {
        assertEquals("mouse position 0.0 0.0", client.ask("mouse"));
    }

    @Test
    public void subscribersReceivePlacementUpdatesUntilTheyUnsubscribe() throws Exception
    {
        client.send("subscribe");
        client.send("place ball 2 3 0");
        // After subscribe, updates arrive as lines in the same "name x y angle" form that get
        // uses.
        assertEquals("ball 2.0 3.0 0.0", client.line());
        client.send("unsubscribe");
        client.send("version");
        // the ball is reported once more as it comes to rest
        while (!client.line().equals("0.5")) ;
        client.send("place ball 5 5 0");
        // After unsubscribe no updates arrive, so the version answer is the very next line.
        assertEquals("0.5", client.ask("version"));

        // clients that connect and subscribe while updates stream leave the simulator running;
        // the server closes them when the simulator finishes
        client.send("wheels 1 -1");
        // These clients are never read or closed by the test.
        for (int i = 0; i < 90; i++) new Client(port).send("subscribe");
        float turned = client.placement("robot1")[2];
        Thread.sleep(100);
        // A change of angle within 100 ms shows that the simulation still steps.
        assertNotEquals(turned, client.placement("robot1")[2], 0);
    }

    @Test
    public void connectionsAreListedAndDropped() throws Exception
    {
        try (Client other = new Client(port); Client third = new Client(port))
        {
            // the server lists a connection just after greeting it; an answer shows it is listed
            assertEquals("0.5", third.ask("version"));
            // Two heading lines come first, then one row for each of the three connections and the
            // closing line.
            List<String> table = client.list("conn");
            assertEquals(5, table.size());
            assertTrue(table.get(2).matches(" 1  .*  yes   x"));
            assertTrue(table.get(3).endsWith("yes    "));

            // Connection 2 is other, so its next read returns null.
            client.send("drop 2 x");
            assertNull(other.line());
            third.send("exit");
            assertNull(third.line());
            assertEquals("0.5", client.ask("version"));

            // subscribed clients that exit while updates stream leave the simulator running
            client.send("wheels 1 -1");
            for (int i = 0; i < 300; i++)
            {
                Client leaving = new Client(port);
                leaving.send("subscribe");
                Thread.sleep(5);
                leaving.send("exit");
            }
            float turned = client.placement("robot1")[2];
            Thread.sleep(100);
            assertNotEquals(turned, client.placement("robot1")[2], 0);

            // drop without a number closes the sender's own connection.
            client.send("drop");
            assertNull(client.line());
        }
    }

    @Test
    public void shutdownEndsTheSimulator() throws Exception
    {
        // This port and this client shadow the fields: the test runs its own program process apart
        // from the simulator started in start().
        int port = Program.freePort();
        // The folder is the process's working directory, so the plain file name finds the world
        // written there.
        Program program = new Program(folder.getRoot(), "-nogui", Program.defaultWorld(folder.getRoot(), port).getName());
        try (Client client = new Client(port))
        {
            client.send("shutdown");
            assertEquals(0, program.exitCode());
            // With an empty text, await returns the output at once, because indexOf finds ""
            // straight away.
            assertTrue(program.await("").contains("[Simulator] Stopped."));
        }
        finally
        {
            // Ends the process even when shutdown did not.
            program.kill();
        }
    }
}
