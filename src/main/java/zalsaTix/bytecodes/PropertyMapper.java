/*
 * Maps between objects and the key values of one index. A single-field index uses a bare value,
 * and a multi-field index uses an Object[] in field order. convert turns a value into that key
 * form, reading fields through MemberAccessor when the value is an object. instantiate goes the
 * other way: it creates a new instance and sets the index fields from a key.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;

import java.util.HashMap;

public final class PropertyMapper {
    TableDef.IndexDef indexDef;
    String singleName;
    String[] names;

    public PropertyMapper(TableDef.IndexDef indexDef) {
     
      
        if (indexDef.fields.length < 1) {
            Errors.failEmpty();
        }
        this.indexDef = indexDef;
        // Only one of singleName and names is set; every method tests names != null to tell a
        // multi-field index.
        if (indexDef.fields.length == 1) {
            singleName = indexDef.fields[0].name;
        } else {
            names = new String[indexDef.fields.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = indexDef.fields[i].name;
            }
        }
    }

    public final <V> Object convert(V value) {
        if (value == null) {
            return null;
        }
        Class<?> type = value.getClass();
        if (names != null) {
            // For a multi-field index, an Object[] is taken to be a key already and is returned as
            // it is.
            if (type == Object[].class) {
                return value;
            }
        } else {
            if (type == Object[].class) {
                // For a single field, an array yields its first element, and a fixed-length value
                // other than a HashMap counts as the key itself.
                return ((Object[]) value)[0];
            }

            if (type != HashMap.class && DataType.forClass(type).isFixedLength()) {
                return value;
            }

        }

        // Anything else is treated as an object whose index fields are read by name.
        return extract(value);

    }
    
    private <V> Object extract(V c) {
        return names != null ? readAll(MemberAccessor.forClass(c.getClass()), c, names)
                : MemberAccessor.forClass(c.getClass()).get(c,singleName);
    }

    
    private <T> Object readAll(MemberAccessor acc, T c, String[] fieldNames) {
        Object[] values = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            values[i] = acc.get(c,fieldNames[i]);
            // One missing field turns the whole result into the FNoneObject.Value marker, in place
            // of a partly filled array.
            if (values[i] == FNoneObject.Value) {
                return FNoneObject.Value;
            }
        }
        return values;
    }

    public final <V> V instantiate(Class<V> clazz, Object valueToSet) {
        V c;
        try {
			// Class.newInstance needs a no-argument constructor; anything it throws goes through
			// Errors.rethrow.
			c = clazz.newInstance();
		} catch (Throwable e) {
			return Errors.rethrow(e);
		}
        
        MemberAccessor accessor = MemberAccessor.forClass(clazz);
        
        if (names != null) {
            // For a multi-field index, the value must be an Object[] with one entry per field, in
            // field order.
            Object[] values = (Object[]) valueToSet;
            for (int i = 0; i < names.length; i++) {
            	accessor.set(c,names[i],values[i]);
            }
        } else {
        	accessor.set(c,singleName,valueToSet);
        }
        return c;
    }
}
