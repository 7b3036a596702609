package fendato.report.vbscript.parser;

/**
 * Translate the IsEmpty call
 *
 */
public class VBFunctionNodeIsEmpty extends VBFunctionNode {
    public VBFunctionNodeIsEmpty() {
        super(43, "IsEmpty");
    }

    public String convertToJS() {
        String result = "";
        String tmpHold = "";

	tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();
	// This is logical negation, so any falsy value such as 0, "" or null counts as empty.
	tmpHold = "!(" + tmpHold + ")";
	result = tmpHold;
        return result;
    }
}
