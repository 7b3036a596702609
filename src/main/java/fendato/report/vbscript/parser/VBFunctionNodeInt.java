package fendato.report.vbscript.parser;

/**
 * Translate Int call
 *
 */
public class VBFunctionNodeInt extends VBFunctionNode {
    public VBFunctionNodeInt() {
	super(69,"Int");
    }

    public String convertToJS() {
	// Convert from Int( number ) to
	// return the integer portion of number
	String result = "";
	String tmpHold = "";

	tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
	// Math.floor returns the largest integer less than or equal to number; 3.7
	// gives 3 and -3.2 gives -4.
	result = "Math.floor(";
	result += "(";
        result += tmpHold;
   	result += ")";
	result += ")";

        return result;
    }
}
