package fendato.report.internal.binding;

import fendato.util.Catalog;

/**
 * TableSummaryAttr defines the summary attribute for simple table binding.
 */
public class TableSummaryAttr extends AbstractSummaryAttr {
   /**
    * The name for this attribute.
    */
   public static String name() {
      // The name is looked up through Catalog, so its text can differ by locale.
      return Catalog.getString("Table Summary");
   }

   /**
    * Get the name for the attribute.
    */
   public String getName() {
      return name();
   }

   /**
    * Constructor.
    */
   public TableSummaryAttr() {
      // A new attribute starts as a simple-table summary, so getType returns 0 until the info is
      // replaced with a crosstab one.
      this.info = new NormalSummaryInfo();
   }

   /**
    * Get the summary type: 1 for crosstab, 0 for simple table.
    */
   public int getType() {
      return info instanceof CrosstabSummaryInfo ? 1 : 0;
   }

   /**
    * Clone the object.
    */
   public Object clone() {
      TableSummaryAttr attr = new TableSummaryAttr();
      // The summary info is cloned as well, so changing the copy's info does not touch this
      // attribute's info.
      attr.info = (SummaryInfo) this.info.clone();
      return attr;
   }
}
