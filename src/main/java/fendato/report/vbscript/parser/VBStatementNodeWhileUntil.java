package fendato.report.vbscript.parser;

public class VBStatementNodeWhileUntil extends VBStatementNode {
   /**
    * Constructor to pass the specific type to the parent constructor
    */
   public VBStatementNodeWhileUntil(int t) {
      type = t;
   }

   /**
    * Convert "while condition [until]" statements
    */
   public String convertToJS() {
      // With type 173 the condition is negated, so a child a > 3 gives " while (!(a > 3))".
      String finalCode = " while (";

      // until negates the condition
      if(type == 173) {
         finalCode += "!(";
      }

      finalCode += ((VBASTNode) children.elementAt(0)).convertToJS();
      finalCode += ")";

      // check for until token, and close parent expression
      if(type == 173) {
         finalCode += ")";
      }

      return finalCode;
   }
}
