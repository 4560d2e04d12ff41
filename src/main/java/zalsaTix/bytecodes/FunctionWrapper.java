/*
 * Passes execute straight to the wrapped IFunction and keeps one argument array for reuse between
 * calls.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;

public final class FunctionWrapper implements IFunction {
	private Object[] argumentBuffer;
	final IFunction function;

	public FunctionWrapper(IFunction function) {
		this.function = function;
	}

	public Object execute(int argumentCount, Object[] args) {
		return function.execute(argumentCount, args);
	}

	/**
	 * The array is created on the first call with that call's count; every later call gets the
	 * same array, whatever count it passes.
	 */
	public Object[] argumentBuffer(int argumentCount) {
		if (argumentBuffer == null) {
			argumentBuffer = new Object[argumentCount];
		}
		return argumentBuffer;
	}
}
