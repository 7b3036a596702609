package fendato.report.vbscript.parser;

/**
 * Terminal statement node for Exit blocks
 */
public class VBTerminalNodeExit extends VBTerminalNode {
   /**
    * Constructor to pass the specific type to the parent constructor
    */
   public VBTerminalNodeExit(int t) {
      type = t;
   }

   /**
    * Convert "Exit block" tokens to JavaScript
    */
   public String convertToJS() {
      String finalCode = "";

      // Types 36 and 37 both leave a loop with break. Type 38 returns ret_var, type 39 returns
      // nothing, and any other type gives an empty string.
      switch(type) {
         case 36:
         case 37:
            finalCode = "break";
            break;

         case 38:
            finalCode = "return ret_var";
            break;

         case 39:
            finalCode = "return";
            break;

         default:
            break;
      }

      return finalCode;
   }
}
