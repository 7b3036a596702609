package fendato.report.composition.execution;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.asset.TableAssembly;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * RuntimeTableAssembly is the datastructure runtime information
 * for running a table assembly.
 */

public class RuntimeTableAssembly implements Serializable, Cloneable {

	public RuntimeTableAssembly(TableAssembly table, VariableTable vars,
		String user, int mode, boolean formatted,
		int inputmax, boolean ifiltering) {
		try {
			// update() runs on the clone, so the caller's assembly is left as passed in.
			this.table = (TableAssembly) table.clone();
			this.table.update();
			this.vars = vars == null ? new VariableTable() :
				(VariableTable) vars.clone();
			this.user = user;
			this.mode = mode;
			this.formatted = formatted;
			this.inputmax = inputmax;
			this.ifiltering = ifiltering;
			// 0 marks the hash as not yet computed; hashCode() fills it in lazily.
			this.hash = 0;
		}
		catch(Throwable exc) {
			// Rethrows checked clone failures without declaring them; this call never returns
			// normally.
			throw sneakyThrow(exc);
		}
	}


	/**
	 * Test if equals to another table assembly.
	 */
	public boolean equals(Object obj) {
		if(this == obj) return true;

		if(!(obj instanceof RuntimeTableAssembly)) {
			return false;
		}

		RuntimeTableAssembly ta = (RuntimeTableAssembly) obj;

		return table.equalsContent(ta.table) && vars.equals(ta.vars) &&
			Tool.equals(user, ta.user) && mode == ta.mode &&
			formatted == ta.formatted &&
			inputmax == ta.inputmax &&
			ifiltering == ta.ifiltering;
	}

	/**
	 * Get the hash code for the runtime table assembly.
	 */
	public int hashCode() {
		// Computed once and cached, since the other fields do not change after construction.
		// inputmax and ifiltering are left out, so instances differing only there share a hash
		// while equals() still tells them apart.
		if(hash == 0) {
			hash = table.getContentCode();
			hash ^= vars.hashCode();

			if(user != null) {
				hash ^= user.hashCode();
			}

			hash ^= mode;

			if(formatted) {
				hash ^= 0x11;
			}
		}

		return hash;
	}

	/**
	 * Return a clone version of this table assembly.
	 */

	public Object clone() {
		try {
			RuntimeTableAssembly tobj = (RuntimeTableAssembly) super.clone();

			tobj.table = (TableAssembly) table.clone();
			tobj.vars = (VariableTable) vars.clone();

			return tobj;
		}
		catch(Exception ex) {
			// On failure the error is logged and null returned, so callers must check for null.
			ReportLog.print(ex, ReportLog.ERROR);
			return null;
		}
	}

	/**
	 * Print this runtime table assembly for debugging.
	 */
	public void print() {
		PrintWriter w = new PrintWriter(System.err);

		w.println("________Runtime table assembly_________");

		table.writeXML(w);

		w.flush();
	}

	/**
	 * Get the string representation.
	 */
	public String toString() {
		return "RuntimeTableAssembly@" + super.hashCode();
	}

	/**
	 * Rethrow the given throwable unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private TableAssembly table; // runtime table
	private VariableTable vars; // variable table
	private String user; // user id
	private int mode = 0; // column selection mode
	private boolean formatted = true; // formatting option
	private int inputmax; // max input rows
	private boolean ifiltering = false; // indication of filtering while input
	private transient int hash;
}
