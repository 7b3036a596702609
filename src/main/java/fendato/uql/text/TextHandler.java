/*
 * Reads the text behind a query's request line by line and turns it into a table whose cells are
 * all strings. Each line is cut into fixed-width fields or split on a delimiter with quote and
 * escape handling. In execute the rows are read under a row cap and wrapped in Table. If the query
 * has a table spec, a selection typed from the request output is applied, then SelTable narrows
 * the columns and DistinctTable wraps the result when the query asks for distinct rows. execute
 * and connect both store the data source in dx, which getMetaData later reads.
 */
package fendato.uql.text;

import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.XTableNode;
import fendato.uql.path.XSelection;
import fendato.uql.util.DistinctTable;
import fendato.uql.xml.XMLHandler;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.Vector;

/**
 * TextHandler executes the text query.
 *
 */
public class TextHandler extends XMLHandler {
   /**
    * Execute the query.
    * @param obj the specified query object.
    */
   public XNode execute(XQuery obj, VariableTable prop)
      throws Exception
   {
      // Passes a null principal; the three-argument form never reads the user argument.
      return execute(obj, prop, null);
   }
 
   /**
    * Execute the query as a principal.
    * @param obj the specified query object.
    */
   public XNode execute(XQuery obj, VariableTable prop,
                             Principal user) 
      throws Exception
   {
      TextQuery query = (TextQuery) obj;
      dx = (TextDataSource) query.getDataSource();

      InputStream response = getInputStream(query.getRequest(), prop);
      Vector vector = new Vector();
      BufferedReader reader;
      String encode = dx.getRequestEncode(query.getRequest());
      String str;
      int ncol = 0;
      int max = 0;
      int maxRows = 0;
      int maxMax = 0;
      int limit;
      
      try {
      // With no encoding the reader uses the platform default charset.
      if (encode == null || encode.equals("")) { 
         reader = new BufferedReader(new InputStreamReader(response));
      }
      else {
         reader = new BufferedReader(new InputStreamReader(response, encode));
      }
      
      // A numeric hint in the variables overrides the query's own max rows; a non-numeric hint
      // makes parseInt throw.
      if (prop != null && prop.get("__HINT_MAX_ROWS__") != null) {
         maxMax = Integer.parseInt(prop.get("__HINT_MAX_ROWS__").toString());
      }
      else {
         maxMax = query.getMaxRows();
      }

      // the header row does not count against the row limit
      limit = maxMax;

      // For example, maxMax 10 with a header row gives a limit of 11, so the header line and 10
      // data lines are kept.
      if(maxMax > 0 && query.isFirstHeaderRow()) {
         limit += 1;
      }
      
      while ((str = reader.readLine()) != null) {
         // The check runs only after one more line has been read, so maxRows is set only when the
         // input really exceeds the limit; a file of exactly limit lines leaves maxRows at 0.
         if(limit > 0 && vector.size() >= limit) {
            maxRows = maxMax;
            break;
         }
     
         String[] rec;

         if (query.isLengthFixed()) {
            rec = readFixedLengthLine(str, query.getFixedLengths());
         }
         else {
            rec = split(str, query.getDelimiter());
         }
         vector.addElement(rec);
         // The widest row sets the column count, so shorter rows return null for their missing
         // cells in Table.getObject.
         max = Math.max(max, rec.length);
      }
      }
      finally {
         // Closing the underlying stream in finally releases it even when reading or splitting
         // throws.
         response.close();
      }
      
      XTableNode table = new Table(vector, max, query.isFirstHeaderRow());

      // Marked only when lines were dropped, so 0 still means no cap was applied.
      if(maxRows > 0) {
         table.setAppliedMaxRows(maxRows);
      }

      XSelection select = query.getTableSpec();

      if(select != null) {
         // Types and formats from the request's output spec are merged into the selection before
         // it is applied to the raw table.
         TextOutput output = (TextOutput)
            dx.getRequestOutputType(query.getRequest());
         table = updateType(select, output).select(table);
      }
      
      int[] selectCols = query.getSelectedCols();

      // If this check fails, no projection happens and every column is returned.
      if (selectCols != null && selectCols.length > 0 && 
         table.getColCount() >= selectCols.length) 
      {
         table = new SelTable(table, selectCols);
      }
      // Wrapped last, so it sees only the projected columns.
      if(query.isDistinct()) {
         table = new DistinctTable(table);
      }

      table.setName("table");
      return table;
   }

   /**
    * Counts each char above 255 as two width units by placing a null slot after it, so widths
    * measure cells rather than chars. For example, "a中bc" with spec {3,2} gives slots
    * [a,中,null,b,c] and the fields "a中" and "bc".
    */
   public String[] readFixedLengthLine(String line, int[] spec)
      throws Exception
   {
      int clen = line.length();

      for (int i = 0; i < line.length(); i++) {
         if (line.charAt(i) > 255) {
            clen++;
         }
      }

      Character[] chars = new Character[clen];
      int ind = 0;

      for (int i = 0; i < line.length(); i++, ind++) {
         char c = line.charAt(i);

         chars[ind] = new Character(c);

         if (c > 255) {
            chars[++ind] = null;
         }
      }

      int start = 0, end = 0;
      String[] res = new String[spec.length];

      for (int i = 0; i < spec.length; i++) {
         end += spec[i];

         // Clamping stops a short line from overrunning the slot array; the later fields then come
         // out as "".
         if (end >= clen) {
            end = clen;
         }

         res[i] = "";

         // Once the line is used up, each remaining field stays empty.
         if (start == clen) {
            end = start;
            continue;
         }

         for (int j = start; j < end; j++) {
            if (chars[j] != null) {
               res[i] += chars[j];
            }
         }

         start = end;
      }

      return res;
   }

   /**
    * Connect to the query data source before execution.
    * @param obj the specified data source.
    */
   public void connect(XDataSource obj, VariableTable vars)
      throws Exception
   {
      // Only records the data source; no stream is opened here.
      dx = (TextDataSource) obj;
   }

   /**
    * Get the meta data of a query.
    * @param qnode the specified node of a query.
    * @return the root node of the meta data.
    */
   public XNode getMetaData(XNode qnode)
      throws Exception
   {
      // Builds a root named after the data source, with one child per request name; qnode is not
      // read.
      XNode root = new XNode(dx.getName());

      for (int i = 0; i < dx.getRequestCount(); i++) {
         root.addChild(new XNode(dx.getRequest(i)));
      }

      return root;
   }

   public static String[] split(String str, String seps) {
      // Escape processing is on by default.
      return split(str, seps, true);
   }

   /**
    * Stringtokenizer that supports quotes, such that if a seperator value
    * is inside quotes, its not interpeted as that. Also supports escaping
    * for quotes, such that if a \" is encountered, it is interpeted as a ".
    */
   public static String[] split(String str, String seps, boolean escape) {
      // A blank line yields a row of length zero.
      if (str == null || str.length() == 0) {
         return new String[0];
      }

      Vector vector = new Vector();

      while (true) {
         int index;

         // Only a field that starts with a quote is searched with Tool.indexOfWithQuote, using
         // backslash as the escape. Any other field splits at the first plain occurrence of seps.
         if (str.startsWith("'") || str.startsWith("\"")) {
            index = Tool.indexOfWithQuote(str, seps, '\\');
         }
         else  {
            index = str.indexOf(seps);
         }

         // The rest of the string becomes the last field, so "a,b," gives ["a","b",""].
         if (index < 0) {
            String s = stripOffQuote(str);
            if(escape) {
               s = removeEscape(s, '\\');
            }

            vector.addElement(s);
            break;
         }

         String s = stripOffQuote(str.substring(0, index));
         if(escape) {
            s = removeEscape(s, '\\');
         }

         vector.addElement(s);
         // Skips the whole separator, so separators of several chars work.
         str = str.substring(index + seps.length());
      }

      String result[] = new String[vector.size()];
      vector.copyInto(result);
      return result;
   }

   /**
    * Removes matching outer quotes and collapses a doubled inner quote, so 'it''s' becomes it's.
    * Unmatched or single-char strings are returned unchanged.
    */
   public static String stripOffQuote(String str) {
      char quot1 = '\'';
      char quot2 = '\"';
      int l = str.length();
      if (l>=2 && str.charAt(0)==str.charAt(l-1)
         &&(str.charAt(0)==quot1 || str.charAt(0)==quot2)) {
         StringBuffer buf = new StringBuffer();
         char qc = str.charAt(0);
         for (int i=1; i<l-1; i++) {
            char ch = str.charAt(i);
            if (ch==qc && i+1<l-1 && str.charAt(i+1)==qc) {
               i++;
            }
            buf.append(ch);
         }
         return buf.toString();
      }
      else {
         return str;
      }
   }

   /**
    * Maps \n, \r, \' and \" to their characters. A doubled backslash is kept as two backslashes,
    * any other pair such as \t is kept verbatim, and a trailing lone backslash is kept.
    */
   public static String removeEscape(String str, char escape) {
      if(str.length() <= 0) {
         return str;
      }

      StringBuffer result = new StringBuffer(str.length());

      for(int i = 0; i < str.length(); i++) {
         char c = str.charAt(i);

         if(c == escape) {
            i++;
            if(i < str.length()) {
               char c2 = str.charAt(i);

               switch(c2) {
               case '\\':
                  result.append("" + c + escape);
                  break;

               case 'n':
                  result.append("\n");
                  break;
               case 'r':
                  result.append("\r");
                  break;

               case '\'':
                  result.append("'");
                  break;

               case '\"':
                  result.append("\"");
                  break;

               default:
                  result.append("" + c + c2);
                  break;
               }
            }
            else {
               result.append("" + escape);
            }
         }
         else {
            result.append("" + c);
         }
      }

      return result.toString();
   }

   /**
    * Holds the rows as String arrays behind a cursor. idx starts at -1 so the first next() lands
    * on row 0; with a header it starts at 0, so the first next() skips the header line.
    */
   class Table extends XTableNode {
      public Table(Vector rows, int ncol, boolean header) {
         this.rows = rows;
         this.ncol = ncol;
         this.header = header;

         if(header) {
            idx = 0;
         }
      }

      public boolean next() {
         return ++idx < rows.size();
      }

      public int getColCount() {
         return ncol;
      }

      /**
       * Names come from the header row, falling back to "column" plus the index for columns beyond
       * it.
       */
      public String getName(int c) {
         if(header) {
            String[] row = (String[]) rows.elementAt(0);

            if(c < row.length) {
               return row[c];
            }
         }

         return "column" + c;
      }

      public Class getType(int c) {
         return String.class;
      }

      public Object getObject(int c) {
         // The String[] rows can be read as Object[] because Java arrays are covariant.
         Object[] row = (Object[]) rows.elementAt(idx);
         return (c < row.length) ? row[c] : null;
      }

      public XMetaInfo getXMetaInfo(int c) {
         return null;
      }

      public boolean rewind() {
         // Resets to the same start position the constructor sets.
         idx = (header) ? 0 : -1;
         return true;
      }

      public boolean isRewindable() {
         return true;
      }

      boolean header = false;
      Vector rows;
      int ncol;
      int idx = -1;
   }

   /**
    * Maps each requested index c to cols[c] in the wrapped table and shares its cursor through
    * next and rewind.
    */
   class SelTable extends XTableNode {
      public SelTable(XTableNode table, int[] cols) {
         this.table = table;
         this.cols = cols;
      }

      public boolean next() {
         return table.next();
      }

      public int getColCount() {
         return cols.length;
      }

      /**
       * Get the maximum rows that the query has applied.
       * @return max rows, 0 means max rows is not applied.
       */
      public int getAppliedMaxRows() {
         return table.getAppliedMaxRows();
      }

      public String getName(int c) {
         return table.getName(cols[c]);
      }

      public Class getType(int c) {
         return table.getType(cols[c]);
      }

      public Object getObject(int c) {
         return table.getObject(cols[c]);
      }

      public XMetaInfo getXMetaInfo(int c) {
        return table.getXMetaInfo(cols[c]);
      }

      public boolean rewind() {
         return table.rewind();
      }

      public boolean isRewindable() {
         return table.isRewindable();
      }

      int[] cols;
      XTableNode table;
   }

   /**
    * Returns select itself when there is no output type. Otherwise it works on select.clone() and
    * copies the type and format for each column the output's spec contains.
    */
   private static XSelection updateType(XSelection select, TextOutput tout) {
      if(tout == null) {
         return select;
      }

      XSelection tspec = tout.getTableSpec();

      XSelection newSelect = (XSelection) select.clone();

      for(int i = 0; i < newSelect.getColumnCount(); i++) {
         String column = newSelect.getColumn(i);
         int ncol = (tspec == null) ? -1 : tspec.indexOf(column);

         if(ncol >= 0) {
            newSelect.setType(column, tspec.getType(column));
            newSelect.setFormat(column, tspec.getFormat(column));
         }
      }

      return newSelect;
   }
}
