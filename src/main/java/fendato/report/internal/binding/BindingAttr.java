package fendato.report.internal.binding;

import fendato.report.ChartElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.uql.VariableTable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The binding attribute joins the steps that make an element's table from
 * its data: the source, the conditions and formula fields (the base), the
 * grouping or crosstab with the binding option (the summary), the column
 * selection (the visible columns), and the conditions, details and sorting
 * after the summary (the post binding).
 */
public class BindingAttr implements XMLSerializable, Cloneable, Serializable {
   /**
    * Requester bit: the base filters, formula fields and conditions.
    */
   public static final int BASE = 1;
   /**
    * Requester bit: the grouping or crosstab.
    */
   public static final int SUMMARY = 2;
   /**
    * Requester bit: the details, sorting and columns after the summary (the
    * viewer's conditions go with the base filters).
    */
   public static final int POST = 4;

   /**
    * Create a binding without grouping.
    */
   public BindingAttr() {
      this(null);
   }

   /**
    * Create the binding of a kind of element: a table groups, a section
    * groups into bands, a chart crosses its data.
    * @param elemType the element class (an interface or element
    * definition), null for an element without grouping.
    */
   public BindingAttr(Class elemType) {
      if(elemType == null) {
         return;
      }

      if(ChartElement.class.isAssignableFrom(elemType)) {
         summary = new CrosstabAttr();
         option = new ChartOption();
      }
      else if(SectionElement.class.isAssignableFrom(elemType)) {
         summary = new GroupAttr();
         option = new SectionOption();
      }
      else {
         summary = new GroupAttr();
         option = new TableOption();
      }

      type = 3;
   }

   /**
    * Get the binding type: 1 for an element that lists values, 3 for an
    * element that groups its data.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the binding type.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the source.
    */
   public SourceAttr getSourceAttr() {
      return source;
   }

   /**
    * Set the source.
    */
   public void setSourceAttr(SourceAttr source) {
      this.source = source;
   }

   /**
    * Get the conditions.
    */
   public ConditionAttr getConditionAttr() {
      return conditions;
   }

   /**
    * Set the conditions.
    */
   public void setConditionAttr(ConditionAttr conditions) {
      this.conditions = conditions;
   }

   /**
    * Get the column selection.
    */
   public ColumnSelectionAttr getColumnSelectionAttr() {
      return columns;
   }

   /**
    * Set the column selection.
    */
   public void setColumnSelectionAttr(ColumnSelectionAttr columns) {
      this.columns = columns;
   }

   /**
    * Get the grouping or crosstab, null if none.
    */
   public SummaryAttr getSummaryAttr() {
      return summary;
   }

   /**
    * Set the grouping or crosstab.
    */
   public void setSummaryAttr(SummaryAttr summary) {
      this.summary = summary;
   }

   /**
    * Get the binding option of the summary.
    */
   public BindingOption getBindingOption() {
      return option;
   }

   /**
    * Set the binding option of the summary.
    */
   public void setBindingOption(BindingOption option) {
      this.option = option;
   }

   /**
    * Get the steps after the summary.
    */
   public PostBindingAttr getPostBindingAttr() {
      return post;
   }

   /**
    * Set the steps after the summary.
    */
   public void setPostBindingAttr(PostBindingAttr post) {
      this.post = post;
   }

   /**
    * Get the binding changed at runtime (ad hoc), null if none.
    */
   public BindingAttr getRuntimeBindingAttr() {
      return runtime;
   }

   /**
    * Set the binding changed at runtime (ad hoc).
    */
   public void setRuntimeBindingAttr(BindingAttr runtime) {
      this.runtime = runtime;
   }

   /**
    * Check if the binding is being changed ad hoc.
    */
   public boolean isAdhocMode() {
      return adhoc;
   }

   /**
    * Set whether the binding is being changed ad hoc.
    */
   public void setAdhocMode(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * Check if the binding has no source.
    */
   public boolean isBlank() {
      return source == null || source.isBlank();
   }

   /**
    * Create the filters of the binding over a table.
    * @param table the table of the source.
    * @param sheet the report.
    * @param requester the steps to apply: BASE, SUMMARY, POST or-ed.
    */
   public TableLens createFilter(TableLens table, ReportSheet sheet,
                                 int requester)
   {
      if(table == null) {
         return null;
      }

      if((requester & BASE) != 0 && columns != null) {
         table = columns.createFormulaFilter(table, sheet);
      }

      // the viewer's filter keeps the rows it matches before they are summarized
      if((requester & BASE) != 0 && post != null && !post.getConditionAttr().isBlank()) {
         table = post.getConditionAttr().createFilter(table, sheet);
      }

      for(Enumeration steps = getAttrs(true); steps.hasMoreElements();) {
         DataAttr attr = (DataAttr) steps.nextElement();

         if(attr instanceof ConditionAttr) {
            if((requester & BASE) != 0 && !((ConditionAttr) attr).isBlank()) {
               table = attr.createFilter(table, sheet);
            }
         }
         else if((requester & SUMMARY) == 0) {
            continue;
         }
         else if(attr instanceof SummaryAttr) {
            if(!((SummaryAttr) attr).isBlank()) {
               table = createSummaryFilter((SummaryAttr) attr, table, sheet);
            }
         }
         else {
            table = attr.createFilter(table, sheet);
         }
      }

      // a table asks for the summary and what follows it (2), a chart for all (7)
      if((requester & (SUMMARY | POST)) != 0 && post != null) {
         if(table instanceof GroupedTable) {
            table = post.getDetailAttr().createFilter(table, sheet);
         }

         table = post.getSortingAttr().createSortFilter(table, sheet);
         ColumnSelectionAttr shown = post.getColumnSelectionAttr();

         // the columns chosen in the viewer, in their order, the hidden ones left out
         if(shown.getFieldCount() > 0) {
            table = shown.createFilter(shown.createIndexFilter(table, sheet), sheet);
         }
      }

      return table;
   }

   /**
    * Get the steps applied before the post binding, in order: the
    * conditions, then the grouping or crosstab.
    * @param executing true when the steps are got to run them.
    */
   protected Enumeration getAttrs(boolean executing) {
      Vector steps = new Vector();

      if(conditions != null) {
         steps.addElement(conditions);
      }

      if(summary != null) {
         steps.addElement(summary);
      }

      return steps.elements();
   }

   /**
    * Create the grouping or crosstab filter as the binding option says.
    */
   private TableLens createSummaryFilter(SummaryAttr summary, TableLens table,
                                         ReportSheet sheet) {
      if(summary instanceof GroupAttr) {
         GroupAttr group = (GroupAttr) summary;

         if(option instanceof TableOption) {
            return group.createFilter(table, sheet, (TableOption) option);
         }

         if(option instanceof SectionOption) {
            return group.createFilter(table, sheet, (SectionOption) option);
         }
      }
      else if(summary instanceof CrosstabAttr) {
         CrosstabAttr cross = (CrosstabAttr) summary;

         if(option instanceof ChartOption) {
            return cross.createFilter(table, sheet, (ChartOption) option);
         }

         return cross.createFilter(table, sheet, option instanceof CrosstabOption ?
                                   (CrosstabOption) option : new CrosstabOption());
      }

      return summary.createFilter(table, sheet);
   }

   /**
    * Get the variables (parameters) of the conditions and the summary.
    */
   public Enumeration getAllVariables() {
      Vector vars = new Vector();
      DataAttr[] attrs = {conditions, summary, post == null ? null : post.getConditionAttr()};

      for(int i = 0; i < attrs.length; i++) {
         if(attrs[i] != null) {
            for(Enumeration e = attrs[i].getAllVariables(); e.hasMoreElements();) {
               vars.addElement(e.nextElement());
            }
         }
      }

      return vars.elements();
   }

   /**
    * Give the variables of the conditions and the summary their values.
    */
   public void replaceVariables(VariableTable vars) {
      if(conditions != null) {
         conditions.replaceVariables(vars);
      }

      if(summary != null) {
         summary.replaceVariables(vars);
      }

      if(post != null) {
         post.getConditionAttr().replaceVariables(vars);
      }
   }

   /**
    * Write the binding as a bindingAttr element.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<bindingAttr class=\"" + DataAttr.getClassName(getClass()) +
                     "\" type=\"" + type + "\">");
      writeContents(writer);
      writer.println("</bindingAttr>");
   }

   /**
    * Write the steps of the binding.
    */
   protected void writeContents(PrintWriter writer) {
      if(source != null) {
         source.writeXML(writer);
      }

      if(conditions != null) {
         conditions.writeXML(writer);
      }

      if(columns != null) {
         columns.writeXML(writer);
      }

      if(summary != null) {
         summary.writeXML(writer);
      }

      if(option != null) {
         option.writeXML(writer);
      }

      if(post != null) {
         writer.println("<postBinding>");
         post.getConditionAttr().writeXML(writer);
         post.getDetailAttr().writeXML(writer);
         writer.println("<sorting>");
         post.getSortingAttr().writeXML(writer);
         writer.println("</sorting>");
         writer.println("<columns>");
         post.getColumnSelectionAttr().writeXML(writer);
         writer.println("</columns>");
         writer.println("</postBinding>");
      }
   }

   /**
    * Read the binding from a bindingAttr element: each filter child is a
    * step of its class.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "type");

      if(val != null) {
         type = Integer.parseInt(val);
      }

      parseContents(elem);
   }

   /**
    * Read the steps of the binding: each filter child is a step of its
    * class.
    */
   protected void parseContents(Element elem) throws Exception {
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         Element node = (Element) list.item(i);
         String tag = node.getTagName();

         if(tag.equals("filter")) {
            Object attr = createAttr(node);

            if(attr instanceof SourceAttr) {
               source = (SourceAttr) attr;
            }
            else if(attr instanceof ConditionAttr) {
               conditions = (ConditionAttr) attr;
            }
            else if(attr instanceof ColumnSelectionAttr) {
               columns = (ColumnSelectionAttr) attr;
            }
            else if(attr instanceof SummaryAttr) {
               summary = (SummaryAttr) attr;
            }
         }
         else if(tag.equals("bindingOption")) {
            String cls = DataAttr.getQualifiedClassName(Tool.getAttribute(node, "class"));
            option = (BindingOption) Class.forName(cls).getConstructor().newInstance();
            option.parseXML(node);
         }
         else if(tag.equals("postBinding")) {
            parsePostBinding(node);
         }
      }
   }

   /**
    * Read a step of a filter element.
    */
   private Object createAttr(Element node) throws Exception {
      String cls = DataAttr.getQualifiedClassName(Tool.getAttribute(node, "class"));

      if(cls == null) {
         return null;
      }

      Object attr = Class.forName(cls).getConstructor().newInstance();

      if(attr instanceof XMLSerializable) {
         ((XMLSerializable) attr).parseXML(node);
      }

      return attr;
   }

   /**
    * Read the steps after the summary.
    */
   private void parsePostBinding(Element elem) throws Exception {
      post = new PostBindingAttr();
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(!(list.item(i) instanceof Element)) {
            continue;
         }

         Element node = (Element) list.item(i);
         String tag = node.getTagName();

         if(tag.equals("filter")) {
            Object attr = createAttr(node);

            if(attr instanceof ConditionAttr) {
               post.setConditionAttr((ConditionAttr) attr);
            }
            else if(attr instanceof DetailAttr) {
               post.setDetailAttr((DetailAttr) attr);
            }
         }
         else if(tag.equals("sorting") || tag.equals("columns")) {
            Element fnode = Tool.getChildNodeByTagName(node, "filter");
            Object attr = fnode == null ? null : createAttr(fnode);

            if(attr instanceof ColumnSelectionAttr) {
               if(tag.equals("sorting")) {
                  post.setSortingAttr((ColumnSelectionAttr) attr);
               }
               else {
                  post.setColumnSelectionAttr((ColumnSelectionAttr) attr);
               }
            }
         }
      }
   }

   /**
    * Copy the binding and each of its steps.
    */
   @Override
   public Object clone() {
      try {
         BindingAttr attr = (BindingAttr) super.clone();

         if(source != null) {
            attr.source = (SourceAttr) source.clone();
         }

         if(conditions != null) {
            attr.conditions = (ConditionAttr) conditions.clone();
         }

         if(columns != null) {
            attr.columns = (ColumnSelectionAttr) columns.clone();
         }

         if(summary != null) {
            attr.summary = (SummaryAttr) summary.clone();
         }

         if(option != null) {
            attr.option = (BindingOption) option.clone();
         }

         if(post != null) {
            attr.post = (PostBindingAttr) post.clone();
         }

         if(runtime != null) {
            attr.runtime = (BindingAttr) runtime.clone();
         }

         return attr;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private int type = 1;
   private SourceAttr source = new SourceAttr();
   private ConditionAttr conditions = new ConditionAttr();
   private ColumnSelectionAttr columns = new ColumnSelectionAttr();
   private SummaryAttr summary;
   private BindingOption option;
   private PostBindingAttr post = new PostBindingAttr();
   private BindingAttr runtime;
   private boolean adhoc;
}
