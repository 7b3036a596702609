package fendato.report.vbscript.parser;

/**
 * VBTerminalNodeBoolean represents the ASTNode for a True or False that is
 * found on the right hand side of an assignment operation.
 */
public class VBTerminalNodeBoolean extends VBTerminalNode {
   public VBTerminalNodeBoolean(int t, String val) {
      super(t,val);
   }

   /**
    * Convert boolean to JavaScript
    */
   public String convertToJS() {
      String finalCode = "false";

      // The test ignores case. Any value other than true, such as "False" or "0", becomes false.
      if(value.toLowerCase().equals("true")) {
         finalCode = "true";
      }

      return finalCode;
   }
}
