package testing;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import zentarix.ZentaRix;

/**
 * Starts the program with the given arguments, prints the size of its window, then closes the
 * window as a user would.
 */
public class CloseWindow
{
    public static void main(String[] args) throws Exception
    {
        ZentaRix.main(args);
        Thread.sleep(1000);
        for (Frame frame : Frame.getFrames())
        {
            System.out.println("size " + frame.getWidth() + "x" + frame.getHeight());
            EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
    }
}
