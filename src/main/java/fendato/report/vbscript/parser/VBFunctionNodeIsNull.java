/*
 * Translates IsNull into a call to a JavaScript isNull function on the first argument; only the
 * first child is read.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the IsNull call
 *
 */
public class VBFunctionNodeIsNull extends VBFunctionNode {
    public VBFunctionNodeIsNull() {
        super(44, "IsNull");
    }

    public String convertToJS() {
        String result = "";
        String tmpHold = "";

        tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();

        result = "isNull(" + tmpHold + ")";
        return result;
    }
}
