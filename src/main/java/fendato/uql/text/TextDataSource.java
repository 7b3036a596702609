/*
 * Converts a text data source's output settings between XML and a TextOutput object. parseOutput
 * reads the output, header, hdelim, delimiter, column and length child elements into a new
 * TextOutput. writeOutput prints the same elements back from one. Delimiters travel either as the
 * word "tab" or as comma-separated decimal byte values. addRequest pairs each request with its own
 * TextOutput, and clone swaps each request's output type in the copy for that output's clone.
 */
package fendato.uql.text;

import fendato.report.ReportLog;
import fendato.uql.path.XSelection;
import fendato.uql.schema.XTypeNode;
import fendato.uql.xml.XMLDataSource;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <code>TextDataSource</code> identifies a text file as a logical data source.
 */
public class TextDataSource extends XMLDataSource {
    /**
     * Create a text data source.
     */
    public TextDataSource() {
	super(TEXT);
    }

	/**
   * Parse xml element to initialize root.
     */
    protected XTypeNode parseOutput(Element root) throws Exception {
	// The first "output" child holds the table selection text; when it is missing or has no value,
	// no table spec is set.
	NodeList list = Tool.getChildNodesByTagName(root, "output");
	TextOutput taxonomy = new TextOutput();
 
	// table selection
	if(list != null && list.getLength() > 0 &&
	   Tool.getValue(list.item(0)) != null) {
          taxonomy.setTableSpec(XSelection.parse(Tool.getValue(list.item(0))));
	}

	if (root != null) {
          list = Tool.getChildNodesByTagName(root, "header");
	  if (list != null && list.getLength() > 0) {
	      Element headerElem = (Element) list.item(0);
	      taxonomy.setHeaderFixed("true".equals(
			      Tool.getAttribute(headerElem, "fixed")));
	      String len = Tool.getAttribute(headerElem, "length");
	      
	      if (len != null) {
		  taxonomy.setHeaderFixedLength(Integer.parseInt(len));
	      }

	      // The header element's trimmed text decides whether the first row is a header, so " true
	      // " counts but any other value means no header row.
	      if (Tool.getValue(list.item(0)).trim().equals("true")) {
		  taxonomy.setFirstHeaderRow(true);
	      }
	      else {
		  taxonomy.setFirstHeaderRow(false);
	      }
	  }

	  list = Tool.getChildNodesByTagName(root, "hdelim");
         String hdelim = null;
	  if (list != null && list.getLength() > 0) {
	      hdelim = Tool.getValue(list.item(0)).trim();

	      // "tab" is kept as the word here and only turned into a tab character after the
	      // empty-value fallback below.
	      if (hdelim.equals("tab")) {
		  hdelim = hdelim;
	      }
	      else {
            // delimiter is stored as a comma separated list of byte values
            StringTokenizer tok = new StringTokenizer(hdelim, ",");
			// The array is sized by token count, but i counts only tokens that parsed, so the
			// string below is built from just those bytes. For example, "9,59" gives bytes 9 and
			// 59, while "9,x" logs an error for x and keeps only byte 9.
			byte[] delims = new byte[tok.countTokens()];
			int i = 0;

			for(; tok.hasMoreTokens(); ) {
			  String ptok = tok.nextToken();

			  try {
				// byteValue keeps only the low eight bits, so a token of 300 becomes byte 44 and
				// -1 becomes byte 255.
				Integer val = new Integer(ptok.trim());
				delims[i++] = val.byteValue();
			  }
			  catch (Exception ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			  }
		  }
		  hdelim = new String(delims, 0, i);
	      }
	  }

	  // A missing hdelim element, or one where no token parsed, falls back to a comma.
	  if (hdelim == null || hdelim.length() == 0) {
	    hdelim = ",";
	  }
		if (hdelim.equals("tab")) {
			hdelim = "\t";
		}
	  taxonomy.setHeaderDelimiter(hdelim);

	  list = Tool.getChildNodesByTagName(root, "delimiter");
	  String delim = null;

	  if (list != null && list.getLength() > 0) {
	      delim = Tool.getValue(list.item(0));
	      // A delimiter element with no value is treated as a comma.
	      delim = (delim == null) ? "," : delim.trim();

	      if(delim.equals("tab")) {
		  delim = delim;
	      }
	      else {
		  StringTokenizer tok = new StringTokenizer(delim, ",");
	    byte[] delims = new byte[tok.countTokens()];
		  int i = 0;

		  for(; tok.hasMoreTokens(); ) {
	      String ptok = tok.nextToken();

	      try {
			  Integer val = new Integer(ptok.trim());
			  delims[i++] = val.byteValue();
			}
			catch(Exception ex) {
			  ReportLog.print(ex, ReportLog.ERROR);
			}
		  }
		  delim = new String(delims, 0, i);
	      }
	  }

	  if (delim == null || delim.length() == 0) {
	      delim = ",";
	  }
		if(delim.equals("tab")) {
		  delim = "\t";
		}
	  taxonomy.setDelimiter(delim);

	  // Each column element's text must be an integer; a non-numeric value throws
	  // NumberFormatException out of parseOutput.
	  list = Tool.getChildNodesByTagName(root, "column");
	  if(list != null) {
		  int[] cols = new int[list.getLength()];

	    for(int i = 0; i < list.getLength(); i++) {
	      cols[i] = Integer.parseInt(Tool.getValue(list.item(i)));
	    }
	    taxonomy.setSelectedCols(cols);
	  }

	  // The presence of any length element marks the output as fixed-length, with each element
	  // giving one field width in document order.
	  list = Tool.getChildNodesByTagName(root, "length");
	  if(list != null && list.getLength() > 0) {
      boolean isfixed = true;
	   int[] lens = new int[list.getLength()];

	   for(int i = 0; i < list.getLength(); i++) {
	     lens[i] = Integer.parseInt(Tool.getValue(list.item(i)));
	   }
	   taxonomy.setLengthFixed(isfixed);
	   taxonomy.setFixedLengths(lens);
			}
 	  }

	  return taxonomy;
  }

  /**
  * write xml element.
   */
  protected void writeOutput(XTypeNode root, PrintWriter writer) {
	     TextOutput output = (TextOutput) root;
 	     XSelection table = output.getTableSpec();

	     if (table != null) {
	     writer.println("<output><![CDATA[" + table.toString() + "]]></output>");
	    }

	    boolean isFirstHeaderRow =
		output.isFirstHeaderRow();

	    writer.println("<header fixed=\"" + output.isHeaderFixed() +
			"\" length=\"" + output.getHeaderFixedLength() + "\">" +
                       "<![CDATA[" + isFirstHeaderRow + "]]></header>");

			String hdelim = output.getHeaderDelimiter();
	    // A lone tab is written as the word "tab", the form parseOutput recognizes; every other
	    // delimiter is written as its bytes.
	    boolean hchar = hdelim.length() == 1 && hdelim.charAt(0) == '\t';

				// getBytes uses the platform default charset, and each byte is written as a signed
				// decimal, so ";;" becomes "59,59". A negative value is read back through
				// byteValue to the same byte.
				byte[] val1 = hdelim.getBytes();
         StringWriter sw1 = new StringWriter();

			for(int i = 0; i < val1.length; i++){
			   sw1.write(String.valueOf((new Byte(val1[i])).intValue()));
			   if(i != (val1.length - 1)) sw1.write(",");
			}
	    writer.println("<hdelim> " + "<![CDATA[" +
			(hchar ? "tab" : sw1.toString()) + "]]>" +
			" </hdelim>");

	    String delim = output.getDelimiter();
	    boolean tchar = delim.length() == 1 && delim.charAt(0) == '\t';

			byte[] val2 = delim.getBytes();
         StringWriter sw2 = null;
            sw2 = new StringWriter();

			for(int i = 0; i < val2.length; i++){
			   sw2.write(String.valueOf((new Byte(val2[i])).intValue()));
			   if( i != (val2.length - 1) ) sw2.write(",");
			}
	    writer.println("<delimiter> " + "<![CDATA[" +
			(tchar ? "tab" : sw2.toString()) + "]]>" +
			" </delimiter>");

	    int[] cols = output.getSelectedCols();
	    if(cols != null) {
		for(int i = 0; i < cols.length; i++) {
		    writer.println("<column>" + cols[i] + "</column>");
		}
	    }

	    // Lengths are written only for fixed-length output, matching parseOutput, which sets the
	    // fixed flag only when length elements exist.
	    boolean lenFixed = output.isLengthFixed();
	    int[] lengths = output.getFixedLengths();
	    if(lenFixed && lengths != null) {
		for(int i = 0; i < lengths.length; i++) {
		    writer.println(
			"<length>" + lengths[i] + "</length>");
		}
	    }
  }

  /**
   * Add an executable request to the execution list.
   * @param request executable request
   */
   @Override
  public void addRequest(String request) {
    super.addRequest(request);
    // Each request is paired with a new TextOutput; clone and writeOutput cast the output type
    // back to TextOutput.
    setRequestOutputType(request, new TextOutput());
   }

   /**
    * Create and return a copy of this object.
    */
   @Override
   public Object clone() {
       // After super.clone, the loop replaces each request's output type in the copy with the
       // result of output.clone(); requests whose output type is null are left as they are.
       TextDataSource obj = (TextDataSource) super.clone();

       int cnt = obj.getRequestCount();

       for(int i = 0; i < cnt; i++)
       {
           String request = obj.getRequest(i);

           TextOutput output = (TextOutput) obj.getRequestOutputType(request);

           if(output != null)
           {
               obj.setRequestOutputType(request, (TextOutput) output.clone());
           }
       }

       return obj;
   }
}
