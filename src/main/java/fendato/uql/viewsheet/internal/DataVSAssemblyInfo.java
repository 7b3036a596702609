package fendato.uql.viewsheet.internal;

import fendato.uql.asset.SourceInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DataVSAssemblyInfo is the info of an assembly that shows data: it names
 * its source, the table of a worksheet or a cube.
 */
public abstract class DataVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the source of the data, or null.
    */
   public SourceInfo getSourceInfo() {
      return source;
   }

   /**
    * Set the source of the data.
    */
   public void setSourceInfo(SourceInfo source) {
      this.source = source;
   }

   /**
    * Copy the source of another info of the same kind.
    * @return true if the source changed.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      SourceInfo source2 = ((DataVSAssemblyInfo) info).source;

      if(!Tool.equals(source, source2)) {
         source = source2;
         changed = true;
      }

      return changed;
   }

   /**
    * Write the contents and the source, with its class name.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(source != null) {
         writer.println("<source class=\"" + source.getClass().getName() + "\">");
         source.writeXML(writer);
         writer.println("</source>");
      }
   }

   /**
    * Read the contents and the source written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "source");
      source = null;

      if(node != null) {
         source = (SourceInfo) Class.forName(Tool.getAttribute(node, "class"))
            .getDeclaredConstructor().newInstance();
         source.parseXML(Tool.getFirstChildNode(node));
      }
   }

   private SourceInfo source;
}
