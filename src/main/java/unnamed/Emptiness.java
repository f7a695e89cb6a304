/*
 * Null-safe emptiness checks for strings and array lists, where a null reference counts as empty;
 * each isEmpty overload is the exact negation of its isNotEmpty counterpart.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Utility class
 */

public class Emptiness
{
    public static boolean isNotEmpty(String val)
    {
        return (val != null && val.length() > 0);
    }

    public static boolean isEmpty(String val)
    {
        return (val == null || val.length() <  1);
    }

    public static boolean isNotEmpty(ArrayList<?> val)
    {
        return (val != null && val.size() > 0);
    }

    public static boolean isEmpty(ArrayList<?> val)
    {
        return  (val == null || val.size() < 1);
    }
}
