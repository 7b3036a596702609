/*
 * Base script object for a viewsheet assembly that resolves a property name in three layers: the
 * local map filled through setProperty, then the optional VS prototype, then ScriptableObject's
 * own slots. has checks in the same order, and getIds concatenates the ids of all three layers. A
 * subclass adds values with setProperty and can share another instance's properties by setting it
 * as its prototype. The sandbox and assembly name are kept for subclasses to find the assembly
 * they stand for.
 */
package fendato.report.script.viewsheet;

import fendato.report.composition.execution.ViewsheetSandbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class VSAScriptable extends ScriptableObject {
	/**
	 * Create an instance of VSAScriptable.
	 */
	public VSAScriptable(ViewsheetSandbox box) {
		super();

		this.box = box;
		map = new HashMap<>();
	}

	@Override
	public String getClassName() {
		return "VSA";
	}

	/**
	 * Get the viewsheet scope that this scriptable is converted in.
	 */
	ViewsheetScope getScope() {
		return scope;
	}

	/**
	 * Set viewsheet scope this scriptable is binded.
	 */
	void setScope(ViewsheetScope scope) {
		this.scope = scope;
	}

	/**
	 * Get VS prototype of this object.
	 */
	public VSAScriptable getVSPrototype() {
		return vsproto;
	}

	/** 
	 * Set VS prototype of this object.
	 */
	public void setVSPrototype(VSAScriptable scrp) {
		this.vsproto = scrp;
	}

	public String getAssembly() {
		return assembly;
	}
	
	public void setAssembly(String assembly) {
		this.assembly = assembly;
	}
	
	protected void setProperty(String name, Object val) {
		// Passing null deletes the name, so the map never holds null values and the containsKey
		// test in get matches a non-null lookup.
		if(val == null) {
			map.remove(name);
		}
		else {
			map.put(name, val);
		}
	}

	protected Object getProperty(String name) {
		return map.get(name);
	}

	@Override
	public Object get(String name, Scriptable start) {
		if(map.containsKey(name)) {
			return map.get(name);
		}
		else if(vsproto != null) {
			// If the prototype answers NOT_FOUND, that value is not returned, so lookup goes on to
			// the inherited slots.
			Object o = vsproto.get(name, start);

			if(o != NOT_FOUND) {
				return o;
			}
		}

		return super.get(name, start);
	}
	
	@Override
	public boolean has(String name, Scriptable start) {
		if(map.containsKey(name)) {
			return true;
		}
		else if(vsproto != null) {
			if(vsproto.has(name, start)) {
				return true;
			}
		}

		return super.has(name, start);
	}

	@Override
	public Object[] getIds() {
		Object[] keys2 = super.getIds(); // properties defined in parent

		Object[] keys3 = vsproto != null ? vsproto.getIds() : new Object[0];

		// properties defined in vsproto
		Object[] keys = new Object[keys2.length + map.size() + keys3.length];
		System.arraycopy(keys2, 0, keys, 0, keys2.length);
		System.arraycopy(keys3, 0, keys, keys2.length, keys3.length);

		// local properties
		Iterator itr = map.keySet().iterator();
		int idx = keys2.length + keys3.length;

		while(itr.hasNext()) {
			keys[idx++] = (String) itr.next();
		}

		return keys;
	}

	@Override
	public String toString() {
		// Appends the assembly name in brackets, for example [Table1] for an assembly named
		// Table1.
		return super.toString() + '[' + assembly + ']';
	}

	protected ViewsheetSandbox box;
	protected String assembly;
	private ViewsheetScope scope;
	private VSAScriptable vsproto;
	/**
	 * Keyed by property name; getIds casts each key to String.
	 */
	private Map map;
}
