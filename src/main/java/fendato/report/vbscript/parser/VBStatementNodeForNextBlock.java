/*
 * Converts a For-Next loop into a JavaScript for loop whose test works for either step sign.
 * Children 0 to 2 are the counter, start and end, child 3 is a STEP node when present, and the
 * body follows.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeForNextBlock extends VBStatementNode {
  public String convertToJS() {
    String retVal = "for (var ";
    String iterator = ((VBASTNode)children.elementAt(0)).convertToJS();
    String start = "(" + ((VBASTNode)children.elementAt(1)).convertToJS() + ")";
    String end = "(" + ((VBASTNode)children.elementAt(2)).convertToJS() + ")";
    String tempvar = "";

    int start_index = 4;
    int numChildren = children.size();

    if (((VBASTNode)children.elementAt(3)).getType() == VBParserTokenTypes.STEP) {
      tempvar = ((VBASTNode)children.elementAt(3)).convertToJS();
    }
    else {
      // no Step clause: count up or down depending on the bounds
      tempvar = "((" + end + " >= " + start + ")?1:-1)";
      start_index = 3;
    }

    retVal += iterator + " = " + start + "; ";
    // For example, For i = 1 To 3 with no Step gives a step of (((3) >= (1))?1:-1), which is 1, so
    // the loop runs while i <= 3. The end and step text is re-evaluated at every test.
    retVal += "(" + tempvar + " > 0 && " + iterator + " <= " + end + ") || ";
    retVal += "(" + tempvar + " < 0 && " + end + " <= " + iterator + "); ";
    retVal += iterator + " += " + tempvar + ") {" + "\n";

    for(int i=start_index; i<numChildren; i++) {
       retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }

    retVal += "}\n";

    return retVal;
	}
}
