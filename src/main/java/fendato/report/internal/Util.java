package fendato.report.internal;

import fendato.report.ChartLens;
import fendato.report.StyleFont;
import fendato.report.TableLens;
import fendato.report.filter.Formula;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers of the report engine: finding columns by header, creating
 * summary formulas from their names, merging border styles and colors, and
 * breaking and clipping strings to a width.
 */
public class Util {
   /**
    * The default font of report elements.
    */
   public static final Font DEFAULT_FONT = new StyleFont("Dialog", Font.PLAIN, 10);

   /**
    * Get the header of a column: its identifier if set, else the value of
    * the first row if the table has header rows, else "Column [n]".
    */
   public static Object getHeader(TableLens table, int col) {
      String id = table.getColumnIdentifier(col);

      if(id != null) {
         return id;
      }

      if(table.getHeaderRowCount() > 0 && table.moreRows(0)) {
         Object hdr = table.getObject(0, col);

         if(hdr != null) {
            return hdr;
         }
      }

      return "Column [" + col + "]";
   }

   /**
    * Find a column by its identifier or header.
    * @return the column index, -1 if no column has the name.
    */
   public static int findColumn(TableLens table, String name) {
      if(table == null || name == null) {
         return -1;
      }

      int ncol = table.getColCount();

      for(int i = 0; i < ncol; i++) {
         if(name.equals(table.getColumnIdentifier(i))) {
            return i;
         }
      }

      for(int i = 0; i < ncol; i++) {
         Object hdr = getHeader(table, i);

         if(hdr != null && name.equals(hdr.toString())) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Find a column by its identifier or header.
    * @param partial true to also take a column whose name ends with the
    * name after a dot (an entity's attribute).
    * @return the column index, -1 if no column has the name.
    */
   public static int findColumn(TableLens table, String name, boolean partial) {
      int col = findColumn(table, name);

      for(int i = 0; col < 0 && partial && name != null && table != null &&
             i < table.getColCount(); i++)
      {
         Object hdr = getHeader(table, i);

         if(hdr != null && hdr.toString().endsWith("." + name)) {
            col = i;
         }
      }

      return col;
   }

   /**
    * Find the column of a data reference: the column headed by the
    * reference's name, else the one of its attribute alone.
    * @return the column index, -1 if no column has the name.
    */
   public static int findColumn(TableLens table, fendato.uql.erm.DataRef ref) {
      if(ref == null) {
         return -1;
      }

      int col = findColumn(table, getFieldHeader(ref));

      if(col < 0 && !ref.isEntityBlank()) {
         col = findColumn(table, ref.getAttribute());
      }

      return col;
   }

   /**
    * Get the header of the column of a binding field in the tables the
    * binding makes: its name (an aggregate is in the column of the field it
    * aggregates).
    */
   public static String getFieldHeader(fendato.uql.erm.DataRef field) {
      return field == null ? null : field.getName();
   }

   /**
    * Get the header of the n-th of the columns that share a header: the
    * header for the first, the header and ".n" for the others.
    */
   public static Object getDuplicatedHeader(Object header, int n) {
      return n <= 0 ? header : header + "." + n;
   }

   /**
    * Create the type node of a column of a table, named as given.
    * @return the type of the column of the name, string if none has it.
    */
   public static fendato.uql.schema.XTypeNode createTypeNode(TableLens table, String name) {
      int col = findColumn(table, name);
      Class cls = col < 0 ? String.class : table.getColType(col);
      return fendato.uql.schema.XSchema.createPrimitiveType(
         name, cls == null ? String.class : cls);
   }

   /**
    * Make a condition list of a report: each condition item whose
    * attribute is a plain data reference gets a base field of it, as the
    * report's conditions hold binding fields.
    * @return the list, changed in place.
    */
   public static fendato.uql.ConditionList buildReportConditionList(
      fendato.uql.ConditionList list)
   {
      for(int i = 0; list != null && i < list.getSize(); i++) {
         if(!list.isConditionItem(i)) {
            continue;
         }

         fendato.uql.ConditionItem item = list.getConditionItem(i);
         fendato.uql.erm.DataRef attr = item.getAttribute();

         if(attr != null &&
            !(attr instanceof fendato.report.internal.binding.Field))
         {
            item.setAttribute(
               new fendato.report.internal.binding.BaseField(attr));
         }
      }

      return list;
   }

   /**
    * Find a column in a map of column names to column indexes.
    * @return the index, null if the name is not in the map.
    */
   public static Integer findColumn(String name, Hashtable colmap) {
      return name == null ? null : (Integer) colmap.get(name);
   }

   /**
    * Find columns by name.
    * @return the indexes, -1 for names not found.
    */
   public static int[] findColumns(TableLens table, String[] names) {
      int[] cols = new int[names.length];

      for(int i = 0; i < names.length; i++) {
         cols[i] = findColumn(table, names[i]);
      }

      return cols;
   }

   /**
    * Find groups of columns by name.
    */
   public static int[][] findColumns(TableLens table, String[][] names) {
      int[][] cols = new int[names.length][];

      for(int i = 0; i < names.length; i++) {
         cols[i] = findColumns(table, names[i]);
      }

      return cols;
   }

   /**
    * Create a summary formula from its name, with an argument in
    * parentheses: Sum, NthLargest(3), PthPercentile(90),
    * Correlation(column). The formula class is fendato.report.filter.NAME
    * followed by "Formula"; a column argument is looked up in the table.
    * @return the formula, null if the name is not a formula.
    */
   public static Formula createFormula(TableLens table, String spec) {
      if(spec == null) {
         return null;
      }

      spec = spec.trim();
      String name = spec;
      String arg = null;
      int lp = spec.indexOf('(');

      if(lp > 0 && spec.endsWith(")")) {
         name = spec.substring(0, lp).trim();
         arg = spec.substring(lp + 1, spec.length() - 1).trim();
      }

      if(name.equalsIgnoreCase("none") || name.length() == 0) {
         return null;
      }

      if(!name.endsWith("Formula")) {
         name = name + "Formula";
      }

      try {
         Class cls = Class.forName("fendato.report.filter." + name);

         if(arg == null || arg.length() == 0) {
            return (Formula) cls.getDeclaredConstructor().newInstance();
         }

         int n;

         try {
            n = Integer.parseInt(arg);
         }
         catch(NumberFormatException ex) {
            n = findColumn(table, arg);
         }

         return (Formula) cls.getDeclaredConstructor(int.class).newInstance(n);
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Get the name of a line style, null if it has no name.
    */
   public static String getLineStyleName(int style) {
      return Common.getLineStyleName(style);
   }

   /**
    * Merge the styles of two borders that meet: the wider line wins, a
    * line wins over no line.
    */
   public static int mergeLineStyle(int s1, int s2) {
      return Common.getLineWidth(s2) > Common.getLineWidth(s1) ? s2 : s1;
   }

   /**
    * Merge the colors of two borders that meet: the first unless it is
    * null.
    */
   public static Color mergeColor(Color c1, Color c2) {
      return c1 != null ? c1 : c2;
   }

   /**
    * Check if a chart is a flat dataset chart, whose data points are styled
    * one by one; see Common.isFlatDatasetChart.
    */
   public static boolean isFlatDatasetChart(ChartLens lens, Object desc) {
      return Common.isFlatDatasetChart(lens, desc);
   }

   /**
    * Create the URL of a hyperlink: the link with the parameter values of
    * the reference added as a URL-encoded query.
    */
   public static String createURL(fendato.report.Hyperlink.Ref ref) {
      String url = ref.getLink() == null ? "" : ref.getLink();
      java.util.Enumeration names = ref.getParameterNames();
      boolean first = url.indexOf('?') < 0;

      while(names.hasMoreElements()) {
         String name = (String) names.nextElement();
         Object val = ref.getParameter(name);

         url += (first ? "?" : "&") + fendato.util.Tool.encodeURL(name) + "=" +
            fendato.util.Tool.encodeURL(val == null ? "" : fendato.util.Tool.toString(val));
         first = false;
      }

      return url;
   }

   /**
    * Find where a string must break to fit a width.
    * @param word true to break after a space (at a word) where possible.
    * @return the index of the break, -1 if the whole string fits.
    */
   public static int breakLine(String str, int width, Font font, boolean word) {
      FontMetrics fm = Common.getFontMetrics(font);

      if(fm.stringWidth(str) <= width) {
         return -1;
      }

      int end = 0;

      while(end < str.length() && fm.stringWidth(str.substring(0, end + 1)) <= width) {
         end++;
      }

      if(word) {
         int space = str.lastIndexOf(' ', end);

         if(space > 0) {
            return space + 1;
         }
      }

      return Math.max(end, 1);
   }

   /**
    * Clip a string to a width, ending it with a suffix (...) if it is cut.
    */
   public static String clipString(String str, int width, Font font,
                                   FontMetrics fm, String suffix) {
      if(str == null) {
         return null;
      }

      if(fm == null) {
         fm = Common.getFontMetrics(font);
      }

      if(fm.stringWidth(str) <= width) {
         return str;
      }

      String end = suffix == null ? "" : suffix;

      for(int n = str.length() - 1; n > 0; n--) {
         String clip = str.substring(0, n) + end;

         if(fm.stringWidth(clip) <= width) {
            return clip;
         }
      }

      return end;
   }

   /**
    * Split a string at a separator character.
    */
   public static String[] split(String str, char sep) {
      return split(str, String.valueOf(sep));
   }

   /**
    * Split a string at any of the separator characters; empty items are
    * dropped.
    */
   public static String[] split(String str, String seps) {
      if(str == null) {
         return new String[0];
      }

      StringTokenizer tok = new StringTokenizer(str, seps);
      Vector items = new Vector();

      while(tok.hasMoreTokens()) {
         items.addElement(tok.nextToken());
      }

      String[] arr = new String[items.size()];
      items.copyInto(arr);
      return arr;
   }

   /**
    * Get a time in milliseconds as whole days.
    */
   public static int getDays(long millis) {
      return (int) (millis / (24L * 60 * 60 * 1000));
   }

   /**
    * Print the first rows of a table to the standard output (debugging).
    */
   public static void printTable(TableLens table, int rows) {
      for(int r = 0; table.moreRows(r) && r < rows; r++) {
         StringBuilder line = new StringBuilder();

         for(int c = 0; c < table.getColCount(); c++) {
            line.append(c == 0 ? "" : "\t").append(table.getObject(r, c));
         }

         System.out.println(line);
      }
   }

   /**
    * Get a folder if it exists, else a default.
    */
   public static String verifyDirectory(String dir, String def) {
      return dir != null && new java.io.File(dir).isDirectory() ? dir : def;
   }
   /**
    * Append the rows of a table after the rows of another; the header rows of the second table
    * are left out.
    */
   public static TableLens merge(TableLens table1, TableLens table2) {
      if(table1 == null) {
         return table2;
      }

      if(table2 == null) {
         return table1;
      }

      int n1 = rowCount(table1);
      int n2 = rowCount(table2);
      int h2 = table2.getHeaderRowCount();
      int ncol = table1.getColCount();
      fendato.report.lens.DefaultTableLens lens =
         new fendato.report.lens.DefaultTableLens(n1 + n2 - h2, ncol);

      for(int r = 0; r < n1; r++) {
         for(int c = 0; c < ncol; c++) {
            lens.setObject(r, c, table1.getObject(r, c));
         }
      }

      for(int r = h2; r < n2; r++) {
         for(int c = 0; c < ncol && c < table2.getColCount(); c++) {
            lens.setObject(n1 + r - h2, c, table2.getObject(r, c));
         }
      }

      lens.setHeaderRowCount(table1.getHeaderRowCount());
      return lens;
   }

   private static int rowCount(TableLens table) {
      int n = table.getRowCount();

      if(n < 0) {
         n = 0;

         while(table.moreRows(n)) {
            n++;
         }
      }

      return n;
   }

   /**
    * Find an element of a section's bands by id.
    */
   public static fendato.report.ReportElement getElement(fendato.report.ReportElement elem,
                                                         String id)
   {
      // a section element's own lookup, called by name: sections are built on report sheets,
      // which use this class
      try {
         return (fendato.report.ReportElement)
            elem.getClass().getMethod("getElement", String.class).invoke(elem, id);
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Replace the variables of the bindings of a report's elements with their values.
    * @param report the report (a ReportSheet).
    */
   public static void replaceVariables(Object report, fendato.uql.VariableTable vars) {
      // done by the session manager, called by name: it runs report sheets, which use this class
      try {
         Class.forName("fendato.report.XSessionManager")
            .getMethod("replaceVariables", Class.forName("fendato.report.ReportSheet"),
                       fendato.uql.VariableTable.class)
            .invoke(null, report, vars);
      }
      catch(Exception ex) {
         fendato.report.ReportLog.print(ex, 4);
      }
   }

   /**
    * Get the document properties of a report (report.title, report.author, report.subject,
    * report.keywords, report.comments), or null if it has none.
    * @param report the report (a ReportSheet).
    */
   public static fendato.report.DocumentInfo getDocumentInfo(Object report) {
      // the report's properties are read by name: report sheets use this class
      try {
         java.lang.reflect.Method getter = report.getClass().getMethod("getProperty",
                                                                        String.class);
         String[] vals = new String[5];
         String[] names = {"title", "author", "subject", "keywords", "comments"};
         boolean found = false;

         for(int i = 0; i < names.length; i++) {
            vals[i] = (String) getter.invoke(report, "report." + names[i]);
            found = found || vals[i] != null;
         }

         if(!found) {
            return null;
         }

         fendato.report.DocumentInfo info = new fendato.report.DocumentInfo();

         info.setTitle(vals[0]);
         info.setAuthor(vals[1]);
         info.setSubject(vals[2]);
         info.setKeywords(vals[3]);
         info.setComments(vals[4]);
         return info;
      }
      catch(Exception ex) {
         return null;
      }
   }

   /**
    * Get the document properties of the report a page was printed from, or null.
    */
   public static fendato.report.DocumentInfo getDocumentInfo(fendato.report.StylePage page) {
      for(int i = 0; i < page.getPaintableCount(); i++) {
         fendato.report.ReportElement elem = page.getPaintable(i).getElement();

         if(elem != null) {
            try {
               Object report = elem.getClass().getMethod("getReport").invoke(elem);
               return report == null ? null : getDocumentInfo(report);
            }
            catch(Exception ex) {
               return null;
            }
         }
      }

      return null;
   }

   /**
    * Find the crosstab among the filters of a table, or null.
    */
   public static fendato.report.filter.CrossTabFilter getCrosstab(TableLens table) {
      while(table != null) {
         if(table instanceof fendato.report.filter.CrossTabFilter) {
            return (fendato.report.filter.CrossTabFilter) table;
         }

         table = table instanceof fendato.report.TableFilter ?
            ((fendato.report.TableFilter) table).getTable() : null;
      }

      return null;
   }

   /**
    * Get the data a crosstab summarizes.
    */
   public static TableLens getDataTable(fendato.report.filter.CrossTabFilter crosstab) {
      return crosstab.getTable();
   }

   /**
    * Get the data under the filters of a table.
    */
   public static TableLens getDataTable(fendato.report.TableFilter table) {
      TableLens lens = table;

      while(lens instanceof fendato.report.TableFilter &&
            ((fendato.report.TableFilter) lens).getTable() != null)
      {
         lens = ((fendato.report.TableFilter) lens).getTable();
      }

      return lens;
   }

   /**
    * Get the header of the column a field reads in a query result: its name, the entity and
    * a dot before the attribute when the field has an entity.
    */
   public static String getFieldHeader(fendato.report.internal.binding.Field field) {
      return field == null ? null : field.getName();
   }

   /**
    * Get the data of an element that shows a data set, rotated (rows become columns) if asked.
    */
   public static TableLens getTableFromElement(NonScalar elem, boolean rotate) {
      TableLens table = elem.getBaseTable();

      return table == null || !rotate ? table :
         new fendato.report.lens.RotatedTableLens(table);
   }

   /**
    * Set a table as the data of an element that shows a data set.
    * @param reset true to drop the element's derived tables so they follow the new data.
    */
   public static void setTableToElement(NonScalar elem, TableLens table, boolean reset) {
      if(elem instanceof fendato.report.TableElement) {
         ((fendato.report.TableElement) elem).setTable(table);
      }

      if(reset) {
         elem.resetFilter();
      }
   }

   /**
    * Get the section lens of a level of a section: level 0 is the section, each level below is
    * the content of the one above, as long as the content is a section lens.
    * @param section the section (a SectionLens).
    */
   public static <T> T getSection(T section, int level) {
      // the content is read by name: section lenses hold bands, which use this class
      try {
         Object lens = section;

         for(int i = 0; i < level && lens != null; i++) {
            Object content = lens.getClass().getMethod("getSectionContent").invoke(lens);

            // the innermost level holds bands, not a section
            if(content == null || content.getClass().isArray()) {
               break;
            }

            lens = content;
         }

         return (T) lens;
      }
      catch(Exception ex) {
         return section;
      }
   }
}
