package fendato.report.vbscript.parser;

/**
 * Builds the JavaScript for one else-if branch and closes it with a brace.
 */
public class VBStatementNodeIfElseLineSubBlock extends VBStatementNode {
  /**
    * Convert VB Else If block to JavaScript
    */
   public String convertToJS() {
      String code = "";
      int size = children.size();

      for(int i = 0; i < size; i++) {
         // Children are joined with no separator, so with no children the output is just the
         // closing brace.
         code = code + ((VBASTNode) children.elementAt(i)).convertToJS();
      }

      //close of an else if block
      code += "}\n";

      return code;
   }
}
