package fendato.report.internal.table;

import fendato.report.TableDataDescriptor;
import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The formats of a table by data path. The filter gives each cell the
 * format of its cell path, else of its row path, else of its column path.
 */
public class TableFormatAttr extends TableAttr {
   /**
    * Get the format of a data path, null if none.
    */
   public TableFormat getFormat(TableDataPath path) {
      return (TableFormat) get(path);
   }

   /**
    * Set the format of a data path; null removes it.
    */
   public void setFormat(TableDataPath path, TableFormat fmt) {
      put(path, fmt);
   }

   /**
    * Set the format of a data path; null removes it.
    * @param runtime true for a format made at runtime (a localized header),
    * which is not saved with the report.
    */
   public void setFormat(TableDataPath path, TableFormat fmt, boolean runtime) {
      put(path, fmt, runtime);
   }

   /**
    * Check if the format of a data path was made at runtime.
    */
   public boolean isRuntimeFormat(TableDataPath path) {
      return isRuntime(path);
   }

   /**
    * Get all formats.
    */
   public Enumeration getAllFormats() {
      List list = new ArrayList();

      for(Enumeration e = values(); e.hasMoreElements();) {
         list.add(e.nextElement());
      }

      return new IteratorEnumeration(list.iterator());
   }

   @Override
   public TableLens createFilter(TableLens table) {
      return isNull() ? table : new FormatFilter(table, this);
   }

   @Override
   protected String getTagName() {
      return "tableFormatAttr";
   }

   @Override
   protected String getEntryTagName() {
      return "aTableFormat";
   }

   @Override
   protected void writeValue(PrintWriter writer, Object val) {
      ((TableFormat) val).writeXML(writer);
   }

   @Override
   protected Object parseValue(Element entry) throws Exception {
      Element node = Tool.getChildNodeByTagName(entry, "tableFormat");

      if(node == null) {
         return null;
      }

      TableFormat fmt = new TableFormat();
      fmt.parseXML(node);
      return fmt;
   }

   @Override
   protected Object cloneValue(Object val) {
      return ((TableFormat) val).clone();
   }

   /**
    * Applies the formats to a table.
    */
   private static class FormatFilter extends AttributeTableLens {
      FormatFilter(TableLens table, TableFormatAttr attr) {
         super(table);
         this.attr = attr;
      }

      /**
       * Get the format of a cell: of its cell path, else its row path, else
       * its column path.
       */
      private TableFormat getTableFormat(int r, int c) {
         TableDataDescriptor desc = table.getDescriptor();

         if(desc == null || r < 0 || c < 0) {
            return null;
         }

         TableFormat fmt = attr.getFormat(desc.getCellDataPath(r, c));

         if(fmt == null) {
            fmt = attr.getFormat(desc.getRowDataPath(r));
         }

         if(fmt == null) {
            fmt = attr.getFormat(desc.getColDataPath(c));
         }

         return fmt;
      }

      /**
       * Get the format of the values of a cell.
       */
      @Override
      public Format getFormat(int r, int c) {
         TableFormat fmt = getTableFormat(r, c);
         return fmt == null ? null : fmt.getFormat(Locale.getDefault());
      }

      /**
       * Get a value formatted by its format; a zero or a repeated value is
       * left out if the format says so.
       */
      @Override
      public Object getObject(int r, int c) {
         Object val = table.getObject(r, c);
         TableFormat fmt = getTableFormat(r, c);

         if(fmt == null || val == null) {
            return val;
         }

         if(fmt.suppressIfZero && val instanceof Number &&
            ((Number) val).doubleValue() == 0)
         {
            return null;
         }

         if(fmt.suppressIfDuplicate && r > table.getHeaderRowCount() &&
            Tool.equals(val, table.getObject(r - 1, c)))
         {
            return null;
         }

         Format format = fmt.getFormat(Locale.getDefault());

         if(format != null) {
            try {
               return format.format(format instanceof java.text.MessageFormat ?
                                    new Object[] {val} : val);
            }
            catch(IllegalArgumentException ex) {
               return val;
            }
         }

         return val;
      }

      @Override
      public Font getFont(int r, int c) {
         TableFormat fmt = getTableFormat(r, c);
         return fmt != null && fmt.font != null ? fmt.font : super.getFont(r, c);
      }

      @Override
      public Color getForeground(int r, int c) {
         TableFormat fmt = getTableFormat(r, c);
         return fmt != null && fmt.foreground != null ? fmt.foreground :
            super.getForeground(r, c);
      }

      @Override
      public Color getBackground(int r, int c) {
         TableFormat fmt = getTableFormat(r, c);
         return fmt != null && fmt.background != null ? fmt.background :
            super.getBackground(r, c);
      }

      @Override
      public int getAlignment(int r, int c) {
         TableFormat fmt = getTableFormat(r, c);
         return fmt != null && fmt.alignment >= 0 ? fmt.alignment :
            super.getAlignment(r, c);
      }

      @Override
      public boolean containsFormat() {
         return true;
      }

      private TableFormatAttr attr;
   }
}
