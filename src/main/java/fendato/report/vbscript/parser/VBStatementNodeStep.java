package fendato.report.vbscript.parser;

/**
 * A step definition
 */
public class VBStatementNodeStep extends VBStatementNode {
   public VBStatementNodeStep() {
      type = 170;
   }

   /**
    * Convert VB step to JavaScript
    */
   public String convertToJS() {
      String finalCode = "(";

      // The parentheses keep a compound step such as a - 1 a single operand. Child 0 must exist.
      finalCode += ((VBASTNode) children.elementAt(0)).convertToJS();
      finalCode += ")";
      return finalCode;
   }
}
