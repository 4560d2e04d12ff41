package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.bytecodes.Errors;

/**
 * Commit result enum
 * 
 */
public final class CommitResult {

  /**
   * Indexed by Ord 1 to 4; slot 0 is unset, so a CommitResult built with the no-arg constructor
   * prints null. It must stay declared above the constants, because their constructor writes into
   * it during static initialization.
   */
  private static String[] results = new String[5];

  public final static CommitResult OK = new CommitResult("OK", 1);
  public final static CommitResult Conflict = new CommitResult("Conflict", 2);
  public final static CommitResult Duplicate = new CommitResult("Duplicate", 3);
  public final static CommitResult IndexConstraint = new CommitResult("IndexConstraint", 4);

  public byte Ord;

  public CommitResult() {
  }

  protected CommitResult(String res, int ord) {
    results[(Ord = (byte) ord)] = res;
  }

  public static CommitResult From(byte ord) {
    CommitResult res = null;
    switch (ord) {
      case 1: {
        res = OK;
        break;
      }
      case 2: {
        res = Conflict;
        break;
      }
      case 3: {
        res = Duplicate;
        break;
      }
      case 4: {
        res = IndexConstraint;
        break;
      }
      default: {
        // Any ord outside 1 to 4 goes to Errors.failEmpty.
        res = Errors.failEmpty();
        break;
      }
    }
    return res;
  }

  public final boolean Assert() throws RuntimeException {
    // Passes "" rather than null, so any non-OK result throws. For example, Conflict throws "
    // Conflict".
    return Assert("");
  }

  /**
   * Asserts commit result, throws an exception when it is not OK and msg is not null.
   * 
   * @param msg
   *          the exception`s message.
   * @return true,if it is OK.
   * @throws RuntimeException
   */
  public final boolean Assert(String msg) throws java.lang.RuntimeException {
    // A null msg makes a non-OK result return false. Any non-null msg makes it throw, so
    // Assert("save") on Duplicate throws "save Duplicate".
    boolean throwE = (msg != null) ? true : false;
    boolean ret = false;

    if (equals(OK)) {
      ret = true;
    } else {
      msg = msg == null ? "" : msg;
      msg = msg + " " + toString();
      if (throwE) {

        throw new CommitException(msg);
      }
    }
    return ret;
  }

  /**
   * Gets the error message from a box, according to the status of the box.
   * 
   * @param box
   *          used to get the error message.
   * @return the error message
   */
  public final String getErrorMsg(Box box) {
    // The transaction context's message takes precedence. Without one, this gives "E-" plus the
    // result name, such as "E-Conflict".
    String conflictMessage = box.boxImpl.getPacket().errorMessage;
    if (conflictMessage == null) {
      return "E-" + toString();
    }

    return conflictMessage;
  }

  /**
   * Makes an commit feedback object, which represents true/false as OK/Conflict.
   * 
   * @param b
   *          the value of [true|false].
   * @return the commit feedback object.
   */
  public static CommitResult ToEBool(boolean b) {
    // Maps false to Conflict, never to Duplicate or IndexConstraint.
    return b ? OK : Conflict;
  }

  public String toString() {
    return results[Ord];
  }

  public boolean equals(Object obj) {
    return (this.Ord == ((CommitResult) obj).Ord);
  }

  public int hashCode() {
    return this.Ord;
  }
}
