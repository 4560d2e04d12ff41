/*
 * Wraps a private HashMap subclass with checked operations: putUnique refuses null keys and
 * repeated keys, and getRequired refuses absent keys, both through Errors. Plain get, put and
 * remove act as on HashMap, and keys, values, asMap and iterator expose live views of the current
 * map.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SafeMap<K, V> implements Iterable<Map.Entry<K, V>>
{

    private HashStore<K, V> map;

    public SafeMap()
    {
        map = new HashStore<K, V>();
    }

    public SafeMap(final Map<K, V> map)
    {
        this.map = new HashStore<K, V>(map);
    }

    public SafeMap(final SafeMap<K, V> map)
    {
        this.map = new HashStore<K, V>(map.map);
    }

    public SafeMap(int capacity)
    {
        map = new HashStore<K, V>(capacity);
    }

    public final Map<K, V> asMap()
    {
        return map;
    }

    public final V get(final K key)
    {
        return map.get(key);
    }

    public final boolean containsKey(final K key)
    {
        return map.containsKey(key);
    }

    public final void putUnique(final K key, final V value)
    {
        if (key == null)
        {
            Errors.failEmpty();
        }
        // The put happens before the check, so on a repeated key the new value has already
        // replaced the old one when failWith runs.
        if (map.put(key, value) != null)
        {
            Errors.failWith("MapA");
        }
    }

    public final V getRequired(final K key)
    {
        // A key mapped to null is treated like a missing key.
        V v = map.get(key);
        if (v == null)
        {
            Errors.failWith("MapI");
        }
        return v;
    }

    public final V put(final K key, final V value)
    {
        return map.put(key, value);
    }

    public final int size()
    {
        return map.size();
    }

    public final Set<K> keys()
    {
        return map.keySet();
    }

    public final Collection<V> values()
    {
        return map.values();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        return map.entrySet().iterator();
    }

    public final void remove(final K key)
    {
        map.remove(key);
    }

    /**
     * Copies into a new map sized at twice the current count, adds the entry and swaps the
     * reference. Only this method is synchronized, and views or iterators taken before it keep
     * reading the replaced map.
     */
    public final synchronized void putAndGrow(K key, V value)
    {
        HashStore<K, V> tmp = new HashStore<K, V>(map.size() * 2);
        tmp.putAll(map);
        tmp.put(key, value);
        map = tmp;
    }

    public final void clear()
    {
        map.clear();
    }

    private static final class HashStore<NK, NV> extends HashMap<NK, NV>
    {
        private static final long serialVersionUID = 2343340847885604760L;

        public HashStore(Map<NK, NV> m)
        {
            super(m);
        }

        public HashStore()
        {
            super();
        }

        public HashStore(int capacity)
        {
            super(capacity);
        }
    }
}
