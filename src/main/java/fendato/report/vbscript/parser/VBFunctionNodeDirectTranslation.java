package fendato.report.vbscript.parser;

/*
 * Translate the main VBScript functions that are directly translatable
 * using brute-force mapping
 * 
 */

public class VBFunctionNodeDirectTranslation extends VBFunctionNode {

    public VBFunctionNodeDirectTranslation(int type, String value) {
	super(type, value);
    }

    /**
     * value is emitted unchanged as the function name, with arguments joined by ", "; no children
     * gives "name()".
     */
    public String convertToJS() {
	String result = "";
        result += value;
        result += "(";
        // Pass the arguments through unchanged
        int items = children.size();
        for (int i=0; i<items; i++) {
            result += ((VBASTNode) children.elementAt(i)).convertToJS();
	    if(i < items - 1)
		result += ", ";
        }
	// type 87 with a single argument gets a space as its second argument
	if(type==87
	   && items==1)
	    result += ", \" \"";
        result += ")";
        return result;
    }
}
