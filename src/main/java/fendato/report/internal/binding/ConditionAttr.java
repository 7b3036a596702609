package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.StyleConstants;
import fendato.report.TableLens;
import fendato.report.composition.WorksheetEngine;
import fendato.report.filter.ConditionFilter;
import fendato.report.filter.ConditionGroup;
import fendato.report.internal.Util;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XCondition;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.DateRangeAssembly;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Condition info able data attribute.
 */
public class ConditionAttr extends DataAttr implements Serializable {
   /**
    * Get the name the conditions of a binding go by in a filter holder.
    */
   public static String name() {
      return getClassName(ConditionAttr.class);
   }

   /**
    * Constructor.
    */
   public ConditionAttr() {
      super();
   }

   /**
    * Constructor.
    */
   public ConditionAttr(ConditionList cond) {
      this();
      setConditionList(cond);
   }

   /**
    * Create a filter for filtering output of formlet.
    */
   public TableLens createFilter(final TableLens table, ReportSheet worksheet) {
      TableLens table2 = table;

      // Filtering only happens at run time or without a sheet, and only when there is at least one
      // condition. Otherwise the input table is returned unchanged.
      if((worksheet == null || worksheet.isRunTime()) &&
         info.getSize() > 0)
      {
         // Variables are replaced on a copy so the stored list keeps its variable references for
         // later runs with other values.
         ConditionList cond = (ConditionList) info.clone();

         if(varTbl != null) {
            try {
               cond.replaceVariables(varTbl);
            }
            catch(Exception ex) {
               fendato.report.ReportLog.print(ex, fendato.report.ReportLog.ERROR);
            }
         }

         ConditionGroup group = new ConditionGroup(table2, cond);
         // The filter reports fixed borders, border colors and alignment, with no span, font,
         // insets or colors of its own. None of the source table's formatting is passed through.
         table2 = new ConditionFilter(table2, group) {
            public final int getColBorder(int row, int col) {
               return StyleConstants.THIN_LINE;
            }

            public final int getRowBorder(int row, int col) {
               return StyleConstants.THIN_LINE;
            }

            public final Dimension getSpan(int row, int col) {
               return null;
            }

            public final boolean isLineWrap(int row, int col) {
               return true;
            }

            public final Font getFont(int row, int col) {
               return null;
            }

            public final Insets getInsets(int row, int col) {
               return null;
            }

            public Color getColBorderColor(int row, int col) {
               return Color.black;
            }

            public Color getRowBorderColor(int row, int col) {
               return Color.black;
            }

            public int getAlignment(int row, int col) {
               return 17;
            }

            public Color getBackground(int row, int col) {
               return null;
            }

            public Color getForeground(int row, int col) {
               return null;
            }
         };
      }

      return table2;
   }

   /**
    * Check if this data is blank. Blank data does not impose any effect
    * to the result.
    */
   public boolean isBlank() {
      return info.getSize() == 0;
   }

   /**
    * Clear data.
    */
   public void clear() {
      super.clear();
      info = new ConditionList();
   }

   /**
    * Get data reference in this attribute.
    */
   public Enumeration getFields() {
      return new Enumeration() {
         public boolean hasMoreElements() {
            // Each call advances the position, so hasMoreElements must be called exactly once
            // before each nextElement. An entry that is not a condition item is skipped by one
            // extra step, so two such entries must never be adjacent.
            boolean next = ++index < info.getSize();

            if(next && info.isConditionItem(index)) {
               return true;
            }
            else if(next) {
               next = ++index < info.getSize();
            }

            return next;
         }

         public Object nextElement() {
            return info.getAttribute(index);
         }

         int index = -1;
      };
   }

   /**
    * Get the column of a field
    * @return a column that equals to the field.
    */
   public Field contains(Field fld) {
      for(int i = 0; i < info.getSize(); i++) {
         if(info.isConditionItem(i)) {
            Field column = (Field) info.getAttribute(i);

            if(column.equals(fld)) {
               return column;
            }
         }
      }

      return null;
   }

   /**
    * Set condition list.
    */
   public void setConditionList(ConditionList info) {
      // Null is stored as an empty list so the other methods never see a null list.
      this.info = (info == null) ? new ConditionList() : info;
   }

   /**
    * Get the condition list.
    */
   public ConditionList getConditionList() {
      return info;
   }

   /**
    * Update conditions.
    */
   public void update(AssetRepository engine, ReportSheet vs)
      throws Exception
   {
      DateRangeAssembly[] dateRanges = WorksheetEngine.getDateRangeProvider(
         engine, vs).getDateRangeAssemblies();

      for(int i = 0; i < info.getSize(); i += 2) {
         ConditionItem ci = info.getConditionItem(i);
         XCondition cond = ci.getXCondition();

         if(cond instanceof DateRangeAssembly) {
            DateRangeAssembly range = (DateRangeAssembly) cond;

            // A matching name replaces the range with a copy of the provider's range that keeps
            // this condition's negation, type, equal flag and operation. With no match, the
            // original range is set back unchanged.
            for(int j = 0; j < dateRanges.length; j++) {
               if(range.getName().equals(dateRanges[j].getName())) {
                  DateRangeAssembly newRange =
                     (DateRangeAssembly) dateRanges[j].clone();

                  newRange.setNegated(range.isNegated());
                  newRange.setType(range.getType());
                  newRange.setEqual(range.isEqual());
                  newRange.setOperation(range.getOperation());

                  range = newRange;
                  break;
               }
            }

            ci.setXCondition(range);
         }
      }
   }

   /**
    * Get all the variables specified in this attribute.
    * @return all the variable names (String) used in this attribute.
    */
   public Enumeration getAllVariables() {
      return Tool.enumerate(info.getAllVariables());
   }

   /**
    * Replace all the variables with values. Variables included
    * should be String type.
    */
   public void replaceVariables(VariableTable vars) {
      // Only the table is kept here; substitution happens on a copy in createFilter. The field is
      // transient, so the table is lost when this object is serialized.
      this.varTbl = vars;
   }

   /**
    * Get the variable table.
    */
   VariableTable getVariableTable() {
      return varTbl;
   }

   /**
    * Write the attributes of this class.
    * <p>This method must be overriden by all the subclasses contain new
    * attibutes of their own to output the attributes in a proper format.
    */
   protected void writeAttributes(PrintWriter writer) {
   }

   /**
    * Read the elements of this class.
    * <p>This method is called by gatAttributes and must be overriden
    * by all the subclasses have attributes of their own to read the
    * attribute values out of the nodes.
    */
   protected void parseAttributes(Element node) throws Exception {
   }

   /**
    * Write the contents of this data attribute class.
    * <p>This method must be overriden by all the subclasses contain new
    * contents of their own to output the contents in a proper format.
    */
   protected void writeContents(PrintWriter writer) {
      info.writeXML(writer);
   }

   /**
    * Parse the elements.
    * <p>This method is called by gatElements and must be overriden
    * by all the subclasses have contents of their own to read the
    * content out of the nodes.
    */
   protected void parseContents(Element elem) throws Exception {
      NodeList nlist = Tool.getChildNodesByTagName(elem, "conditions");

      if(nlist.getLength() > 0) {
         getConditionList().parseXML((Element) nlist.item(0));
         // The parsed list is rebuilt by buildReportConditionList, and the result replaces the
         // list that was parsed into.
         setConditionList(Util.buildReportConditionList(getConditionList()));
      }
   }

   /**
    * Make a clone of this object.
    */
   public Object clone() {
      ConditionAttr obj = (ConditionAttr) super.clone();
      // The list is cloned so conditions on the copy can change without affecting this one.
      obj.info = (ConditionList) info.clone();
      return obj;
   }

   /**
    * Create an embedded data attribute. Embedded data attribute is used to
    * uniqely represent a data attribute in the query that contains this
    * attribute.
    */
   public DataAttr createEmbeddedDataAttr() {
      // The embedded attribute starts with an empty condition list; this attribute's conditions
      // are not carried over.
      return new ConditionAttr();
   }

   private ConditionList info = new ConditionList();
   private transient VariableTable varTbl = null;
}
