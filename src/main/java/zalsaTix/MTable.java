/*
 * Declares an empty abstract base class with no fields or methods.
 */
package zalsaTix;

public abstract class MTable  {
	
}
