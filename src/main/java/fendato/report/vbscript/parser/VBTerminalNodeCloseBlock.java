/*
 * Emits the closing text for a block, chosen by node type: a plain brace, a return of ret_var then
 * a brace, or break.
 */
package fendato.report.vbscript.parser;

public class VBTerminalNodeCloseBlock extends VBTerminalNode {
   public VBTerminalNodeCloseBlock() {
      super();
   }

   public VBTerminalNodeCloseBlock(int t) {
      super(t, "}");
   }

   /**
    * Convert "}" to JavaScript
    */
   public String convertToJS() {
      String finalCode = "}\n";

      if(type == 38) {
         finalCode = "return ret_var\n}\n";
      }

      // Type 180 output has no brace and no trailing newline.
      if(type == 180) {
         finalCode = "break";
      }

      return finalCode;
   }
}
