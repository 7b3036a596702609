/*
 * Maps For Each to a JavaScript for-in loop. Child 0 is the loop variable, child 1 the collection
 * and the rest the body, so at least two children are required.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeForEachBlock extends VBStatementNode {
  public String convertToJS() {
    String retVal = "for (";
    int numChildren = children.size();
    retVal += ((VBASTNode)children.elementAt(0)).convertToJS()
      + " in " + ((VBASTNode)children.elementAt(1)).convertToJS() + ") {\n";
    for(int i=2; i<numChildren; i++) {
       retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }
    retVal += "}\n";
    return retVal;
	}
}
