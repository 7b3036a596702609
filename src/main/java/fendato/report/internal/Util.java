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
    * Get the pixels of an image as the bits of a 24-bit device independent
    * bitmap: the rows from the bottom up, each pixel blue, green and red,
    * each row padded to a multiple of 4 bytes. Transparent pixels are blended
    * with the background.
    */
   public static byte[] getImageBytesRGB(fendato.util.PixelConsumer pc, Color bg) {
      pc.produce();
      int w = pc.getWidth();
      int h = pc.getHeight();
      int rowlen = (w * 3 + 3) / 4 * 4;
      byte[] bytes = new byte[rowlen * h];

      for(int y = 0; y < h; y++) {
         int off = (h - 1 - y) * rowlen;

         for(int x = 0; x < w; x++) {
            int argb = pc.getPixel(x, y);
            int a = (argb >>> 24) & 0xff;

            bytes[off++] = (byte) blend(argb & 0xff, bg.getBlue(), a);
            bytes[off++] = (byte) blend((argb >> 8) & 0xff, bg.getGreen(), a);
            bytes[off++] = (byte) blend((argb >> 16) & 0xff, bg.getRed(), a);
         }
      }

      return bytes;
   }

   private static int blend(int fg, int bg, int alpha) {
      return (fg * alpha + bg * (255 - alpha)) / 255;
   }

   /**
    * Find the column of a data reference (a binding field or a column of a
    * query): the column of its name, else the column of its attribute.
    * @return the column index, -1 if no column has the name.
    */
   public static int findColumn(TableLens table, fendato.uql.erm.DataRef ref) {
      if(ref == null) {
         return -1;
      }

      int col = findColumn(table, getFieldHeader(ref));
      return col >= 0 ? col : findColumn(table, ref.getAttribute(), true);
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
         fendato.report.ReportLog.print(ex, fendato.report.ReportLog.ERROR);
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

   /**
    * Get the content bands of a section: the bands of its innermost content, nested sections
    * followed down.
    * @param sec the section (a SectionLens).
    * @return the bands (a SectionBand[]), empty if there are none.
    */
   public static <T> T getContentBands(Object sec) {
      // the content is read by name: section lenses hold bands, which use this class
      try {
         Object content = sec;

         while(content != null && !content.getClass().isArray()) {
            content = content.getClass().getMethod("getSectionContent").invoke(content);
         }

         return (T) (content != null ? content : java.lang.reflect.Array.newInstance(
            Class.forName("fendato.report.SectionBand"), 0));
      }
      catch(Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Put the parameter values of a hyperlink reference into its link: each "$(name)" of the
    * link and the tooltip is replaced by the value of the parameter of that name.
    */
   public static void updateLink(fendato.report.Hyperlink.Ref ref) {
      if(ref == null) {
         return;
      }

      String link = ref.getLink();

      for(java.util.Enumeration e = ref.getParameterNames(); link != null && e.hasMoreElements();) {
         String name = (String) e.nextElement();
         Object val = ref.getParameter(name);

         link = link.replace("$(" + name + ")",
                             val == null ? "" : fendato.util.Tool.toString(val));
      }

      ref.setLink(link);
   }

   /**
    * Check if a table element is bound to a data source (else its table is fixed).
    */
   public static boolean isBound(fendato.report.TableElement elem) {
      // the element's binding is read by name: bindable elements are built on report sheets,
      // which use this class
      try {
         return !((Boolean) elem.getClass().getMethod("isSourceBlank").invoke(elem));
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Put the values of variables into the conditions of the highlights of an element (a table's
    * highlights on every data path, or a text's highlights).
    */
   public static void replaceHighlightVariables(fendato.report.ReportElement elem,
                                                fendato.uql.VariableTable vars)
   {
      if(vars == null) {
         return;
      }

      if(elem instanceof NonScalar) {
         fendato.report.internal.table.TableHighlightAttr attr = null;

         // a table's highlights are read by name: table elements are built on report sheets,
         // which use this class
         try {
            attr = (fendato.report.internal.table.TableHighlightAttr)
               elem.getClass().getMethod("getHighlightAttr").invoke(elem);
         }
         catch(Exception ex) {
            // an element without highlights of its data paths
         }

         for(java.util.Enumeration e = attr == null ? null : attr.getAllDataPaths();
             e != null && e.hasMoreElements();)
         {
            replaceHighlightVariables(
               attr.getHighlight((fendato.report.TableDataPath) e.nextElement()), vars);
         }
      }
      else if(elem instanceof TextBased) {
         replaceHighlightVariables(((TextBased) elem).getHighlightGroup(), vars);
      }
   }

   private static void replaceHighlightVariables(fendato.report.filter.HighlightGroup group,
                                                 fendato.uql.VariableTable vars)
   {
      String[] levels = group == null ? new String[0] : group.getLevels();

      for(int i = 0; i < levels.length; i++) {
         String[] names = group.getNames(levels[i]);

         for(int j = 0; j < names.length; j++) {
            fendato.report.filter.Highlight hl = group.getHighlight(levels[i], names[j]);

            try {
               if(hl.getConditionGroup() != null) {
                  hl.getConditionGroup().replaceVariables(vars);
               }
            }
            catch(Exception ex) {
               fendato.report.ReportLog.print(ex);
            }
         }
      }
   }

   /**
    * Format a value as an element shows it: with the format of the element's report for the
    * value's class, else as its string.
    * @param locale the locale of the viewer (the report's formats carry their own).
    */
   public static String format(fendato.report.ReportElement elem, Object data,
                               java.util.Locale locale)
   {
      if(data == null) {
         return "";
      }

      java.text.Format fmt = null;

      // the element's report is read by name: report sheets use this class
      try {
         Object report = elem.getClass().getMethod("getReport").invoke(elem);

         fmt = report == null ? null : (java.text.Format) report.getClass()
            .getMethod("getFormat", Class.class).invoke(report, data.getClass());
      }
      catch(Exception ex) {
         // an element outside a report
      }

      try {
         return fmt == null ? fendato.util.Tool.toString(data) : fmt.format(data);
      }
      catch(Exception ex) {
         return fendato.util.Tool.toString(data);
      }
   }

   /**
    * Get the distinct values of a column of a table, sorted, for browsing.
    * @return the values, null if the table has no such column.
    */
   public static Object[] getBrowsedData(TableLens table, String column) {
      int col = table == null || column == null ? -1 : findColumn(table, column);

      if(col < 0) {
         return null;
      }

      java.util.Set values = new java.util.LinkedHashSet();

      for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
         Object val = table.getObject(r, col);

         if(val != null) {
            values.add(val);
         }
      }

      Object[] arr = values.toArray();

      java.util.Arrays.sort(arr, (a, b) -> fendato.util.Tool.compare(a, b));
      return arr;
   }

   /**
    * Get the distinct values of a column of a data source, sorted, for
    * browsing. A source of the type 7 is an asset, a worksheet named by its
    * identifier, whose primary table is read; other sources give no values.
    * Dates are given in the escape form of SQL ({d '2008-01-31'},
    * {ts '2008-01-31 10:20:30'}, {t '10:20:30'}), as conditions take them.
    * @param type the type of the column's values.
    * @param supp the local queries and worksheet processor of the caller.
    */
   public static BrowsedData getBrowsedData(fendato.uql.util.XSourceInfo source,
      fendato.uql.erm.DataRef attr, fendato.uql.schema.XTypeNode type, BrowseSupport supp)
      throws Exception
   {
      Object[] vals = null;

      if(source != null && source.getType() == 7 && source.getSource() != null) {
         fendato.uql.asset.Worksheet ws = (fendato.uql.asset.Worksheet)
            fendato.uql.asset.internal.AssetUtil.getAssetRepository(false).getSheet(
            fendato.uql.asset.AssetEntry.createAssetEntry(source.getSource()), null, false,
            false);
         String name = ws.getPrimaryAssembly().getName();
         fendato.report.composition.execution.AssetQuerySandbox box =
            new fendato.report.composition.execution.AssetQuerySandbox(ws);
         box.refreshColumnSelection(name, true);
         TableLens table = box.getTableLens(name, 0);
         int col = findColumn(table, attr);
         vals = col < 0 ? null : getBrowsedData(table, String.valueOf(getHeader(table, col)));
      }

      vals = vals == null ? new Object[0] : vals;
      String[] values = new String[vals.length];
      String[] labels = new String[vals.length];
      String dtype = type == null ? null : type.getType();

      for(int i = 0; i < vals.length; i++) {
         labels[i] = fendato.util.Tool.toString(vals[i]);
         values[i] = labels[i];

         if(vals[i] instanceof java.util.Date) {
            String[] fmt = vals[i] instanceof java.sql.Time ||
               fendato.uql.schema.XSchema.TIME.equals(dtype) ? new String[] {"t", "HH:mm:ss"} :
               vals[i] instanceof java.sql.Timestamp ||
               fendato.uql.schema.XSchema.TIME_INSTANT.equals(dtype) ?
               new String[] {"ts", "yyyy-MM-dd HH:mm:ss"} : new String[] {"d", "yyyy-MM-dd"};
            values[i] = "{" + fmt[0] + " '" +
               new java.text.SimpleDateFormat(fmt[1]).format(vals[i]) + "'}";
         }
      }

      return new BrowsedData(values, labels);
   }

   /**
    * Get the distinct data paths of the rows, columns and cells of a table (the places a format,
    * highlight or hyperlink may be set).
    * @param type "format", "highlight" or "hyperlink": a hyperlink is set on cells only.
    */
   public static java.util.List getAllTableDataPaths(TableLens table, String type) {
      java.util.Set paths = new java.util.LinkedHashSet();
      fendato.report.TableDataDescriptor desc = table == null ? null : table.getDescriptor();

      if(desc == null) {
         return new java.util.ArrayList();
      }

      boolean cells = "hyperlink".equals(type);

      for(int c = 0; !cells && c < table.getColCount(); c++) {
         addPath(paths, desc.getColDataPath(c));
      }

      for(int r = 0; table.moreRows(r); r++) {
         if(!cells) {
            addPath(paths, desc.getRowDataPath(r));
         }

         for(int c = 0; c < table.getColCount(); c++) {
            addPath(paths, desc.getCellDataPath(r, c));
         }
      }

      return new java.util.ArrayList(paths);
   }

   private static void addPath(java.util.Set paths, fendato.report.TableDataPath path) {
      if(path != null) {
         paths.add(path);
      }
   }

   /**
    * Get the columns a cell of a table may be bound to: the headers of the columns of the table
    * (the element's base table when a table element is given).
    */
   public static Object[] getCellBindingColumns(NonScalar elem, TableLens table) {
      TableLens base = elem != null && elem.getBaseTable() != null ? elem.getBaseTable() : table;
      Vector cols = new Vector();

      for(int c = 0; base != null && c < base.getColCount(); c++) {
         Object header = getHeader(base, c);

         if(header != null && !cols.contains(header)) {
            cols.add(header);
         }
      }

      return cols.toArray();
   }

   /**
    * Find a table of a class in the chain of filters of a table (the table itself first).
    * @return the table, null if the chain holds none.
    */
   public static TableLens getNestedTable(TableLens table, Class cls) {
      while(table != null) {
         if(cls.isInstance(table)) {
            return table;
         }

         table = table instanceof fendato.report.TableFilter ?
            ((fendato.report.TableFilter) table).getTable() : null;
      }

      return null;
   }

   /**
    * Get a report as a tabular sheet.
    * @param sheet the report (a ReportSheet).
    * @return the sheet (a TabularSheet), null if the report isn't laid out in a grid.
    */
   public static <T> T createTabularSheet(Object sheet) {
      // the class is named: report sheets use this class
      try {
         return Class.forName("fendato.report.TabularSheet").isInstance(sheet) ? (T) sheet : null;
      }
      catch(ClassNotFoundException ex) {
         return null;
      }
   }

   /**
    * Draw the mark of a limited licence across a page.
    * @param g the graphics of the page.
    * @param size the size of the page.
    */
   public static void drawWatermark(java.awt.Graphics g, java.awt.Dimension size) {
      java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
      Font font = new Font("Dialog", Font.BOLD, Math.max(12, size.width / 12));
      String mark = "Limited License";

      g2.setColor(new Color(224, 224, 224));
      g2.setFont(font);
      g2.rotate(Math.atan2(size.height, size.width), size.width / 2.0, size.height / 2.0);
      FontMetrics fm = g2.getFontMetrics();
      g2.drawString(mark, (size.width - fm.stringWidth(mark)) / 2,
                    size.height / 2 + fm.getAscent() / 2);
      g2.dispose();
   }

   /**
    * Undo the escapes of the Ascii85 text of an image in a template: a
    * backslash before a '>' or a backslash.
    */
   public static String decodeImageData(String data) {
      data = fendato.util.Tool.replaceAll(data, "\\\\", "\\");
      return fendato.util.Tool.replaceAll(data, "\\>", ">");
   }
}
