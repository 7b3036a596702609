package fendato.uql.viewsheet;

import fendato.uql.asset.SourceInfo;
import fendato.uql.viewsheet.internal.DataVSAssemblyInfo;
import fendato.util.ItemList;

/**
 * DataVSAssembly is an assembly that shows the data of a worksheet table
 * (its source) of the viewsheet's base worksheet.
 */
public abstract class DataVSAssembly extends AbstractVSAssembly
   implements BindableVSAssembly
{
   /**
    * Create an assembly, to be read from XML.
    */
   public DataVSAssembly() {
      super();
   }

   /**
    * Create an assembly in a viewsheet.
    */
   public DataVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the source of the data.
    */
   public SourceInfo getSourceInfo() {
      return ((DataVSAssemblyInfo) getInfo()).getSourceInfo();
   }

   /**
    * Set the source of the data.
    */
   public void setSourceInfo(SourceInfo source) {
      ((DataVSAssemblyInfo) getInfo()).setSourceInfo(source);
   }

   /**
    * Get the name of the worksheet table of the data, or null.
    */
   public String getTableName() {
      SourceInfo source = getSourceInfo();
      return source == null || source.isEmpty() ? null : source.getSource();
   }

   /**
    * Set the columns the details of the data show.
    * @param columns the columns, each a data ref.
    */
   public void setDetailColumns(ItemList columns) {
      this.detailColumns = columns;
   }

   private ItemList detailColumns;
}
