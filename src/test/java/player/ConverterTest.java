/*
 * Checks the -convert start option end to end: each test makes a .rec file in a temporary folder
 * with Program.record, runs ZentaRix.main with the option and the file's path, and then looks at
 * the file of the same name with a video extension next to it. The checks read only leading bytes,
 * length or existence.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testing.Program;
import zentarix.ZentaRix;

/**
 * The converter (-convert), as the start runs it: ffmpeg encodes the rendered frames.
 */
public class ConverterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the first 12 bytes are kept, decoded as ISO-8859-1 so that each byte becomes one char
     * and container signatures compare as text.
     */
    private static String video(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), 0, 12, "ISO-8859-1");
    }

    private static File sibling(File recording, String extension)
    {
        // Every ".rec" in the path is replaced, so "dir/sim.rec" becomes "dir/sim.mp4".
        return new File(recording.getPath().replace(".rec", extension));
    }

    @Test
    public void aRecordingBecomesAnMp4OrWithAviAnAviVideo() throws Exception
    {
        File recording = Program.record(folder.getRoot(), 200, "place box 10 3 0");
        ZentaRix.main(new String[] {"-convert", recording.getPath()});
        // An MP4 file opens with a box whose four-byte size is followed by the type "ftyp", hence
        // characters 4 to 7.
        assertEquals("ftyp", video(sibling(recording, ".mp4")).substring(4, 8));

        ZentaRix.main(new String[] {"-convert", "-avi", recording.getPath()});
        assertTrue(video(sibling(recording, ".avi")).startsWith("RIFF"));
        // No "_tmp" entry may be left in the working directory after the AVI run.
        assertFalse(new File("_tmp").exists());
    }

    @Test
    public void aRecordingInWhichNothingMovedBecomesAVideo() throws Exception
    {
        File recording = Program.record(folder.getRoot(), 0);
        ZentaRix.main(new String[] {"-convert", recording.getPath()});
        assertTrue(sibling(recording, ".mp4").length() > 0);
    }

    @Test
    public void aFileThatIsNoRecordingMakesNoVideo() throws Exception
    {
        File other = folder.newFile("other.rec");
        Files.writeString(other.toPath(), "no recording at all");
        ZentaRix.main(new String[] {"-convert", other.getPath()});
        // A .rec file holding plain text must produce no .mp4 file at all.
        assertFalse(sibling(other, ".mp4").exists());
    }
}
