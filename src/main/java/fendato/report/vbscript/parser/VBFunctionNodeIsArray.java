/*
 * Translates IsArray into a call to a JavaScript isArray function on the first argument; only the
 * first child is read.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the IsArray call
 *
 */
public class VBFunctionNodeIsArray extends VBFunctionNode {
    public VBFunctionNodeIsArray() {
        super(41, "IsArray");
    }

    public String convertToJS() {
        String result = "";
        String tmpHold = "";

        tmpHold = ((VBASTNode) children.elementAt(0)).convertToJS();

        result = "isArray(" + tmpHold + ")";
        return result;
    }
}
