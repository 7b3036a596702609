package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The class encapsulates attribute options for value binding.
 */
public abstract class BindingOption implements XMLSerializable, Cloneable, Serializable {
   /**
    * Reset to the initial status.
    */
   public void clear() {
   }

   /**
    * Write part of xml data to the writer.
    */
   public final void writeXML(PrintWriter writer) {
      writer.print("<bindingOption class=\"" + DataAttr.getClassName(getClass()) + "\" ");
      // This runs while the opening tag is still open, so subclasses may print only attribute text
      // here, never elements.
      this.writeAttributes(writer);
      writer.println(">");
      // CDATA goes before child elements, the same order parseXML reads them back in.
      this.writeCDATA(writer);
      this.writeContents(writer);
      writer.println("</bindingOption>");
   }

   /**
    * Write xml attributes to the writer.
    */
   protected abstract void writeAttributes(PrintWriter writer);

   /**
    * Write xml cdata to the writer.
    */
   protected void writeCDATA(PrintWriter writer) {
   }

   /**
    * Write xml children to the writer.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Parse xml data from the dom node.
    */
   public final void parseXML(Element elem) throws Exception {
      // Reset first, so any value the element leaves out falls back to its initial state instead
      // of keeping what an earlier parse or edit set.
      this.clear();
      this.parseAttributes(elem);
      this.parseCDATA(elem);
      this.parseContents(elem);
   }

   /**
    * Parse xml attributes from the dom node.
    */
   protected abstract void parseAttributes(Element elem) throws Exception;

   /**
    * Parse xml cdata from the dom node.
    */
   protected void parseCDATA(Element elem) throws Exception {
   }

   /**
    * Parse xml children from the dom node.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Create a clone of this binding option.
    */
   @Override
   public Object clone() {
      try {
         // Object.clone copies fields shallowly.
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      // Reached only when cloning fails, so callers can get null.
      return null;
   }

   /**
    * Create a binding option to be embedded based on this option.
    */
   public abstract BindingOption createEmbeddedBindingOption();
}
