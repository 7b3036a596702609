package fendato.uql.asset.internal;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * WSAssemblyInfo holds the properties of a worksheet assembly, with whether
 * it is shown as an icon.
 */
public class WSAssemblyInfo extends AssemblyInfo {
   /**
    * Check if the assembly is shown as an icon.
    */
   public boolean isIconized() {
      return iconized;
   }

   /**
    * Set if the assembly is shown as an icon.
    */
   public void setIconized(boolean iconized) {
      this.iconized = iconized;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" iconized=\"" + iconized + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      iconized = "true".equals(elem.getAttribute("iconized"));
   }

   private boolean iconized;
}
