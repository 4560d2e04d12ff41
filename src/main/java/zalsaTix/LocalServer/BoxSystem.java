package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.BackupHelper;
import zalsaTix.bytecodes.Formatter;
import zalsaTix.bytecodes.SwapFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The zalsaTix`s operating system
 * 
 */
public final class BoxSystem {
	/**
	 * BoxSystem`s performance,It records Log
	 */
	public static CPerformance performance = new CPerformance();

	/**
	 * A null lock object falls back to the shared DUMMYLOCK, so all such calls serialize with one
	 * another.
	 */
	public static final void Lock(Runnable run, Object lockedObject) {
		if (lockedObject == null) {
			lockedObject = DUMMYLOCK;
		}
		synchronized (lockedObject) {
			run.run();
		}

	}

	private final static Object DUMMYLOCK = new Object();

	/**
	 * BoxSystem`s Performance.
	 */
	public static class CPerformance {

		/**
		 * Specifies whether logging is on or off.
		 */
		public boolean PrintEnable = false;

		/**
		 * Prints the message to the console.
		 * 
		 * @param msg
		 *            the message text.
		 */
		public void Print(String msg) {
			if (PrintEnable) {
				System.out.println(msg + " - " + new Date().toString());
			}
		}

		/**
		 * 
		 * Replaces the format item in a specified string with the string representation
		 * 
		 * @param format
		 *            the formatString.
		 * @param args
		 *            the format parameter's array of value in the formatString.
		 * @return the new string.
		 */
		public String MessageFormat(String format, Object... args) {
			// A null format gives "" rather than throwing.
			if (format == null) {
				return "";
			}
			if ((args != null) && (args.length >= 1)) {
				for (int i = 0; i < args.length; i++) {
					// Placeholders are replaced in index order, so text inserted for {0} that
					// contains {1} is replaced again. A null argument becomes "null". For example,
					// ("{0}-{1}", "a", 2) gives "a-2".
					format = format.replace("{" + i + "}", "" + args[i]);
				}
			}
			return format;
		}

		public Object ChangeType(Object value, Class classT) {
			return null;
		}
	}

	/**
	 * Used for debugging the database related operations
	 */

	public final static class DBDebug {
		/**
		 * Deletes the database`s related files.
		 * 
		 * @param ids
		 *            the ids of the database
		 * @return true,if the files are deleted; Otherwise,false.
		 */
		public static boolean DeleteDBFiles(long... ids) {
			return DeleteDBFiles(null, ids);
		}

		/**
		 * Deletes the database`s related files.
		 * 
		 * @param root
		 *            the directory of the database
		 * @param ids
		 *            the ids of the database
		 * @return true,if the files are deleted; Otherwise,false.
		 */
		public static boolean DeleteDBFiles(String root, long... ids) {
			// Uses &= rather than && so every id is still attempted after a failure. No ids
			// returns true.
			boolean r = true;
			for (long id : ids) {
				r &= DeleteDBFiles(id, root);
			}
			return r;
		}

		/**
		 * Deletes the database`s related files.
		 * 
		 * @param id
		 *            the id of the database
		 * @param root
		 *            the directory of the database
		 * @return true,if the files are deleted; Otherwise,false.
		 */
		public static boolean DeleteDBFiles(long id, String root) {
			String db = DatabaseConfig.GetNameByAddrDefault(id);
			return DeleteDBFiles(db, root);
		}

		/**
		 * Each file is attempted even if an earlier delete failed. The result is true only if all
		 * succeed.
		 */
		public static boolean DeleteDBFiles(String db, String root) {
			boolean r = true;
			// frag
			r &= Delete(BackupHelper.fragPath(db), root);
			// swap
			r &= Delete(SwapFile.swapName(db), root);
			// db
			r &= Delete(db, root);
			// buffer
			String bdb = QBuffer.GetBufferName(db);
			// buffer`s swap
			r &= Delete(SwapFile.swapName(bdb), root);
			// buffer
			r &= Delete(bdb, root);
			return r;
		}

		/**
		 * root is prefixed by plain concatenation, so it must end with a path separator. A file
		 * that does not exist counts as deleted.
		 */
		private static boolean Delete(String file, String root) {
			if (root == null) {
				root = BoxFileStreamConfig.RootPath;
			}
			file = root + file;
			File target = new File(file);
			if (target.exists()) {
				return target.delete();
			}
			return true;
		}

		/**
		 * One shared static start time, so overlapping StartWatch calls overwrite each other.
		 */
		static long watchStart;

		/**
		 * Starts a debugging stopwatch.
		 * 
		 * @return the Current time
		 */
		public static long StartWatch() {
			return (watchStart = System.currentTimeMillis());
		}

		/**
		 * Returns the time elapsed since the last start.
		 * 
		 * @return the time to now.
		 */
		public static long StopWatch() {
			return System.currentTimeMillis() - watchStart;
		}

		/**
		 * Determines whether the specified references point to the same object.
		 * 
		 * @param handle
		 *            an object
		 * @param obj
		 *            an object
		 * @return true,if both are the same instance; Otherwise,false.
		 */
		public static boolean Equals(Object handle, Object obj) {
			return handle == obj;
		}
	}

	/**
	 * Tool to help general type conversion in the zalsaTix database
	 */
	public static class TypeConvert {
		public static HashMap<String, Object> ToHashMap(Map<String, Object> ht) {
			// A HashMap is returned as the same instance; any other Map is copied.
			if (ht instanceof HashMap) {
				return (HashMap<String, Object>) ht;

			}
			return new java.util.HashMap(ht);
		}

		private static Map<String, Object> amap(Map<String, Object> map, Object... cells) {
			// cells alternate String key and value. An odd count throws
			// ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
			// ClassCastException.
			for (int i = 0; i < cells.length; i += 2) {
				String k = (String) cells[i];
				map.put(k, cells[i + 1]);
			}
			return map;
		}

		public static HashMap<String, Object> map(Object... cells) {

			HashMap map;
			// A single argument is never read as a key: a Map is copied, and anything else goes
			// through Formatter.toMap.
			if (cells.length == 1) {
				Object cell = cells[0];
				if (cell instanceof Map) {
					map = new HashMap((Map) cell);
				} else {
					map = Formatter.toMap(cell);
				}
			} else {

				map = (java.util.HashMap) amap(new java.util.HashMap(), cells);
			}
			return map;
		}

		public static LinkedHashMap<String, Object> linkedmap(Object... cells) {
			return (java.util.LinkedHashMap) amap(new java.util.LinkedHashMap(), cells);
		}

		public static Object[] array() {
			return new Object[] {};
		}

		public static Object[] array0(Object[] a) {
			return a;
		}

		public static Object[] array1(Object a) {
			// An Iterable is flattened into its elements instead of being wrapped as one element.
			if (a instanceof Iterable) {
				return array3((Iterable) a);
			}
			return new Object[] { a };
		}

		public static Object[] array2(Object[] objects, Object a) {
			// Returns a new array one longer than objects, with a appended; objects is left
			// unchanged.
			Object[] na = new Object[objects.length + 1];
			System.arraycopy(objects, 0, na, 0, objects.length);
			na[na.length - 1] = a;

			return na;
		}

		public static Object[] array3(Iterable<?> objects) {
			ArrayList<Object> a = new ArrayList<>();
			for (Object o : objects) {
				a.add(o);
			}
			return a.toArray();
		}
	}

}
