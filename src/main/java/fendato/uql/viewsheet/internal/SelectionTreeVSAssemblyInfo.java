package fendato.uql.viewsheet.internal;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.CompositeSelectionValue;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.DataSerializable;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SelectionTreeVSAssemblyInfo holds a selection tree: the columns of its
 * levels, the tree of their values (a composite value whose list holds the
 * values of the first level, each with the values under it), the order of
 * the values and the title.
 */
public class SelectionTreeVSAssemblyInfo extends SelectionVSAssemblyInfo
   implements CompositeVSAssemblyInfo
{
   /**
    * Create a tree, 2 by 6 cells large.
    */
   public SelectionTreeVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 6));
   }

   /**
    * Get the columns of the levels.
    */
   public DataRef[] getDataRefs() {
      return refs;
   }

   /**
    * Set the columns of the levels.
    */
   public void setDataRefs(DataRef[] refs) {
      this.refs = refs == null ? new DataRef[0] : refs;
   }

   /**
    * Get the tree of values, or null.
    */
   public CompositeSelectionValue getCompositeSelectionValue() {
      return root;
   }

   /**
    * Set the tree of values.
    */
   public void setCompositeSelectionValue(CompositeSelectionValue root) {
      this.root = root;
   }

   /**
    * Get the order of the values.
    */
   public int getSortType() {
      return sortType;
   }

   /**
    * Set the order of the values.
    */
   public void setSortType(int sortType) {
      this.sortType = sortType;
   }

   /**
    * Get the title, or null if it is empty.
    */
   @Override
   public String getTitle() {
      Object val = titleValue.getRuntimeValue(true);
      String title = val == null ? null : val.toString();
      return title == null || title.length() == 0 ? null : title;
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
    * Get the tree of values, as sent to the viewer.
    */
   @Override
   public DataSerializable getSelections() {
      return root == null ? null : root.getSelectionList();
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
    * Get the show type (0 for the title only, 1 for the whole tree).
    */
   public int getShowType() {
      return showType;
   }

   /**
    * Set the show type.
    */
   public void setShowType(int showType) {
      this.showType = showType;
   }

   /**
    * Write the order and the show type.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" sortType=\"" + sortType + "\" showType=\"" + showType + "\"");
   }

   /**
    * Read the order.
    */
   @Override
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);
      String val = Tool.getAttribute(elem, "sortType");
      sortType = val == null ? 8 : Integer.parseInt(val);
      val = Tool.getAttribute(elem, "showType");
      showType = val == null ? 1 : Integer.parseInt(val);
   }

   /**
    * Write the title and the columns.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(titleValue.getDValue() != null) {
         writer.println("<titleValue><![CDATA[" + titleValue.getDValue() + "]]></titleValue>");
      }

      writer.println("<levels>");

      for(int i = 0; i < refs.length; i++) {
         refs[i].writeXML(writer);
      }

      writer.println("</levels>");
   }

   /**
    * Read the title and the columns.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "titleValue");

      if(node != null) {
         titleValue.setDValue(Tool.getValue(node));
      }

      node = Tool.getChildNodeByTagName(elem, "levels");
      NodeList list = node == null ? null : Tool.getChildNodesByTagName(node, "dataRef");
      refs = new DataRef[list == null ? 0 : list.getLength()];

      for(int i = 0; i < refs.length; i++) {
         refs[i] = AbstractDataRef.createDataRef((Element) list.item(i));
      }
   }

   /**
    * Copy the title and the order.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      SelectionTreeVSAssemblyInfo tinfo = (SelectionTreeVSAssemblyInfo) info;

      if(!Tool.equals(titleValue, tinfo.titleValue) || sortType != tinfo.sortType ||
         showType != tinfo.showType)
      {
         titleValue = (DynamicValue) tinfo.titleValue.clone();
         sortType = tinfo.sortType;
         showType = tinfo.showType;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy the columns.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      DataRef[] refs2 = ((SelectionTreeVSAssemblyInfo) info).refs;

      if(!Tool.equals(refs, refs2)) {
         refs = refs2;
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with copies of its columns, title and tree.
    */
   @Override
   public Object clone(boolean shallow) {
      SelectionTreeVSAssemblyInfo info = (SelectionTreeVSAssemblyInfo) super.clone(shallow);

      if(info != null && !shallow) {
         info.refs = refs.clone();
         info.titleValue = (DynamicValue) titleValue.clone();
         info.root = root == null ? null : (CompositeSelectionValue) root.clone();
      }

      return info;
   }

   private DataRef[] refs = new DataRef[0];
   private transient CompositeSelectionValue root;
   private int sortType = 8;
   private int showType = 1;
   private DynamicValue titleValue = new DynamicValue("SelectionTree");
}
