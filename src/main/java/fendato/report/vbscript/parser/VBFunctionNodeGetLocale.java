/*
 * Translates GetLocale, without reading any arguments, to a lookup of the locale property on a
 * JavaScript object named principal.
 */
package fendato.report.vbscript.parser;

/**
 * Translate the GetLocale() call
 *
 */
public class VBFunctionNodeGetLocale extends VBFunctionNode {
    public VBFunctionNodeGetLocale() {
        super(113, "GetLocale");
    }

    public String convertToJS() {
        String result = "";

        result = "principal.getProperty(\"locale\")";
        return result;
    }
}
