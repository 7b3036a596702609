package fendato.uql.text;

import fendato.report.ReportLog;
import fendato.uql.XDataSource;
import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.uql.XQuery;
import fendato.uql.path.XSelection;
import fendato.uql.schema.StringType;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.HierDataSource;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Concrete query definition for text data source.
 *
 */
public class TextQuery extends XQuery {
   /**
    * Create an empty text query.
    */
   public TextQuery() {
      super(XDataSource.TEXT);
   }

   /**
    * Get the table request parameters.
    */
   public XNode getRequestParameters() {
      // Null when no request is set.
      return (getRequest() == null) ? null :
         ((HierDataSource) getDataSource()).getRequestParameters(getRequest());
   }

   /**
    * Find the variables in this query.
    * @param vars the specified variable names map.
    */
   protected void findVariables(Map vars) {
      findVariables(getRequestParameters());
   }

   /**
    * Set the name of the request of this query.
    */
   public void setRequest(String item) {
      this.item = item;
   }

   /**
    * Get the name of the request of this query.
    */
   public String getRequest() {
      return item;
   }

   /**
    * Set the query to return distinct rows.
    */
   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   /**
    * Check if the query is to return distinct rows.
    */
   public boolean isDistinct() {
      return distinct;
   }

   /**
    * Get the delimiter of this query.
    * @return the delimiter of this query.
    */
   public String getDelimiter() {
      // A delimiter set on this query wins over the request output's.
      return (delim != null) ? delim :
         (getOutput() == null) ? null : getOutput().getDelimiter();
   }

   /**
    * Check if first header row.
    */
   public boolean isFirstHeaderRow() {
      // Read only from the request output. The header flag held by this query reaches the output
      // only in parseXML.
      return getOutput().isFirstHeaderRow();
   }

   /**
    * Set the first header row flag.
    * @param value the specified boolean value.
    */
   public void setFirstHeaderRow(boolean value) {
      headerR = new Boolean(value);
   }

   /**
    * Check if fixed length format is supported.
    * @return true if fixed length format is supported.
    */
   public boolean isLengthFixed() {
      return getFixedLengths() != null;
   }

   /**
    * Get fixed lengths.
    * @return array of fixed lengths values.
    */
   public int[] getFixedLengths() {
      // Lengths parsed for this query win over the output's. A null result means delimited
      // parsing.
      if(lengths != null) {
        return lengths;
      }
      if (getOutput() != null) {
         return getOutput().getFixedLengths();
      }
      return null;
   }
   
   /**
    * Get the column number of the fixed length.
    * @return the column number of the fixed length.
    */
   public int getColNum() {
     // Returns -1 when the query is delimited.
     return (isLengthFixed() && getFixedLengths() != null) ? 
            getFixedLengths().length : -1;
   }
   
   /**
    * Get the output meta type of the specified parameters.
    * @return the output type.
    */
   public XTypeNode  getOutputType(Object params) {
      // Builds the result schema from the selected columns. It uses aliases where given, and
      // String when a column has no type. It logs and returns null when no columns are selected.
      XTypeNode table = new XTypeNode("table");
      int[] cols = getSelectedCols();
      XSelection tablespec = getTableSpec();
 
      if(cols == null) {
         ReportLog.print("No columns defined in query!", ReportLog.ERROR);
         return null;
      }
      table.setMinOccurs(0);
      table.setMaxOccurs(Integer.MAX_VALUE);
 
      for(int i = 0; i < cols.length; i++) {
         String column = tablespec.getColumn(cols[i]);
         String name2 = tablespec.getAlias(cols[i]);
         String type = tablespec.getType(column);
         String tname = (name2 == null) ? column : name2;
         XMetaInfo minfo = tablespec.getXMetaInfo(cols[i]);
         XTypeNode node = (type == null) ? new StringType() :
            XSchema.createPrimitiveType(type);

         node.setName(tname);
         node.setXMetaInfo(minfo);
         int k = 2;

         // Repeated names get a numeric suffix counting up from 2, so two columns aliased id
         // become id and id2.
         while(table.getTypeNode(table.getName() + "." + node.getName()) != null) {
            node.setName(tname + k);
            k++;
         }

         table.addChild(node);
      }
 
      return table;
   }

   /**
    * Get the column selection.
    * @return the column selection, null if no column is selected.
    */
   public XSelection getSelection() {
      return getTableSpec();
   }

   /**
    * Get the table specification of this query.
    * @return the table specification of this query, null if no matrix.
    */
   public XSelection getTableSpec() {
      // When there is an output, its table spec is returned without being cached here, so later
      // changes to the output show through. Only when there is no output is an empty selection
      // created and kept.
      if(tablespec == null) {
         TextOutput output = getOutput();

         if(output != null) {
            return output.getTableSpec();
         }

         tablespec = new XSelection();
      }

      return tablespec;
   }

   /**
    * Set the table specification of this query.
    * @param tspec the table specification of this query, null if no matrix.
    */
   public void setTableSpec(XSelection tspec) {
      this.tablespec = tspec;
   }

   /**
    * Get the selected columns.
    * @return the selected columns, null if all is selected.
    */
   public int[] getSelectedCols() {
      return selcols;
   }

   /**
    * Set the selected columns.
    * @param cols the selected columns, null if all.
    */
   public void setSelectedCols(int[] cols) {
      this.selcols = cols;
   }

   /**
    * Parse the XML object.
    * @param elem the specified XML element (DOM element).
    */
   public void parseXML(Element elem) throws Exception {
      NodeList nlist = Tool.getChildNodesByTagName(elem, "request");

      if(nlist != null && nlist.getLength() > 0) {
         item = Tool.getValue(nlist.item(0));
      }

      TextOutput output = null;
      
      if(item != null) {
         output = (TextOutput) ((TextDataSource) getDataSource()).
            getRequestOutputType(item);
      }
      
      // The delimiter attribute wins over a delimiter element.
      String delims = Tool.getAttribute(elem, "delimiter");

      if(delims == null) {
         nlist = Tool.getChildNodesByTagName(elem, "delimiter");

         if(nlist != null && nlist.getLength() > 0) {
            delims = Tool.getValue(nlist.item(0)).trim();

            if(delims.equals("tab")) {
               delims = "tab";
            }
            else {
               // Any other value is a comma-separated list of decimal char codes, so 9 gives a tab
               // and 13,10 gives CR LF. Each code is narrowed to a byte and decoded with the
               // platform charset.
               StringTokenizer tok = new StringTokenizer(delims, ",");
               byte[] bytes = new byte[tok.countTokens()];
               int idx = 0;
          
               while(tok.hasMoreTokens()) {
                  String token = tok.nextToken();
     
                  try {
                     bytes[idx] = (new Integer(token.trim())).byteValue();
                     idx++;
                  }
                  catch(Exception ex) {
                     // A token that does not parse is logged and skipped.
                     ReportLog.print(ex, ReportLog.ERROR);
                  }
               }
          
               delims = new String(bytes, 0, idx);
            }
         }
      }

   // An empty delimiter counts as none. The word tab, from either source, becomes a tab char.
   delim = (delims == null || delims.length() <= 0) ? null : delims;

   if(delim != null && delim.equals("tab")) {
      delim = "\t";
   }

   String header = Tool.getAttribute(elem, "header");

   // A header value of "null" leaves the flag unset.
   if(header != null && !header.equals("null")) {
      headerR = new Boolean(header);
   }

   nlist = Tool.getChildNodesByTagName(elem, "output");

   if(nlist != null && nlist.getLength() > 0) {
         tablespec = XSelection.parse(Tool.getValue(nlist.item(0)));
         
         // Types and formats from the request output replace those in the parsed spec.
         if(tablespec != null && item != null) {
            TextOutput tout = (TextOutput) ((TextDataSource) 
               getDataSource()).getRequestOutputType(item);

            tablespec = updateType(tablespec, tout);
         }
      }
      
      nlist = Tool.getChildNodesByTagName(elem, "column");
   
      // An empty column list gives a zero-length array, which execute treats as no selection.
      if(nlist != null) {
         selcols = new int[nlist.getLength()];

         for(int i = 0; i < nlist.getLength(); i++) {
            selcols[i] = Integer.parseInt(Tool.getValue(nlist.item(i)));
         }
      }
      
      nlist = Tool.getChildNodesByTagName(elem, "distinct");

      if(nlist != null && nlist.getLength() > 0) {
         distinct = Tool.getValue(nlist.item(0)).equals("true");
      }
      
      nlist = Tool.getChildNodesByTagName(elem, "length");

      // Any length element switches the query to fixed-length parsing.
      if(nlist != null && nlist.getLength() > 0) {
         fixedLength = true;
         lengths = new int[nlist.getLength()];

         for(int i = 0; i < nlist.getLength(); i++) {
            lengths[i] = Integer.parseInt(Tool.getValue(nlist.item(i)));
         }
      }

      // The parsed settings are pushed into the request output only when both an output and a
      // delimiter exist. The header flag and the lengths are pushed only when they were set.
      if(output != null && delim != null) {
         output.setDelimiter(delim);
         output.setTableSpec(tablespec);
         output.setLengthFixed(fixedLength);
         output.setSelectedCols(selcols);
         
         if(headerR != null) {
           output.setFirstHeaderRow(headerR.booleanValue());
         }
            
         if(fixedLength) {
            output.setFixedLengths(lengths);
         }
      }

      super.parseXML(elem);
   }

   /**
    * Write the results as XML.
    * @param writer the PrintWriter used to write the xml output.
    */
   public void writeXML(PrintWriter writer) throws Exception {
      writer.println("<query_text" + ((headerR == null) ? "" :
         " header=\"" + headerR + "\"") + ">");

      if(delim != null) {
         StringBuilder codes = new StringBuilder();

         for(int i = 0; i < delim.length(); i++) {
            codes.append(i > 0 ? "," : "").append((int) delim.charAt(i));
         }

         writer.println("<delimiter>" + codes + "</delimiter>");
      }

      if(lengths != null) {
         for(int i = 0; i < lengths.length; i++) {
            writer.println("<length>" + lengths[i] + "</length>");
         }
      }

      if(item != null) {
         writer.println("<request><![CDATA[" + item + "]]></request>");
      }
      
      if(tablespec != null) {
         writer.println("<output><![CDATA[" + tablespec.toString() +
                        "]]></output>");
      }
      
      if(selcols != null) {
         for(int i = 0; i < selcols.length; i++) {
            writer.println("<column>" + selcols[i] + "</column>");
         }
      }
      
      if(distinct) {
         writer.println("<distinct>true</distinct>");
      }
      
      super.writeXML(writer);
      writer.println("</query_text>");
   }

   /**
    * Get the text output type.
    * @return the text output type.
    */
   private TextOutput getOutput() {
      return(TextOutput)((TextDataSource) getDataSource()).
         getRequestOutputType(item);
   }

   /**
    * Make a copy of this object.
    * @return a copy of this object.
    */
   public Object clone() {
      // The table spec is cloned so that edits to the copy's selection do not change this query.
      TextQuery query = (TextQuery) super.clone();

      if(query != null) {
         query.tablespec = (tablespec == null) ? null :
            (XSelection) tablespec.clone();
      }

      return query;
   }

   /**
    * Update the column types and formats of the selection from the
    * table specification of the request output.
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

   private String item;
   private XSelection tablespec;
   private int[] selcols = null;
   private boolean distinct = false;
   private String delim = null;
   /**
    * Stays null until set, so an unset header flag can be told apart from false.
    */
   private Boolean headerR = null;
   private boolean fixedLength = false;
   private int[] lengths = null;
}
