package fendato.report.vbscript.parser;

/**
 * VBTerminalNodeHexNum represents the ASTNode for a hex number that
 * is found on the right hand side of an expression.
 */
public class VBTerminalNodeHexNum extends VBTerminalNode {
   public VBTerminalNodeHexNum(int t, String val) {
      super(t,val);
      isTerminal = true;
   }

   /**
    * Convert &h123F number to JavaScript 0x123F
    */
   public String convertToJS() {
      String finalCode = "0x";

      // Type 154 replaces everything up to &h with 0x, so &h1f becomes 0x1F.
      if(type == 154) {
         int hexPrefixIdx = value.toLowerCase().indexOf("&h");
         finalCode = finalCode + value.substring(hexPrefixIdx + 2).toUpperCase();
      }
      else {
         // Other types get no 0x prefix and only have their value uppercased.
         finalCode = value.toUpperCase();
      }

      return finalCode;
   }
}
