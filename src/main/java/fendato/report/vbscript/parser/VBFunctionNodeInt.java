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
	// toFixed(0) rounds to a whole-number string and parseInt turns it back into a number; 3.2
	// gives 3.
	result = "parseInt(";
	result += "(";
        result += tmpHold;
   	result += ").toFixed(0)";
	result += ")";

        return result;
    }
}
