/*
 * Runs one SimulatorWindow for the whole class on a default world file written with a free port,
 * and drives it with synthetic key, mouse and wheel events on the event thread and with commands
 * over a TCP Client. Before each test the 'n' key puts the objects back at their initial places.
 * Most checks take a picture with the 's' key, which writes a numbered PNG into the working
 * directory, and map metres to pixels through the live offset and ppm fields of the shared
 * WorldDefinition, so a pan or zoom changes the mapping the later checks use.
 */
package simulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import player.DrawingDevice;
import player.Recording;
import testing.Client;
import testing.CloseWindow;
import testing.Program;

/**
 * The windowed simulator on the default world, as the start builds it, driven by keys, the mouse
 * and TCP.
 */
public class SimulatorWindowTest
{
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static WorldDefinition world;
    private static SimulatorWindow window;
    private static Client client;

    private static final Color RED = Color.red, BOX = new Color(160, 100, 40), BALL = new Color(0, 160, 0);

    @BeforeClass
    public static void open() throws Exception
    {
        // The same port goes into the world file and the client, so the client reaches the
        // window's server.
        int port = Program.freePort();
        world = new WorldDefinition(Program.defaultWorld(folder.getRoot(), port).getPath());
        window = new SimulatorWindow(world);
        window.start();
        client = new Client(port);
    }

    @AfterClass
    public static void close() throws Exception
    {
        client.close();
    }

    @Before
    public void reset() throws Exception
    {
        key('n');
        // The pause gives the simulation time to apply the reset before the test begins.
        Thread.sleep(100);
    }

    private static void dispatch(java.awt.AWTEvent event) throws Exception
    {
        // invokeAndWait blocks until the window has handled the event, so events arrive in the
        // order sent.
        EventQueue.invokeAndWait(() -> window.dispatchEvent(event));
    }

    private static void key(char c) throws Exception
    {
        dispatch(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    private static void key(int code, int id) throws Exception
    {
        // Key codes such as the arrows have no char, so they are sent with CHAR_UNDEFINED and an
        // explicit pressed or released id.
        dispatch(new KeyEvent(window, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** A mouse event at a world point. */
    private static void mouse(int id, float x, float y, int button) throws Exception
    {
        dispatch(new MouseEvent(window, id, 0, 0, screenX(x), screenY(y), 1, false, button));
    }

    private static int screenX(float x)
    {
        return Math.round((x + world.offsetx) * world.ppm);
    }

    private static int screenY(float y)
    {
        // Screen rows grow downwards, so y is measured from the top: with 40 ppm, 15 m height and
        // no offset, (6, 9) maps to (240, 240).
        return Math.round((world.height - y - world.offsety) * world.ppm);
    }

    private static BufferedImage snapshot() throws Exception
    {
        // The new snapshot is found by comparing directory listings before and after 's'; the
        // pause lets a frame with the latest state be drawn first.
        Set<String> before = new HashSet<>(Arrays.asList(new File(".").list()));
        Thread.sleep(100);
        key('s');
        for (String name : new File(".").list())
            if (name.startsWith("snapshot") && !before.contains(name)) return ImageIO.read(new File(name));
        throw new AssertionError("no snapshot written");
    }

    private static boolean shows(BufferedImage image, Color color, int x, int y)
    {
        Color pixel = new Color(image.getRGB(x, y));
        // Colours match when the summed channel differences stay below 90: a pixel (150, 110, 40)
        // against the box colour (160, 100, 40) differs by 20.
        return Math.abs(pixel.getRed() - color.getRed()) + Math.abs(pixel.getGreen() - color.getGreen())
                + Math.abs(pixel.getBlue() - color.getBlue()) < 90;
    }

    private static boolean shows(BufferedImage image, Color color, float x, float y)
    {
        return shows(image, color, screenX(x), screenY(y));
    }

    @Test
    public void theWorldIsDrawnAndAnimated() throws Exception
    {
        assertTrue(window.isVisible());
        assertTrue(shows(snapshot(), BALL, 12f, 7f));
        client.send("place ball 3 12 0");
        BufferedImage moved = snapshot();
        assertTrue(shows(moved, BALL, 3f, 12f));
        assertFalse(shows(moved, BALL, 12f, 7f));
    }

    @Test
    public void closingTheScaledWindowEndsTheProgram() throws Exception
    {
        File world = Program.defaultWorld(folder.newFolder(), Program.freePort());
        // A separate program runs CloseWindow with -scale 0.5 in the world's folder and must end
        // with exit code 0.
        Program program = new Program(world.getParentFile(), CloseWindow.class, "-scale", "0.5", world.getName());
        assertEquals(0, program.exitCode());
        String output = program.await("");
        // 400x300 is half of 20 m × 15 m at 40 pixels a metre.
        assertTrue(output.contains("size 400x300"));
        assertTrue(output.contains("[Simulator] Stopped."));
    }

    @Test
    public void arrowKeysDriveTheRobotThatDigitKeysChoose() throws Exception
    {
        key('2');
        // Up is held for 700 ms on robot2 only; robot1 must stay exactly at x 4, y 5, angle 0, so
        // only the chosen robot moves.
        key(KeyEvent.VK_UP, KeyEvent.KEY_PRESSED);
        Thread.sleep(700);
        key(KeyEvent.VK_UP, KeyEvent.KEY_RELEASED);
        assertTrue(client.placement("robot2")[1] > 5.2f);
        assertArrayEquals(new float[] {4, 5, 0}, client.placement("robot1"), 0);

        key('1');
        key(KeyEvent.VK_LEFT, KeyEvent.KEY_PRESSED);
        Thread.sleep(300);
        key(KeyEvent.VK_LEFT, KeyEvent.KEY_RELEASED);
        float turned = client.placement("robot1")[2];
        // Left turns robot1 to a positive angle below 180 degrees.
        assertTrue(turned > 0 && turned < 180);
    }

    @Test
    public void theInfoBoxIsToggled() throws Exception
    {
        key('i');
        BufferedImage info = snapshot();
        key('i');
        BufferedImage plain = snapshot();
        boolean text = false;
        // The area x 20 to 119, y 38 to 65 must hold some black text with the info box on and be
        // all white with it off.
        for (int x = 20; x < 120; x++)
            for (int y = 38; y < 66; y++)
            {
                text |= shows(info, Color.black, x, y);
                assertTrue(shows(plain, Color.white, x, y));
            }
        assertTrue(text);
    }

    @Test
    public void theMouseMovesAndTurnsObjectsPansAndZooms() throws Exception
    {
        mouse(MouseEvent.MOUSE_MOVED, 6, 9, 0);
        mouse(MouseEvent.MOUSE_PRESSED, 6, 9, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 8, 9, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 8, 9, MouseEvent.BUTTON1);
        Thread.sleep(100);
        // Dragging from (6, 9) to (8, 9) carries the box 2 m to the right, within 0.05 m.
        assertArrayEquals(new float[] {8, 9, 0}, client.placement("box"), 0.05f);

        // a right drag from the box's right side to its top turns it by 90 degrees
        mouse(MouseEvent.MOUSE_MOVED, 8.5f, 9, 0);
        mouse(MouseEvent.MOUSE_PRESSED, 8.5f, 9, MouseEvent.BUTTON3);
        mouse(MouseEvent.MOUSE_DRAGGED, 8, 9.5f, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 8, 9.5f, MouseEvent.BUTTON3);
        Thread.sleep(100);
        // Seen from the box's centre (8, 9), the press at (8.5, 9) lies at 0 degrees and the
        // release at (8, 9.5) at 90 degrees.
        assertEquals(90f, client.placement("box")[2], 1f);

        // dragging empty space by 1 m moves the view with it
        mouse(MouseEvent.MOUSE_MOVED, 1, 1, 0);
        mouse(MouseEvent.MOUSE_PRESSED, 1, 1, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 2, 1, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 2, 1, MouseEvent.BUTTON1);
        // The view moves with the drag, so the pointer is still over world point (1, 1) and
        // offsetx is expected to be 1.
        assertEquals("mouse position 1.0 1.0", client.ask("mouse"));
        assertEquals(1f, world.offsetx, 0.01);

        float ppm = world.ppm;
        // One wheel notch with rotation −1 is expected to multiply ppm by 1.05, for example 40 to
        // 42.
        dispatch(new MouseWheelEvent(window, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        assertEquals(ppm * 1.05f, world.ppm, 0.01);
    }

    @Test
    public void mouseCaptureSendsTheMouseToSubscribers() throws Exception
    {
        // With capture on ('m'), the press and the wheel are expected to reach the subscriber as
        // "mouse" lines in order; earlier lines are skipped until the first one.
        client.send("subscribe");
        key('m');
        mouse(MouseEvent.MOUSE_MOVED, 2.5f, 4, 0);
        mouse(MouseEvent.MOUSE_PRESSED, 2.5f, 4, MouseEvent.BUTTON3);
        dispatch(new MouseWheelEvent(window, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
        key('m');
        client.send("unsubscribe");
        String line = client.line();
        while (!line.startsWith("mouse")) line = client.line();
        String[] position = line.split(" ");
        assertEquals("position", position[1]);
        assertEquals(2.5f, Float.parseFloat(position[2]), 0.05f);
        assertEquals(4f, Float.parseFloat(position[3]), 0.05f);
        assertEquals("mouse button right pressed", client.line());
        assertEquals("mouse wheel 2", client.line());
        // The version reply must arrive after the mouse lines, with no mouse line in between.
        assertEquals("0.5", client.ask("version"));
    }

    @Test
    public void snapshotsAreNumberedPicturesOfTheView() throws Exception
    {
        int count = new File(".").list((dir, name) -> name.startsWith("snapshot")).length;
        BufferedImage image = snapshot();
        snapshot();
        assertEquals(window.getWidth(), image.getWidth());
        // Numbering follows the count of existing snapshot files, so two more snapshots give
        // number count + 2.
        assertTrue(new File("snapshot" + (count + 2) + ".png").exists());
    }

    @Test
    public void recordingSavesTheRunForThePlayer() throws Exception
    {
        Set<String> before = new HashSet<>(Arrays.asList(new File(".").list()));
        key('r');
        client.send("place box 10 3 0");
        Thread.sleep(300);
        key('r');
        File recorded = null;
        for (String name : new File(".").list())
            if (name.matches("sim\\d{4}\\.rec") && !before.contains(name)) recorded = new File(name);

        Recording recording = new Recording(recorded);
        assertEquals(window.getWidth(), recording.getFrameWidth());
        // All events up to the end are applied, so the drawn frame is the last one, with the box
        // at (10, 3).
        recording.applyEventsUntil(recording.getDuration());
        DrawingDevice device = new DrawingDevice(recording.getFrameWidth(), recording.getFrameHeight(), 1);
        recording.drawCurrentFrame(device);
        assertTrue(shows(device.bufferedImage(), BOX, 10f, 3f));
    }

    @Test
    public void resetKeyPutsTheWorldBack() throws Exception
    {
        client.send("place box 1 1 30");
        Thread.sleep(100);
        key('n');
        Thread.sleep(100);
        // The 'n' key restores the box exactly to (6, 9) at 0 degrees after it was placed at (1,
        // 1), turned 30 degrees.
        assertArrayEquals(new float[] {6, 9, 0}, client.placement("box"), 0);
    }

    @Test
    public void drawingsAreDrawnAndClearedByTag() throws Exception
    {
        client.send("draw a dot 2 13 red");
        client.send("draw a line 1 1 5 1 red");
        client.send("draw b circle 10 3 1 blue");
        client.send("draw b arc 15 3 1 0 90 green");
        // An unknown shape word is answered with an error while the earlier drawings remain.
        assertEquals("Unrecognized command 'square'.", client.ask("draw b square 1 1"));
        assertEquals("0.5", client.ask("version"));
        BufferedImage drawn = snapshot();
        assertTrue(shows(drawn, RED, 2.8f, 13f));
        assertTrue(shows(drawn, RED, 3f, 1f));
        assertTrue(shows(drawn, Color.blue, 11f, 3f));
        // The circle of radius 1 around (10, 3) is an outline: blue at its edge (11, 3), not at
        // its centre.
        assertFalse(shows(drawn, Color.blue, 10f, 3f));
        // The arc of radius 1 from 0 to 90 degrees around (15, 3) passes through (15.707, 3.707)
        // at 45 degrees, and not through (14, 3) at 180 degrees.
        assertTrue(shows(drawn, Color.green, 15.707f, 3.707f));
        assertFalse(shows(drawn, Color.green, 14f, 3f));

        // Clearing tag a removes only a's drawings; b's circle stays until the 'c' key clears the
        // rest.
        client.send("draw a clear");
        BufferedImage cleared = snapshot();
        assertFalse(shows(cleared, RED, 2f, 13f));
        assertTrue(shows(cleared, Color.blue, 11f, 3f));

        key('c');
        assertFalse(shows(snapshot(), Color.blue, 11f, 3f));
    }
}
