/*
 * Gives uniform get, set, type and key access to properties of map objects and ordinary objects,
 * choosing an accessor per class in forClass. HashMap and Local share one MapAccessor. Other
 * classes get a MapAccessor if assignable to Map, or otherwise a reflective BeanAccessor, cached
 * in typeCache by class. A BeanAccessor walks its class and superclasses once, building a
 * name-keyed table of public instance fields and getter/setter pairs. MapAccessor extends it so
 * that a null target can still report types from those members or from shared defaults.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ByteTool;
import zalsaTix.LocalServer.FNoneObject;
import zalsaTix.LocalServer.Local;
import zalsaTix.LocalServer.NotColumn;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class MemberAccessor {

	private static final SafeMap<Class<?>, MemberAccessor> typeCache = new SafeMap<Class<?>, MemberAccessor>();

	public static MemberAccessor forClass(Class<?> c) {
		MemberAccessor ma = null;
		// HashMap and Local bypass the cache and share the single mapAccessor instance.
		if (c == java.util.HashMap.class || c == Local.class) {
			ma = mapAccessor;
		} else {
			ma = typeCache.get(c);
			if (ma == null) {
				if (isMapType(c)) {
					ma = new MapAccessor<>(c);
				} else {
					ma = new BeanAccessor<>(c);
				}
				// Caching under the class means reflection runs once per class.
				typeCache.putAndGrow(c, ma);
			}
		}
		return ma;
	}

	public static boolean isMapType(Class<?> c) {
		return c == java.util.HashMap.class || c == Local.class ? true : Map.class.isAssignableFrom(c);
	}

	public abstract Class<?> getType(Object target, String key);

	public abstract Collection<String> keys(Object target);

	public abstract boolean set(Object target, String k, Object v);

	public abstract Object get(Object target, String k);

	public abstract ValueGetter getter(Object target, String k);

	/**
	 * Built from HashMap.class, where the BeanAccessor walk stops immediately, so it has no bean
	 * members and works purely on map entries.
	 */
	private static final MapAccessor<HashMap<String, Object>> mapAccessor = new MapAccessor<>(HashMap.class);

	public static interface ValueGetter {
		public Object getValue(Object target);
	}

	public static final class MapAccessor<T extends Map<String, Object>> extends BeanAccessor<T> {

		/**
		 * Shared by all MapAccessors and consulted only by getType with a null target.
		 */
		public static SafeMap<String, Object> defaults;

		public MapAccessor(Class<?> c) {
			super(c);
		}

		@Override
		public Collection<String> keys(Object target) {
			return ((Map<String, Object>) target).keySet();
		}

		@Override
		public ValueGetter getter(Object target, String k) {
			return Errors.failEmpty();
		}

		@Override
		public Object get(Object target, String k) {
			return ByteTool.BGetValue((Map<String, Object>) target, k);
		}

		@Override
		public boolean set(Object target, String k, Object v) {
			((Map<String, Object>) target).put(k, v);
			// Any key is accepted, so set reports success.
			return true;
		}

		@Override
		public Class<?> getType(Object target, String k) {
			// With no target, the type comes from bean members first, then from defaults; a Long
			// default reports long.class, and a key found in neither reports null.
			if (target == null) {
				// defaults
				Class<?> cls = super.getType(target, k);
				if (cls != null) {
					return cls;
				}
				if (defaults != null) {
					Object ov = defaults.get(k);
					if (ov instanceof Long) {
						return long.class;
					}
					if (ov != null) {
						if (ov instanceof Class<?>) {
							return (Class<?>) ov;
						}
						return ov.getClass();
					}
				}
				return null;
			}
			// With a target, the stored value decides: a missing or null entry reports
			// EmptyMarker, a Long reports long.class, and anything else reports its runtime class.
			Object value = ((Map<String, Object>) target).get(k);
			if (value == null) {
				return EmptyMarker.class;
			}
			Class<?> type = value.getClass();
			if (type == Long.class) {
				return long.class;
			}
			return type;
		}
	}

	/**
	 * Maps each name to either a field or a getter/setter pair; a field takes the name when both
	 * exist.
	 */
	static class BeanAccessor<T> extends MemberAccessor {
		final SafeMap<String, BeanMember> members = new SafeMap<String, BeanMember>(64);
		final Collection<String> memberNames;

		/**
		 * Non-public or static members are excluded; public instance members are excluded only
		 * when annotated NotColumn.
		 */
		private static boolean isExcluded(java.lang.reflect.AccessibleObject m) {
			int mod = 0;
			if (m instanceof java.lang.reflect.Method) {
				mod = ((Method) m).getModifiers();
			} else {
				mod = ((Field) m).getModifiers();
			}
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
				return m.getAnnotation(NotColumn.class) != null;
			}
			return true;
		}

		/**
		 * Prints UnsupportedType and returns true when DataType maps the type to objectType, which
		 * makes the caller skip the member.
		 */
		private static boolean checkKnownType(Class<?> type) {
			DataType tt = DataType.forClass(type);
			if (tt == DataType.objectType) {
				Message.UnsupportedType.print(type.getName());
				return true;
			}
			return false;
		}

		public BeanAccessor(Class<?> type) {
			try {
				// Walks up from the given class, stopping at Object, HashMap or Local, or after a
				// class annotated NotColumn; since containsKey is checked first, a subclass member
				// shadows a same-named one higher up.
				while (type != Object.class && (type != HashMap.class) && type != Local.class) {
					Field[] fields = type.getDeclaredFields();
					java.lang.reflect.Method[] methods = type.getDeclaredMethods();

					for (Field f : fields) {
						String name = f.getName();
						if (!members.containsKey(name)) {
							if (isExcluded(f) || checkKnownType(f.getType())) {
								continue;
							}
							BeanMember member = new BeanMember();
							member.field = f;
							members.putUnique(name, member);
						}
					}
					SafeMap<String, java.lang.reflect.Method> all = new SafeMap<String, java.lang.reflect.Method>();
					for (java.lang.reflect.Method method : methods) {
						// Only parameterless methods that do not return Object are getter
						// candidates.
						if (method.getParameterTypes().length != 0) {
							continue;
						}
						if (method.getReturnType() == Object.class) {
							continue;
						}
						if (!isExcluded(method) && !checkKnownType(method.getReturnType())) {
							all.putUnique(method.getName(), method);
						}
					}
					// The setter is sought under the getter's own name, then as set plus the name
					// without get, then without is, taking the return type as parameter; e.g.
					// getAge with setAge(int) becomes member Age.
					for (java.util.Map.Entry<String, java.lang.reflect.Method> entry : all) {
						String getname = entry.getKey();
						Method setter = null;
						try {
							setter = type.getMethod(getname, entry.getValue().getReturnType());
						} catch (Exception nothing) {
						}
						if (setter == null && entry.getKey().startsWith("get")) {
							getname = new String(getname.substring(3));
							try {
								setter = type.getMethod("set" + getname, entry.getValue().getReturnType());
							} catch (Exception nothing) {
							}
						}
						if (setter == null && getname.startsWith("is")) {
							getname = new String(getname.substring(2));
							try {
								setter = type.getMethod("set" + getname, entry.getValue().getReturnType());
							} catch (Exception nothing) {
							}
						}
						// A getter is kept only with a setter that is not marked NotColumn, and
						// only if no field or nearer getter has already claimed the name.
						if (!members.containsKey(getname) && setter != null) {
							if (!isExcluded(setter)) {
								BeanMember member = new BeanMember();
								member.getMethod = entry.getValue();
								member.setMethod = setter;
								members.putUnique(getname, member);
							}
						}
					}
					if (type.getAnnotation(NotColumn.class) != null) {
						break;
					}
					type = type.getSuperclass();
				}
			} catch (Throwable ex) {
				Errors.rethrow(ex);
			}
			{
				// Copies the table, clears it and re-inserts every entry under its interned name.
				SafeMap<String, BeanMember> tmp = new SafeMap<String, BeanMember>(members);
				members.clear();
				for (java.util.Map.Entry<String, BeanMember> entry : tmp) {
					members.putUnique(entry.getKey().intern(), entry.getValue());
				}
			}
			// Names are sorted once here, and keys returns this same collection for every target.
			ObjectList<String> arr = new ObjectList<>(members.keys());
			arr.sort();
			memberNames = arr.asCollection();
		}

		@Override
		public Collection<String> keys(Object target) {
			return memberNames;
		}

		public AccessibleObject getMember(Object target, String key) {
			BeanMember member = members.get(key);
			// Returns the field when present, otherwise the getter, and null for an unknown key.
			return member == null ? null : (member.field != null ? member.field : member.getMethod);
		}

		@Override
		public Class<?> getType(Object target, String key) {
			BeanMember member = members.get(key);
			if (member == null) {
				return null;
			}
			return member.field != null ? member.field.getType() : member.getMethod.getReturnType();
		}

		@Override
		public ValueGetter getter(Object target, String k) {
			return members.get(k);
		}

		@Override
		public Object get(Object target, String k) {
			ValueGetter mm = getter(target, k);
			// An unknown key yields FNoneObject.Value, not null, so a member holding null differs
			// from a missing one.
			return mm != null ? mm.getValue(target) : FNoneObject.Value;
		}

		/**
		 * Tries the raw value first; on any failure it converts the value with TypeConverter to
		 * the field type or getter return type and retries, returning false if that also fails or
		 * the key is unknown.
		 */
		@Override
		public boolean set(Object target, String k, Object v) {
			BeanMember member = members.get(k);
			if (member == null) {
				return false;
			}
			try {
				if (member.field != null) {
					member.field.set(target, v);
				} else {
					member.setMethod.invoke(target, v);
				}
			} catch (Throwable ex) {
				try {
					if (member.field != null) {
						v = TypeConverter.convert(v, member.field.getType());
						member.field.set(target, v);
					} else {
						v = TypeConverter.convert(v, member.getMethod.getReturnType());
						member.setMethod.invoke(target, v);
					}
				} catch (Throwable ex2) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Any reflection failure is rethrown through Errors.rethrow, not replaced by a fallback
		 * value.
		 */
		final class BeanMember implements ValueGetter {
			public Field field;
			public Method setMethod;
			public Method getMethod;

			@Override
			public Object getValue(Object target) {
				try {
					return field != null ? field.get(target) : getMethod.invoke(target);
				} catch (Throwable ex) {
					return Errors.rethrow(ex);
				}
			}
		}
	}

}
