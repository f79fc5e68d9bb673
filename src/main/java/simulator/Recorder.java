/*
 * Writes a binary recording of a simulation. start() opens the file for appending and, for a new
 * file, first writes the simulator's own binary form of the world as a header. While recording,
 * each add call then appends one event, which begins with an int of milliseconds since the start
 * and a type byte: 1 for the world view, 2 for an object pose and 3 for drawing, followed by
 * sub-byte 0 to clear or 1 for a shape. stop() closes the stream, and a later start() resumes the
 * same file, leaving the paused time out of the timestamps. Failures are stored rather than thrown
 * and are read once through getErrorMsg().
 */
package simulator;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jbox2d.common.Vec2;

public class Recorder
{
    private Simulator simulator;
    private String fileName;
    private DataOutputStream outputStream;
    /**
     * Tells start() whether this file already has its header, so that a resumed recording appends
     * only events.
     */
    private boolean headerWritten;
    /**
     * The start time is shifted on each resume; the stop time records when the last pause began.
     */
    private long timeStampStart, timeStampStop;
    private boolean recording = false;
    private String lastError;
    
    public Recorder(Simulator simulator)
    {
        init(simulator, autoSelectFileName());
    }
    
    public Recorder(Simulator simulator, String fileName)
    {
        init(simulator, fileName);
    }
    
    private String autoSelectFileName()
    {
        // Tries sim0001.rec, sim0002.rec and so on in the working directory and returns the first
        // name that no file uses yet.
        int cnt = 1;
        File file = null;
        while (file == null)
        {
            String ext = String.format("%04d", cnt++);
            file = new File("sim" + ext + ".rec");
            if (file.exists()) file = null;
        }
        return file.getName();
    }
    
    private void init(Simulator simulator, String fileName)
    {
        this.simulator = simulator;
        this.fileName = fileName;
        outputStream = null;
        headerWritten = false;
        timeStampStart = 0;
        timeStampStop = 0;
        recording = false;
    }
    
    public void start()
    {
        try
        {
            File file = new File(fileName);
            // If the file is gone by the next start, the header is written again into the new
            // file.
            if (!file.exists()) headerWritten = false;
            if (headerWritten && !file.canWrite())
            {
                lastError = "[Recorder] Cannot write to file '" + fileName + "'!";
                return;
            }
            // Append mode keeps the events written before a pause.
            FileOutputStream fileStream = new FileOutputStream(file, true);
            BufferedOutputStream bfOutStream = new BufferedOutputStream(fileStream);
            outputStream = new DataOutputStream(bfOutStream);
            if (!headerWritten)
            {
                simulator.OutputBinaryRepresentation(outputStream);
                timeStampStart = System.currentTimeMillis();
                headerWritten = true;
            }
            else timeStampStart += (System.currentTimeMillis() - timeStampStop);
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
            return;
        }
        // Reached only when opening succeeded; on failure recording stays false and every add call
        // does nothing.
        recording = true;
    }
    
    public void stop()
    {
        if (!recording) return;
        recording = false;
        timeStampStop = System.currentTimeMillis();
        try
        {
            if (outputStream != null) outputStream.close();
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public void addWorldEvent(WorldDefinition worldDef)
    {
        if (!recording) return;
        
        try
        {
            // Milliseconds since the pause-adjusted start, cut down to an int.
            int time = (int) (System.currentTimeMillis() - timeStampStart);
            outputStream.writeInt(time);
            outputStream.writeByte(1);
            outputStream.writeFloat(worldDef.ppm);
            outputStream.writeFloat(worldDef.getCenterX());
            outputStream.writeFloat(worldDef.getCenterY());
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public void addObjectEvent(WorldObject object)
    {
        if (!recording) return;
        
        try
        {
            int time = (int) (System.currentTimeMillis() - timeStampStart);
            outputStream.writeInt(time);
            outputStream.writeByte(2);
            // Takes the object's recorderIndex, lastPosition and lastRotation, so these must be up
            // to date when this is called.
            outputStream.writeInt(object.recorderIndex);
            outputStream.writeFloat(object.lastPosition.x);
            outputStream.writeFloat(object.lastPosition.y);
            outputStream.writeFloat(object.lastRotation);
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public void addObjectEvent(int index, float x, float y, float rotation)
    {
        if (!recording) return;
        
        try
        {
            int time = (int) (System.currentTimeMillis() - timeStampStart);
            outputStream.writeInt(time);
            outputStream.writeByte(2);
            outputStream.writeInt(index);
            outputStream.writeFloat(x);
            outputStream.writeFloat(y);
            outputStream.writeFloat(rotation);
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public void addDrawClearEvent(String tag)
    {
        if (!recording) return;
        
        try
        {
            int time = (int) (System.currentTimeMillis() - timeStampStart);
            outputStream.writeInt(time);
            outputStream.writeByte(3);
            outputStream.writeByte(0);
            // writeBytes keeps only the low byte of each char, and the zero byte that follows ends
            // the tag.
            outputStream.writeBytes(tag);
            outputStream.writeByte(0);
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public void addDrawShapeEvent(WorldShape shape)
    {
        if (!recording || shape == null) return;
        
        try
        {
            int time = (int) (System.currentTimeMillis() - timeStampStart);
            outputStream.writeInt(time);
            outputStream.writeByte(3);
            outputStream.writeByte(1);
            outputStream.writeBytes(shape.tag);
            outputStream.writeByte(0);
            // The fields shared by all shapes come first and the type-specific fields below; a
            // type other than circle or polygon adds nothing more.
            outputStream.writeByte(shape.type);
            outputStream.writeFloat(shape.center.x);
            outputStream.writeFloat(shape.center.y);
            outputStream.writeInt(shape.color.getRGB());
            outputStream.writeByte(shape.fill ? 1 : 0);
            
            switch (shape.type)
            {
                case WorldShape.CIRCLE:
                    WorldShapeCircle circle = (WorldShapeCircle) shape;
                    outputStream.writeFloat(circle.radius);
                    // The arc start and extent follow only when this flag byte is 1.
                    outputStream.writeByte(circle.isArc ? 1 : 0);
                    if (circle.isArc)
                    {
                        outputStream.writeFloat(circle.arc.start);
                        outputStream.writeFloat(circle.arc.extent);
                    }
                    break;
                case WorldShape.POLYGON:
                    WorldShapePolygon polygon = (WorldShapePolygon) shape;
                    // The point count comes first so that a reader knows how many x,y float pairs
                    // follow.
                    outputStream.writeInt(polygon.points.size());
                    for (Vec2 p : polygon.points)
                    {
                        outputStream.writeFloat(p.x);
                        outputStream.writeFloat(p.y);
                    }
                    break;
            }
        }
        catch (IOException e)
        {
            lastError = e.getMessage();
        }
    }
    
    public boolean isRecording()
    {
        return recording;
    }
    
    public boolean indicatorState()
    {
        if (!recording) return false;
        
        long timeDiff = System.currentTimeMillis() - timeStampStart;
        // Alternates every 500 ms: 0 to 499 ms after the start gives true, 500 to 999 gives false,
        // and so on.
        timeDiff /= 500;
        return (timeDiff % 2 == 0);
    }
    
    public String getErrorMsg()
    {
        // Returns the last error only once and then clears it, so a second call gives null until a
        // new failure happens.
        if (lastError == null) return null;
        String msg = lastError;
        lastError = null;
        return msg;
    }
}
