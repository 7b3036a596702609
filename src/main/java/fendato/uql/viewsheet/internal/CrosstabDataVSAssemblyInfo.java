package fendato.uql.viewsheet.internal;

import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * CrosstabDataVSAssemblyInfo is the info of a table of a viewsheet that
 * summarizes its data by row and column headers: it keeps the binding.
 */
public abstract class CrosstabDataVSAssemblyInfo extends TableDataVSAssemblyInfo {
   /**
    * Get the binding of the headers and aggregates.
    */
   public VSCrosstabInfo getVSCrosstabInfo() {
      return cinfo;
   }

   /**
    * Set the binding of the headers and aggregates.
    */
   public void setVSCrosstabInfo(VSCrosstabInfo cinfo) {
      this.cinfo = cinfo;
   }

   /**
    * Write the binding.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      cinfo.writeXML(writer);
   }

   /**
    * Read the binding.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "VSCrosstabInfo");
      cinfo = new VSCrosstabInfo();

      if(node != null) {
         cinfo.parseXML(node);
      }
   }

   /**
    * Copy the binding.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      VSCrosstabInfo cinfo2 = ((CrosstabDataVSAssemblyInfo) info).cinfo;

      if(cinfo != cinfo2) {
         cinfo = cinfo2;
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with a copy of the binding.
    */
   @Override
   public Object clone(boolean shallow) {
      CrosstabDataVSAssemblyInfo info = (CrosstabDataVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.cinfo = (VSCrosstabInfo) cinfo.clone();
      }

      return info;
   }

   private VSCrosstabInfo cinfo = new VSCrosstabInfo();
}
