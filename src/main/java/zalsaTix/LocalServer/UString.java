/*
 * Wraps a string so that null becomes the empty string; equality, hashing and ordering all
 * delegate to that string.
 */
package zalsaTix.LocalServer;

public final class UString implements Comparable<UString> {

    static final String empty = "";

    private final String str;

    /**
     * Shorthand factory; each call makes a new instance.
     */
    public static UString S(String str) {
        return new UString(str);
    }

    public UString(String _str) {
        str = _str == null ? empty : _str;
    }

    @Override
    public String toString() {
        return str;
    }

    @Override
    public int hashCode() {
        return str.hashCode();
    }

    @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof UString) {
      return str.equals(((UString) obj).str);
    }
    return false;
  }

    @Override
    public int compareTo(UString o) {
        return str.compareTo(o.str);
    }
}
