/*
 * Callback contract with a readiness signal and a notice that carries a DataBuffer.
 */
package zalsaTix.bytecodes;

public interface Listener {
    void onReady();
    void onNotice(DataBuffer contents);
}
