/*
 * Mutable holder pairing a key and value with an action, table name and length.
 */
package zalsaTix.LocalServer;

public class VEntity<K, V> {

    public ActionType ActionType;
    public K Key;
    public V Value;
    public String TableName;
    public int Length;
}
