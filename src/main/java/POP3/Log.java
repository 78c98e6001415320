package POP3;

/**
 * All three methods do nothing, but callers still evaluate their arguments.
 */
public class Log
{
    public static final void log( String s )
    {
    }

    public static final void logIf( boolean condition, String s )
    {
    }

    public static final void check( boolean b, String s )
    {
    }
}
