package fendato.report.internal.info;

import fendato.report.ColumnMatching;
import fendato.report.FreehandLayout;
import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.internal.StyleTreeModel;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.table.TableDataAttr;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;
import fendato.report.internal.table.TableHyperlinkAttr;
import fendato.report.style.TableStyle;
import fendato.report.style.XTableStyle;
import fendato.util.Tool;

import java.awt.Insets;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * a class which contains attributes for TableElement,CrossTabElement.
 */
public class TableElementInfo extends ElementInfo
   implements TableGroupableInfo
{
   /**
    * return the autosize format of this pile element.
    */
   public int getLayout() {
      return autosize;
   }

   /**
    * set the automatically size format of this pile element.
    */
   public void setLayout(int autosize) {
      this.autosize = autosize;
   }

   /**
    * return the padding of this element.
    */
   public Insets getPadding() {
      return padding;
   }

   /**
    * set the padding of this element.
    */
   public void setPadding(Insets padding) {
      this.padding = padding;
   }

   /**
    * set if this pile element have to be considered the orphan controlled flag.
    */
   public void setOrphanControl(boolean orphan) {
      this.orphan = orphan;
   }

   /**
    * return if this pile element contain the orphan controlled flag.
    */
   public boolean isOrphanControl() {
      return orphan;
   }

   /**
    * Check whether keep whole span on a page.
    * @return <code>true</code> if whole span must be on one page,
    * <code>false</code> otherwise. Default is <code>false</code>.
    */
   public boolean isKeepSpanTogether() {
      return keepSpan;
   }

   /**
    * Set whether keep whole span on a page.
    * @param ktp <code>true</code> if whole span must be on one page,
    * <code>false</code> otherwise. Default is <code>false</code>.
    */
   public void setKeepSpanTogether(boolean ktp) {
      this.keepSpan = ktp;
   }

   /**
    * Check whether keep whole group on a page.
    * @return <code>true</code> if whole group must be on one page,
    * <code>false</code> otherwise. Default is <code>false</code>.
    */
   public boolean isKeepGroupTogether() {
      return keepGroup;
   }

   /**
    * Set whether keep whole group on a page.
    * @param ktp <code>true</code> if whole group must be on one page,
    * <code>false</code> otherwise. Default is <code>false</code>.
    */
   public void setKeepGroupTogether(boolean ktp) {
      this.keepGroup = ktp;
   }

   /**
    * Get the information associated with column matching on multiple tables.
    */
   public ColumnMatching getColumnMatching() {
      return colMatching;
   }

   /**
    * Set the information associated with column matching on multiple tables.
    */
   public void setColumnMatching(ColumnMatching colMatching) {
      this.colMatching = colMatching;
   }

   /**
    * Get the freehand layout information.
    */
   public FreehandLayout getFreehandLayout() {
      return freeLayout;
   }

   /**
    * Set the freehand layout information.
    */
   public void setFreehandLayout(FreehandLayout freeLayout) {
      this.freeLayout = freeLayout;
   }

   /**
    * Set the binding attribute of this element.
    */
   public void setBindingAttr(BindingAttr tableAttr) {
      this.filters = tableAttr;
   }

   /**
    * Get the binding attribute of this element.
    */
   public BindingAttr getBindingAttr() {
      return this.filters;
   }

   /**
    * Get table data attr.
    */
   public TableDataAttr getDataAttr() {
      return dataAttr;
   }

   /**
    * Set table data attr.
    */
   public void setDataAttr(TableDataAttr dataAttr) {
      // Rejected because the format, highlight and hyperlink accessors below dereference dataAttr
      // without a null check.
      if(dataAttr == null) {
         throw new RuntimeException("TableDataAttr should not be null");
      }
      
      this.dataAttr = dataAttr;
   }

   /**
    * Get model format attr.
    */
   public TableFormatAttr getFormatAttr() {
      // Relies on dataAttr being non-null. The field initializer and setDataAttr keep it that way.
      return dataAttr.getFormatAttr();
   }

   /**
    * Set model format attr.
    */
   public void setFormatAttr(TableFormatAttr formatAttr) {
      dataAttr.setFormatAttr(formatAttr);
   }

   /**
    * Get model highlight attr.
    */
   public TableHighlightAttr getHighlightAttr() {
      return dataAttr.getHighlightAttr();
   }

   /**
    * Set model highlight attr.
    */
   public void setHighlightAttr(TableHighlightAttr highlightAttr) {
      dataAttr.setHighlightAttr(highlightAttr);
   }

   /**
    * Set highlight fields the fields in the table.
    */
   public void setHLFields(TableDataPath path, Field[] fields) {
      // Keys are table data paths. Hashtable throws NullPointerException for a null path or a null
      // field array.
      fldmap.put(path, fields);
   }

   /**
    * Get the table data paths that have highlight fields.
    */
   public Enumeration getHLTableDataPaths() {
      return fldmap.keys();
   }

   /**
    * Get highlight fields in the table.
    */
   public Field[] getHLFields(TableDataPath path) {
      Field[] flds = (Field[]) fldmap.get(path);

      // Never returns null. A path with no entry gets a new empty array on each call.
      return flds == null ? new Field[0] : flds;
   }

   public void clearHLFields() {
      fldmap.clear();
   }

   /**
    * Set all the table data paths that this table element has.
    */
   public void setAllTableDataPaths(TableDataPath[] paths) {
      this.paths = paths;
   }

   /**
    * Get all the table data paths that this table element has.
    */
   public TableDataPath[] getAllTableDataPaths() {
      return this.paths;
   }
   
   /**
    * Get hyperlink attr.
    */
   public TableHyperlinkAttr getHyperlinkAttr() {
      return dataAttr.getHyperlinkAttr();
   }

   /**
    * Set hyperlink attr.
    */
   public void setHyperlinkAttr(TableHyperlinkAttr hyperlinkAttr) {
      dataAttr.setHyperlinkAttr(hyperlinkAttr);
   }
   
   /**
    * set the data view attribute of this table element.
    */
   public void setDataViewAttr(DataViewAttr attr) {
      this.dataViewAttr = attr;
   }

   /**
    * get the data view attribute of this table element.
    */
   public DataViewAttr getDataViewAttr() {
      return this.dataViewAttr;
   }

   /**
    * return if adhoc is enabled.
    */
   public boolean isAdhocEnabled() {
      return adhoc;
   }

   /**
    * set if the ad hoc analysis is enabled.
    */
   public void setAdhocEnabled(boolean adhoc) {
      this.adhoc = adhoc;
   }
   
   /**
    * set the table fill page property.
    */
   public void setFillPage(boolean fillPage) {
      this.fillPage = fillPage;
   }
   
   /**
    * get table fill page property.
    */
   public boolean isFillPage() {
      return fillPage;
   }
   
   /**
    * set whether the table width is embedded.
    */
   public void setEmbedWidth(boolean fixWidth) {
      this.fixWidth = fixWidth;
   }
   
   /**
    * check whether the table width is embedded.
    */
   public boolean isEmbedWidth() {
      return fixWidth;
   }
  
   /**
    * set the table style.
    */     
   public void setStyle(TableStyle style) {
      this.style = style;
   }
   
   /**
    * get the table style.
    */     
   public TableStyle getStyle(){
      return style;
   }
   
   public boolean isSourceBlank() {
      SourceAttr sourceAttr = getSourceAttr();
      // Counts as blank when there is no binding or no source attribute, not only when the source
      // reports itself blank.
      return sourceAttr == null || sourceAttr.isBlank();
   }
   
   /**
    * Get the source attributes.
    */
   public SourceAttr getSourceAttr() {
      // Null when no binding attribute has been set.
      return filters == null ? null : filters.getSourceAttr();
   }

   /**
    * Get summary attributes.
    * @return summary attributes, null if none.
    */
   public SummaryAttr getSummaryAttr() {
      return filters == null ? null : filters.getSummaryAttr();
   }

   /**
    * Check if the table data should be embedded in the report or template.
    * @return <code>true</code> if the table data should be embedded,
    * <code>false</code> otherwise.
    */
   public boolean isEmbedded() {
      return embed;
   }

   /**
    * Set whether to embed the table data in the report or template.
    */
   public void setEmbedded(boolean embed) {
      this.embed = embed;
   }
   
   public int getMultiColumn() {
      return multiColumn;
   }
   
   public void setMultiColumn(int newMultiColumn) {
      this.multiColumn = newMultiColumn;
   }
   
   /**
    * Clone this element info.
    */
   public Object clone() {
      try {
         // After super.clone, style, binding, data view, table data, freehand layout, padding and
         // the highlight field map are copied below. The data paths and column matching are not
         // copied by this method.
         TableElementInfo info = (TableElementInfo) super.clone();
         info.fldmap = (Hashtable) fldmap.clone();
         info.padding = padding == null ? null : (Insets) padding.clone();

         if(style != null) {
            info.setStyle((TableStyle) style.clone());
         }

         if(this.filters != null) {
            info.setBindingAttr((BindingAttr) this.filters.clone());
         }

         if(this.dataViewAttr != null) {
            info.setDataViewAttr((DataViewAttr) this.dataViewAttr.clone());
         }
         
         if(this.dataAttr != null) {
            info.setDataAttr((TableDataAttr) this.dataAttr.clone());
         }

         if(freeLayout != null) {
            info.setFreehandLayout((FreehandLayout) freeLayout.clone());
         }

         return info;
      }
      catch(Exception ex) {
         // Any failure is logged and the method returns null, so callers must handle a null clone.
         ReportLog.print(ex, ReportLog.ERROR);
      }
      
      return null;
   }

   /**
    * Get the xml tag name.
    * @return the tag name of this table element.
    */
   public String getTagName() {
      return "tableElementInfo";
   }
   
   /**
    * Write element attributes.
    * @param writer the target writer.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      writer.write(" embed =\"" + isEmbedded() + "\"");
      writer.write(" embedWidth =\"" + isEmbedWidth() + "\"");
      writer.write(" adhoc =\"" + isAdhocEnabled() + "\"");
      writer.write(" autosize =\"" + getLayout() + "\"");
      writer.write(" orphan =\"" + isOrphanControl() + "\"");
      writer.write(" multiColumn =\"" + getMultiColumn() + "\"");
      writer.write(" fillPage =\"" + isFillPage() + "\"");
      writer.write(" keepSpan =\"" + isKeepSpanTogether() + "\"");
      writer.write(" keepGroup =\"" + isKeepGroupTogether() + "\"");

      if(getStyle() != null) {
         // An XTableStyle is written by its name and any other style by its class name.
         // parseAttributes resolves the value as a user style or style name first, then as a class
         // name.
         if(getStyle() instanceof XTableStyle) {
            writer.write(" style =\"" + Tool.escape(getStyle().getName()) + "\"");
         }
         else {
            writer.write(" style =\"" + getStyle().getClass().getName() + "\"");
         }

         // These flags are read back by readStyle. The presence of RowBorderC tells it the flags
         // were written at all.
         writer.println(" RowBorderC=\"" + style.isApplyRowBorderColor() + 
                        "\" ColBorderC=\"" + style.isApplyColBorderColor() + 
                        "\" RowBorder=\"" + style.isApplyRowBorder() + 
                        "\" ColBorder=\"" + style.isApplyColBorder() + 
                        "\" Insets=\"" + style.isApplyInsets() + 
                        "\" Alignment=\"" + style.isApplyAlignment() + 
                        "\" Font=\"" + style.isApplyFont() + 
                        "\" LineWrap=\"" + style.isApplyLineWrap() + 
                        "\" Foreground=\"" + style.isApplyForeground() + 
                        "\" Background=\"" + style.isApplyBackground() +
                        "\" FirstRow=\"" + style.isFormatFirstRow() + 
                        "\" FirstCol=\"" + style.isFormatFirstCol() +
                        "\" LastRow=\"" + style.isFormatLastRow() + 
                        "\" LastCol=\"" + style.isFormatLastCol() + "\"");
      }
      else {
         // An empty style value makes parseAttributes store a null style.
         writer.write(" style =\"\"");
      }

      // All four padding sides are written together, because parseAttributes applies padding only
      // when all four are present.
      if(getPadding() != null) {
         writer.write(" paddingB =\"" + padding.bottom + "\"");
         writer.write(" paddingL =\"" + padding.left   + "\"");
         writer.write(" paddingR =\"" + padding.right  + "\"");
         writer.write(" paddingT =\"" + padding.top    + "\"");
      }
   }

   /**
    * Write element contents.
    * @param writer the target writer.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      // This lists the style names known to StyleTreeModel, not just this table's style.
      // parseContents does not read this block back.
      writer.write("<userStyles>");

      Vector userStyles = StyleTreeModel.getUserStyles();

      for(int i = 0; i < userStyles.size(); i++) {
         TableStyle style = (TableStyle) userStyles.elementAt(i);

         writer.write("<style name =\"" + Tool.escape(style.getName()) + "\"/>");
      }

      writer.write("</userStyles>");

      // Each child is written only when present. parseContents locates each one by its tag name,
      // so order does not matter for reading.
      if(filters != null) {
         filters.writeXML(writer);
      }

      if(dataViewAttr != null) {
         dataViewAttr.writeXML(writer);
      }

      if(dataAttr != null) {
         dataAttr.writeXML(writer);
      }

      if(freeLayout != null) {
         freeLayout.writeXML(writer);
      }

      if(colMatching != null) {
         colMatching.writeXML(writer);
      }
   }

   /**
    * Parse xml attributes.
    * @param elem the specified xml element.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      String val = null;

      // A null element leaves every property unchanged.
      if(elem != null) {
         if((val = Tool.getAttribute(elem, "embed")) != null) {
            // Any value other than exactly "true" gives false.
            setEmbedded(val.equals("true"));
         }

         if((val = Tool.getAttribute(elem, "embedWidth")) != null) {
            setEmbedWidth(val.equals("true"));
         }

         if((val = Tool.getAttribute(elem, "adhoc")) != null) {
            setAdhocEnabled(val.equals("true"));
         }

         val = Tool.getAttribute(elem, "autosize");

         if(val != null) {
            // A non-numeric autosize throws NumberFormatException and stops parsing the remaining
            // attributes.
            setLayout(Integer.parseInt(val));
         }

         if((val = Tool.getAttribute(elem, "orphan")) != null) {
            setOrphanControl(val.equals("true"));
         }

         // A missing or empty style attribute clears the style rather than keeping the current
         // one.
         if((val = Tool.getAttribute(elem, "style")) != null && !val.equals("")) {
            TableStyle style = null;
            Vector userStyles = StyleTreeModel.getUserStyles();

            // The loop does not stop at the first match, so a later matching entry replaces an
            // earlier one.
            for(int i = 0; i < userStyles.size(); i++) {
               if(val.equals(userStyles.elementAt(i))) {
                  style = StyleTreeModel.get((String)userStyles.elementAt(i));
                  setStyle(style);
               }
            }

            // Falls back to a direct name lookup when the value is not in the user style list.
            if(style == null) {
               style = StyleTreeModel.get(val);
            }

            if(style == null) {
               try {
                  // The class is loaded without initialization, so its static initializers run
                  // only if it turns out to be a TableStyle and is instantiated.
                  Class cls = Class.forName(val, false,
                     TableElementInfo.class.getClassLoader());

                  // Only TableStyle subclasses are instantiated. Any lookup or construction
                  // failure is logged and leaves style null.
                  if(TableStyle.class.isAssignableFrom(cls)) {
                     style = (TableStyle) cls.newInstance();
                  }
               }
               catch(Exception e) {
                  ReportLog.print(e, ReportLog.DEBUG);
               }
            }

            // Flags are applied only to a resolved style. An unresolved name ends with a null
            // style.
            if(style != null) {
               readStyle(style, elem);
            }

            setStyle(style);
         }
         else {
            setStyle(null);
         }

         if((val = Tool.getAttribute(elem, "multiColumn")) != null) {
            setMultiColumn(Integer.parseInt(val));
         }

         if((val = Tool.getAttribute(elem, "fillPage")) != null) {
            setFillPage("true".equals(val));
         }
         
         if((val = Tool.getAttribute(elem, "keepSpan")) != null) {
            setKeepSpanTogether("true".equals(val));
         }

         if((val = Tool.getAttribute(elem, "keepGroup")) != null) {
            setKeepGroupTogether("true".equals(val));
         }

         String b, l, r, t;
         b = Tool.getAttribute(elem, "paddingB");
         l = Tool.getAttribute(elem, "paddingL");
         r = Tool.getAttribute(elem, "paddingR");
         t = Tool.getAttribute(elem, "paddingT");

         // Padding changes only when all four sides are present. Otherwise the current padding
         // stays.
         if(b != null && l != null && r != null && t != null) {
            if(padding == null) {
               // The Insets constructor takes top, left, bottom, right, which differs from the b,
               // l, r, t order read above.
               padding = new Insets(Integer.parseInt(t), Integer.parseInt(l),
                                    Integer.parseInt(b), Integer.parseInt(r));
            }
            else {
               // Updates the existing Insets in place, so any holder of the object passed to
               // setPadding sees the new values.
               padding.bottom = Integer.parseInt(b);
               padding.left   = Integer.parseInt(l);
               padding.right  = Integer.parseInt(r);
               padding.top    = Integer.parseInt(t);
            }
         }
      }
   }

   /**
    * Parse xml contents.
    * @param elem the specified xml element.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      // For each child below, an existing object is reused and parsed into. A missing child leaves
      // that field as it was.
      Element node = Tool.getChildNodeByTagName(elem, "bindingAttr");

      if(node != null) {
         if(filters == null) {
            filters = new BindingAttr();
         }

         filters.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "dataViewAttr");

      if(node != null) {
         if(dataViewAttr == null) {
            dataViewAttr = new DataViewAttr();
         }
         
         dataViewAttr.parseXML(node);
      }
      
      node = Tool.getChildNodeByTagName(elem, "tableDataAttr");

      if(node != null) {
         if(dataAttr == null) {
            dataAttr = new TableDataAttr();
         }
         dataAttr.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "freehandLayout");

      if(node != null) {
         if(freeLayout == null) {
            freeLayout = new FreehandLayout();
         }

         freeLayout.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "columnMatching");

      if(node != null) {
         if(colMatching == null) {
            colMatching = new ColumnMatching();
         }

         colMatching.parseXML(node);
      }
   }

   private void readStyle(TableStyle style, Element elem) {
      // No RowBorderC means the flags were not written, so the style takes its defaults instead of
      // fourteen false values.
      if(Tool.getAttribute(elem, "RowBorderC") == null) {
         style.applyDefaultStyle();
      }
      else {
         // Boolean.valueOf gives false for a missing attribute or any value not equal to "true"
         // ignoring case.
         style.setApplyRowBorderColor(Boolean.valueOf(Tool.getAttribute(elem, "RowBorderC")));
         style.setApplyColBorderColor(Boolean.valueOf(Tool.getAttribute(elem, "ColBorderC")));
         style.setApplyRowBorder(Boolean.valueOf(Tool.getAttribute(elem, "RowBorder")));
         style.setApplyColBorder(Boolean.valueOf(Tool.getAttribute(elem, "ColBorder")));
         style.setApplyInsets(Boolean.valueOf(Tool.getAttribute(elem, "Insets")));
         style.setApplyAlignment(Boolean.valueOf(Tool.getAttribute(elem, "Alignment")));
         style.setApplyFont(Boolean.valueOf(Tool.getAttribute(elem, "Font")));
         style.setApplyLineWrap(Boolean.valueOf(Tool.getAttribute(elem, "LineWrap")));
         style.setApplyForeground(Boolean.valueOf(Tool.getAttribute(elem, "Foreground")));
         style.setApplyBackground(Boolean.valueOf(Tool.getAttribute(elem, "Background")));
         style.setFormatFirstRow(Boolean.valueOf(Tool.getAttribute(elem, "FirstRow")));
         style.setFormatFirstCol(Boolean.valueOf(Tool.getAttribute(elem, "FirstCol")));
         style.setFormatLastRow(Boolean.valueOf(Tool.getAttribute(elem, "LastRow")));
         style.setFormatLastCol(Boolean.valueOf(Tool.getAttribute(elem, "LastCol")));
      }
   }

   private TableStyle style;
   private BindingAttr filters = null;
   private DataViewAttr dataViewAttr = null;
   /**
    * Starts non-null so that the format, highlight and hyperlink delegates work before any data
    * attr is set.
    */
   private TableDataAttr dataAttr = new TableDataAttr();
   private TableDataPath[] paths = null;
   private Hashtable fldmap = new Hashtable();
   /**
    * Data embedding and ad hoc analysis default to enabled.
    */
   private boolean embed = true;
   private boolean adhoc = true;
   private boolean fixWidth = false;
   private int autosize;
   private Insets padding;
   private boolean orphan;
   private boolean fillPage;
   private boolean keepSpan = false;
   private boolean keepGroup = false;
   private ColumnMatching colMatching = null;
   private FreehandLayout freeLayout = null;
   private int multiColumn = 0;
}
