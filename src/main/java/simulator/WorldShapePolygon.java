package simulator;

import java.awt.Graphics2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jbox2d.common.Vec2;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//-----------------------------------------------------------------------
//	WorldShapePolygon
//
//	This class has the shape information of an Entity.  It is loaded also
//  thru XML.  The shape is defined by a set of points and they need to
//  create a convex shape (i.e. no indentations).
//-----------------------------------------------------------------------

public class WorldShapePolygon extends WorldShape {

    /**
     * Vertices are relative to center. The XML constructor requires 3 to 8 of them.
     */
    public ArrayList<Vec2> points;

    //-------------------------------------------------------------------
    //  Constructors
    //-------------------------------------------------------------------

    // constructor
    public WorldShapePolygon() {
        type = POLYGON;
        points = null;
        error = false;
        errorMsg = "";
        points = new ArrayList<>();
    }

    public WorldShapePolygon(Node domNode) {
        type = POLYGON; // DONT CHANGE
        points = null;
        error = false;
        errorMsg = "";

        parseDom(domNode);
        if (error) return;

        // check data
        if ( points == null ) {
            // points stays null only when no outline element appeared.
            errorMsg = "Shape not defined!";
            error = true;
            return;
        }
        // These checks do not return, so when several fail, errorMsg holds the last one.
        if (visible && color == null) {
            error = true;
            errorMsg = "Color not defined!";
        }
        if (points.size()<3) {
            error = true;
            errorMsg = "Shape with less than 3 points found!";
        }
        if (points.size()>8) {
            error = true;
            errorMsg = "Shape cannot have more than 8 points.";
        }
    } // constructor

    //-------------------------------------------------------------------
    //	parseElement
    //
    //	This method will parse one element in the DOM and will map it
    //  with the @field.
    //  Param: element - element in the dom to be parsed.
    //  Set: element
    //  Returns:  true, if the element was consumed; false, otherwise
    //-------------------------------------------------------------------

    protected boolean parseElement(Node element) {
        if (element == null) return false;

        if (super.parseElement(element)) return true;

        error = true;

        switch(element.getNodeName()) {
            case "outline":
                // Each outline replaces any earlier list. Children not named point, such as
                // whitespace text, are skipped, as are empty point elements.
                NodeList xmlpoints = element.getChildNodes();

                points = new ArrayList<Vec2>();
                for (int i=0; i<xmlpoints.getLength(); i++) {
                    Node pointNode = xmlpoints.item(i);
                    if (!pointNode.getNodeName().equals("point")) continue;
                    pointNode = pointNode.getFirstChild();
                    if (pointNode == null) {
                        continue;
                    }
                    Vec2 vec = parser.point(pointNode.getNodeValue(), "point");
                    if (parser.error) {
                        // Appends to errorMsg rather than replacing it.
                        errorMsg += parser.errorMsg;
                        return true;
                    } else points.add(vec);
                } // for i
                break;
            default:
                error = false;
                return false;
        } // switch
        error = false;
        return true;
    } // parseElement

    //-------------------------------------------------------------------
    //	setPoints
    //
    //	This method will set the polygon points to the new set of points.
    //  Param:  newpoints - the new values for the points
    //          pointCount - number of points to be used
    //                      if set to 0, then all points of array WILL
    //                      be used!
    //-------------------------------------------------------------------

    public void setPoints(Vec2[] newpoints, int pointCount) {

        // 0 means the whole array. Each vector is copied, so later changes to newpoints do not
        // reach this shape.
        if (pointCount == 0) pointCount = newpoints.length;

        points.clear();
        for (int i=0; i<pointCount; i++) {
            points.add(new Vec2(newpoints[i]));
        } // for i
    } // setPoints

    //-------------------------------------------------------------------
    //	movePoints
    //
    //	This method will move all points by an offset
    //  Param: dx, dy - the offset to add to every point
    //-------------------------------------------------------------------

    public void movePoints(float dx, float dy) {
        // Moves the stored vectors in place, still relative to center.
        for (Vec2 p: points) {
            p.x = p.x+dx;
            p.y = p.y+dy;
        }
    } // movePoints

    //-------------------------------------------------------------------
    //  getVertices
    //
    //  This method returns the vertices in the world coordinate system
    //  in the same centered position as parent's shape
    //  Returns:  list of vectors defining the polygon points
    //-------------------------------------------------------------------

    public Vec2[] getVertices() {
        // New vectors offset by center but not rotated. Editing them leaves points untouched.
        Vec2[] result = new Vec2[points.size()];
        for (int i=0; i<points.size(); i++) {
            Vec2 p = points.get(i);
            result[i] = new Vec2(p.x+center.x,p.y+center.y);
        } // for point
        return result;
    } // getVertices

    //-------------------------------------------------------------------
    //	collision
    //
    //	This method takes a global coordinate and decides if the point
    //  is on or in the shape
    //-------------------------------------------------------------------

    public boolean collidesWithPoint(float x, float y) {

        // Works in the points' frame around center, so x and y must share center's frame.
        float px = x-center.x;
        float py = y-center.y;

        int sign = 0;
        int base = 0;
        for (int i=0; i<points.size(); i++) {
            Vec2 p1 = points.get(i);
            Vec2 p2;
            if (i < points.size()-1) p2 = points.get(i+1);
            else                p2 = points.get(0);

            // The cross product of an edge and the point's offset has the same sign for every edge
            // when the point lies inside a convex outline. For the square (0,0),(1,0),(1,1),(0,1)
            // and point (0.5,0.5), each product is 0.5.
            float a1 = p2.x - p1.x;
            float a2 = p2.y - p1.y;
            float b1 = px - p1.x;
            float b2 = py - p1.y;

            float cp = a1*b2 - a2*b1;
            // For cp 0 the division yields NaN, which casts to 0, but the next line skips the edge.
            sign = (int)(cp/Math.abs(cp));
            // A zero product means the point lies on the line through this edge; the other edges
            // tell whether it lies on the edge itself or outside the shape.
            if (cp == 0) continue;

            if (base == 0) base = sign;
            else {
                if (sign != base) return false;
            } // else
        } // for points.size

        // base stays 0 only when no edge gives a non-zero product, as for an empty outline, which
        // never collides.
        if   (base == 0) return false;
        else	        return true;

    } // collision

    //-------------------------------------------------------------------
    //	draw
    //
    //	This routine draws the object to the screen using Graphics2D
    //	Params:
    //
    //  angle - rotation angle in radians
    //	position - IN - position offset to be used while drawing
    //  wd - the current definition of the world
    // Returns: void
    //-------------------------------------------------------------------

    public void draw(Graphics2D g2D, Vec2 position, float angle, WorldDefinition wd) {

        if (visible == false) return;

        int wY = Math.round(wd.height*wd.ppm);

        float sina = (float)Math.sin(angle);
        float cosa = (float)Math.cos(angle);

        // get actual position with respect to world position
        float px = wd.offsetx;
        float py = wd.offsety;
        if (position!=null) {
            px += position.x;
            py += position.y;
        }
        px += center.x*cosa - center.y*sina;
        py += center.x*sina + center.y*cosa;

        // draw polygon
        int n = points.size();
        int[] x = new int[n];
        int[] y = new int[n];
        Vec2 p;
        for (int i=0; i<n; i++) {
            p = points.get(i);
            x[i] = Math.round((px+p.x*cosa-p.y*sina)*wd.ppm);
            y[i] = wY-Math.round((py+p.x*sina+p.y*cosa)*wd.ppm);
        }
        // Without a color, the current graphics color is used.
        if (color != null) {
            g2D.setColor(color);
        }

        // With fewer than three points, only a line from the first to the second point is drawn.
        if (n>2) {
            if (fill)   g2D.fillPolygon(x,y,n);
            else        g2D.drawPolygon(x,y,n);
        } else {
            g2D.drawLine(x[0],y[0],x[1],y[1]);
        }
    } // draw

    //-------------------------------------------------------------------
    //  printShape
    //
    //  This method prints the shape to a string.
    //  Returns:    points formatted as string
    //-------------------------------------------------------------------

    public String printShape() {
        // Points are printed with center added. Center (1,1) and points (0,0),(1,0),(0,1) print as
        // polygon 1.0,1.0;2.0,1.0;1.0,2.0.
        String out = "polygon ";
        for (int i=0; i<points.size(); i++) {
            Vec2 point = points.get(i);
            if (i>0) out += ";";
            out += (center.x+point.x)+","+(center.y+point.y);
        }
        return out;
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

        // Appended after the base record are the point count as an int, then x and y floats for
        // each point.
        output.writeInt(points.size());
        for (Vec2 point: points) {
            output.writeFloat(point.x);
            output.writeFloat(point.y);
        } // for points
    } // OutputBinaryRepresentation

} // WorldShapePolygon
