package simulator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jbox2d.common.Vec2;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

//-----------------------------------------------------------------------
//  WorldShape
//
//  This class has the shape information of an Entity.  It is loaded also
//  thru XML.  This class is used as basis for the more speciic shapes.
//-----------------------------------------------------------------------
public abstract class WorldShape {

    /**
     * Type codes. type is written as a single byte at the head of each binary record, so the
     * values must fit in one byte.
     */
    public static final int UNDEFINED = 0;
    public static final int POLYGON = 1;
    public static final int CIRCLE = 2;
    public static final int IMAGE = 3;

    public Vec2 center;     // shape's center point relative to enitties center position
    public boolean error;
    public String errorMsg;
    public int type = UNDEFINED;
    public boolean visible;    // true, if shape should be visible in window
    public java.awt.Color color;
    public boolean fill;
    public String tag;

    /**
     * Created by the first shape constructed and then shared by all shapes. Its error flag is read
     * right after each call.
     */
    protected static Parser parser = null;

    //-------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------

    public WorldShape() {
        center = new Vec2(0.0f,0.0f);
        // These defaults hold when the XML gives no visible or fill attribute.
        visible = true;
        color = null;
        fill = false;
        tag = "";
        error = false;
        errorMsg = "";
        if (parser == null)
            parser = new Parser();
    } // creator

    //-------------------------------------------------------------------
    //  createWorldShape
    //
    //  This method will parse the DOM to determine if it is a polygon,
    //  a circle or an image.  Then it will craete an object of the
    //  specific type.
    //  Param:  The note to read in the DOM
    //  Returns:  The so created object or null.
    //-------------------------------------------------------------------

    public static WorldShape createWorldShape(Node node) {
        // Returns null when the type attribute is missing or names no known shape. A returned
        // shape may still have error set, so callers must check it.
        NamedNodeMap attrs = node.getAttributes();
        Node element = attrs.getNamedItem("type");
        if (element == null) return null;

        String attribute = element.getNodeValue();
        if (attribute == null) return null;

        WorldShape shape;

        switch(attribute) {
            case "polygon":   shape = new WorldShapePolygon(node); break;
            case "circle":    shape = new WorldShapeCircle(node);  break;
            case "image":	  shape = new WorldShapeImage(node);   break;
            default:          shape = null;
        }
        // visible and fill are applied after the subclass constructor has parsed and checked the
        // node, so those checks still see visible as true. Only the value "yes" sets a flag; any
        // other value clears it.
        element = attrs.getNamedItem("visible");
        if (element != null)
            attribute = element.getNodeValue();
        else
            attribute = null;

        if ((shape != null) && (attribute != null)) {
            shape.visible = attribute.equals("yes");
        }
        element = attrs.getNamedItem("fill");
        if (element != null)
            attribute = element.getNodeValue();
        else
            attribute = null;

        if ((shape != null) && (attribute != null)) {
            shape.fill = attribute.equals("yes");
        }
        return shape;
    } // createWorldShape

    //-------------------------------------------------------------------
    //  parseDom
    //
    //  This is the main parse method.  It will parse trough the DOM
    //  and look at all the sub-data.  parseElement will be over-ridden
    //  in the specific shape type.
    //  Sets:  errorMsg, error
    //-------------------------------------------------------------------

    protected void parseDom(Node parent) {
        // Stops at the first child that sets error. Children that no parseElement recognizes, such
        // as whitespace text, are passed over. Only the error flag decides this, not the return
        // value.
        Node element = parent.getFirstChild();
        while (element != null) {
            if (!parseElement(element))
                ;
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

        // Set up front so that every early return below leaves error true. It is cleared again on
        // success and for unknown names.
        error = true;

        switch(element.getNodeName()) {
            case "center":
                Node subElement = element.getFirstChild();
                if (subElement == null) {
                    errorMsg = "Malformed center.";
                    return true;
                }
                center = parser.point(subElement.getNodeValue(), "point");
                if (parser.error) {
                    errorMsg = parser.errorMsg;
                    return true;
                }
                break;
            case "color":
                subElement = element.getFirstChild();
                if (subElement == null) {
                    errorMsg = "Malformed color.";
                    return true;
                }
                color = parser.color(subElement.getNodeValue());
                if (parser.error) {
                    errorMsg = parser.errorMsg;
                    return true;
                }
                break;
            // false lets an overriding parseElement try the name itself. true means the element
            // was consumed, whether it succeeded or failed.
            default:
                error = false;
                return false;
        } // switch
        error = false;
        return true;
    } // parseElement

    //-------------------------------------------------------------------
    //	collision
    //
    //	This method takes a global coordinate and decides if the point
    //  is on or in the shape
    //-------------------------------------------------------------------

    public abstract boolean collidesWithPoint(float x, float y);

    //-------------------------------------------------------------------
    //	draw
    //
    //	This routine draws the object to the screen using Graphics2D
    //	Params:
    //	g - graphics context to draw on
    //	position - IN - position offset to be used while drawing
    //  angle - rotation angle in radians
    //  worldDef - the current definition of the world
    //-------------------------------------------------------------------

    public abstract void draw(Graphics2D g, Vec2 newPosition,
                              float newAngle, WorldDefinition wd);

    //-------------------------------------------------------------------
    //  printShape
    //
    //  This method, if overwritten, will print the shape data.
    //  Returns:    string containing data or ""
    //-------------------------------------------------------------------

    public String printShape() { return ""; }

    //-------------------------------------------------------------------
    //  OutputBinaryRepresentation
    //
    //  This will write the object in a binary format to the stream
    //  Param:  output - the stream to write the data
    //-------------------------------------------------------------------

    public void OutputBinaryRepresentation(DataOutputStream output) throws IOException {

        if (output == null) return;

        // Record layout is the type byte, center x and y floats, an ARGB color int and a fill
        // byte, 14 bytes in all. Subclasses append their own fields. visible and tag are not
        // written.
        output.writeByte(type);

        output.writeFloat(center.x); output.writeFloat(center.y);

        // A null color is written as opaque white, so the record always holds the four color
        // bytes.
        if (color != null)
            output.writeInt(color.getRGB());
        else
            output.writeInt(java.awt.Color.white.getRGB());
        output.writeByte(fill?1:0);
    } // OutputBinaryRepresentation


} // class WorldShape
