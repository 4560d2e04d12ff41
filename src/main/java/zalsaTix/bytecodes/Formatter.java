/*
 * Turns any value into a display string: null, arrays, lists, byte arrays and platform classes
 * print directly, other objects as a map of their members read through MemberAccessor.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Formatter
{

    public static HashMap<String, Object> toMap(Object obj)
    {
        var accessor = MemberAccessor.forClass(obj.getClass());
        // LinkedHashMap keeps the member order that accessor.keys gives.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for (String key : accessor.keys(obj))
        {
            map.put(key, accessor.get(obj, key));
        }
        return map;
    }

    public static String formatBytes(byte[] bytes)
    {
        return bytes == null ? "[NULL]" : Arrays.toString(bytes);
    }

    public static String format(Object v)
    {
        String str;
        try
        {
            if (v == null)
            {
                str = "{NULL}";
            }
            else if (v instanceof Object[] || v instanceof List)
            {
                str = ObjectList.formatValue(v);
            }
            else if (v instanceof byte[])
            {
                str = formatBytes((byte[]) v);
            }
            else if (v.getClass().isPrimitive())
            {
                str = v.toString();
            }
            else if (v.getClass().getName().startsWith("java"))
            {
                // Any class whose name starts with java, such as java.lang.Integer, uses its own
                // toString.
                str = v.toString();
            }
            else
            {
                str = toMap(v).toString();
            }
        }
        catch (Throwable ex)
        {
            // Any failure, including one thrown from a member read or a toString, becomes the
            // result text instead of propagating.
            str = "FormatError " + ex.toString();
        }
        return str;
    }
}
