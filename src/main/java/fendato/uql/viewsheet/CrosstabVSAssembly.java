package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.CrosstabDataVSAssemblyInfo;
import fendato.util.Tool;
import fendato.uql.viewsheet.internal.CrosstabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * CrosstabVSAssembly is a crosstab of a viewsheet, summarizing a worksheet table by row and column headers.
 */
public class CrosstabVSAssembly extends CrosstabDataVSAssembly
   implements CubeVSAssembly
{
   /**
    * Create the assembly, to be read from XML.
    */
   public CrosstabVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public CrosstabVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new CrosstabVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 103;
   }

   /**
    * Get the drill levels set at design time, or null.
    */
   @Override
   public DrillBoxInfo getDrillBoxInfo() {
      return getCrosstabInfo().getDrillBoxInfo();
   }

   /**
    * Set the drill levels set at design time.
    * @return the hint of the change: the data is read again if they
    * changed.
    */
   @Override
   public int setDrillBoxInfo(DrillBoxInfo info) {
      if(Tool.equals(info, getDrillBoxInfo())) {
         return NONE_CHANGED;
      }

      getCrosstabInfo().setDrillBoxInfo(info);
      return INPUT_DATA_CHANGED;
   }

   /**
    * Get the drill levels the user drilled to, or null.
    */
   @Override
   public DrillBoxInfo getStateDrillBoxInfo() {
      return getCrosstabInfo().getStateDrillBoxInfo();
   }

   /**
    * Set the drill levels the user drilled to.
    * @return the hint of the change: the data is read again if they
    * changed.
    */
   @Override
   public int setStateDrillBoxInfo(DrillBoxInfo info) {
      if(Tool.equals(info, getStateDrillBoxInfo())) {
         return NONE_CHANGED;
      }

      getCrosstabInfo().setStateDrillBoxInfo(info);
      return INPUT_DATA_CHANGED;
   }

   /**
    * Get the info of the crosstab.
    */
   private CrosstabDataVSAssemblyInfo getCrosstabInfo() {
      return (CrosstabDataVSAssemblyInfo) getInfo();
   }
}
