package fendato.report.vbscript.parser;

/**
 * Translate CDate call
 *
 */
public class VBFunctionNodeCdate extends VBFunctionNode {
    public VBFunctionNodeCdate() {
	super(103, "CDate");
        returnType = 8;
    }

    /**
     * Only the first argument is translated; any further children are not emitted.
     */
    public String convertToJS() {
	String result = "";
	String tmpHold = "";

	// Convert from CDate( date_expression ) to
	// parseDate( date_expression )

	tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
	result = "parseDate(" + tmpHold + ")";
        return result;
    }
}
