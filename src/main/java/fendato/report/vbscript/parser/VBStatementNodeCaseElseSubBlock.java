/*
 * Emits a switch default label, then each child's JavaScript on its own line.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeCaseElseSubBlock extends VBStatementNode {
  public String convertToJS() {
    String retVal = "default:\n";
    int numChildren = children.size();
    for(int i=0; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS() + "\n";
    }
    return retVal;
	}
}
