package fendato.report.vbscript.parser;

/**
 * Statement node for not supported constructs
 */
public class VBUnsupportedNode extends VBRootNode {
   public VBUnsupportedNode(int t, String val) {
      super(t, val);

      // Type 235 still converts to nothing but produces no warning.
      if(t == 235) {
         ignore = true;
      }
   }

   /**
    * Convert keyword for unsupported node to JavaScript (return empty string)
    */
   public String convertToJS() {
      // The construct is dropped from the output, and getWarningMessage reports it.
      return "";
   }

   public String getWarningMessage() {
      if (ignore) {
         return "";
      }
      else {
         return "WARNING: " + ("Construct ") + value + " " + ("is not supported.") + "\n";
      }
   }
   
   private boolean ignore = false;
}
