package fendato.report.vbscript.parser;

/**
 * Translate DateValue call
 *
 */
public class VBFunctionNodeDateValue extends VBFunctionNode {
    public VBFunctionNodeDateValue() {
	super(108, "DateValue");
        returnType = 8;
    }

    /**
     * The output is the same as CDate: only the first argument is passed to parseDate.
     */
    public String convertToJS() {
	String result = "";
	String tmpHold = "";

	// Convert from DateValue( date_expression ) to
	// parseDate( date_expression )

	tmpHold=((VBASTNode) children.elementAt(0)).convertToJS();

	result = "parseDate(";
	result += tmpHold;
	result += ")";
        return result;
    }
}
