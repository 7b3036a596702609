/*
 * Opens a JavaScript else block and appends each child's output as is.
 */
package fendato.report.vbscript.parser;

public class VBStatementNodeElse extends VBStatementNode {
  public VBStatementNodeElse() {
    type = VBParserTokenTypes.ELSE;
  }

  /**
   * No closing brace is added here; the children's text forms the whole body.
   */
  public String convertToJS() {
    String retVal = "else {\n";
    int numChildren = children.size();
    for(int i=0; i<numChildren; i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }
    return retVal;
	}
}
