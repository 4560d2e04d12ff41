package zalsaTix.LocalServer;

/**
 * Executes a callback when the commit finishes
 * 
 */
public interface CommitEvent {
  /**
   * It is called when the transaction commits.
   * 
   * @throws RuntimeException
   */
  public void onCommit() throws java.lang.RuntimeException;
}
