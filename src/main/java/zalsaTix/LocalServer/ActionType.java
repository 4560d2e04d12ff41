/*
 * Defines a fixed set of action kinds as singletons, each holding a byte ordinal that indexes the
 * shared Values and Names tables; toString, equals and hashCode all work through that ordinal.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;

public final class ActionType {
	
	public final static byte Ord_SelectByKey = 1;
	
	public final static byte Ord_Delete = 6;
	public final static byte Ord_Update = 7;
	public final static byte Ord_UpdateNoIndex = 8;
	public final static byte Ord_Insert = 9;
	
	/**
	 * Declared before the constants because static fields initialize in textual order and the
	 * constructor writes into these arrays; ordinals must stay below 19.
	 */
	public final static ActionType[] Values = new ActionType[19];
	public final static String[] Names = new String[Values.length];
	
	public final static ActionType Insert = new ActionType(Ord_Insert, "insert");
	public final static ActionType Delete = new ActionType(Ord_Delete, "delete");
	public final static ActionType Update = new ActionType(Ord_Update, "update");
	public final static ActionType UpdateNoIndex = new ActionType(Ord_UpdateNoIndex, "updateNoIndex");
	public final static ActionType SelectByKey = new ActionType(
			Ord_SelectByKey, "selectByKey");
	
	public byte Ord;
	
	public ActionType() {
	}
	
	private ActionType(byte ord, String name) {
		Ord = ord;
		// A second constant with an ordinal already taken fails through Errors.failEmpty() instead
		// of overwriting the first.
		if (Values[ord] != null) {
			Errors.failEmpty();
		}
		Values[ord] = this;
		Names[ord] = name;
	}
	
	public String toString() {
		return Names[Ord];
	}
	
	public boolean equals(Object obj) {
		return (this.Ord == ((ActionType) obj).Ord);
	}
	
	public int hashCode() {
		return this.Ord;
	}
}
