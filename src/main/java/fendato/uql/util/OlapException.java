/*
 * Exception for OLAP queries that may wrap another throwable; each printStackTrace variant prints
 * the wrapped trace first, then its own.
 */
package fendato.uql.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Exception for OLAP queries, optionally wrapping another throwable.
 */
public class OlapException extends Exception implements Serializable{
    public OlapException(String err) { super(err); }
    public OlapException(Throwable ex) { super(ex.toString()); this.ex = ex;}
    public Throwable getThrowable() { return ex; }
    public void printStackTrace() { 
	if (ex != null) ex.printStackTrace();
	super.printStackTrace();
    }
    public void printStackTrace(PrintStream s) {
	if (ex != null) ex.printStackTrace(s);
	super.printStackTrace(s);
    }
    public void printStackTrace(PrintWriter s) {
	if (ex != null) ex.printStackTrace(s); 
	super.printStackTrace(s);
    }

    /**
     * Stays null for the String constructor, so the printStackTrace overrides then print only this
     * exception's trace.
     */
    Throwable ex;
}
