package simulator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;

import zentarix.Console;

/**
 * Runs the physics loop on its own thread and answers text requests from clients. worldMonitor
 * guards the JBox2D world and the placement fields, and imageMonitor guards the shared image.
 * run() takes them in that order, world first, so any other code that needs both must take them in
 * the same order.
 */
public class Simulator extends Thread implements MessageReceiver {

    //------------------------------------
    // Variables initialized in init()

    // Synchronisation and control  --------
    private boolean run;                             // begining and end of simulation execution control
    private JFrame callWindow;                       // this window is repainted after each simulation step
    private Image image;                             // this image is redrawn after each simulation step
    private Monitor worldMonitor;                    // this monitor protects the world against access-collisions of separarate threads
    private Monitor imageMonitor;                    // this monitor protects image drawing against access-collisions of separate threads

    // Graphic support ----------------------
    private Graphics2D g2D;      // a graphical context to draw on

    // Timing variables ---------------------
    private int stepDuration;               // estimated duration of a single world step
    /**
     * Absolute wall-clock time in milliseconds, so each step is scheduled against the previous
     * deadline instead of the previous wake-up.
     */
    private long deadlineTime;              // the timestamp in milliseconds at which the simulator is to finish the current iteration

    // Control and setting variables --------
    private boolean drawInfo;               // print information box about objects
    private boolean captureMouse;           // do not forward mouse activities to active object/world, but to client
    private boolean useGraphics;            // set to false to enable the use of the simulator without graphics

    // Active object ------------------------
    private WorldObject activeObject;       // active WorldObject flag

    // Grab point ---------------------------
    private boolean grabbed;                // marks grabbed a point in the world
    private boolean alterGrab;              // used to translate if false, and to rotate if true
    private WorldObject grabbedObject;      // points to grabbed WorldObject or to null if the world is grabbed
    private Vec2 grabbedPosition;           // current position of the grab point
    /**
     * Radians; mouse rotation keeps it in [0, 2*PI).
     */
    private float grabbedAngle;             // not used for the world grab point

    // Precomputed values -------------------
    private float worldStep;

    // Reusable variables
    private Vec2 vec;                       // for computing with vectors
    /**
     * Reused every step so applyForces allocates no vector per body.
     */
    private Vec2 normalVec;                 // for computing with vectors

    // Recording object ---------------------
    private Recorder recorder;
    
    //------------------------------------
    // Further variables

    // Objects, shapes and properties ------
    private WorldDefinition worldDef;       // definition of this world
    private World world;                    // the world itself, a physical representation
    /**
     * These objects have no JBox2D body, so they never collide and their placement changes only
     * through placeObject.
     */
    private ArrayList<WorldObject> untouchables;    // bodies with shapes defined, but not translated into JBox2D objects and management
    private ArrayList<WorldShape> drawings; // additional graphics drawn in this world

    // Screen size and mouse position -----
    private int screenWidth;
    private int screenHeight;
    private float lastRawMouseX;
    private float lastRawMouseY;
    private float mousex;                   // mouse position in world coordinates
    private float mousey;                   // mouse position in world coordinates

    // Update receiver ------------
    private MessageReceiver updateReceiver;

    // CPU process duty calculation ---------
    private int procDuty;
    private int procDutyCnt;
    private int procDutyDisp;

    // Precomputed values -------------------
    private final int velocityIterations = 6;
    private final int positionIterations = 2;
    private BasicStroke penStroke;

    // Reference image data -----------------
    private Image imageMouse;
    private Image imageCamera;
    
    //------------------------------------

    public Simulator(WorldDefinition worldDef, boolean useGraphics) {
        init(worldDef, useGraphics);
    }

    public Simulator(WorldDefinition worldDef) {
        init(worldDef, true);
    }

    private void init(WorldDefinition worldDef, boolean useGraphics) {
        this.worldDef = worldDef;              // definition of this world
        this.run = false;                      // the simulator is not running yet
        this.callWindow = null;                // window to call back
        this.image = null;                     // to draw on

        this.worldMonitor = new Monitor();     // a monitor for locked access to the world
        this.imageMonitor = null;              // a monitor for locked access to image

        // mouse position
        lastRawMouseX = 0;
        lastRawMouseY = 0;
        mousex = 0;                 // mouse position in world coordinates
        mousey = 0;                 // mouse position in world coordinates
        this.deadlineTime = 0;                 // no time at the beginning

        // Integer milliseconds, so frameRate must be between 1 and 1000 to keep this positive; it
        // is used as a divisor in waitDeadline. At 60 frames per second this gives 16 ms, which is
        // about 62.5 steps per second.
        this.stepDuration = 1000 / worldDef.frameRate;
        this.procDuty = 0;
        this.procDutyDisp = 0;
        this.procDutyCnt = 0;
        this.drawInfo = false;
        this.captureMouse = false;
        this.useGraphics = useGraphics;        // to be able to use the simulator without graphics

        // world initialisation:
        this.drawings = new ArrayList<>();     // shapes drawn on request
        this.vec = new Vec2();                 // use a reusable vector object instead of
        this.normalVec = new Vec2();           // reusable variables
        this.penStroke = new BasicStroke(2.0f);

        // direct control over objects using a keyboard/mouse:
        this.activeObject = null;              // do not control bodies by default...
        this.grabbed = false;
        this.alterGrab = false;
        this.grabbedObject = null;
        this.grabbedPosition = new Vec2();
        this.grabbedAngle = 0;

        // reset recording
        this.recorder = null;

        // reference images:
        imageMouse = new ImageIcon(getClass().getResource("/resources/mouse.png")).getImage();
        imageCamera = new ImageIcon(getClass().getResource("/resources/camera.png")).getImage();

        initPhysics();
        setObjectIndices();
    }

    private void initPhysics() {
        // Zero gravity: the world is seen from above, so bodies only move under wheel forces,
        // contacts and damping.
        world = new World(new Vec2(0.0f, 0.0f));

        stepDuration = 1000 / worldDef.frameRate;
        // The step is derived from the rounded milliseconds, so simulated time per step matches
        // the loop period (16 ms gives 0.016 s).
        worldStep = stepDuration / 1000.0f;    // compute and save world.step parameter

        untouchables = new ArrayList<>();

        for (WorldObject object : worldDef.objects) {

            // first collect definitions of untouchable objects
            if (object.touchable == false) {
                // normalise polygon shapes and move their points around the shape center:
                for (WorldShape shape : object.body) {

                    // Untouchable polygons are passed through PolygonShape.set so their points get
                    // the same reordering that touchable polygons get from Box2D. The points are
                    // then shifted so they are relative to center.
                    if (shape.type == WorldShape.POLYGON) {
                        WorldShapePolygon worldShapePolygon = (WorldShapePolygon)shape;
                        Vec2[] vertices = worldShapePolygon.getVertices();
                        PolygonShape polygon = new PolygonShape();
                        polygon.set(vertices, vertices.length);
                        worldShapePolygon.setPoints(polygon.getVertices(),
                                                    polygon.getVertexCount());
                        worldShapePolygon.movePoints(-1.0f * worldShapePolygon.center.x,
                                -1.0f * worldShapePolygon.center.y);
                    }
                }
                untouchables.add(object);
            }

            // now collect the touchable objects
            else {
                createAddWorldBody(object);
                // remember the first active, controllable object for
                // use with keyboard control
                if ((this.activeObject == null) && (object.controllable == true)) {
                    this.activeObject = object;
                }
            }
        }
    }

    /**
     * Assigns display indices, keyboard control keys and recorder indices. This must run after
     * initPhysics, because it walks the body list that initPhysics fills.
     */
    private void setObjectIndices() {

        int objectCount = this.worldDef.objects.size();

        // get the number of controllable objects by iterating over
        // the world's bodies:
        int controllableCount = 0;
        // JBox2D puts each new body at the front of the body list, so every walk over the bodies
        // visits them in reverse creation order.
        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            if (object.controllable == true) {
                controllableCount++;
            }
        }

        // Control keys count down while walking the reversed list. Controllable bodies created as
        // A, B, C are visited as C, B, A and get the keys 3, 2 and 1, so the first controllable in
        // the definition gets key 1.
        int index = objectCount;
        int controlKey = controllableCount;

        // iterate over untouchable objects and set index
        // number counting down from objectCount:
        for (WorldObject object : untouchables) {
            object.index = index;
            index--;
        }

        // iterate over touchable objects and set index counting
        // down from below the last untouchable index:
        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            object.index = index--;
            if (object.controllable == true) {
                object.controlKey = controlKey--;
            }
        }

        // assign recorder indices, untouchables first
        index = 1;
        // Recorder indices run from 1 without gaps: untouchables first, then bodies.
        // OutputBinaryRepresentation relies on them covering 1 to objects.size().
        for (WorldObject object : untouchables) {
            object.recorderIndex = index++;
        }
        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {
            WorldObject object = (WorldObject) body.getUserData();
            // Only a body still at 0 gets a number here, so a recorder index that is already set
            // is kept.
            if (object.recorderIndex == 0) {
                object.recorderIndex = index++;
            }
        }
    }

    private void createAddWorldBody(WorldObject object) {

        this.createAddWorldBody(object, object.position, object.rotationRad);
    }

    /**
     * Every touchable object becomes a dynamic body whose user data is its WorldObject. All
     * body-list walks cast getUserData() to WorldObject, so bodies must only be created through
     * this method.
     */
    private void createAddWorldBody(WorldObject object, Vec2 position, float angle) {

        // Body, as defined by Box2d: ------
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.position.set(position);
        bodyDef.angle = angle;

        // linear and angular damping:
        bodyDef.linearDamping = object.linearDamping;
        bodyDef.angularDamping = object.angularDamping;
        Body body = world.createBody(bodyDef);

        // Each fixture's user data is set to its WorldShape, so a fixture can be mapped back to
        // the shape it came from.
        body.setUserData(object);

        for (WorldShape shape : object.body) {

            // The shape definition for Box2D -----
            switch (shape.type) {

                case WorldShape.POLYGON:
                {
                    // Box2D may reorder the polygon's vertices. The shape's points are replaced by
                    // Box2D's copy so that drawing matches the collision outline, and they are
                    // then moved to be relative to center.
                    WorldShapePolygon worldShapePolygon = (WorldShapePolygon)shape;
                    PolygonShape polygon = new PolygonShape();
                    Vec2[] vertices = worldShapePolygon.getVertices();
                    polygon.set(vertices, vertices.length);
                    Fixture fixture = body.createFixture(polygon, object.density);
                    fixture.setFriction(object.friction);

                    fixture.setUserData(shape);

                    // take over the points as normalised by Box2D
                    worldShapePolygon.setPoints(polygon.getVertices(), polygon.getVertexCount());
                    // move points around the center of the object's new body
                    worldShapePolygon.movePoints(-1.0f * worldShapePolygon.center.x,
                                                 -1.0f * worldShapePolygon.center.y);
                }
                break;

                case WorldShape.CIRCLE:
                {
                    WorldShapeCircle worldShapeCircle = (WorldShapeCircle)shape;
                    CircleShape circle = new CircleShape();
                    circle.setRadius(worldShapeCircle.radius);
                    // m_p is the circle's offset within the body, so a circle need not sit at the
                    // body origin.
                    circle.m_p.set(worldShapeCircle.center);
                    Fixture fixture = body.createFixture(circle, object.density);
                    fixture.setFriction(object.friction);
                    fixture.setUserData(shape);
                }
                break;

                case WorldShape.IMAGE:
                {
                    // An image shape collides through its vertex outline, but unlike a polygon its
                    // points are not rewritten.
                    WorldShapeImage worldShapeImage = (WorldShapeImage)shape;
                    PolygonShape polygon = new PolygonShape();
                    Vec2[] vertices = worldShapeImage.getVertices();
                    polygon.set(vertices, vertices.length);
                    Fixture fixture = body.createFixture(polygon, object.density);
                    fixture.setFriction(object.friction);
                    fixture.setUserData(shape);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the world from the reloaded definition. The world lock is held from the reload
     * until the initial placements have been sent, so no simulation step sees a half-built world.
     */
    public void reset() {

        // stop recording, if needed
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stop();
            }
        }

        // stop the simulator using the world model monitor
        this.worldMonitor.lock();

        // reload the world definition from scratch                
        this.worldDef.reload();

        // forget grabbed and active objects
        this.grabbedObject = null;
        // The grabbed body is already gone from the old world, so the grabbed object is dropped,
        // not recreated.
        this.activeObject = null;

        // reinitialize the world to reset all parameters
        this.initPhysics();

        // it is needed to recalibrate all the indices after reinitialising
        this.setObjectIndices();

        // clear all previous shape definitions:
        this.drawings.clear();

        // send the initial arrangement to the client
        this.sendAllObjects();

        // release the world model
        this.worldMonitor.unlock();
    }

    public void setCallWindow(JFrame window) {
        this.callWindow = window;
    }

    public void setUpdateReceiver(MessageReceiver msgReceiver) {
        this.updateReceiver = msgReceiver;
    }

    /**
     * Without graphics the image is ignored, so screenWidth and screenHeight stay 0.
     */
    public void setDrawImage(Image image) {

        // do not use image if not using graphics
        if (!this.useGraphics) {
            return;
        }

        this.image = image;
        g2D = (Graphics2D)image.getGraphics();

        // use antialiasing:
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        this.screenWidth = image.getWidth(null);
        this.screenHeight = image.getHeight(null);
        // Converts the pixel size to metres; for example, 800 px at 40 pixels per metre gives a 20
        // m wide view.
        this.resize(screenWidth / worldDef.ppm, screenHeight / worldDef.ppm);
    }

    public void setImageMonitor(Monitor monitor) {
        this.imageMonitor = monitor;
    }

    public int getWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }

    public void toggleDrawInfo() {
        this.drawInfo = !(this.drawInfo);
    }

    public void toggleCaptureMouse() {
        // Any grab is dropped first. Once mouse events go to the client, no release would
        // otherwise ever put a dragged object back into the world.
        this.releaseGrabbed();
        this.captureMouse = !(this.captureMouse);
    }

    public void mousePressed(boolean rightClick) {

        // While capturing, mouse events are forwarded as text lines, so updateReceiver must be set
        // by then.
        if (this.captureMouse == true) {
            updateReceiver.receiveUpdate("mouse button " +
                                   (rightClick == true ? "right" : "left") +
                                    " pressed");
        }
        else {
            this.grabPoint(mousex, mousey, rightClick);
        }
    }

    public void mouseReleased(boolean rightClick) {

        if (this.captureMouse == true) {
            updateReceiver.receiveUpdate("mouse button " +
                                   (rightClick == true ? "right" : "left") +
                                    " released");
        }
        else {
            this.releaseGrabbed();
        }
    }

    public void mouseExit() {
        if (this.captureMouse == false) {
            this.releaseGrabbed();
        }
    }

    public void mouseMoved(int x, int y) {

        float rawMouseX = x;
        float rawMouseY = y;

        // drag currently grabbed object
        if (grabbed == true) {
            // Uses the previous raw position before it is overwritten below, so the drag distance
            // is the movement since the last event.
            this.moveGrabbed(lastRawMouseX, lastRawMouseY, rawMouseX, rawMouseY);
        }

        // Screen y grows downwards and world y grows upwards, hence height minus y. At 40 pixels
        // per metre, a height of 15 and zero offsets, pixel (200, 100) maps to (5.0, 12.5).
        mousex = rawMouseX / worldDef.ppm - worldDef.offsetx;
        mousey = worldDef.height - rawMouseY / worldDef.ppm - worldDef.offsety;
        // Rounded to centimetres, as reported to the client and shown in the info box.
        mousex = Math.round(mousex * 100.0f) / 100.0f;
        mousey = Math.round(mousey * 100.0f) / 100.0f;

        if (this.captureMouse == true) {
            updateReceiver.receiveUpdate("mouse position " + mousex + " " + mousey);
        }

        lastRawMouseX = rawMouseX;
        lastRawMouseY = rawMouseY;
    }

    public void mouseWheel(int wheelRotation) {

        if (this.captureMouse == true) {
            updateReceiver.receiveUpdate("mouse wheel " + wheelRotation);
        }

        else {
            // One wheel notch changes the scale by 5%: a positive rotation gives 0.95 (zoom out)
            // and a negative one gives 1.05 (zoom in).
            this.zoom(1.0f + 0.05f * -wheelRotation);
        }
    }

    /**
     * Changes the visible area in metres while shifting the offsets by half the growth, so the
     * view stays centred. Growing from 20 m to 24 m adds 2 m to offsetx.
     */
    private void resize(float width, float height) {

        float dx = width - worldDef.width;
        float dy = height - worldDef.height;

        worldDef.width = width;
        worldDef.height = height;

        worldDef.offsetx += dx / 2.0f;
        worldDef.offsety += dy / 2.0f;

        if (recorder != null) {
            recorder.addWorldEvent(worldDef);
        }
    }

    /**
     * Scales pixels per metre and shrinks or grows the visible width and height by the same factor
     * around the view centre. With 40 pixels per metre, a width of 20 m and zoom 1.05, the result
     * is 42 pixels per metre, a width of about 19.05 m and offsetx reduced by about 0.476 m.
     */
    private void zoom(float zoom) {

        float newppm = worldDef.ppm * zoom;
        float newWidth = worldDef.width / zoom;
        float newHeight = worldDef.height / zoom;
        float addx = newWidth - worldDef.width;
        float addy = newHeight - worldDef.height;

        worldDef.ppm = newppm;
        worldDef.width = newWidth;
        worldDef.height = newHeight;

        // The pixel under the mouse now maps to a different world point, so the mouse position is
        // recomputed from the last raw position.
        worldDef.offsetx += addx / 2.0f;
        worldDef.offsety += addy / 2.0f;

        // compute mouse position in metres, rounded to centimetres
        mousex = lastRawMouseX / worldDef.ppm - worldDef.offsetx;
        mousey = worldDef.height - lastRawMouseY / worldDef.ppm - worldDef.offsety;
        mousex = Math.round(mousex * 100) / 100.0f;
        mousey = Math.round(mousey * 100) / 100.0f;

        // if recording, record this zooming
        if (recorder != null) {
            recorder.addWorldEvent(worldDef);
        }
    }

    /**
     * Only the image copy is made under imageMonitor, so the simulation thread cannot draw during
     * the copy. The slower PNG write happens after the lock is released. setImageMonitor must have
     * been called first.
     */
    public void takeSnapshot() {

        // do nothing if no graphics is used
        if (!this.useGraphics) {
            return;
        }

        // Picks the first name snapshotN.png that does not exist yet in the working directory,
        // starting at 1.
        int index = 1;
        File file = null;
        do {
            file = new File(String.format("snapshot%d.png", index++));
        } while (file.exists());

        this.imageMonitor.lock();
        BufferedImage buffImage =
                new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D buffGraphics = (Graphics2D)buffImage.getGraphics();
        buffGraphics.drawImage(image, 0, 0, null);
        this.imageMonitor.unlock();

        try {
            ImageIO.write(buffImage, "png", file);
        }
        catch (IOException e) {
            Console.println("[Simulator] Error taking snapshot: " + e.getMessage());
        }
    }

    public void startRecording() {

        // do nothing if already recording
        if (this.isRecording()) {
            return;
        }

        recorder = new Recorder(this);
        recorder.start();
        String msg = recorder.getErrorMsg();
        if (msg != null) {
            Console.println("[Recorder] " + msg);
        }
    }

    public void stopRecording() {

        if (this.isRecording()) {
            recorder.stop();
        }

        recorder = null;
    }

    public boolean isRecording() {

        return (recorder != null) && (recorder.isRecording());
    }

    /**
     * With graphics, the thread is not started at all unless a window, an image and an image
     * monitor are set, because run() uses all three on every step. Thread.start can only succeed
     * once, so a finished simulator cannot be restarted.
     */
    @Override
    public void start() {

        // graphics requires a window, an image and an image monitor
        if (this.useGraphics == true) {

            if (this.callWindow == null) {
                return;
            }
            else if (this.image == null) {
                return;
            }
            else if (this.imageMonitor == null) {
                return;
            }
        }

        run = true;
        super.start();
        Console.println("[Simulator] Started.");
    }

    public void finish() {
        if (this.recorder != null) {
            recorder.stop();
        }

        // The loop exits after the current iteration; it is not interrupted.
        this.run = false;
    }

    private void setFirstDeadline() {
        // The first step is due one period from now.
        this.deadlineTime = System.currentTimeMillis() + stepDuration;
    }

    /**
     * Sleeps until the current deadline and then advances it by one period. If a step overruns so
     * that the next deadline has already passed, it restarts from now instead of running steps
     * back to back to catch up.
     */
    private void waitDeadline() {

        long sleepTime;
        long nextDeadlineTime = deadlineTime + stepDuration;

        // sleepTime is negative when the step overran. With 16 ms per step, 4 ms left gives a duty
        // of 75%, and an 8 ms overrun gives 150%.
        sleepTime = deadlineTime - System.currentTimeMillis();

        // compute cpu duty cycle
        procDuty += Math.round((100 * (stepDuration - sleepTime)) / stepDuration);
        procDutyCnt++;

        // average procDuty over 0.5s
        if (procDutyCnt >= 500 / stepDuration) {
            // The average is taken over 500 / stepDuration samples, which is 31 samples or about
            // half a second at 16 ms.
            procDutyDisp = procDuty / procDutyCnt;
            procDuty = 0;
            procDutyCnt = 0;
        }

        // Interrupts are ignored, and the loop sleeps again until the deadline is really reached.
        while (sleepTime > 0) {

            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException ex) {
            }

            // sleep again if woken before the deadline
            sleepTime = deadlineTime - System.currentTimeMillis();
        }

        // compute the next deadline
        deadlineTime = nextDeadlineTime;

        // extend if next deadline has already passed
        long currTime = System.currentTimeMillis();
        if (deadlineTime < currTime) {
            deadlineTime = currTime + stepDuration;
        }
    }

    /**
     * Draw order sets what stays visible on top: background, untouchables, bodies, requested
     * drawings, the grabbed object, the info text and then the indicators.
     */
    private void drawWorld() {

        // do nothing if no graphics is used
        if (!this.useGraphics) {
            return;
        }

        // clear graphics to the background color
        g2D.setColor(this.worldDef.bgColor);
        g2D.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g2D.setStroke(this.penStroke);

        // draw untouchable objects
        for (WorldObject object : untouchables) {
            object.draw(g2D, this.worldDef);
        }

        // draw touchable objects at their current position
        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            object.draw(g2D, body.getPosition(), body.getAngle(), this.worldDef);
        }

        // draw any special objects in the world
        for (WorldShape shape : drawings) {
            shape.draw(g2D, null, 0.0f, this.worldDef);
        }

        // draw last grabbed object
        if ((this.grabbed == true) && (this.grabbedObject != null)) {
            // A grabbed object has no body while it is dragged, so it is drawn from the grab
            // position and angle instead.
            this.grabbedObject.draw(g2D, this.grabbedPosition, this.grabbedAngle, this.worldDef);
        }

        // draw information box
        if (drawInfo == true) {

            g2D.setColor(worldDef.fontColor);
            g2D.setFont(Font.getFont("Monospaced"));
            g2D.drawString("CPU: " + procDutyDisp + "%", 20, 50);
            g2D.drawString(String.format("Mouse: (%.2f, %.2f)", mousex, mousey),
                               20, 65);

            // draw tags for touchable and untouchable objects
            for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

                WorldObject object = (WorldObject) body.getUserData();
                this.printObjectTag(object, object == activeObject);
            }

            for (WorldObject object : untouchables) {
                if (object.hasBody == true) {
                    this.printObjectTag(object, false);
                }
            }

            g2D.setColor(worldDef.fontColor);
            g2D.setFont(Font.getFont("Monospaced"));
            g2D.drawString("CPU: " + procDutyDisp + "%", 20, 50);
            g2D.drawString(String.format("Mouse: (%.2f, %.2f)", mousex, mousey),
                               20, 65);

            // print the last reported placement of each object on screen:
            int i = 0;
            for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

                WorldObject object = (WorldObject) body.getUserData();
                g2D.drawString(object.printLastPlacementF(), 20, 80 + 15 * i++);
            }

            g2D.setColor(worldDef.fontColor);
            for (WorldObject object : untouchables) {
                if (object.hasBody == true) {
                    g2D.drawString(object.printLastPlacementF(), 20, 80 + 15 * i++);
                }
            }
        }

        // Indicators are right-aligned 20 px from the right edge and stack leftwards with 10 px
        // gaps.
        int indicatorX = this.screenWidth - 20;

        // draw mouse capturing indicator
        if (captureMouse) {

            indicatorX -= imageMouse.getWidth(null);
            g2D.drawImage(imageMouse, indicatorX, 40, null);
            indicatorX -= 10;
        }

        // draw recording indicator
        if (this.isRecording() && recorder.indicatorState()) {

            indicatorX -= imageCamera.getWidth(null);
            g2D.drawImage(imageCamera, indicatorX, 40, null);
            indicatorX -= 10;
        }
    }

    /**
     * Draws the object's name in a filled box at its last reported position. When drawCircle is
     * set, a ring around the object is drawn too, and the label is shown even if tagVisible is
     * false.
     */
    private void printObjectTag(WorldObject object, boolean drawCircle) {

        if ((object.tagVisible == false) && (drawCircle == false)) {
            return;
        }

        // get tag position in screen coordinates
        float x = (object.lastPosition.x + worldDef.offsetx + object.tagPosition.x)
                    * worldDef.ppm;
        float y = (worldDef.height - object.lastPosition.y - worldDef.offsety
                    - object.tagPosition.y)
                    * worldDef.ppm;

        if (drawCircle == true) {
            // draw circle around the object
            g2D.setColor(object.tagBgColor);
            // The ring spans the circumscribed radius plus 3 px on each side: a radius of 0.5 m at
            // 40 pixels per metre gives 46 px.
            int diameter = Math.round(2.0f * object.circumRadius * worldDef.ppm) + 6;
            g2D.drawOval(Math.round(x - diameter / 2), Math.round(y - diameter / 2),
                             diameter, diameter);
        }

        // draw an opaque box behind of it
        FontMetrics fontMetrics = g2D.getFontMetrics();
        Rectangle2D textSize = fontMetrics.getStringBounds(object.name, g2D);
        float offx = (float) textSize.getWidth() / 2;
        // Half the visible text height, so using y + offy as the baseline centres the text
        // vertically on the tag point.
        float offy = (fontMetrics.getAscent() - fontMetrics.getDescent()) / 2;

        // draw the box
        g2D.setColor(object.tagBgColor);
        g2D.fillRect(Math.round(x - offx - 3), Math.round(y - offy - 3),
                         Math.round(2 * offx + 6), Math.round(2 * offy + 6));

        // draw label
        g2D.setColor(object.tagTextColor);
        g2D.drawString(object.name, x - offx, y + offy);
    }

    /**
     * Each iteration applies forces, steps the world, reports changes and redraws while holding
     * the world lock. Sleeping happens after both locks are released, so requests and mouse
     * handlers can take the world between steps.
     */
    @Override
    public void run() {

        setFirstDeadline();

        while (run == true) {

            // get exclusive access to the world
            worldMonitor.lock();

            // apply wheel forces
            this.applyForces();

            // simulation step
            world.step(this.worldStep, this.velocityIterations, this.positionIterations);

            // report changed placements
            this.updateChanges();

            // The image is locked only while drawing, so takeSnapshot never copies a half-drawn
            // frame.
            if (useGraphics == true) {

                // get exclusive access to the image
                imageMonitor.lock();

                // draw the changes
                this.drawWorld();
                callWindow.repaint();

                // release the image
                imageMonitor.unlock();
            }

            // release the world
            worldMonitor.unlock();

            // wait until the end of this iteration
            this.waitDeadline();
        }

        Console.println("[Simulator] Stopped.");
    }

    /**
     * Must run before world.step so that the forces act in this step; JBox2D clears applied forces
     * after each step.
     */
    private void applyForces() {

        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();

            // Sideways velocity is removed from every controllable body, even when both wheel
            // powers are zero.
            if (object.controllable == true) {
                if ((object.leftWheelPower != 0) || (object.rightWheelPower != 0)) {

                    // compute force change (body rotation change from reference position)
                    // to know what is the current positions/direction of wheel forces
                    object.adjustWheelForces(body.getAngle());

                    // addLocal and mulLocal change the applied wheel vectors in place. This only
                    // works because adjustWheelForces is called just before and recomputes them
                    // from the body angle every step.
                    Vec2 massCenter = body.getWorldCenter();

                    // apply left wheel's force
                    if (object.leftWheelPower != 0) {

                        // get force location:
                        Vec2 leftCenter = object.appliedLeftWheelPoint.addLocal(massCenter);

                        // get force direction/intensity:
                        Vec2 leftForce =
                            object.appliedLeftWheelForce.mulLocal(object.leftWheelPower);

                        // apply the force, making the object move
                        body.applyForce(leftForce, leftCenter);
                    }

                    // apply right wheel's force
                    if (object.rightWheelPower != 0) {

                        // get force location:
                        Vec2 rightCenter = object.appliedRightWheelPoint.addLocal(massCenter);

                        // get force direction/intensity:
                        Vec2 rightForce =
                            object.appliedRightWheelForce.mulLocal(object.rightWheelPower);

                        // apply the force, making the object move
                        body.applyForce(rightForce, rightCenter);
                    }
                }

                // cancel all sidewards velocity of controllable bodies.
                // This is done by measuring the lateral velocity component
                // and applying the opposite impulse
                float ang = body.getAngle() + object.wheelsDirectionRad;
                // Unit vector across the wheel direction. The dot product below gives the sideways
                // speed, and an impulse of minus mass times that velocity removes it completely
                // within one step.
                normalVec.set((float) Math.sin(ang), (float) -Math.cos(ang));

                float dot = Vec2.dot(normalVec, body.getLinearVelocity());
                float ifx = dot * normalVec.x;
                float ify = dot * normalVec.y;

                float mass = body.getMass();
                vec.set(-1 * mass * ifx, -1 * mass * ify);
                body.applyLinearImpulse(vec, body.getWorldCenter());
            }
        }
    }

    private void updateChanges() {

        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            Vec2 vec = body.getPosition();
            float rotation = body.getAngle();
            // Converts radians to degrees. Java's % keeps the sign, so -90 wraps to 270 below,
            // keeping the value in [0, 360).
            rotation = 180.0f * rotation/(float) Math.PI;

            // wrap to 360 degrees and set minimum to 0:
            rotation = rotation % 360.0f;
            if (rotation < 0) {
                rotation += 360.0f;
            }

            // check if the body is in a different position than last time
            boolean change = false;
 
            // moving holds whether anything changed in the previous step. A body that stops is
            // therefore reported once more, so the client always receives its final resting
            // placement.
            if (vec.equals(object.lastPosition) != true) {
                object.lastPosition.set(vec);
                change = true;
            }

            if (rotation != object.lastRotation) {
                object.lastRotation = rotation;
                change = true;
            }

            // if the body is moving, or if the position
            // has changed, notify a client and maybe update display
            if ((object.moving == true) || (change == true)) {

                // send update information to the client
                updateReceiver.receiveUpdate(object.printLastPlacement());

                // if recording is in progress, add an object event
                if (recorder != null) {
                    recorder.addObjectEvent(object);
                }
            }

            // remember current moving status:
            object.moving = change;
        }
    }

    /**
     * Sends the placement of every body and every untouchable that has a body; updateReceiver must
     * be set.
     */
    private void sendAllObjects() {

        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            updateReceiver.receiveUpdate(object.printLastPlacement());
        }

        for (WorldObject object : untouchables) {

            if (object.hasBody == true) {
                updateReceiver.receiveUpdate(object.printLastPlacement());
            }
        }
    }

    /**
     * Control keys start at 1, as assigned in setObjectIndices. An unknown key leaves no object
     * active.
     */
    public void setActiveObject(int index) {

        // find a controllable object in the world model with a given control key:
        activeObject = null;
        for (Body body = world.getBodyList(); ((this.activeObject == null) && (body != null));
             body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            if ((object.controllable == true) && (object.controlKey == index)) {
                this.activeObject = object;
            }
        }
    }

    public void setWheelPower(float leftWheel, float rightWheel) {

        // leave if no robot is selected
        if (activeObject == null) {
            return;
        }

        activeObject.leftWheelPower = leftWheel;
        activeObject.rightWheelPower = rightWheel;
    }

    /**
     * A null or empty name sets every controllable body. The method does nothing while no object
     * is active, even when a name is given.
     */
    public void setWheelPower(String objName, float leftWheel, float rightWheel) {

        // leave if no robot is selected
        if (activeObject == null) {
            return;
        }

        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            if ((object.controllable == true) &&
                ((objName == null) || objName.equals("") || objName.equals(object.name))) {
                object.leftWheelPower = leftWheel;
                object.rightWheelPower = rightWheel;
            }
        }
    }

    /**
     * A grabbed body is removed from the physics world, so it neither collides nor moves while
     * dragged, and it is recreated on release. If no body is hit, the whole view is grabbed and
     * grabbedObject stays null.
     */
    private void grabPoint(float x, float y, boolean alterGrab) {

        // do nothing if a point is already grabbed
        if (grabbed == true) {
            return;
        }

        // get exclusive access to the world
        worldMonitor.lock();

        // look for  an object in the world to grab it with the mouse
        Body grabbedBody = null;
        // Only the first hit counts, which is the most recently created body under the point.
        for (Body body = world.getBodyList(); ((grabbedBody == null) && (body != null));
                body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            if (object.collidesWithPoint(x, y, body.getPosition(), body.getAngle(), worldDef)) {
                grabbedBody = body;
            }
        }
        if (grabbedBody != null) {

            // if an object was found, grab it and destroy its body
            grabbedObject = (WorldObject) grabbedBody.getUserData();
            grabbedPosition.set(grabbedBody.getPosition());
            grabbedAngle = grabbedBody.getAngle();
            world.destroyBody(grabbedBody);
        }
        else {

            // if no object is found at this position, grab the whole world
            grabbedPosition.set(x, y);
        }

        // remember the point  where an object is grabbed
        grabbed = true;

        // remember to alter the angle of the grabbedobject
        this.alterGrab = alterGrab;

        // let all others run
        worldMonitor.unlock();
    }

    private void moveGrabbed(float fromx, float fromy, float tox, float toy) {

        // relative movement on the screen in meters
        float dx = (tox - fromx) / worldDef.ppm;
        // Screen y is inverted, so moving the mouse up increases world y.
        float dy = (fromy - toy) / worldDef.ppm;

        // if world grabbed
        if (grabbedObject == null) {

            // Dragging the world pans the view by changing the offsets; no body moves.
            worldDef.offsetx += dx;
            worldDef.offsety += dy;

            if (recorder != null) {
                recorder.addWorldEvent(worldDef);
            }

        }
        else {
            // a grabbed object is removed from the physical world until released
            if ((this.alterGrab == true)) {

                // rotating the object
                // get coordinates relative to the object position
                float dx0 = fromx / worldDef.ppm - worldDef.offsetx - grabbedPosition.x;
                // Both mouse positions are taken relative to the object's position, and the
                // rotation is the change in their angle around it.
                float dy0 = (screenHeight - fromy) / worldDef.ppm - worldDef.offsety - grabbedPosition.y;

                float dx1 = tox / worldDef.ppm - worldDef.offsetx - grabbedPosition.x;
                float dy1 = (screenHeight - toy) / worldDef.ppm - worldDef.offsety - grabbedPosition.y;

                grabbedAngle += (float) (Math.atan2(dy1, dx1) - Math.atan2(dy0, dx0));

                // keep the angle within [0, 2*PI)
                while (grabbedAngle >= 2*Math.PI) {
                    grabbedAngle -= 2*Math.PI;
                }
                while (grabbedAngle < 0) {
                    grabbedAngle += 2*Math.PI;
                }

            } else {
                // just moving the object
                grabbedPosition.addLocal(dx, dy);
            }
            
            if (recorder != null) {
                recorder.addObjectEvent(grabbedObject.recorderIndex, grabbedPosition.x, grabbedPosition.y, (float)Math.toDegrees(grabbedAngle));
            }
        }
    }

    /**
     * Also called when nothing is grabbed; in that case only the flags are reset.
     */
    private void releaseGrabbed() {

        // get exclusive access to the world
        worldMonitor.lock();

        // recreate object in its new position
        if (grabbedObject != null) {

            // The body is recreated at the dragged placement. It starts with no velocity and goes
            // to the front of the body list.
            createAddWorldBody(grabbedObject, grabbedPosition, grabbedAngle);
        }

        // clear last grabbed point
        grabbed = false;
        grabbedObject = null;

        // exclusive access to the world is no longer needed
        worldMonitor.unlock();
    }

    /**
     * The angle is in degrees. A body is searched first, then the untouchables; only the first
     * object with the name is moved.
     */
    public void placeObject(String objName, float x, float y, float angle) {

        // objName must be non-empty to continue
        if ((objName == null) || objName.isEmpty()) {
            return;
        }

        // check if a dynamic body matches the object
        Body body = world.getBodyList();
        Body selectedBody = null;
        for (; (body != null) && (selectedBody == null); body = body.getNext()) {

            WorldObject object = (WorldObject) body.getUserData();
            if (object.name.equals(objName)) {
                selectedBody = body;
            }
        }

        // if the body is not dynamic, place the object and
        // send an update
        if (selectedBody == null) {

            // find the object amongst untouchables
            for (WorldObject object : this.untouchables) {

                if (object.name.equals(objName)) {

                    // update the object
                    object.position.set(x, y);
                    object.lastPosition.set(x, y);
                    object.lastRotation = angle;
                    object.rotation = angle;
                    // Untouchables keep their angle in both degrees and radians, so both are
                    // updated here.
                    object.rotationRad = (float) Math.toRadians(angle);

                    // notify the client:
                    updateReceiver.receiveUpdate(object.printLastPlacement());

                    // if recording, add and object event:
                    if (recorder != null) {
                        recorder.addObjectEvent(object);
                    }
                    break;
                }
            }
        }

        // a dynamic body is recreated at the new placement
        else {

            WorldObject object = (WorldObject) selectedBody.getUserData();
            world.destroyBody(selectedBody);
            // Recreating the body also drops its velocity, so a placed robot starts from rest.
            this.createAddWorldBody(object, new Vec2(x, y), (float) Math.toRadians(angle));

            // no notification for this object is needed, since this is an active
            // object and it   will report back in the simulation loop

            // if recording, add and object event:
            if (recorder != null) {
                recorder.addObjectEvent(object);
            }
        }
    }

    // this method adds a shape to the drawings list and also records the event
    private void addDrawing(WorldShape shape) {

        drawings.add(shape);
        
        // if recording, add a drawing event
        if (recorder != null) {
            recorder.addDrawShapeEvent(shape);
        }
    }

    public void clearAllDrawings() {
        
        this.worldMonitor.lock();
        
        this.drawings.clear();
        
        this.worldMonitor.unlock();
    }

    /**
     * An empty tag removes every drawing. i only advances when nothing was removed, so the element
     * that shifts into slot i is still checked.
     */
    private void clearDrawing(String tag) {

        int i = 0;
        while (i < drawings.size()) {

            WorldShape shape = drawings.get(i);
            if ((tag.isEmpty()) || (shape.tag.equals(tag))) {
                drawings.remove(i);
            }
            else {
                i++;
            }
        }
        
        // if recording, add a drawing clearing event
        if (recorder != null) {
            recorder.addDrawClearEvent(tag);
        }
    }

    /**
     * Names arrive lowercased from receiveRequest. Unknown names fall back to white.
     */
    private Color getColor(String color) {

        Color retVal;

        switch (color) {
            case ("white"):
                retVal = Color.white;
                break;

            case ("black"):
                retVal = Color.black;
                break;

            case ("red"):
                retVal = Color.red;
                break;

            case ("green"):
                retVal = Color.green;
                break;

            case ("blue"):
                retVal = Color.blue;
                break;

            case ("cyan"):
                retVal = Color.cyan;
                break;

            case ("yellow"):
                retVal = Color.yellow;
                break;

            case ("magenta"):
                retVal = Color.magenta;
                break;

            default:
                retVal = Color.white;
                break;
        }

        return retVal;
    }

    /**
     * The whole request is lowercased and split on single spaces, so repeated spaces produce empty
     * words. The world lock is held for the whole command, and the answer is sent only after it is
     * released.
     */
    @Override
    public void receiveRequest(MessageReceiver sender, String request) {

        // extract words from the command
        String[] words = request.toLowerCase().split(" ");
        int wordCount = words.length;
        String out = "";
        String nl = System.lineSeparator();

          worldMonitor.lock();

        // decide what to do
        switch (words[0]) {

            case ("version"):
                // Locale.US keeps a dot as the decimal separator, so the answer is "0.5" whatever
                // the default locale is.
                out = String.format(Locale.US,"%.1f", version);
                out += nl;
                break;

            case ("bodies"): {

                // go through touched objects one by one:
                for (Body body = world.getBodyList(); body != null; body = body.getNext()) {
                    WorldObject object = (WorldObject) body.getUserData();
                    out += object.name;
                    out += nl;
                }

                // go through untouched objects one by one:
                for (WorldObject object : untouchables) {

                    // report only untouchables that have a body
                    if (object.hasBody != true) {
                        continue;
                    }

                    out += object.name;
                    out += nl;
                }

                out += nl;
            }
            break;

            case ("robots"): {

                // go through touched objects one by one:
                for (Body body = world.getBodyList(); body != null; body = body.getNext()) {
                    WorldObject object = (WorldObject) body.getUserData();
                    if (object.controllable == true) {
                        out += object.name + " " + object.wheelsDirection;
                        out += nl;
                    }
                }
                out += nl;
            }
            break;

            case ("items"): {

                // go through touched objects one by one:
                for (Body body = world.getBodyList(); body != null; body = body.getNext()) {
                    WorldObject object = (WorldObject) body.getUserData();
                    if (object.controllable == false) {
                        out += object.name;
                        out += nl;
                    }
                }

                // go through untouched objects one by one:
                for (WorldObject object : untouchables) {

                    // report only untouchables that have a body
                    if (object.hasBody != true) {
                        continue;
                    }

                    out += object.name;
                    out += nl;
                }

                out += nl;
            }
            break;

            case ("stop"): {
                // simulate command == "wheels 0 0":
                words = new String[3];
                // There is no break above, so "stop" falls through into "wheels" with the words
                // replaced by "wheels 0 0".
                words[0] = "wheels";
                words[1] = "0";
                words[2] = "0";
                wordCount = 3;
            }

            case ("wheels"): {

                // get and check wheel speeds
                float left = 0, right = 0;
                String objName = null;

                // do nothing if to few parameters entered:
                if (wordCount >= 3) {

                    // Three words set all controllable bodies, as in "wheels 0.5 -0.5". With four
                    // or more words the second is a name, as in "wheels r1 0.5 -0.5".
                    int valIdx = 1;

                    // get robot's name if it is present in this statement:
                    if (wordCount > 3) {
                        objName = words[1];
                        valIdx++;
                    }

                    try {
                        left = Float.parseFloat(words[valIdx]);
                        right = Float.parseFloat(words[valIdx + 1]);
                    }
                    catch (NumberFormatException e) {
                        // A bad number ends the command without setting any wheel power and
                        // without an answer.
                        break;
                    }

                    // set the wheel force when the name of the robot is right
                    for (Body body = world.getBodyList(); body != null; body = body.getNext()) {

                        WorldObject object = (WorldObject) body.getUserData();
                        if ((object.controllable == true) &&
                            ((objName == null) || object.name.equals(objName))) {
                            this.setWheelPower(object.name, left, right);
                        }
                    }
                }
            }
            break;

            // Format: "place name x y angle", with the angle in degrees. Extra words are ignored.
            case ("place"): {

                // place an object/robot in the new place
                // if enough paramaters are given:
                if (wordCount >= 5) {

                    String objName = null;
                    float x = 0, y = 0 , angle = 0;
                    try {
                        objName = words[1];
                        x = Float.parseFloat(words[2]);
                        y = Float.parseFloat(words[3]);
                        angle = Float.parseFloat(words[4]);
                    }
                    catch (NumberFormatException e) {
                        break;
                    }

                    // do the placement
                    this.placeObject(objName, x, y, angle);
                }
            }
            break;

            case ("mouse"): {
                out = "mouse position " + this.mousex + " " + this.mousey;
                out += nl;
            }
            break;

            case ("draw"): {

                if (wordCount < 3) {
                    break;
                }

                // get the tag of the drawing
                String tag = words[1];

                // Format: "draw tag kind values... color". Every drawing keeps its tag, so "draw
                // tag clear" can remove it later.
                switch (words[2]) {

                    case ("clear"): {
                        clearDrawing(tag);
                    }
                    break;

                    case ("dot"): {

                        if (wordCount < 6) {
                            break;
                        }

                        WorldShapeCircle circle = new WorldShapeCircle();
                        try {
                            circle.center.x = Float.parseFloat(words[3]);
                            circle.center.y = Float.parseFloat(words[4]);
                        }
                        catch (NumberFormatException e) {
                            break;
                        }

                        // A dot is a filled circle with a fixed radius of 1 m.
                        circle.radius = 1.0f;
                        circle.color = getColor(words[5]);
                        circle.fill = true;
                        circle.tag = tag;

                        addDrawing(circle);
                    }
                    break;

                    case ("line"): {

                        if (wordCount < 8) {
                            break;
                        }

                        WorldShapePolygon polygon = new WorldShapePolygon();
                        try {
                            // A line is a two-point polygon with its center at the origin, so the
                            // points are absolute world coordinates.
                            polygon.center.x = 0.0f;
                            polygon.center.y = 0.0f;
                            polygon.points.add(new Vec2(Float.parseFloat(words[3]), Float.parseFloat(words[4])));
                            polygon.points.add(new Vec2(Float.parseFloat(words[5]), Float.parseFloat(words[6])));
                        }
                        catch (NumberFormatException e) {
                            break;
                        }

                        polygon.color = getColor(words[7]);
                        polygon.tag = tag;

                        addDrawing(polygon);
                    }
                    break;

                    case ("circle"): {

                        if (wordCount < 7) {
                            break;
                        }

                        WorldShapeCircle circle = new WorldShapeCircle();
                        try {
                            circle.center.x = Float.parseFloat(words[3]);
                            circle.center.y = Float.parseFloat(words[4]);
                            circle.radius = Float.parseFloat(words[5]);
                        }
                        catch (NumberFormatException e) {
                            break;
                        }

                        circle.color = getColor(words[6]);
                        circle.fill = false;
                        circle.tag = tag;

                        addDrawing(circle);
                    }
                    break;

                    case ("arc"): {

                        if (wordCount < 9) {
                            break;
                        }

                        WorldShapeCircle circle = new WorldShapeCircle();
                        try {
                            circle.center.x = Float.parseFloat(words[3]);
                            circle.center.y = Float.parseFloat(words[4]);
                            circle.radius = Float.parseFloat(words[5]);

                            circle.makeArc(Float.parseFloat(words[6]), Float.parseFloat(words[7]));
                        }
                        catch (NumberFormatException e) {
                            break;
                        }

                        circle.color = getColor(words[8]);
                        circle.fill = false;
                        circle.tag = tag;

                        addDrawing(circle);
                    }
                    break;

                    default: {
                        out = "Unrecognized command '" + words[2] + "'.";
                        out += nl;
                    }
                }
            }
            break;

            // With no names, every body and every untouchable that has a body is reported.
            // Otherwise each name gets its matching lines followed by a blank line.
            case ("get"): {

                for (int i = 0; i < wordCount; i++) {

                    String word = words[i];

                    // get all subjects:
                    if ((i == 0) && (wordCount == 1)) {
                        word = null;
                    }
                    else if (i == 0) {
                        continue;
                    }

                    // set once the named object has been found
                    boolean done = false;

                    // go through touched objects one by one:
                    for (Body body = world.getBodyList(); ((body != null) && (done != true));
                            body = body.getNext()) {
                        WorldObject object = (WorldObject) body.getUserData();

                        // skip objects with another name
                        if ((word != null) && !object.name.equals(word)) {
                            continue;
                        }

                        out += object.printLastPlacement();
                        out += nl;

                        // test if possibly done with all subjects:
                        if (word != null) {
                            // Stops at the first match, so with duplicate names only the first
                            // object is reported. A body is found before an untouchable with the
                            // same name.
                            done = true;
                        }
                    }

                    // go through untouched objects one by one:
                    for (WorldObject object : untouchables) {

                        // report only untouchables that have a body
                        if (object.hasBody != true) {
                            continue;
                        }

                        // stop once the named object has been found
                        if (done == true) {
                            break;
                        }
                        if ((word != null) && !object.name.equals(word)) {
                            continue;
                        }

                        out += object.printLastPlacement();
                        out += nl;

                        // test if possibly done with all subjects:
                        if (word != null) {
                            done = true;
                        }
                    }
                    out += nl;
                }
            }
            break;

            case ("body"): {

                for (int i = 0; i < wordCount; i++) {

                    String word = words[i];

                    // get all subjects:
                    if ((i == 0) && (wordCount == 1)) {
                        word = null;
                    }
                    else if (i == 0) {
                        continue;
                    }

                    // set once the named object has been found
                    boolean done = false;

                    // go through touched objects one by one:
                    for (Body body = world.getBodyList(); ((body != null) && (done != true));
                            body = body.getNext()) {
                        WorldObject object = (WorldObject) body.getUserData();

                        // skip objects with another name
                        if ((word != null) && !object.name.equals(word)) {
                            continue;
                        }

                        out += object.printShape();
                        out += nl;

                        // test if possibly done with all subjects:
                        if (word != null) {
                            done = true;
                        }
                    }

                    // go through untouched objects one by one:
                    for (WorldObject object : untouchables) {

                        // report only untouchables that have a body
                        if (object.hasBody != true) {
                            continue;
                        }

                        // stop once the named object has been found
                        if (done == true) {
                            break;
                        }
                        if ((word != null) && !object.name.equals(word)) {
                            continue;
                        }

                        out += object.printShape();
                        out += nl;

                        // test if possibly done with all subjects:
                        if (word != null) {
                            done = true;
                        }
                    }
                    out += nl;
                }
            }
            break;

            case ("cpu"): {
                out = procDutyDisp + "%";
                out += nl;
            }
            break;

            case ("reset"): {
                // reset() locks the world model itself, so it must be unlocked here first
                this.worldMonitor.unlock();
                this.reset();
                this.worldMonitor.lock();
            }
            break;

            case ("shutdown"): {
                // stop the simulation thread, close the window and exit
                this.finish();
                while (this.isAlive()) {
                    try {
                        Thread.sleep(10); 
                    }
                    catch (InterruptedException e) {
                    }
                }
                if (callWindow != null) {
                    callWindow.dispose();
                }
                // The JVM exits here, so no answer is sent for this command.
                System.exit(0);
            }
            break;

            case ("about"): {
                out = "Author: Alex Sample (alex.sample@mail.example)";
                out += nl;
                out += "  The use of this software is limited to personal academic";
                out += nl;
                out += "  and educational purposes.";
                out += nl;
            }
            break;

            default: {
                out = "Unrecognized command '" + words[0] + "'.";
                out += nl;
            }
        }
worldMonitor.unlock();
        // no answer is sent for commands that produce no output
        if (!out.isEmpty() && sender != null) {
            // Commands without output send nothing, and a null sender gets no answer.
            sender.receiveAnswer(this, out);
        }


    }

    @Override
    public void receiveAnswer(MessageReceiver sender, String answer) {

        // the simulator ignores answers
        return;
    }

    @Override
    public void receiveUpdate(String update) {

        // the simulator ignores updates
        return;
    }

    @Override
    public void receiveCommand(String command) {

        // the simulator ignores commands
        return;
    }

    public static double version = 0.5;

    /**
     * Layout, in DataOutputStream's big-endian order: a double version, then width, height and
     * pixels per metre as floats, the centre x and y as floats, and the background as an int ARGB
     * value. After that come an int drawing count and each drawing, then an int object count and
     * the objects in recorder index order 1 to n. Readers must follow the same order.
     */
    public void OutputBinaryRepresentation(DataOutputStream output) throws IOException {

        if (output == null) {
            return;
        }

        // world properties
        output.writeDouble(version);

        output.writeFloat(worldDef.width);
        output.writeFloat(worldDef.height);
        output.writeFloat(worldDef.ppm);

        output.writeFloat(worldDef.getCenterX());
        output.writeFloat(worldDef.getCenterY());

        // background color
        output.writeInt(worldDef.bgColor.getRGB());

        // drawings
        output.writeInt(drawings.size());
        for (WorldShape shape : drawings) {
            shape.OutputBinaryRepresentation(output);
        }

        // write the data for any object
        output.writeInt(worldDef.objects.size());

        // write objects in recorder index order, looking among untouchables,
        // bodies in the world model and the grabbed object
        for (int index = 1; index <= worldDef.objects.size(); index++) {

            WorldObject worldObject = null;

            // go through untouchable objects one by one:
            for (WorldObject object : untouchables) {

                // break if the index number equals the result
                if (object.recorderIndex == index) {
                    worldObject = object;
                    break;
                }
            }

            // Bodies are searched only while no untouchable has matched this index.
            for (Body body = world.getBodyList(); ((body != null) && (worldObject == null));
                    body = body.getNext()) {

                WorldObject object = (WorldObject) body.getUserData();
                if (object.recorderIndex == index) {
                    worldObject = object;
                }
            }

            // if still not found, try the grabbed object
            if ((worldObject == null) && (grabbed == true) && (grabbedObject.recorderIndex == index)) {
                // A grabbed object has no body while it is dragged, so it is looked up separately
                // to keep its place in the index order.
                worldObject = grabbedObject;
            }

            if ((worldObject != null)) {

                // write it to the output
                worldObject.OutputBinaryRepresentation(output);
            }
        }
    }
}
