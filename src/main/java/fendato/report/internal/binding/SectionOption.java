package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The SectionOption is the binding option used for sections.
 */
public class SectionOption extends BindingOption {
   /**
    * Set grand total flag.
    */
   public void setGrandTotal(boolean grandTotal) {
      this.grandTotal = grandTotal;
   }

   /**
    * Check if grand total is set.
    */
   public boolean isGrandTotal() {
      return grandTotal;
   }

   @Override
   public void clear() {
      super.clear();
      // Clearing restores the field's default, so a cleared option has a grand total.
      this.grandTotal = true;
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(Exception e) {
         // Failure is logged and null returned, so callers such as createEmbeddedBindingOption may
         // get null.
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   @Override
   protected void writeAttributes(PrintWriter bw) {
      bw.print("grandTotal=\"" + grandTotal + "\" ");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      // The match is case sensitive: only the exact text false turns the total off.
      String val = Tool.getAttribute(elem, "grandTotal");
      // a missing attribute keeps the default of true
      grandTotal = !"false".equals(val);
   }

   @Override
   public BindingOption createEmbeddedBindingOption() {
      return (BindingOption) clone();
   }

   private boolean grandTotal = true;
}
