import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside SMS billing SDK that guards stage 3. It sends no message and keeps
 * nothing: check always answers unpaid. Only a test's own call to setPaidForTest answers paid.
 */
public final class Unlocker
{
    private static boolean paid;

    public static void init(MIDlet midlet, Object canvas, String a, String b, String c, String d, String e)
    {
    }

    public static boolean check(String a, String b)
    {
        return paid;
    }

    static void setPaidForTest(boolean value)
    {
        paid = value;
    }
}
