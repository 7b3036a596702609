/*
 * Emits one switch case branch: children before the first EOL become case labels, and the rest
 * become body lines.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeCaseSubBlock extends VBStatementNode {
  public String convertToJS() {
    String retVal = "";
    int numChildren = children.size();
    boolean isFirst = true;
    // For example, children 1, 2, EOL, s yield "case 1:\ncase 2:\ns\n"; that first EOL is itself
    // dropped.
    for(int i=0; i<numChildren; i++) {
       if(isFirst && (((VBASTNode)children.elementAt(i)).getType() == VBParserTokenTypes.EOL)) {
        isFirst = false;
      }
      else {
        if(isFirst) {
          retVal += "case " + ((VBASTNode)children.elementAt(i)).convertToJS() + ":" + "\n";
        }
        else {
          retVal += ((VBASTNode)children.elementAt(i)).convertToJS() + "\n";
        }
      }
    }
    return retVal;
	}
}
