/*
 * Entry point that parses the command-line switches, checks that they fit the chosen mode, and
 * then starts the simulator (in a window or on the console), the recording player, or the
 * converter from recording to video. The arguments are checked while output is still on, so errors
 * print even with -nooutput, and only after every check passes is console output set as requested.
 * The mode follows the file extension: .xml runs the simulator, .rec runs the player, and .rec
 * with -convert runs the converter.
 */
package zentarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import player.Converter;
import player.PlayerWindow;

import simulator.SimulatorConsole;
import simulator.SimulatorWindow;
import simulator.WorldDefinition;

public class ZentaRix
{
    /**
     * Shown in the start banner.
     */
    private final static String buildVersion = "080216";
    
    private enum Action
    {
        SIMULATOR, PLAYER, CONVERTER
    }
    
    public static void main(String[] args)
    {
        Action action = Action.SIMULATOR;
        boolean nooutput = false;
        boolean nogui = false;
        boolean convert = false;
        boolean useAvi = false;
        float scale = 1.0f;
        String videoFormat = "mp4";
        boolean error = false;
        String inputFileName = null;
        int paramIdx = 0;
        
        // Stops at the first error, so a -help given later on the command line is never reached.
        parsing:
        while (!error && paramIdx < args.length)
        {
            String param = args[paramIdx++];
            
            switch (param)
            {
                case "-help":
                    // Prints how to start the program and ends it, starting nothing.
                    Console.println("Usage: java -jar zentarix.jar [switches] [file]");
                    Console.println("  file.xml  - Run the simulator on this world (default world.xml).");
                    Console.println("  file.rec  - Play this recording in the player.");
                    Console.println("  -help     - Print this message.");
                    Console.println("  -nooutput - Print nothing to the console once the arguments are checked.");
                    Console.println("  -nogui    - Run the simulator without a window.");
                    Console.println("  -scale F  - Scale the simulator window, the player window or the video by F.");
                    Console.println("  -convert  - Convert the recording to a video (file.mp4) with ffmpeg.");
                    Console.println("  -avi      - With -convert, write an avi video (file.avi) instead.");
                    return;
                case "-nooutput":
                    nooutput = true;
                    continue parsing;
                case "-nogui":
                    nogui = true;
                    continue parsing;
                case "-scale":
                    if (paramIdx >= args.length)
                    {
                        Console.println("Missing scaling factor after switch -scale.");
                        error = true;
                        continue parsing;
                    }
                    // Takes the next argument as the factor, so "-scale 1.5" sets 1.5.
                    param = args[paramIdx++];
                    try
                    {
                        scale = Float.parseFloat(param);
                    }
                    catch (NumberFormatException e)
                    {
                        Console.println("Invalid scaling factor " + param + ".");
                        error = true;
                    }
                    continue parsing;
                case "-convert":
                    convert = true;
                    continue parsing;
                case "-avi":
                    videoFormat = "avi";
                    useAvi = true;
                    continue parsing;
                default:
                    // Any other argument starting with a dash is rejected.
                    if (param.startsWith("-"))
                    {
                        Console.println("Unsupported switch " + param + ".");
                        error = true;
                        continue parsing;
                    }
                    // The last file argument wins. A name with neither extension is kept but
                    // leaves the mode unchanged, so by default it is opened as a world file.
                    inputFileName = param;
                    if (inputFileName.endsWith(".xml"))
                    {
                        action = Action.SIMULATOR;
                        continue parsing;
                    }
                    if (inputFileName.endsWith(".rec"))
                    {
                        action = Action.PLAYER;
                    }
            }
        }
        
        if (error) return;
        
        // The converter mode is set only below, so this check covers just the two modes that
        // parsing can choose.
        switch (action)
        {
            case SIMULATOR:
                // -convert and -avi apply only to recordings.
                if (convert)
                {
                    Console.println("Cannot convert a world definition file.");
                    error = true;
                    break;
                }
                if (useAvi)
                {
                    Console.println("Unexpected switch -avi.");
                    error = true;
                    break;
                }
                if (inputFileName == null) inputFileName = "world.xml";
                break;
            case PLAYER:
                if (nogui)
                {
                    Console.println("Player needs to run GUI.");
                    error = true;
                    break;
                }
                // -avi is accepted only together with -convert.
                if (convert) action = Action.CONVERTER;
                if (useAvi && action != Action.CONVERTER)
                {
                    Console.println("Unexpected switch -avi.");
                    error = true;
                }
                break;
        }
        
        if (error) return;
        
        // From here on, -nooutput silences every Console print, including the banner.
        Console.setOutActive(!nooutput);
        
        Console.println(String.format("[Application] Robot-Box 2D (Build %s).", buildVersion));
        
        File inputFile = new File(inputFileName);
        
        switch (action)
        {
            case SIMULATOR:
                if (!inputFile.exists())
                {
                    // A missing world file is copied under the same name from the bundled
                    // resources into the working directory, for example the default world.xml from
                    // /resources/world.xml, and is then opened from disk.
                    InputStream worldInputStream = ZentaRix.class.getResourceAsStream("/resources/" + inputFileName);
                    if (worldInputStream != null)
                    {
                        Console.print("[Application] Creating world definition file '" + inputFileName + "'...");
                        try
                        {
                            FileOutputStream worldOutputStream = new FileOutputStream(new File(inputFileName));
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = worldInputStream.read(buffer)) > 0)
                                worldOutputStream.write(buffer, 0, bytesRead);
                            worldInputStream.close();
                            worldOutputStream.close();
                            Console.println("OK");
                            inputFile = new File(inputFileName);
                        }
                        catch (Exception e)
                        {
                            Console.println("FAILED");
                            Console.println(e.getMessage());
                            inputFile = null;
                        }
                    }
                    else inputFile = null;
                }
                // Covers a resource that is missing, a copy that failed and a file that cannot be
                // read.
                if (inputFile == null || !inputFile.exists() || !inputFile.canRead())
                {
                    Console.println("[Application] Cannot open world definition file '" + inputFileName + "'.");
                    Console.println("[Application] Terminating.");
                    return;
                }
                WorldDefinition worldDef = new WorldDefinition(inputFileName);
                if (worldDef.error)
                {
                    Console.println("[Application] Error loading world definition!");
                    Console.println("[Application] Terminating.");
                    return;
                }
                Console.println("[Application] Starting simulator.");
                // The console simulator ignores -scale; only the window uses it.
                if (nogui)
                {
                    SimulatorConsole simConsole = new SimulatorConsole(worldDef);
                    if (simConsole.error)
                    {
                        Console.println("[Application] Terminating.");
                        return;
                    }
                    simConsole.start();
                    break;
                }
                // Scaling pixels per metre enlarges the view: with a ppm of 50 and -scale 2, the
                // world is drawn at 100.
                worldDef.ppm *= scale;
                SimulatorWindow simWindow = new SimulatorWindow(worldDef);
                if (simWindow.error)
                {
                    Console.println("[Application] Terminating.");
                    return;
                }
                simWindow.start();
                break;
            case PLAYER:
                if (!inputFile.exists())
                {
                    Console.println("[Application] Cannot open file '" + inputFileName + "'.");
                    Console.println("[Application] Terminating.");
                    break;
                }
                Console.println("[Application] Starting player.");
                PlayerWindow playerWindow = new PlayerWindow(inputFileName);
                // The player window is resized only when a scale other than 1 was given.
                if (scale != 1) playerWindow.setSizeByScale(scale);
                playerWindow.setVisible(true);
                break;
            case CONVERTER:
                Console.println("[Application] Starting file conversion.");
                if (!inputFile.exists())
                {
                    Console.println("[Application] Cannot open file '" + inputFileName + "'.");
                    Console.println("[Application] Terminating.");
                    break;
                }
                String outputFileName = null;
                if (inputFileName == null) break;
                // Replaces the last extension, so "run.rec" becomes "run.mp4", or "run.avi" with
                // -avi.
                int dotIdx = inputFileName.lastIndexOf(".");
                if (dotIdx >= 0) outputFileName = inputFileName.substring(0, dotIdx) + "." + videoFormat;
                if (outputFileName == null) return;
                Converter converter = new Converter(inputFileName, outputFileName, scale);
                converter.convert();
                break;
        }
    }
}
