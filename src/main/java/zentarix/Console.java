/*
 * Console printing that one static switch can silence for the whole process; output is on by
 * default.
 */
package zentarix;

public class Console
{
    private static boolean outActive = true;
    
    public static void setOutActive(boolean active)
    {
        outActive = active;
    }
    
    public static void print(String s)
    {
        if (outActive) System.out.print(s);
    }
    
    public static void println(String s)
    {
        if (outActive) System.out.println(s);
    }
}
