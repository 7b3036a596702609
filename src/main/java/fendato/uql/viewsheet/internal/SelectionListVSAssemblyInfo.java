package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.internal.table.TableFormat;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.uql.util.XUtil;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.DataSerializable;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * SelectionListVSAssemblyInfo stores a list of values for displaying in a
 * list/combo view in viewsheet.
 */
public class SelectionListVSAssemblyInfo extends SelectionVSAssemblyInfo implements
   CompositeVSAssemblyInfo
{
   /**
    * Create a empty selection list view.
    */
   public SelectionListVSAssemblyInfo() {
      super();

      // Six rows here match the default listHeight and the fallback used when listHeight is absent
      // from XML.
      this.setSize(new Dimension(1, 6));
   }

   /**
    * Initialize the default format.
    */
   public void initDefaultFormat() {
      setDefaultFormat(true);
   }

   /**
    * Get the data ref of this composite assembly.
    * This is used for selecting composite assemblies.
    */
   public DataRef getDataRef() {
      return ref;
   }

   /**
    * Set the data ref of this composite assembly.
    */
   public void setDataRef(DataRef ref) {
      this.ref = ref;
   }

   /**
    * Get the dependence.
    */
   public String getDependence() {
      return dependence;
   }

   /**
    * Set the dependence.
    */
   public void setDependence(String dependence) {
      this.dependence = dependence;
   }

   /**
    * Get the selection list.
    */
   public SelectionList getSelectionList() {
      return selectionList;
   }

   /**
    * Set the selection list.
    */
   public void setSelectionList(SelectionList list) {
      this.selectionList = list;
   }

   /**
    * Check if submit on change is true.
    */
   public boolean isSubmitOnChange() {
      return submit;
   }

   /**
    * Set the submit on change option.
    * @param submit submit on change option.
    */
   public void setSubmitOnChange(boolean submit) {
      this.submit = submit;
   }

   /**
    * Check if is a single selection.
    */
   public boolean isSingleSelection() {
      return single;
   }

   /**
    * Set whether is single selection.
    */
   public void setSingleSelection(boolean single) {
      this.single = single;
   }

   /**
    * Get the show type.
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
    * Get the selection list height.
    */
   public int getListHeight() {
      return listHeight;
   }

   /**
    * Set the selection list height.
    */
   public void setListHeight(int height) {
      this.listHeight = height;
   }

   /**
    * Get the sort type.
    */
   public int getSortType() {
      return this.sortType;
   }

   /**
    * Set the sort type to the collect.
    * @param type the specified sort type.
    */
   public void setSortType(int type) {
      this.sortType = type;
   }

   /**
    * Get the title of the assembly.
    */
   public String getTitle() {
      // Formats the evaluated title with the title path's format. An empty result is returned as
      // null, so callers and writeContents treat it as no title.
      Object runtimeValue = titleValue.getRuntimeValue(true);
      VSFormat format = getFormatInfo().getFormat(TITLEPATH);
      String text = XUtil.format(format == null ? null :
         TableFormat.getFormat(format.getFormat(), format.getFormatExtent()),
         runtimeValue);
      return text == null || text.length() == 0 ? null : text;
   }

   /**
    * Get the title value of the assembly.
    */
   public String getTitleValue() {
      return titleValue.getDValue();
   }

   /**
    * Set the title of the assembly.
    */
   public void setTitleValue(String tvalue) {
      this.titleValue.setDValue(tvalue);
   }

   /**
    * Called when an assembly is renamed, update the depending on the renamed
    * assembly.
    */
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);

      // The title is a dynamic value and may refer to the renamed assembly, so it is renamed as
      // well.
      VSUtil.renameDynamicValueDepended(oname, nname, titleValue, vs);
   }

   /**
    * Get string representation.
    */
   public String toString() {
      return super.toString() + "[" + ref + ", " + dependence + ", " +
         selectionList + ", " +
         showType + ", " + listHeight + ", " + sortType + ", "+ titleValue + ", " +
         submit + ", " + single + "]";
   }

   /**
    * Write attributes of this object. Subclass should override this method
    * if it has more attributes to write.
    * @param writer the specified print writer.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      writer.print(" showType=\"" + showType + "\"");
      writer.print(" listHeight=\"" + listHeight + "\"");
      writer.print(" sortType=\"" + sortType + "\"");
      writer.print(" submitOnChange=\"" + submit + "\"");
      writer.print(" singleSelection=\"" + single + "\"");
   }

   /**
    * Parse attributes. This method should be augmented by subclass to parse
    * attributes it had added in <tt>writeAttributes()</tt>
    * @param elem the specified xml element.
    */
   protected void parseAttributes(Element elem) {
      super.parseAttributes(elem);

      // showType and sortType must be present: Integer.parseInt throws on a missing attribute.
      // listHeight is optional and falls back to 6.
      showType = Integer.parseInt(Tool.getAttribute(elem, "showType"));
      String listHeight0 = Tool.getAttribute(elem, "listHeight");
      listHeight = listHeight0 == null ? 6 : Integer.parseInt(listHeight0);
      sortType = Integer.parseInt(Tool.getAttribute(elem, "sortType"));
      // An absent or non-"true" attribute gives false, so the field default of true for submit is
      // not kept here.
      submit = "true".equals(Tool.getAttribute(elem, "submitOnChange"));
      single = "true".equals(Tool.getAttribute(elem, "singleSelection"));
   }

   /**
    * Write the contents of this object. Subclass should override this method
    * if it has more members to write.
    * @param writer the specified print writer.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // <title> holds the formatted runtime title and is output only. parseContents restores the
      // title from <titleValue>, the raw dynamic value.
      String title = getTitle();

      if(title != null) {
         writer.print("<title>");
         writer.print("<![CDATA[" + title + "]]>");
         writer.println("</title>");
      }

      if(titleValue.getDValue() != null) {
         writer.print("<titleValue>");
         writer.print("<![CDATA[" + titleValue.getDValue() + "]]>");
         writer.println("</titleValue>");
      }

      if(dependence != null) {
         writer.print("<dependence>");
         writer.print("<![CDATA[" + dependence + "]]>");
         writer.println("</dependence>");
      }

      if(ref != null) {
         ref.writeXML(writer);
      }

      if(selectionList != null) {
         selectionList.writeXML(writer, 0, 2000);
      }
   }

   /**
    * Parse the contents of this object. Subclass should override this method
    * if it has more members to parse.
    * @param elem the specified xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element child = Tool.getChildNodeByTagName(elem, "dependence");

      if(child != null) {
         dependence = Tool.getValue(child);
      }

      child = Tool.getChildNodeByTagName(elem, "dataRef");

      if(child != null) {
         ref = AbstractDataRef.createDataRef(child);
      }

      child = Tool.getChildNodeByTagName(elem, "SelectionList");

      if(child != null) {
         selectionList = new SelectionList();
         selectionList.parseXML(child);
      }

      child = Tool.getChildNodeByTagName(elem, "titleValue");

      if(child != null) {
         titleValue.setDValue(Tool.getValue(child));
      }
   }

   /**
    * Get a cloned object.
    */
   public Object clone(boolean shallow) {
      try {
         SelectionListVSAssemblyInfo obj =
            (SelectionListVSAssemblyInfo) super.clone(shallow);

         // Only a deep clone copies ref, selectionList and titleValue. A shallow clone leaves them
         // as super.clone returned them.
         if(!shallow) {
            if(ref != null) {
               obj.ref = (DataRef) ref.clone();
            }

            if(selectionList != null) {
               obj.selectionList = (SelectionList) selectionList.clone();
            }

            if(titleValue != null) {
               obj.titleValue = (DynamicValue) titleValue.clone();
            }
         }

         return obj;
      }
      catch(Exception ex) {
         // A failed clone is logged and null is returned, so callers must handle null.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Reset the properties according to the new info.
    */
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean refresh = super.copyViewInfo(info);
      // Throws ClassCastException unless info is a SelectionListVSAssemblyInfo.
      SelectionListVSAssemblyInfo obj = (SelectionListVSAssemblyInfo) info;

      if(submit != obj.submit) {
         submit = obj.submit;
         refresh = true;
      }

      if(showType != obj.showType) {
         showType = obj.showType;
         refresh = true;
      }

      if(listHeight != obj.listHeight) {
         listHeight = obj.listHeight;
         refresh = true;
      }

      // If the current title is just the old column name, it follows the new column. Example:
      // title "State" with ref State, new ref City, gives title "City". A title that differs from
      // the ref name is kept.
      DataRef oref = getDataRef();

      if(!this.titleValue.equals(obj.titleValue)) {
         this.titleValue = (DynamicValue) obj.titleValue.clone();
         refresh = true;
      }
      else if(oref != null && !oref.equals(obj.getDataRef()) &&
         obj.getDataRef() != null && getTitle() != null &&
         getTitle().equals(oref.getName()))
      {
         this.titleValue = new DynamicValue(obj.getDataRef().getName());
         refresh = true;
      }

      if(sortType != obj.sortType) {
         sortType = obj.sortType;
         refresh = true;
      }

      // True if super or any property copied here changed.
      return refresh;
   }

   /**
    * Reset the selection property according to the new info.
    */
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean refresh = super.copyInputDataInfo(info);
      SelectionListVSAssemblyInfo obj = (SelectionListVSAssemblyInfo) info;

      if(!Tool.equals(ref, obj.ref)) {
         // The new ref is assigned as is, not cloned, so both infos hold the same object.
         this.setDataRef(obj.ref);
         refresh = true;
      }

      if(!Tool.equals(dependence, obj.dependence)) {
         this.dependence = obj.dependence;
         refresh = true;
      }

      if(single != obj.single) {
         this.single = obj.single;
         refresh = true;
      }

      return refresh;
   }

   /**
    * Get the all the dynamic values in this assembly.
    * Dyanmic value are some properties defined in the viewsheet
    * assembly that may be defined as variable or Javascript expression.
    *
    * These variables or expressions are evaluated on the fly when
    * query or view it.
    * This is to get all these dynamic values.
    *
    * @param runtime <tt>true</tt> to include runtime properties only.
    * @return list of all the dynamic value objects.
    */
   public List getViewDynamicValues(boolean runtime) {
      List list = super.getViewDynamicValues(runtime);
      // The title is added whatever runtime is, after the values from super.
      list.add(titleValue);

      return list;
   }

   /**
    * Get the selection list object.
    */
   public DataSerializable getSelections() {
      return selectionList;
   }

   /**
    * Set whether to use the default format.
    */
   protected void setDefaultFormat(boolean removeOld) {
      super.setDefaultFormat(removeOld);

      VSFormat fmt = new VSFormat();
      // Replaces any format at this path with a plain 10-point default font.
      TableDataPath path = new TableDataPath(-1, TableDataPath.DETAIL);
      fmt.setFont(new Font(DEFAULT_FONT, Font.PLAIN, 10));

      getFormatInfo().setFormat(path, fmt);
   }

   private int showType = 0;
   private int listHeight = 6;
   private boolean submit = true;
   private boolean single = false;
   private DataRef ref;
   private String dependence;
   private int sortType = 8;
   /**
    * Default title text until setTitleValue is called.
    */
   private DynamicValue titleValue = new DynamicValue("SelectionList");
   private SelectionList selectionList;
}
