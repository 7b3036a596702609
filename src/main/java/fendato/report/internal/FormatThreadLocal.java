package fendato.report.internal;

import java.text.Format;

/**
 * FormatThreadLocal is used to ensure a thread safe use of <tt>Format</tt>.
 */
public class FormatThreadLocal extends ThreadLocal {
	/**
	 * Constructor.
	 */
	public FormatThreadLocal(Format format) {
		this.format = format;
	}

	/**
	 * Create a copy of the format for the current thread.
     */
	protected Object initialValue() {
		// Each thread gets its own clone because Format instances are not synchronized. A null
		// format stays null.
		return format == null ? null : format.clone();
	}

	/**
	 * Get the hash code of this class.
	 */
	public int hashCode() {
		// Hash and equality depend only on the wrapped format, so wrappers of equal formats are
		// equal.
		return format == null ? 0 : format.hashCode();
	}

	/**
	 * Check if equals to another object.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof FormatThreadLocal)) {
			return false;
		}

		FormatThreadLocal oformat = (FormatThreadLocal) obj;
		return format == null && oformat.format == null ||
			format != null && format.equals(oformat.format);
	}

	private final Format format;
}
