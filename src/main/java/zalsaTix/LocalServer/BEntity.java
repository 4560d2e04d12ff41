package zalsaTix.LocalServer;

import zalsaTix.bytecodes.PropertyMapper;

import java.util.HashMap;

/**
 * "Database Row",it can be expressed as a Map`s instance
 * 
 */
public final class BEntity extends VEntity<Object, byte[]> {
	
	/**
	 * Identifier of the row object
	 */
	public long AppID;
	
	/**
	 * Property used to store data
	 */
	public Object AppTag;
	
	private PropertyMapper _extractor;
	
	public BEntity() {
	
	}
	
	public BEntity(String tableName, ActionType actType, Object key, byte[] value,
			int length) {
		TableName = tableName;
		ActionType = actType;
		Key = key;
		Value = value;
		Length = length;
	}
	
	public HashMap<String, Object> select() {
		return this.<HashMap> select(HashMap.class);
	}
	
	/**
	 * Order matters. Object.class returns Key as is. An extractor, if set, builds the result from
	 * Key. Otherwise Value is used: null when absent, the raw bytes for byte[].class, and decoded
	 * from offset 0 for any other type.
	 */
	public <T> T select(Class<T> type) {
		if (type == Object.class) {
			return (T) Key;
		}
		if (_extractor != null) {
			return _extractor.instantiate(type, Key);
		}
		if (Value == null) {
			return null;
		}
		if (type == byte[].class) {
			return (T) Value;
		}
		return ByteTool.ObjectConvert(type, Value, 0);
	}
	
	public DirectRef asDirectRef() {
		return new DirectRef(AppID, Length);
	}
	
	/**
	 * Folds the 64-bit AppID into 32 bits, matching equals, which compares AppID alone.
	 */
	public int hashCode() {
		return (int) (AppID ^ (AppID >>> 32));
	}
	
	public boolean equals(Object obj) {
		return obj instanceof BEntity && AppID == ((BEntity) obj).AppID;
	}
	
	public static class Helper {
		/**
		 * Casts extractor to PropertyMapper, so any other type throws ClassCastException.
		 */
		public static void setExtractor(BEntity self, Object extractor) {
			self._extractor = (PropertyMapper) extractor;
		}
	}
	
}
