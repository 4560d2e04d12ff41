package zalsaTix;

import zalsaTix.bytecodes.EmptyMarker;

public final class zalsaTixVersion {

	/** Gets the current compiled version name of the database kernel . */
	public static final String CompiledVersion() {
		// Joins the marker class name, Version(), the fixed numbers 600 and cVer, and the JVM's
		// sun.arch.data.model property. If the property is unset, the text ends in "nullbit".
		return (EmptyMarker.class.getSimpleName() + "  -" + Version() + "  -" +
				600 + "  -" + cVer + "  " + System
				.getProperty("sun.arch.data.model") + "bit");
	}

	/** Gets the version number of the database core . */
	public static int Version() {
		return 1;
	}

	private static final int cVer = 55;
}
