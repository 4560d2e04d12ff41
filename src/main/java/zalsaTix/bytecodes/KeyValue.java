/*
 * A plain key and value pair; equality and hash use both components.
 */
package zalsaTix.bytecodes;

public record KeyValue<K, V>(K key, V value) {
}
