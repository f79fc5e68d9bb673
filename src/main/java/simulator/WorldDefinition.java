package simulator;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jbox2d.common.Vec2;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zentarix.Console;

//-----------------------------------------------------------------------
//  WorldDefinition
//
//  This class has the settings of a world and its objects.  It is
//  loaded thru XML from the world definition file, whose root element
//  <world> holds the settings and the <object> elements.
//-----------------------------------------------------------------------
public class WorldDefinition {

    public boolean error;
    public String errorMsg;
    public int tcpPort;
    public int frameRate;       // simulation steps per second, 1 to 1000
    public float ppm;           // pixels per metre
    public float width;         // visible area in metres
    public float height;
    public float offsetx;       // view offset in metres: screen x = (x + offsetx) * ppm
    public float offsety;
    public Color bgColor;
    public Color fontColor;
    public ArrayList<WorldObject> objects;

    private String fileName;
    private Parser parser;

    //-------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------

    public WorldDefinition(String fileName) {
        this.fileName = fileName;
        parser = new Parser();

        // These defaults hold when the XML gives no such setting.
        tcpPort = 8888;
        frameRate = 60;
        ppm = 40.0f;
        width = 20.0f;
        height = 15.0f;
        offsetx = 0.0f;
        offsety = 0.0f;
        bgColor = Color.white;
        fontColor = Color.black;

        load();
    } // creator

    //-------------------------------------------------------------------
    //  reload
    //
    //  This method reads the same file again, so every object is back
    //  at its initial placement.  The view set by the window, scaling
    //  and zooming is kept.
    //-------------------------------------------------------------------

    public void reload() {
        float[] view = {ppm, width, height, offsetx, offsety};
        load();
        ppm = view[0];
        width = view[1];
        height = view[2];
        offsetx = view[3];
        offsety = view[4];
    } // reload

    //-------------------------------------------------------------------
    //  load
    //
    //  This method reads the file into a DOM and parses it.  A fault is
    //  printed thru the console.
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    private void load() {
        error = false;
        errorMsg = "";
        objects = new ArrayList<>();

        Document document = null;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                             .parse(new File(fileName));
        } catch (Exception e) {
            error = true;
            errorMsg = "Cannot read file '" + fileName + "': " + e.getMessage();
        }
        if (!error) {
            Node root = document.getDocumentElement();
            if (root.getNodeName().equals("world")) {
                parseDom(root);
            } else {
                error = true;
                errorMsg = "Root element <world> not found.";
            }
        }
        if (error)
            Console.println("[World] " + errorMsg);
    } // load

    //-------------------------------------------------------------------
    //  parseDom
    //
    //  This is the main parse method.  It will parse trough the DOM
    //  and look at all the settings and objects.
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    protected void parseDom(Node parent) {
        // Stops at the first child that sets error. Children that parseElement does not
        // recognize, such as whitespace text, are passed over.
        Node element = parent.getFirstChild();
        while (element != null) {
            parseElement(element);
            if (error) break;
            element = element.getNextSibling();
        } // while element
    } // parseDOM

    //-------------------------------------------------------------------
    //  parseElement
    //
    //  This method will parse one element in the DOM and will map it
    //  with the @field.
    //  Param: element - element in the dom to be parsed.
    //  Returns:  true, if the element was consumed; false, otherwise
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    protected boolean parseElement(Node element) {

        if (element == null)        return false;

        error = true;

        String value = element.getTextContent().trim();
        Vec2 point;

        switch(element.getNodeName()) {
            case "object":
                WorldObject object = new WorldObject(element);
                if (object.error) {
                    errorMsg = "Object '" + object.name + "': " + object.errorMsg;
                    return true;
                }
                objects.add(object);
                error = false;
                return true;
            case "port":
                tcpPort = (int)parser.scalar(value, "port");
                break;
            case "framerate":
                frameRate = (int)parser.scalar(value, "framerate");
                if (!parser.error && (frameRate < 1 || frameRate > 1000)) {
                    errorMsg = "Frame rate must be from 1 to 1000: " + value;
                    return true;
                }
                break;
            case "ppm":
                ppm = parser.scalar(value, "ppm");
                break;
            case "size":
                point = parser.point(value, "size");
                if (parser.error) break;
                width = point.x;
                height = point.y;
                break;
            case "offset":
                point = parser.point(value, "offset");
                if (parser.error) break;
                offsetx = point.x;
                offsety = point.y;
                break;
            case "background":
                bgColor = parser.color(value);
                break;
            case "fontcolor":
                fontColor = parser.color(value);
                break;
            default:
                error = false;
                return false;
        } // switch
        if (parser.error) {
            errorMsg = parser.errorMsg;
            return true;
        }
        error = false;
        return true;
    } // parseElement

    //-------------------------------------------------------------------
    //  getCenterX, getCenterY
    //
    //  These methods return the world point at the centre of the view.
    //-------------------------------------------------------------------

    public float getCenterX() {
        return width / 2.0f - offsetx;
    } // getCenterX

    public float getCenterY() {
        return height / 2.0f - offsety;
    } // getCenterY

} // class WorldDefinition
