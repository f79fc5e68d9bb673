package simulator;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jbox2d.common.Vec2;
import org.w3c.dom.Node;

//-----------------------------------------------------------------------
//	WorldShapeCircle
//
//	This class is the definition of a circle in the world.
//-----------------------------------------------------------------------

public class WorldShapeCircle extends WorldShape {

    public float radius;
    public boolean isArc;
    public Arc2D.Float arc;

    //-------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------

    // constructors
    public WorldShapeCircle() {
        type = CIRCLE;
        radius = 0.0f;
        error = false;
        errorMsg = "";
        isArc = false;
        arc = null;
    }

    public WorldShapeCircle(Node domNode) {
        type = CIRCLE;    // DONT CHANGE
        radius = 0.0f;
        error = false;
        errorMsg = "";
        isArc = false;
        arc = null;

        // parse data
        parseDom(domNode);
        if (error) return;

        // check data
        if (visible && color == null) {
            error = true;
            errorMsg = "Color not defined!";
        }
    } // constructor

    // call this method to set up the shape as an arc instead of a circle
    public void makeArc(float start, float end) {
        // Angles are in degrees, as Arc2D takes them. start is brought into 0..360, while extent
        // is measured from the raw start. So -90 to 90 gives start 270 and extent 180, and 30 to
        // 10 gives start 30 and extent 340.
        isArc = true;
        arc = new Arc2D.Float();
        arc.start = start%360;
        if (arc.start<0)
            arc.start += 360;
        end = end%360;
        while (end<start) end+=360;
        arc.extent = end-start;
    }

    //-------------------------------------------------------------------
    //	parseElement
    //
    //	This method will parse one element in the DOM and will map it
    //  with the @field.  This method will append the parent's parsing.
    //  Param: element - element in the dom to be parsed.
    //  Set: element
    //  Returns:  true, if the element was consumed; false, otherwise
    //-------------------------------------------------------------------

    protected boolean parseElement(Node element) {
        if (element == null) return false;

        // The base class handles center and color. Only names it leaves unrecognized reach the
        // radius case.
        if (super.parseElement(element)) return true;

        error = true;

        switch(element.getNodeName()) {
            case "radius":
                Node subElement = element.getFirstChild();
                if (subElement == null) {
                    errorMsg = "Malformed radius.";
                    return true;
                }
                radius = parser.scalar(subElement.getNodeValue(), "radius");
                if (parser.error) {
                    errorMsg = parser.errorMsg;
                    return true;
                }
                break;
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

    public boolean collidesWithPoint(float x, float y) {
        // x and y are compared with center directly, so they must be in the same frame as center.
        // A point exactly on the rim counts as a hit.
        float dx = x-center.x;
        float dy = y-center.y;
        float dist = (float) Math.sqrt(dx*dx+dy*dy);
        return (dist<=radius);
    } // collision

    //-------------------------------------------------------------------
    //	draw
    //
    //	This routine draws the object to the screen using Graphics2D
    //	Params:
    //  angle - rotation angle in radians, used to place the center
    //	position - IN - position offset to be used while drawing
    //	wd - the current definition of the world
    //	Returns: void
    //-------------------------------------------------------------------

    public void draw(Graphics2D g2D, Vec2 position, float angle, WorldDefinition wd) {

        if (visible == false) return;

        // Screen y grows downward, so world y is flipped against the world height in pixels.
        int wY = Math.round(wd.height*wd.ppm);

        float sina = (float)Math.sin(angle);
        float cosa = (float)Math.cos(angle);

        float px = wd.offsetx;
        float py = wd.offsety;
        if (position!=null) {
            px += position.x;
            py += position.y;
        }
        // The center offset is rotated by angle around the entity position. For center (1,0) and
        // angle pi/2 it lands at (0,1).
        px += center.x*cosa - center.y*sina;
        py += center.x*sina + center.y*cosa;

        px = px*wd.ppm;
        py = py*wd.ppm;
        // r and d are rounded separately, so d can differ from 2*r by one pixel. Radius 0.5 at ppm
        // 3 gives r 2 and d 3.
        int r = Math.round(radius*wd.ppm);
        int d = Math.round(radius*2.0f*wd.ppm);


        g2D.setColor(color);

        // An arc is always drawn as an outline. fill applies only to full circles.
        if (isArc) {
            arc.x = Math.round(px)-r;
            arc.y = wY-Math.round(py)-r;
            arc.width = arc.height = d;
            g2D.draw(arc);
        } else if (fill) {
            g2D.fillOval(Math.round(px)-r,wY-Math.round(py)-r, d, d);
        } else {
            g2D.drawOval(Math.round(px)-r,wY-Math.round(py)-r, d, d);
        }
    } // draw

    //-------------------------------------------------------------------
    //  printShape
    //
    //  This method will print the shape data.
    //  Returns:    string containing data
    //-------------------------------------------------------------------

    public String printShape() {
        return "circle "+center.x+","+center.y+","+radius;
    } // printShape

    //-------------------------------------------------------------------
    //  OutputBinaryRepresentation
    //
    //  This will write the object in a binary format to the stream
    //  Param:  output - the stream to write the data
    //-------------------------------------------------------------------

    public void OutputBinaryRepresentation(DataOutputStream output) throws IOException {

        if (output == null) return;

        super.OutputBinaryRepresentation(output);
        // Appended after the base record are the radius float and an arc flag byte. The start and
        // extent floats follow only when the flag is 1.
        output.writeFloat(radius);
        output.writeByte(isArc?1:0);
        if (isArc) {
            output.writeFloat(arc.start);
            output.writeFloat(arc.extent);
        }
    } // OutputBinaryRepresentation

} // WorldShapeCircle
