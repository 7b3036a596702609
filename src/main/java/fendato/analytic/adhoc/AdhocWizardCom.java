package fendato.analytic.adhoc;

import fendato.report.chart.ChartConfig;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TopNInfo;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.internal.info.TableElementInfo;
import fendato.report.style.TableStyle;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.uql.ConditionList;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * AdhocWizardCom stands for a wizard component in AdhocWizard.
 * It supports two kinds of feedback: a feedback image and a flash
 * component.
 *
 * @see AdhocWizard
 */
public class AdhocWizardCom implements XMLSerializable, Cloneable, Serializable {
   /**
    * Public static final int: user defined wizard component.
    */
   public static final int USER_DEFINED = 0;
   /**
    * Public static final int: data source wizard component.
    */
   public static final int DATA_SOURCE = 1;
   /**
    * Public static final int: aggregate wizard component.
    */
   public static final int SUMMARY = 2;
   /**
    * Public static final int: column header wizard component.
    */
   public static final int COL_HEADER = 3;
   /**
    * Public static final int: row header wizard component.
    */
   public static final int ROW_HEADER = 4;
   /**
    * Public static final int: filtering wizard component.
    */
   public static final int FILTERING = 5;
   /**
    * Public static final int: table style wizard component.
    */
   public static final int TABLE_STYLE = 6;
   /**
    * Public static final int: group wizard component.
    */
   public static final int GROUP = 7;
   /**
    * Public static final int: ranking wizard component.
    */
   public static final int RANKING = 8;
   /**
    * Public static final int: detail column wizard component.
    */
   public static final int DETAIL = 9;
   /**
    * Public static final int: data wizard component.
    */
   public static final int DATASET = 10;
   /**
    * Public static final int: X-axis label wizard component.
    */
   public static final int X_LABEL = 11;
   /**
    * Public static final int: dataset label wizard component.
    */
   public static final int DATASET_LABEL = 12;
   /**
    * Public static final int: chart style wizard component.
    */
   public static final int CHART_STYLE = 13;

   /**
    * Create an AdhocWizardCom object.
    */
   public AdhocWizardCom(AdhocWizard parent) {
      this("", parent);
   }

   public AdhocWizardCom(String title, AdhocWizard parent) {
      if(title == null) {
	  throw new RuntimeException("Invalid title found: " + title);
      }
      if(parent == null) {
         throw new RuntimeException("Invalid parent found: " + parent);
      }

      this.title = title;
      this.type = USER_DEFINED;
      this.desc = "";
      // The paths start empty rather than null, so the equals checks in the path setters never see
      // a null current value.
      this.fbimgpath = "";
      this.compath = "";
      this.visible = true;
      this.parent = parent;

      // If the data space cannot be obtained, space stays null and every later file operation on
      // this component fails.
      try {
         this.space = DataSpace.getDataSpace();
      }
      catch(Exception e) {
	  SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Get the title of current wizard component.
    * @return the title string.
    */
   public String getTitle() {
      return title;
   }

   /**
    * Set current wizard component type. The type could be only one of
    * the wizard component type constants defined in this class.
    * @param type current wizard component type.
    */
   public void setType(int type) {
      // Only the fourteen constants USER_DEFINED through CHART_STYLE (0 to 13) are accepted; any
      // other value throws and leaves the current type unchanged.
      if(type != DATA_SOURCE && type != SUMMARY && type != COL_HEADER &&
        type != ROW_HEADER && type != FILTERING && type != TABLE_STYLE &&
	type != GROUP && type != RANKING && type != DETAIL && type != DATASET
        && type != X_LABEL && type != DATASET_LABEL && type != CHART_STYLE
        && type != USER_DEFINED)
      {
         throw new RuntimeException("Unsupported wizard component type " +
            "found: " + type);
      }

      this.type = type;
   }

   /**
    * Get the type of current wizard component.
    * @return the type of current wizard component.
    */
   public int getType() {
      return type;
   }

   /**
    * Get summary information of the specified ElementInfo. This method
    * will return null in the case that the ElementInfo doesn't have
    * sufficient configuration information. For the type of
    * AdhocWizardCom.USER_DEFINED, the result of getUserDefinedSummaryInfo
    * is returned.
    */
   public final String getSummaryInfo(ElementInfo info) {
      // Each branch sets name and summary only when the element has enough configuration.
      // format(name, summary) returns null if either is null or empty, including when no fields
      // are listed.
      String name = null;
      String summary = null;

      if(type == DATA_SOURCE) {
         name = catalog.getString("Data source");
         // Every binding-based branch assumes info is a GroupableInfo. TABLE_STYLE needs a
         // TableElementInfo and CHART_STYLE a ChartElementInfo, or the cast throws
         // ClassCastException.
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            summary = bdata.getSourceAttr().getDescription();
         }
      }
      else if(type == SUMMARY) {
         name = catalog.getString("Summary");
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            SummaryAttr ago = bdata.getSummaryAttr();
            StringBuffer buf = new StringBuffer();

            for(Enumeration e = ago.getAggregateFields();
                e.hasMoreElements();) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               AggregateField field = (AggregateField) e.nextElement();
               buf.append(format(field));
            }

            summary = buf.toString();
         }
      }
      else if(type == COL_HEADER) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         // Column headers exist only on crosstab bindings; for other bindings name stays null and
         // no summary is produced.
         if(bdata != null && (bdata.getSummaryAttr() instanceof CrosstabAttr))
         {
            name = catalog.getString("Column header");
            CrosstabAttr xtabo = (CrosstabAttr) bdata.getSummaryAttr();
            int count = xtabo.getColHeaderCount();
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < count; i++) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               Field field = xtabo.getColHeader(i);
               buf.append(format(field, xtabo.getHeaderOrder(field)));
            }

            summary = buf.toString();
         }
      }
      else if(type == ROW_HEADER) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null && (bdata.getSummaryAttr() instanceof CrosstabAttr))
         {
            name = catalog.getString("Row header");
            CrosstabAttr xtabo = (CrosstabAttr) bdata.getSummaryAttr();
            int count = xtabo.getRowHeaderCount();
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < count; i++) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               Field field = xtabo.getRowHeader(i);
               buf.append(format(field, xtabo.getHeaderOrder(field)));
            }

            summary = buf.toString();
         }
      }
      else if(type == FILTERING) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            ConditionList cond = bdata.getConditionAttr().getConditionList();

            // An empty condition list leaves name null, so no filtering line is shown.
            if(cond.getSize() > 0) {
               name = catalog.getString("Filtering");
               summary = format(cond);
            }
         }
      }
      else if(type == TABLE_STYLE) {
         TableStyle style = ((TableElementInfo) info).getStyle();

         if(style != null) {
            name = catalog.getString("Table style");
            summary = style.getName();
         }
      }
      else if(type == GROUP) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            SummaryAttr attr = bdata.getSummaryAttr();

            if(attr instanceof GroupAttr) {
               name = catalog.getString("Group");
               GroupAttr gattr = (GroupAttr) attr;
               Field[] fields = gattr.getGroups();
               StringBuffer buf = new StringBuffer();

               for(int i = 0; i < fields.length; i++) {
                  if(buf.length() > 0) {
                     buf.append(", ");
                  }

                  Field field = fields[i];
                  buf.append(format(field, gattr.getGroupOrder(field)));
               }

               summary = buf.toString();
            }
         }
      }
      else if(type == RANKING) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            SummaryAttr attr = bdata.getSummaryAttr();

            if(attr instanceof GroupAttr) {
               name = catalog.getString("Ranking");
               GroupAttr gattr = (GroupAttr) attr;
               StringBuffer buf = new StringBuffer();

               for(int i = 0; i < gattr.getGroupCount(); i++) {
                  Field group = gattr.getGroup(i);
                  TopNInfo tattr = gattr.getTopN(group);

                  // Groups without a ranking, or with a blank one, are skipped, so the list holds
                  // only ranked groups.
                  if(tattr == null || tattr.isBlank()) {
                     continue;
                  }

                  if(buf.length() > 0) {
                     buf.append(", ");
                  }

                  buf.append(format(group, tattr,
                     gattr.getAggregate(tattr.getTopNSummaryCol())));
               }

               summary = buf.toString();
            }
         }
      }
      else if(type == DETAIL) {
         name = catalog.getString("Detail columns");
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            ColumnSelectionAttr colsel = bdata.getColumnSelectionAttr();
            SummaryAttr sattr = bdata.getSummaryAttr();
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < colsel.getFieldCount(); i++) {
               Field field = colsel.getField(i);

               // Lists visible columns that the summary does not already use; contains returns
               // null for a field the summary lacks.
               if(field.isVisible() && sattr.contains(field) == null) {
                  if(buf.length() > 0) {
                     buf.append(", ");
                  }

                  buf.append(format(field));
               }
            }

            summary = buf.toString();
         }
      }
      else if(type == DATASET) {
         name = catalog.getString("Data");
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null) {
            Enumeration e = bdata.getSummaryAttr().getAggregateFields();
            StringBuffer buf = new StringBuffer();

            while(e.hasMoreElements()) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               AggregateField field = (AggregateField) e.nextElement();
               buf.append(format(field));
            }

            summary = buf.toString();
         }
      }
      else if(type == X_LABEL) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null && bdata.getSummaryAttr() instanceof CrosstabAttr) {
            name = catalog.getString("X label");
            CrosstabAttr xtabo = (CrosstabAttr) bdata.getSummaryAttr();
            // The X label is built from the crosstab's column headers, just as COL_HEADER is.
            int count = xtabo.getColHeaderCount();
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < count; i++) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               Field field = xtabo.getColHeader(i);
               buf.append(format(field, xtabo.getHeaderOrder(field)));
            }

            summary = buf.toString();
         }
      }
      else if(type == DATASET_LABEL) {
         BindingAttr bdata = ((GroupableInfo) info).getBindingAttr();

         if(bdata != null && bdata.getSummaryAttr() instanceof CrosstabAttr) {
            name = catalog.getString("Dataset");
            CrosstabAttr xtabo = (CrosstabAttr) bdata.getSummaryAttr();
            // The dataset label is built from the crosstab's row headers, just as ROW_HEADER is.
            int count = xtabo.getRowHeaderCount();
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < count; i++) {
               if(buf.length() > 0) {
                  buf.append(", ");
               }

               Field field = xtabo.getRowHeader(i);
               buf.append(format(field, xtabo.getHeaderOrder(field)));
            }

            summary = buf.toString();
         }
      }
      else if(type == CHART_STYLE) {
         name = catalog.getString("Chart Style");
         ChartElementInfo cinfo = (ChartElementInfo) info;
         int style = cinfo.getChartDescriptor().getChartStyle();
         summary = ChartConfig.getDisplayName(style);
      }
      else if(type == USER_DEFINED) {
         // A user-defined summary is returned as is, without the bold title wrapper.
         return getUserDefinedSummaryInfo(info);
      }
      else {
         throw new RuntimeException("Unsupported wizard component type " +
                                    "found: " + type);
      }

      // The result is HTML, for example "<b>Group:</b> Region <i>Ascending</i>".
      return format(name, summary);
   }

   /**
    * Get summary information of the specified ElementInfo, for USER_DEFINED
    * type. Developers may override this method to provide description of
    * a user defined wizard component. Since the summary information will
    * be embedded in the detail description html, you should consider to
    * use html <br> to separate lines. For example, you may return '<br>'
    * to replace '\n' in your description text.
    * @param info the ElementInfo object specified.
    * @return description string for this wizard component.
    */
   protected String getUserDefinedSummaryInfo(ElementInfo info) {
      return null;
   }

   /**
    * Format an aggregate field.
    */
   protected String format(Field field) {
      if(field instanceof AggregateField) {
         AggregateField afield = (AggregateField) field;
         String formula = afield.getFormula();

         if(formula != null) {
            // remove <user defined> for presentation purpose only.
            int idx1 = formula.indexOf("<");
            int idx2 = formula.indexOf(">");

            // Only the first <...> pair is removed, and only when '<' is not the first character.
            // For example, "Sum<x>" gives idx1 = 3 and idx2 = 5, leaving "Sum".
            if(idx1 > 0 && idx2 > idx1) {
               formula = formula.substring(0, idx1) + formula.substring(idx2 + 1);
            }

            String formulaview;
            int idx = formula.indexOf("(");
            Field secfield = afield.getSecondaryField();

            // When the formula carries its own parenthesised part, only the function name is
            // localized. With a secondary field, that part is replaced by the secondary field's
            // view. The aggregated column is then appended in a second pair of parentheses.
            if(idx > 0) {
               if(secfield != null) {
                  formulaview = catalog.getString(formula.substring(0, idx)) + "(" + secfield.toView() + ")";
               }
               else {
                  formulaview = catalog.getString(formula.substring(0, idx)) +
                     formula.substring(idx);
               }
            }
            else {
               formulaview = catalog.getString(formula);
            }

            return formulaview + "(" + field.toView() + ")";
         }

         return field.toView();
      }

      return field.toView();
   }

   /**
    * Format a field.
    */
   protected String format(Field field, OrderInfo ordering) {
      String dfield = format(field);
      String order = null;

      if(ordering == null) {
         return dfield;
      }

      if(ordering.isAsc()) {
         order = catalog.getString("Ascending");
      }
      else if(ordering.isDesc()) {
         order = catalog.getString("Descending");
      }
      else {
         order = catalog.getString("Original");
      }

      // The sort order is appended in italics. An ordering that is neither ascending nor
      // descending is shown as "Original".
      return dfield + " <i>" + order + "</i>";
   }

   /**
    * Format a ranking by clause.
    * @param field group by sorting field.
    * @param attr ranking sorting information.
    * @param targetCol the field used for ranking.
    */
   protected String format(Field field, TopNInfo attr, Field targetCol) {
      StringBuffer sb = new StringBuffer();

      if(attr.isTopNReverse()) {
         sb.append(catalog.getString("bottom"));
      }
      else {
         sb.append(catalog.getString("top"));
      }

      sb.append(" ");
      sb.append(attr.getTopN());
      sb.append(" of ");
      sb.append(format(field));

      sb.append(" using ");
      sb.append(format(targetCol));

      return sb.toString();
   }

   /**
    * Format a query condition.
    */
   protected String format(ConditionList cond) {
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < cond.getSize(); i++) {
         if(sb.length() > 0) {
            sb.append(" ");
         }

         // A ConditionList alternates condition items and junction operators, so even indexes are
         // conditions and odd ones are junctions. For example, a size of 3 reads as item 0, then
         // the junction at 1, then item 2.
         if(i % 2 == 0) {
            sb.append(cond.getConditionItem(i).toString(false));
         }
         else {
            sb.append(cond.getJunctionOperator(i).toString(false));
         }
      }

      return sb.toString();
   }

   /**
    * Format a summary information with the default format.
    */
   protected String format(String title, String value) {
      if(title == null || title.length() == 0) {
	 return null;
      }

      if(value == null || value.length() == 0) {
	 return null;
      }

      return "<b>" + title + ":</b> " + value;
   }

   /**
    * Set the description of current wizard component.
    * @param desc description of current wizard component.
    */
   public void setDescription(String desc) {
      if(desc == null) {
	 throw new RuntimeException("Invalid description found: " + desc);
      }

      this.desc = desc;
   }

   /**
    * Get the description of current wizard component.
    * @return the description string of current wizard component.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the path of feedback images.
    * @param fbimgpath path of feedback images.
    */
   private void setFeedbackImagePath(String fbimgpath) {
      if(fbimgpath == null) {
	 throw new RuntimeException("Invalid feedback image path found: " +
				    fbimgpath);
      }

      // The old private file is deleted only when the path actually changes. setFeedbackImage
      // writes the new file before calling this, so a re-upload under the same name must not
      // delete the file it just wrote.
      if(!this.fbimgpath.equals(fbimgpath)) {
	 tearDownFile(this.fbimgpath);
      }

      this.fbimgpath = fbimgpath;
   }

   /**
    * Set the feedback image stream of current wizard component.
    * @param stream feedback image stream of current wizard component.
    * @param name feedback image name of current wizard component.
    */
   public void setFeedbackImage(InputStream stream, String name)
      throws Exception
   {
      OutputStream output = space.getOutputStream(getDirectory(), name);
      Tool.fileCopy(stream, output);
      setFeedbackImagePath(space.getPath(getDirectory(), name));
   }

   /**
    * Get the feedback image path of current wizard component.
    * @return the feedback image path of current wizard component.
    */
   public String getFeedbackImagePath() {
      return fbimgpath;
   }

   /**
    * Set the path of feedback flash component.
    * @param compath path of feedback flash component.
    */
   private void setComPath(String compath) {
      if(compath == null) {
         throw new RuntimeException("Invalid flash component path found: " +
				    compath);
      }

      // Same rule as the feedback image: a re-upload under an unchanged name overwrites in place,
      // so the file must not be deleted here.
      if(!this.compath.equals(compath)) {
	 tearDownFile(this.compath);
      }

      this.compath = compath;
   }

   /**
    * Set the feedback flash component stream of current wizard component.
    * @param stream feedback flash stream of current wizard component.
    * @param name feedback flash name of current wizard component.
    */
   public void setCom(InputStream stream, String name) throws Exception {
      OutputStream output = space.getOutputStream(getDirectory(), name);
      Tool.fileCopy(stream, output);
      setComPath(space.getPath(getDirectory(), name));
   }

   /**
    * Get the feedback flash component path of current flash component.
    * @return the feedback flash component path of current wizard component.
    */
   public String getComPath() {
      return compath;
   }

   /**
    * Set the visibility of current wizard component.
    * @param visible true to make visible, false otherwise.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Test whether current wizard component is visible.
    * @return true to make visible, false otherwise.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Get current wizard component directory.
    * @return current wizard component directory.
    */
   public String getDirectory() {
      if(parent == null) {
         throw new RuntimeException("Invalid parent found: " + parent);
      }

      // The directory is derived from the title with spaces replaced by underscores. For example,
      // "Row Header" maps to folder "Row_Header", so titles differing only in space versus
      // underscore share a folder.
      String folder = title.replace(' ', '_');
      return space.getPath(parent.getDirectory(), folder);
   }

   /**
    * Tear down current AdhocWizardCom.
    */
   public void tearDown() {
      // delete the feedback image path.
      tearDownFile(fbimgpath);
      // delete the feedback flash path.
      tearDownFile(compath);
      // delete current Wizard Component directory.
      tearDownFile(getDirectory());
   }

   /**
    * Get parent of AdhocWizardCom.
    *@return parent.
    */
   public AdhocWizard getParent() {
      return parent;
   }

   /**
    * Copy this configuration from the specified wizard component.
    */
   public void copyFrom(AdhocWizardCom com) throws Exception {
      if(com == null) {
	 throw new Exception("Invalid wizard component copied from found: " +
			     com);
      }

      // Title and parent are not copied, so this component keeps its own directory, equality and
      // hash code.
      this.type = com.type;
      this.desc = com.desc;
      this.visible = com.visible;

      //copy the feedback image file here.
      if(com.isPrivateFile(com.fbimgpath)) {
	 String name = SUtil.getFileName(com.fbimgpath);
	 InputStream input = null;

	 try {
            input = SUtil.getInputStream(com.fbimgpath);
            setFeedbackImage(input, name);
	 }
	 finally {
            // Runs even when opening or copying the file throws, so the stream is handed back to
            // the data space on every path.
            space.releaseInputStream(input);
	 }
      }
      else {
	 this.fbimgpath = com.fbimgpath;
      }

      //copy the feedback flash file here.
      if(com.isPrivateFile(com.compath)) {
	 String name = SUtil.getFileName(com.compath);
	 InputStream input = null;

	 try {
            input = SUtil.getInputStream(com.compath);
            setCom(input, name);
	 }
	 finally {
	    space.releaseInputStream(input);
	 }
      }
      else {
	 this.compath = com.compath;
      }
   }

   /**
    * Whether the specified file is a private file of this wizard component.
    */
   private boolean isPrivateFile(String path) {
      if(path == null) {
	 return false;
      }

      // A path is private when it lies under this component's directory. The test depends on the
      // current title, since the directory is derived from it.
      return path.startsWith(getDirectory());
   }

   /**
    * Tear down a file.
    */
   private void tearDownFile(String path) {
      // Only files under this component's directory are deleted; shared or external paths are left
      // alone.
      if(isPrivateFile(path)) {
	 space.delete(null, path);
      }
   }

   /**
    * Write the configuration information of current wizard component.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<adhocWizardCom type=\"" + type + "\">");
      writeCDATA(writer, "title", title);
      writeCDATA(writer, "description", desc);
      writeCDATA(writer, "feedbackImagePath", fbimgpath);
      writeCDATA(writer, "comPath", compath);
      writeCDATA(writer, "visible", visible + "");
      writer.println("</adhocWizardCom>");
   }

   private void writeCDATA(PrintWriter writer, String tag, String value) {
      writer.println("<" + tag + ">");
      // Values are written inside CDATA, so HTML in a description is stored without escaping.
      writer.println("<![CDATA[" +
         String.valueOf(value).replace("]]>", "]]]]><![CDATA[>") + "]]>");
      writer.println("</" + tag + ">");
   }

   /**
    * Parse an XML element and set the properties of current wizard component.
    */
   public void parseXML(Element elem) throws Exception {
      String typestr = Tool.getAttribute(elem, "type");
      // The type is read without the check setType applies. A missing or non-numeric attribute
      // makes Integer.parseInt throw NumberFormatException.
      type = Integer.parseInt(typestr);
      title = Tool.getValue(Tool.getChildNodeByTagName(elem, "title"));
      desc = Tool.getValue(Tool.getChildNodeByTagName(elem, "description"));
      fbimgpath = Tool.getValue(Tool.getChildNodeByTagName(elem,
							   "feedbackImagePath"));
      compath = Tool.getValue(Tool.getChildNodeByTagName(elem,
							 "comPath"));
      String visstr = Tool.getValue(Tool.getChildNodeByTagName(elem,
							       "visible"));
      // Any value other than exactly "true" yields false.
      visible = "true".equals(visstr) ? true : false;
   }

   /**
    * Get the hashcode of current object.
    */
   public int hashCode() {
      // Hash code and equality both use only the title, which the constructors never allow to be
      // null.
      return title.hashCode();
   }

   /**
    * Test whether two AdhocWizardCom objects have the same title.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof AdhocWizardCom)) {
	 return false;
      }

      AdhocWizardCom wcom = (AdhocWizardCom) obj;

      return Tool.equals(title, wcom.title);
   }

   /**
    * Clone current object.
    */
   public Object clone() {
      AdhocWizardCom nwizardcom = null;

      try {
	 // The copy is shallow: it shares parent, space and the same file paths. tearDown on either
	 // one deletes files the other still refers to.
	 nwizardcom = (AdhocWizardCom) super.clone();
      }
      catch(Exception e) {
	 // Cannot occur while the class implements Cloneable; null is returned only if it does.
	 SreeLog.print(e, SreeLog.ERROR);
      }

      return nwizardcom;
   }

   /**
    * Get a string description.
    */
   public String toString() {
      return "AdhocWizardCom: [" + title + "]";
   }

   private Catalog catalog = Catalog.getCatalog();
   private String title;
   private int type;
   private String desc;
   private String fbimgpath;
   private String compath;
   private boolean visible;
   private AdhocWizard parent;
   private DataSpace space;
}
