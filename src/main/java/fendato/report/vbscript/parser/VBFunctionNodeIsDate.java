/*
 * Translates IsDate into a call to a JavaScript isDate function on the first argument; only the
 * first child is read.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the IsDate call
 *
 */
public class VBFunctionNodeIsDate extends VBFunctionNode {
    public VBFunctionNodeIsDate() {
        super(42, "IsDate");
    }

    public String convertToJS() {
        String result = "";
        String tmpHold = "";

        tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();

        result = "isDate(" + tmpHold + ")";
        return result;
    }
}
