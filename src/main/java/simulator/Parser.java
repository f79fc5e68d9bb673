/*
 * Parses text into points, scalars and colors. Each method sets error to true and clears errorMsg
 * on entry, and sets error back to false only on success. A caller therefore checks error, and
 * reads errorMsg, straight after each call, because the fields describe only the most recent call.
 */
package simulator;

import java.awt.Color;

import org.jbox2d.common.Vec2;

public class Parser
{
    boolean error;
    String errorMsg;

    public Parser()
    {
        error = false;
        errorMsg = "";
    }

    /**
     * Expects "x,y", so "1.5,-2" gives (1.5, -2), while "1,2,3" or "1;2" is malformed and returns
     * null. The name only labels the error message.
     */
    public Vec2 point(String strpoint, String name)
    {
        error = true;
        errorMsg = "";

        String[] components = strpoint.split(",");
        if (components.length != 2)
        {
            errorMsg = "Malformed " + name + ": " + strpoint;
            return null;
        }

        float x, y;
        try
        {
            x = Float.parseFloat(components[0]);
            y = Float.parseFloat(components[1]);
        }
        catch (NumberFormatException e)
        {
            errorMsg = "Malformed " + name + ": " + strpoint;
            return null;
        }

        error = false;
        return new Vec2(x, y);
    }

    public float scalar(String strscal, String name)
    {
        error = true;
        errorMsg = "";
        float scalar;
        // Accepts "infinity" in any letter case, so "INFINITY" gives positive infinity. On failure
        // it returns 0 with error set, so the return value alone cannot show a failure.
        if (strscal.toLowerCase().equals("infinity")) scalar = Float.POSITIVE_INFINITY;
        else
            try
            {
                scalar = Float.parseFloat(strscal);
            }
            catch (NumberFormatException e)
            {
                errorMsg = "Malformed " + name + ": " + strscal;
                return 0;
            }

        error = false;

        return scalar;
    }

    public Color color(String strcolor)
    {
        error = true;
        errorMsg = "";

        String[] components = strcolor.split(",");
        if (components.length != 3)
        {
            errorMsg = "Malformed color: " + strcolor;
            return null;
        }

        int r, g, b;
        try
        {
            r = Integer.parseInt(components[0]);
            g = Integer.parseInt(components[1]);
            b = Integer.parseInt(components[2]);
        }
        catch (NumberFormatException e)
        {
            errorMsg = "Malformed color: " + strcolor;
            return null;
        }

        // Each channel must lie in 0 to 255, so "300,0,0" parses but is rejected here with the
        // color index message.
        if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
        {
            errorMsg = "Malformed color index: (" + r + "," + g + "," + b + ")";
            return null;
        }

        error = false;
        return new Color(r, g, b);
    }
}
