package fendato.report.composition;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * CSVInfo holds how an uploaded CSV file is read into an embedded table: its
 * encoding, its delimiter, whether its first row holds the column headers
 * and whether the quotation marks around values are removed. The server
 * guesses them from the file's lines; the user may change them.
 */
public class CSVInfo implements AssetObject {
   /**
    * Guess how to read a CSV file from its lines: the delimiter is the one
    * (comma, tab, semicolon or bar) that splits the first line into the most
    * fields and the other lines into as many; the first row holds headers
    * when none of its fields is a number while a field of the second row is;
    * quotation marks are removed when a field of the first row is quoted.
    * @param lines the lines of the file.
    */
   public static CSVInfo getCSVInfo(String[] lines) {
      CSVInfo info = new CSVInfo();
      String first = lines.length > 0 ? lines[0] : "";
      int best = 0;
      boolean bestSame = false;

      for(int i = 0; i < DELIMITERS.length; i++) {
         int count = Tool.split(first, DELIMITERS[i]).length;
         boolean same = true;

         for(int j = 1; j < lines.length && j < SAMPLE; j++) {
            if(lines[j].length() > 0 &&
               Tool.split(lines[j], DELIMITERS[i]).length != count)
            {
               same = false;
               break;
            }
         }

         if((count > best || (count == best && same && !bestSame)) &&
            (same || best == 0))
         {
            best = count;
            bestSame = same;
            info.delimiter = DELIMITERS[i];
         }
      }

      String[] fields = Tool.split(first, info.delimiter);

      for(int i = 0; i < fields.length; i++) {
         String field = fields[i].trim();

         if(field.length() > 1 && field.startsWith("\"") && field.endsWith("\"")) {
            info.removeQuotationMark = true;
         }
      }

      info.firstRowAsHeader = lines.length > 1 && !hasNumber(fields) &&
         hasNumber(Tool.split(lines[1], info.delimiter));
      return info;
   }

   /**
    * Check if a field of a row is a number.
    */
   private static boolean hasNumber(String[] fields) {
      for(int i = 0; i < fields.length; i++) {
         String field = fields[i].trim();

         if(field.startsWith("\"") && field.endsWith("\"") && field.length() > 1) {
            field = field.substring(1, field.length() - 1);
         }

         try {
            Double.parseDouble(field);
            return true;
         }
         catch(NumberFormatException ex) {
            // not a number
         }
      }

      return false;
   }

   /**
    * Create a CSV info: comma delimited, in the encoding of the server.
    */
   public CSVInfo() {
      super();
   }

   /**
    * Get the encoding of the file.
    */
   public String getEncode() {
      return encode;
   }

   /**
    * Set the encoding of the file.
    */
   public void setEncode(String encode) {
      this.encode = encode;
   }

   /**
    * Get the delimiter of the values.
    */
   public char getDelimiter() {
      return delimiter;
   }

   /**
    * Check if the first row holds the column headers.
    */
   public boolean isFirstRowAsHeader() {
      return firstRowAsHeader;
   }

   /**
    * Check if the quotation marks around values are removed.
    */
   public boolean isRemoveQuotationMark() {
      return removeQuotationMark;
   }

   /**
    * Write the info as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<CSVInfo encode=\"" + Tool.escape(encode) +
         "\" delimiter=\"" + (int) delimiter +
         "\" firstRowAsHeader=\"" + firstRowAsHeader +
         "\" removeQuotationMark=\"" + removeQuotationMark + "\"/>");
   }

   /**
    * Parse the info from XML.
    */
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "encode");
      encode = val == null ? encode : val;
      val = Tool.getAttribute(elem, "delimiter");
      delimiter = val == null ? ',' : (char) Integer.parseInt(val);
      firstRowAsHeader = "true".equals(Tool.getAttribute(elem, "firstRowAsHeader"));
      removeQuotationMark =
         "true".equals(Tool.getAttribute(elem, "removeQuotationMark"));
   }

   /**
    * Clone the info.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private static final char[] DELIMITERS = {',', '\t', ';', '|'};
   private static final int SAMPLE = 20; // lines compared with the first
   private String encode = System.getProperty("file.encoding", "UTF-8");
   private char delimiter = ',';
   private boolean firstRowAsHeader;
   private boolean removeQuotationMark;
}
