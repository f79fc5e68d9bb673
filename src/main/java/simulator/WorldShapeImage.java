package simulator;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.jbox2d.common.Vec2;
import org.w3c.dom.Node;

//-----------------------------------------------------------------------
//	WorldShapeImage
//
//	This class has the shape information of an Entity shown as an image.
//  It is loaded also thru XML.  The image is loaded from a file and
//  scaled to the given size; its outline is a rectangle.
//-----------------------------------------------------------------------

public class WorldShapeImage extends WorldShape {

    /**
     * Displayed size in world units. The image is scaled to fit it.
     */
    public Vec2 size;
    /**
     * World units per image pixel, set by setSize.
     */
    float scalex;
    float scaley;
    public ArrayList<Vec2> points;

    private BufferedImage image;
    private float width;
    private float height;

    //-------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------

    // constructor
    public WorldShapeImage() {
        type = IMAGE;
        size = new Vec2(0,0);
        scalex = 1.0f; // scale x of image
        scaley = 1.0f; // scale y of image
        image = null; // buffered image

        error = false;
        errorMsg = "";

        points = new ArrayList<Vec2>();
    }

    public WorldShapeImage(Node domNode) {
        type = IMAGE; // DONT CHANGE
        size = null;

        image = null; // buffered image

        error = false;
        errorMsg = "";

        parseDom(domNode);
        if (error) return;

        // check data
        if (image == null) {
            // image stays null only when no source element appeared.
            errorMsg = "Image source not defined!";
            error = true;
            return;
        }

        // Without a size element, the image's pixel dimensions are taken as world units.
        if (size == null) {
            // make actual size of image
            setSize(image.getWidth(),image.getHeight());
        } else {
            // setSize is called even with a parsed size, so that the scale factors and corner
            // points get built.
            setSize(size.x, size.y);
        } // else size = defined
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
            case "size":
                Node subElement = element.getFirstChild();
                if (subElement == null) {
                    errorMsg = "Malformed size.";
                    return true;
                }
                size = parser.point(subElement.getNodeValue(), "size");
                if (parser.error) {
                    errorMsg = parser.errorMsg;
                    return true;
                }
                break;
            case "source":
                subElement = element.getFirstChild();
                if (subElement == null) {
                    errorMsg = "Malformed source.";
                    return true;
                }
                // loadImage sets errorMsg on failure. error stays true from above.
                if (!loadImage(subElement.getNodeValue()))
                    return true;
                break;
            default:
                error = false;
                return false;
        } // switch
        error = false;
        return true;
    } // parseElement

    //-------------------------------------------------------------------
    //	loadImage
    //
    //	This method will load the image from disk.
    //  Param: filename - name of image file
    //-------------------------------------------------------------------

    private boolean loadImage(String filename) {
        // Returns false with errorMsg set when the file is absent or cannot be read as an image.
        // width and height keep the pixel size that draw needs.
        File f = new File(filename);
        if (!f.exists()) {
            image = null;
            errorMsg = "File "+filename+" not found!";
            return false;
        }

        try {
            image = ImageIO.read(f);
            // ImageIO returns null for a file in a format that no installed reader knows.
            if (image == null) throw new IOException();

            width = image.getWidth();
            height = image.getHeight();

        } catch (IOException e) {
            image = null;
            errorMsg = "Cannot open file "+filename+"!";
            return false;
        } // catch
        return true;

    } // loadImage

    //-------------------------------------------------------------------
    //	setSize
    //
    //	This method will set the viewing size of the image. The image
    //  will be scaled to this size.
    //-------------------------------------------------------------------

    private void setSize(float x, float y) {

        if (size == null) size = new Vec2();

        this.size.x = x;
        this.size.y = y;

        // A 200 pixel wide image with size.x 2 gives scalex 0.01.
        scalex = x / image.getWidth();
        scaley = y / image.getHeight();

        // set points
        float wr = x/2.0f;
        float wh = y/2.0f;
        // Corners are relative to center and run counterclockwise with y up. The list is rebuilt
        // on every call.
        if (points == null) points = new ArrayList<Vec2>();
        points.clear();
        points.add(new Vec2(-wr,-wh));
        points.add(new Vec2(wr,-wh));
        points.add(new Vec2(wr,wh));
        points.add(new Vec2(-wr,wh));

    } // setSize

    //-------------------------------------------------------------------
    //  getVertices
    //
    //  This method returns the vertices in the world coordinate system
    //  in the same centered position as parent's shape
    //  Returns:  list of vectors defining the polygon/image points
    //-------------------------------------------------------------------

    public Vec2[] getVertices() {
        // Returns new vectors offset by center but not rotated. Changing them does not touch
        // points.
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

        // This is an axis-aligned box around center with inclusive edges. The angle used in draw
        // is not taken into account.
        if (x < center.x-size.x/2) return false;
        if (x > center.x+size.x/2) return false;
        if (y < center.y-size.y/2) return false;
        if (y > center.y+size.y/2) return false;

        return true;
    } // collision

    //-------------------------------------------------------------------
    //	draw
    //
    //	This routine draws the object to the screen using Graphics2D
    //	Params:
    //  angle - rotation angle in radians
    //	position - IN - position offset to be used while drawing
    //  wd - the current definition of the world
    //	Returns: void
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

        // draw outline polygon
        int[] x = new int[4];
        int[] y = new int[4];
        Vec2 p;
        for (int i=0; i<4; i++) {
            p = points.get(i);
            x[i] = Math.round((px+p.x*cosa-p.y*sina)*wd.ppm);
            y[i] = wY-Math.round((py+p.x*sina+p.y*cosa)*wd.ppm);
        }
        // The outline is drawn only when a color is set. The image is drawn either way.
        if (color != null) {
            g2D.setColor(color);
            if (fill) {
                g2D.fillPolygon(x,y,4);
            } else {
                g2D.drawPolygon(x, y, 4);
            }
        }
        // draw image
        float l = (px/scalex-width/2);
        float t = ((wd.height-py)/scaley-height/2);

        AffineTransform originalTransform = g2D.getTransform();

        // The rotation is by -angle because screen y points down. Its pivot is the shape center in
        // screen pixels, so rotate must come before scale.
        g2D.rotate(-angle,Math.round(px*wd.ppm),Math.round((wd.height-py)*wd.ppm));
        g2D.scale(wd.ppm*scalex,wd.ppm*scaley);
        g2D.drawImage(image,Math.round(l),Math.round(t),null);

        // Restores the transform so that later drawing is not rotated or scaled.
        g2D.setTransform(originalTransform);


    } // draw

    //-------------------------------------------------------------------
    //  printShape
    //
    //  This method will print the shape data as a rectangular polygon.
    //  Returns:    string containing data
    //-------------------------------------------------------------------

    public String printShape() {

        // Written as a four-point polygon. Center (0,0) and size (2,1) give polygon
        // -1.0,-0.5;1.0,-0.5;1.0,0.5;-1.0,0.5.
        float x0 = center.x-size.x/2;
        float x1 = center.x+size.x/2;
        float y0 = center.y-size.y/2;
        float y1 = center.y+size.y/2;

        String out = "polygon ";
        out += x0+","+y0+";";
        out += x1+","+y0+";";
        out += x1+","+y1+";";
        out += x0+","+y1;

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

        // Appended after the base record are the size x and y floats, the PNG byte count as an
        // int, and then the PNG bytes.
        output.writeFloat(size.x);
        output.writeFloat(size.y);

        // get byte array for image
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image,"png",os);
        os.flush();
        output.writeInt(os.size());
        output.write(os.toByteArray(),0,os.size());

        // read the image back from the encoded bytes
        byte[] data = os.toByteArray();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        image = null;
        image = ImageIO.read(is);

    } // OutputBinaryRepresentation

} // WorldShapeImage
