package fendato.uql.viewsheet.internal;

import fendato.uql.XCube;
import fendato.uql.viewsheet.DrillBoxInfo;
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
    * Get the cube the crosstab is bound to, null if it is bound to a
    * table.
    */
   public XCube getXCube() {
      return cube;
   }

   /**
    * Set the cube the crosstab is bound to.
    */
   public void setXCube(XCube cube) {
      this.cube = cube;
   }

   /**
    * Get the drill levels set at design time, or null.
    */
   public DrillBoxInfo getDrillBoxInfo() {
      return drill;
   }

   /**
    * Set the drill levels set at design time.
    */
   public void setDrillBoxInfo(DrillBoxInfo drill) {
      this.drill = drill;
   }

   /**
    * Get the drill levels the user drilled to, or null.
    */
   public DrillBoxInfo getStateDrillBoxInfo() {
      return sdrill;
   }

   /**
    * Set the drill levels the user drilled to.
    */
   public void setStateDrillBoxInfo(DrillBoxInfo sdrill) {
      this.sdrill = sdrill;
   }

   /**
    * Write the binding.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      cinfo.writeXML(writer);

      if(cube != null) {
         cube.writeXML(writer);
      }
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

      node = Tool.getChildNodeByTagName(elem, "VSCube");
      cube = null;

      if(node != null) {
         cube = (XCube) Class.forName(Tool.getAttribute(node, "class"))
            .getDeclaredConstructor().newInstance();
         cube.parseXML(node);
      }
   }

   /**
    * Copy the binding.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      VSCrosstabInfo cinfo2 = ((CrosstabDataVSAssemblyInfo) info).cinfo;

      if(!Tool.equalsContent(cinfo, cinfo2)) {
         cinfo = cinfo2 == null ? null : (VSCrosstabInfo) cinfo2.clone();
         changed = true;
      }

      XCube cube2 = ((CrosstabDataVSAssemblyInfo) info).cube;

      if(cube != cube2) {
         cube = cube2;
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
         info.drill = drill == null ? null : (DrillBoxInfo) drill.clone();
         info.sdrill = sdrill == null ? null : (DrillBoxInfo) sdrill.clone();
      }

      return info;
   }

   private VSCrosstabInfo cinfo = new VSCrosstabInfo();
   private XCube cube;
   private DrillBoxInfo drill;
   private DrillBoxInfo sdrill;
}
