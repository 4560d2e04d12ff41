/*
 * Immutable pointer to a stored record as a start address and byte length, where address 0 means
 * no record. Equality compares both fields while the hash uses only the address, which stays
 * consistent with equals.
 */
package zalsaTix.LocalServer;

public final class DirectRef {
    /**
     * Shared empty reference returned when no record was written or found.
     */
    protected static final DirectRef NULL = new DirectRef(0, 0);

    public final long address;
    public final int length;

    public DirectRef(long address, int length) {
        this.address = address;
        this.length = length;
    }

    public final boolean has() {
        return this.address != 0;
    }

    @Override
    public String toString() {
        return Boolean.toString(has());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DirectRef)) {
            return false;
        }
        DirectRef adr = (DirectRef) obj;
        return this.address == adr.address && this.length == adr.length;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(this.address).hashCode();
    }
}
