/*
 * Renders a call as its value followed by the converted children in parentheses, separated by
 * commas.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeCall extends VBRootNode {
  public VBStatementNodeCall(int type, String value) {
    super(type, value);
  }

  public String convertToJS() {
    String retVal = value + "(";
    int numChildren = children.size();
    // Only JAVACALL raises the shared flag while the arguments convert; the flag is cleared
    // afterwards whatever the type.
    if (type == VBParserTokenTypes.JAVACALL) {
      super.setTreatNextArrayAsFunc(true);
    }
    for(int i=0; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
      if(i < numChildren - 1) {
        retVal += ", ";
      }
    }
    retVal += ")";
    super.setTreatNextArrayAsFunc(false);
    return retVal;
	}
}
