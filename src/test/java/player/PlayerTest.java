/*
 * Drives the player window that ZentaRix.main opens for a .rec path. open picks the visible
 * PlayerWindow among all frames and takes the Player and the TrackBar as the first two components
 * of its content pane. press feeds synthetic mouse events to the track bar on the event thread,
 * and showsBox reads the player's image to see where the box is drawn. Each test closes its window
 * afterwards with a window-closing event, and the last test builds a world byte stream by hand and
 * reads it back through Shape.Polygon and World.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testing.Program;
import zentarix.ZentaRix;

/**
 * The player window, as the start opens it for a .rec file.
 */
public class PlayerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final Color BOX = new Color(160, 100, 40);

    private PlayerWindow window;
    private Player player;
    private TrackBar trackBar;

    private void open(String... args) throws Exception
    {
        ZentaRix.main(args);
        // The half-second pause gives the window time to appear; if no visible PlayerWindow is
        // found, window stays null and the next line throws.
        Thread.sleep(500);
        for (Frame frame : Frame.getFrames())
            if (frame instanceof PlayerWindow && frame.isVisible()) window = (PlayerWindow) frame;
        player = (Player) window.getContentPane().getComponent(0);
        trackBar = (TrackBar) window.getContentPane().getComponent(1);
    }

    @After
    public void close() throws Exception
    {
        // The null check covers a test whose open never found a window.
        if (window != null) EventQueue.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** Moves the mouse to the point of the track bar and presses there. */
    private void press(int x) throws Exception
    {
        // All four events run inside one invokeAndWait, so they are handled in order before press
        // returns.
        EventQueue.invokeAndWait(() -> {
            trackBar.dispatchEvent(new MouseEvent(trackBar, MouseEvent.MOUSE_MOVED, 0, 0, x, 15, 0, false));
            trackBar.dispatchEvent(new MouseEvent(trackBar, MouseEvent.MOUSE_MOVED, 0, 0, x, 15, 0, false));
            trackBar.dispatchEvent(new MouseEvent(trackBar, MouseEvent.MOUSE_PRESSED, 0, 0, x, 15, 1, false, MouseEvent.BUTTON1));
            trackBar.dispatchEvent(new MouseEvent(trackBar, MouseEvent.MOUSE_RELEASED, 0, 0, x, 15, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Whether the player's picture shows the box's colour at a point of the default world. */
    private boolean showsBox(float x, float y)
    {
        DrawingDevice device = player.drawingDevice;
        // The pixel is (x·40·scale, (15 − y)·40·scale), using the default 40 pixels per metre and
        // 15 m height with the y axis flipped; the box at (6, 9) at scale 1 is read at pixel (240,
        // 240).
        int pixel = ((BufferedImage) device.image).getRGB(Math.round(x * 40 * device.scale),
                Math.round((15 - y) * 40 * device.scale));
        // The colour must match exactly, so a blended edge pixel does not count as box.
        return new Color(pixel).equals(BOX);
    }

    private void awaitEnd() throws Exception
    {
        // Polls at most 100 times at 50 ms, about 5 s, before failing.
        for (int i = 0; i < 100 && player.isRunning(); i++) Thread.sleep(50);
        assertFalse(player.isRunning());
    }

    @Test
    public void theTrackBarPlaysPausesAndSeeksARecording() throws Exception
    {
        // The box starts at (6, 9) and the recorded command moves it to (10, 3).
        File recording = Program.record(folder.getRoot(), 300, "place box 10 3 0", "place ball 3 12 0");
        open(recording.getPath());
        assertTrue(showsBox(6, 9));

        // After two presses at x 15 and 700 ms, playback is expected to be running with the box
        // still at its start.
        press(15);
        press(15);
        Thread.sleep(700);
        assertTrue(player.isRunning());
        assertTrue(showsBox(6, 9));

        press(15);
        awaitEnd();
        assertTrue(showsBox(10, 3));

        // A press farther along the bar at x 50 is expected to show the box back at its start
        // place.
        press(50);
        assertTrue(showsBox(6, 9));
    }

    @Test
    public void scaleSizesThePlayerWindow() throws Exception
    {
        open("-scale", "0.5", Program.record(folder.getRoot(), 0).getPath());
        // With -scale 0.5 the default 20 m × 15 m at 40 pixels a metre gives 400 × 300, plus the
        // track bar's height.
        assertEquals(400, window.getWidth());
        assertEquals(300 + trackBar.getHeight(), window.getHeight());
    }

    @Test
    public void aRecordingInWhichNothingMovedOpensAndPlays() throws Exception
    {
        open(Program.record(folder.getRoot(), 0).getPath());
        press(15);
        awaitEnd();
        assertTrue(showsBox(6, 9));
    }

    @Test
    public void aFileThatIsNoRecordingShowsUnsupportedFileFormat() throws Exception
    {
        File other = folder.newFile("other.rec");
        Files.writeString(other.toPath(), "no recording at all");
        open(other.getPath());
        assertFalse(player.fileLoaded());
        // the message is white on a noise that is never brighter than grey
        BufferedImage picture = (BufferedImage) player.drawingDevice.image;
        // Any pure white pixel proves the message is drawn, since the noise never reaches white.
        boolean white = false;
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < picture.getHeight(); y++)
                white |= picture.getRGB(x, y) == Color.white.getRGB();
        assertTrue(white);
    }

    @Test
    public void aShapeOrAWorldReadFromAStreamIsWholeAndDraws() throws Exception
    {
        // Five floats fill bytes 0 to 19 and two ints bytes 20 to 27, so the shape starts at byte
        // 28.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a world 10 m square at 10 pixels a metre, centred, on black, with one shape and no objects
        for (float value : new float[] {10, 10, 10, 5, 5}) out.writeFloat(value);
        out.writeInt(0);
        out.writeInt(1);
        // the shape: a red filled triangle around the middle, 42 bytes from byte 28
        out.writeByte(Shape.SHAPE_POLYGON);
        out.writeFloat(5);
        out.writeFloat(5);
        // 0xff0000 is the RGB of Color.red, which the first assertion expects back.
        out.writeInt(0xff0000);
        out.writeByte(1);
        out.writeInt(3);
        for (float value : new float[] {-2, -2, 2, -2, 0, 2}) out.writeFloat(value);
        out.writeInt(0);
        byte[] data = bytes.toByteArray();

        // The polygon is read on its own from a slice of the same bytes, before the whole world is
        // read.
        Shape.Polygon polygon = new Shape.Polygon(new DataInputStream(new ByteArrayInputStream(data, 28, 42)));
        assertEquals(Color.red, polygon.color);
        assertEquals(3, polygon.points.size());

        World world = new World(new DataInputStream(new ByteArrayInputStream(data)));
        DrawingDevice device = new DrawingDevice(100, 100, 1);
        world.draw(device);
        // At 10 pixels a metre the world's centre (5, 5) falls on pixel (50, 50), inside the
        // triangle.
        assertEquals(Color.red.getRGB(), device.bufferedImage().getRGB(50, 50));
    }
}
