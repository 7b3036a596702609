package fendato.uql.viewsheet.internal;

import fendato.report.internal.table.TableFormat;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TableDataVSAssemblyInfo is the info of a table of a viewsheet (a table or
 * a crosstab): its title, and how many grid columns each column of the
 * table spans, by the grid column it starts at.
 */
public abstract class TableDataVSAssemblyInfo extends DataVSAssemblyInfo
   implements TitledVSAssemblyInfo
{
   /**
    * Create a table info, 3 cells wide and 5 high.
    */
   public TableDataVSAssemblyInfo() {
      super();
      setSize(new Dimension(3, 5));
   }

   /**
    * Get the title, formatted by the title format; null if empty.
    */
   @Override
   public String getTitle() {
      Object val = titleValue.getRuntimeValue(true);
      VSFormat tfmt = getFormatInfo().getFormat(TITLEPATH);
      String title = XUtil.format(tfmt == null ? null :
         TableFormat.getFormat(tfmt.getFormat(), tfmt.getFormatExtent()), val);
      return title != null && title.length() == 0 ? null : title;
   }

   /**
    * Get the design value of the title.
    */
   @Override
   public String getTitleValue() {
      return titleValue.getDValue();
   }

   /**
    * Set the design value of the title.
    */
   @Override
   public void setTitleValue(String value) {
      titleValue.setDValue(value);
   }

   /**
    * Get the number of grid columns the table column starting at a grid
    * column spans, 0 if not set.
    */
   public int getMergedColumn(int col) {
      Integer val = (Integer) merged.get(Integer.valueOf(col));
      return val == null ? 0 : val.intValue();
   }

   /**
    * Set the number of grid columns the table column starting at a grid
    * column spans.
    */
   public void setMergedColumn(int col, int span) {
      merged.put(Integer.valueOf(col), Integer.valueOf(span));
   }

   /**
    * Get the dynamic values of the view: those of the base and the title.
    */
   @Override
   public List getViewDynamicValues(boolean view) {
      List list = super.getViewDynamicValues(view);
      list.add(titleValue);
      return list;
   }

   /**
    * Rename the assemblies the title refers to.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);
      VSUtil.renameDynamicValueDepended(oname, nname, titleValue, vs);
   }

   /**
    * Write the title and the merged columns.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(titleValue.getDValue() != null) {
         writer.println("<titleValue><![CDATA[" + titleValue.getDValue() + "]]></titleValue>");
      }

      Enumeration keys = merged.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         writer.println("<mergedColumn col=\"" + key + "\" span=\"" + merged.get(key) + "\"/>");
      }
   }

   /**
    * Read the title and the merged columns.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "titleValue");
      titleValue.setDValue(node == null ? null : Tool.getValue(node));
      NodeList list = Tool.getChildNodesByTagName(elem, "mergedColumn");
      merged.clear();

      for(int i = 0; i < list.getLength(); i++) {
         Element col = (Element) list.item(i);
         setMergedColumn(Integer.parseInt(Tool.getAttribute(col, "col")),
                         Integer.parseInt(Tool.getAttribute(col, "span")));
      }
   }

   /**
    * Copy the title and the merged columns.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      TableDataVSAssemblyInfo info2 = (TableDataVSAssemblyInfo) info;

      if(!Tool.equals(titleValue, info2.titleValue) || !merged.equals(info2.merged)) {
         titleValue = (DynamicValue) info2.titleValue.clone();
         merged = (Hashtable) info2.merged.clone();
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with copies of the title and the merged columns.
    */
   @Override
   public Object clone(boolean shallow) {
      TableDataVSAssemblyInfo info = (TableDataVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.titleValue = (DynamicValue) titleValue.clone();
         info.merged = (Hashtable) merged.clone();
      }

      return info;
   }

   private DynamicValue titleValue = new DynamicValue();
   private Hashtable merged = new Hashtable();
}
