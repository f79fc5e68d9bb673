package simulator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jbox2d.common.Vec2;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

//-----------------------------------------------------------------------
//  WorldObject
//
//  This class has the information of an object of the world: its
//  shapes, wheels, tag and placement.  It is loaded thru XML from an
//  <object> element.
//-----------------------------------------------------------------------
public class WorldObject {

    public String name;
    public ArrayList<WorldShape> body;
    public Vec2 position;           // initial position in metres
    public float rotation;          // degrees
    public float rotationRad;
    public boolean touchable;
    public boolean controllable;
    public boolean hasBody;         // true, if the object has at least one shape
    public float density;
    public float friction;
    public float linearDamping;
    public float angularDamping;
    public int index;
    public int controlKey;
    public int recorderIndex;       // 0 until the simulator numbers it
    public Vec2 lastPosition;
    public float lastRotation;      // degrees
    public boolean moving;
    public boolean tagVisible;
    public Vec2 tagPosition;        // offset of the tag from the object in metres
    public Color tagBgColor;
    public Color tagTextColor;
    public float circumRadius;      // distance to the farthest point of the shapes
    public float leftWheelPower;
    public float rightWheelPower;
    public float wheelsDirection;   // heading in degrees in the object's frame
    public float wheelsDirectionRad;
    public Vec2 appliedLeftWheelPoint;
    public Vec2 appliedRightWheelPoint;
    public Vec2 appliedLeftWheelForce;
    public Vec2 appliedRightWheelForce;
    public boolean error;
    public String errorMsg;

    private Vec2 leftWheel;         // wheel points relative to the object
    private Vec2 rightWheel;
    private float wheelForce;       // force of one wheel at power 1
    private Parser parser;

    //-------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------

    public WorldObject(Node domNode) {
        name = attribute(domNode, "name", "");
        // Only the value "yes" sets a flag.
        touchable = attribute(domNode, "touchable", "yes").equals("yes");
        controllable = attribute(domNode, "controllable", "no").equals("yes");
        body = new ArrayList<>();
        position = new Vec2();
        density = 1.0f;
        friction = 0.3f;
        tagPosition = new Vec2();
        tagBgColor = Color.white;
        tagTextColor = Color.black;
        leftWheel = new Vec2();
        rightWheel = new Vec2();
        appliedLeftWheelPoint = new Vec2();
        appliedRightWheelPoint = new Vec2();
        appliedLeftWheelForce = new Vec2();
        appliedRightWheelForce = new Vec2();
        error = false;
        errorMsg = "";
        parser = new Parser();

        parseDom(domNode);
        if (error) return;

        rotationRad = (float)Math.toRadians(rotation);
        wheelsDirectionRad = (float)Math.toRadians(wheelsDirection);
        lastPosition = new Vec2(position);
        lastRotation = rotation;
        hasBody = !body.isEmpty();

        // the ring around the active robot encloses every shape
        for (WorldShape shape : body) {
            if (shape instanceof WorldShapeCircle) {
                float reach = shape.center.length() + ((WorldShapeCircle)shape).radius;
                circumRadius = Math.max(circumRadius, reach);
                continue;
            }
            Vec2[] vertices = (shape instanceof WorldShapePolygon)
                    ? ((WorldShapePolygon)shape).getVertices() : ((WorldShapeImage)shape).getVertices();
            for (Vec2 p : vertices)
                circumRadius = Math.max(circumRadius, p.length());
        }
    } // constructor

    private static String attribute(Node node, String name, String otherwise) {
        NamedNodeMap attrs = node.getAttributes();
        Node element = (attrs == null) ? null : attrs.getNamedItem(name);
        return (element == null) ? otherwise : element.getNodeValue();
    } // attribute

    //-------------------------------------------------------------------
    //  parseDom
    //
    //  This is the main parse method.  It will parse trough the DOM
    //  and look at all the sub-data, also inside <wheels> and <tag>.
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    protected void parseDom(Node parent) {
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
    //  with the @field.  Elements inside <wheels> and <tag> are named
    //  with their parent, for example "tag/position".
    //  Param: element - element in the dom to be parsed.
    //  Returns:  true, if the element was consumed; false, otherwise
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    protected boolean parseElement(Node element) {

        if (element == null)        return false;

        error = true;

        String key = element.getNodeName();
        String parentName = element.getParentNode().getNodeName();
        if (parentName.equals("wheels") || parentName.equals("tag"))
            key = parentName + "/" + key;

        String value = element.getTextContent().trim();

        switch(key) {
            case "wheels":
                error = false;
                parseDom(element);
                return true;
            case "tag":
                error = false;
                tagVisible = attribute(element, "visible", "no").equals("yes");
                parseDom(element);
                return true;
            case "shape":
                WorldShape shape = WorldShape.createWorldShape(element);
                if (shape == null) {
                    errorMsg = "Unknown shape type.";
                    return true;
                }
                if (shape.error) {
                    errorMsg = shape.errorMsg;
                    return true;
                }
                body.add(shape);
                error = false;
                return true;
            case "position":            position = parser.point(value, "position");        break;
            case "rotation":            rotation = parser.scalar(value, "rotation");       break;
            case "density":             density = parser.scalar(value, "density");         break;
            case "friction":            friction = parser.scalar(value, "friction");       break;
            case "lineardamping":       linearDamping = parser.scalar(value, "lineardamping");   break;
            case "angulardamping":      angularDamping = parser.scalar(value, "angulardamping"); break;
            case "wheels/direction":    wheelsDirection = parser.scalar(value, "direction"); break;
            case "wheels/left":         leftWheel = parser.point(value, "left wheel");     break;
            case "wheels/right":        rightWheel = parser.point(value, "right wheel");   break;
            case "wheels/force":        wheelForce = parser.scalar(value, "force");        break;
            case "tag/position":        tagPosition = parser.point(value, "tag position"); break;
            case "tag/background":      tagBgColor = parser.color(value);                  break;
            case "tag/text":            tagTextColor = parser.color(value);                break;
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
    //  adjustWheelForces
    //
    //  This method sets the applied wheel points and forces anew for
    //  the body angle: the points turned by the angle, the forces along
    //  the heading angle + wheelsDirectionRad.
    //  Param: angle - body angle in radians
    //-------------------------------------------------------------------

    public void adjustWheelForces(float angle) {
        float sina = (float)Math.sin(angle);
        float cosa = (float)Math.cos(angle);
        appliedLeftWheelPoint.set(leftWheel.x*cosa - leftWheel.y*sina,
                                  leftWheel.x*sina + leftWheel.y*cosa);
        appliedRightWheelPoint.set(rightWheel.x*cosa - rightWheel.y*sina,
                                   rightWheel.x*sina + rightWheel.y*cosa);

        float heading = angle + wheelsDirectionRad;
        appliedLeftWheelForce.set(wheelForce*(float)Math.cos(heading),
                                  wheelForce*(float)Math.sin(heading));
        appliedRightWheelForce.set(appliedLeftWheelForce);
    } // adjustWheelForces

    //-------------------------------------------------------------------
    //	draw
    //
    //	These routines draw the shapes to the screen using Graphics2D,
    //  at the object's own placement or at the given one.
    //  angle - rotation angle in radians
    //-------------------------------------------------------------------

    public void draw(Graphics2D g, WorldDefinition wd) {
        draw(g, position, rotationRad, wd);
    } // draw

    public void draw(Graphics2D g, Vec2 newPosition, float newAngle, WorldDefinition wd) {
        for (WorldShape shape : body)
            shape.draw(g, newPosition, newAngle, wd);
    } // draw

    //-------------------------------------------------------------------
    //	collidesWithPoint
    //
    //	This method takes a world point into the object's frame and
    //  decides if it is on or in one of the shapes.
    //-------------------------------------------------------------------

    public boolean collidesWithPoint(float x, float y, Vec2 newPosition, float angle,
                                     WorldDefinition wd) {
        float dx = x - newPosition.x;
        float dy = y - newPosition.y;
        float sina = (float)Math.sin(angle);
        float cosa = (float)Math.cos(angle);
        float px = dx*cosa + dy*sina;
        float py = -dx*sina + dy*cosa;

        for (WorldShape shape : body)
            if (shape.collidesWithPoint(px, py)) return true;
        return false;
    } // collidesWithPoint

    //-------------------------------------------------------------------
    //  printLastPlacement, printLastPlacementF
    //
    //  These methods print "name x y angle" of the last placement, the
    //  second one rounded for the info box.
    //-------------------------------------------------------------------

    public String printLastPlacement() {
        return name + " " + lastPosition.x + " " + lastPosition.y + " " + lastRotation;
    } // printLastPlacement

    public String printLastPlacementF() {
        return String.format("%s %.2f %.2f %.2f", name, lastPosition.x, lastPosition.y,
                             lastRotation);
    } // printLastPlacementF

    //-------------------------------------------------------------------
    //  printShape
    //
    //  This method prints the name and every shape.
    //  Returns:    string containing data
    //-------------------------------------------------------------------

    public String printShape() {
        String out = name;
        for (WorldShape shape : body)
            out += " " + shape.printShape();
        return out;
    } // printShape

    //-------------------------------------------------------------------
    //  OutputBinaryRepresentation
    //
    //  This will write the object in a binary format to the stream:
    //  the name ending with a zero byte, the shape count, the shapes,
    //  then the last x, y and rotation in degrees.
    //  Param:  output - the stream to write the data
    //-------------------------------------------------------------------

    public void OutputBinaryRepresentation(DataOutputStream output) throws IOException {

        if (output == null) return;

        output.writeBytes(name);
        output.writeByte(0);
        output.writeInt(body.size());
        for (WorldShape shape : body)
            shape.OutputBinaryRepresentation(output);
        output.writeFloat(lastPosition.x);
        output.writeFloat(lastPosition.y);
        output.writeFloat(lastRotation);
    } // OutputBinaryRepresentation

} // class WorldObject
