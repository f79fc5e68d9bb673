/*
 * Parses world XML files written into a temporary folder and checks what WorldDefinition makes of
 * them: its settings, its objects with their defaults and derived values, the error flag with its
 * message for faulty input, and reload. load wraps a fragment in an XML declaration and a world
 * root, and each call writes a new file.
 */
package simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldDefinitionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WorldDefinition load(String body) throws Exception
    {
        File file = folder.newFile();
        // The fragment is put inside the root as it stands, so each test writes only the elements
        // it checks.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<world>" + body + "</world>");
        return new WorldDefinition(file.getPath());
    }

    @Test
    public void aWorldFileBecomesTheSettingsAndObjects() throws Exception
    {
        File picture = folder.newFile("picture.png");
        // A real 20×10 PNG is needed because the image shape opens its source, while the drawn
        // size of 2,1 comes from the file.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", picture);
        WorldDefinition world = load("<port>9000</port><framerate>50</framerate><ppm>20</ppm>"
                + "<size>30,10</size><offset>1,2</offset><background>0,0,64</background><fontcolor>255,255,255</fontcolor>"
                + "<object name='rover' controllable='yes'><position>3,4</position><rotation>90</rotation>"
                + "<density>2</density><lineardamping>infinity</lineardamping>"
                + "<wheels><direction>90</direction><left>-1,0</left><right>1,0</right><force>5</force></wheels>"
                + "<tag visible='yes'><position>0,1</position><background>1,2,3</background></tag>"
                + "<shape type='polygon'><color>255,0,0</color><outline><point>-1,-1</point><point>1,-1</point>"
                + "<point>0,2</point></outline></shape>"
                + "<shape type='circle' visible='no'><color>0,0,0</color><center>0,3</center><radius>0.5</radius></shape></object>"
                + "<object name='sign' touchable='no'><shape type='image'><source>" + picture.getPath()
                + "</source><size>2,1</size></shape></object>"
                + "<object name='marker'/>");
        assertFalse(world.error);
        assertEquals(9000, world.tcpPort);
        assertEquals(50, world.frameRate);
        assertEquals(20f, world.ppm, 0);
        // The centre here works out as 30/2 − 1 = 14 and, below, 10/2 − 2 = 3 from size and
        // offset.
        assertEquals(14f, world.getCenterX(), 0);
        assertEquals(3f, world.getCenterY(), 0);
        assertEquals(new Color(0, 0, 64), world.bgColor);
        assertEquals(Color.white, world.fontColor);
        // The empty marker object counts as the third.
        assertEquals(3, world.objects.size());

        WorldObject rover = world.objects.get(0);
        // touchable is not set in the file and still holds.
        assertTrue(rover.touchable && rover.controllable && rover.hasBody && rover.tagVisible);
        assertEquals(Float.POSITIVE_INFINITY, rover.linearDamping, 0);
        // The file gives no friction, so 0.3 is the default.
        assertEquals(0.3f, rover.friction, 0);
        assertEquals(new Color(1, 2, 3), rover.tagBgColor);
        // The tag gives no text colour, so it is black.
        assertEquals(Color.black, rover.tagTextColor);
        assertEquals("rover 3.0 4.0 90.0", rover.printLastPlacement());
        // Shapes are printed in file order, with polygon points separated by ";" and the invisible
        // circle still included.
        assertEquals("rover polygon -1.0,-1.0;1.0,-1.0;0.0,2.0 circle 0.0,3.0,0.5", rover.printShape());
        // the farthest point of the shapes is the circle's rim
        assertEquals(3.5f, rover.circumRadius, 1e-6);
        // turned by 90 degrees, wheels heading 90 degrees in the robot's frame push towards -x
        rover.adjustWheelForces(rover.rotationRad);
        // A heading of 90 plus a rotation of 90 makes 180 degrees, so the force of 5 points along
        // −x.
        assertEquals(-5f, rover.appliedLeftWheelForce.x, 1e-5);
        assertEquals(0f, rover.appliedLeftWheelForce.y, 1e-5);
        // The right wheel at 1,0 turned by 90 degrees lands at y 1.
        assertEquals(1f, rover.appliedRightWheelPoint.y, 1e-6);

        WorldObject sign = world.objects.get(1);
        assertFalse(sign.touchable || sign.controllable);
        // The image's size of 2 by 1 becomes a rectangle centred on the origin, from ±1 in x and
        // ±0.5 in y.
        assertEquals("sign polygon -1.0,-0.5;1.0,-0.5;1.0,0.5;-1.0,0.5", sign.printShape());
        assertFalse(world.objects.get(2).hasBody);
    }

    @Test
    public void aFaultyFileIsAnErrorWithItsReason() throws Exception
    {
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "no picture");
        // Each row pairs a fragment with its expected errorMsg, and errors inside an object are
        // prefixed with "Object '<name>': ".
        String[][] faults = {
            {"<background>0,300,0</background>", "Malformed color index: (0,300,0)"},
            {"<size>20</size>", "Malformed size: 20"},
            {"<framerate>0</framerate>", "Frame rate must be from 1 to 1000: 0"},
            {"<object name='a'><position>x,1</position></object>", "Object 'a': Malformed position: x,1"},
            {"<object name='b'><shape type='star'/></object>", "Object 'b': Unknown shape type."},
            {"<object name='c'><shape type='circle'><radius>1</radius></shape></object>", "Object 'c': Color not defined!"},
            {"<object name='d'><tag><text>1,2</text></tag></object>", "Object 'd': Malformed color: 1,2"},
            {"<object name='e'><shape type='image'><size>2,1</size></shape></object>", "Object 'e': Image source not defined!"},
            {"<object name='f'><shape type='image'><source>" + notes.getPath() + "</source></shape></object>",
                "Object 'f': Cannot open file " + notes.getPath() + "!"},
        };
        for (String[] fault : faults)
        {
            WorldDefinition world = load(fault[0]);
            // The fragment is the assertion message, so a failure names the row.
            assertTrue(fault[0], world.error);
            assertEquals(fault[1], world.errorMsg);
        }
        File notWorld = folder.newFile("other.xml");
        Files.writeString(notWorld.toPath(), "<robots/>");
        // Both a root other than world and a missing file set error; their messages are not
        // checked.
        assertTrue(new WorldDefinition(notWorld.getPath()).error);
        assertTrue(new WorldDefinition(new File(folder.getRoot(), "missing.xml").getPath()).error);
    }

    @Test
    public void reloadingRestoresTheObjectsAndKeepsTheView() throws Exception
    {
        WorldDefinition world = load("<ppm>40</ppm><object name='box'><position>1,2</position>"
                + "<shape type='circle'><color>0,0,0</color><radius>1</radius></shape></object>");
        world.ppm = 60;
        world.width = 12;
        world.offsetx = 3;
        world.objects.get(0).position.set(9, 9);
        // reload rereads the objects from the file, so the position goes back from 9 to 1, while
        // ppm, width and offsetx keep their changed values.
        world.reload();
        assertEquals(60f, world.ppm, 0);
        assertEquals(12f, world.width, 0);
        assertEquals(3f, world.offsetx, 0);
        assertEquals(1, world.objects.size());
        assertEquals(1f, world.objects.get(0).position.x, 0);
    }
}
