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
	// An uninitialized (undefined) value, or Empty (translated to null), counts as empty; 0 and
	// "" do not.
	tmpHold = "(typeof (" + tmpHold + ") == \"undefined\" || (" + tmpHold + ") === null)";
	result = tmpHold;
        return result;
    }
}
