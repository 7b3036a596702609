package fendato.report.io;

import fendato.report.ReportLog;
import fendato.util.Tool;
import fendato.util.TransformerManager;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * This class is used to create repor from xml tags. For internal use.
 * Should not normallt be used by end user.
 */


public class ReportParser extends TemplateParser {
   /**
    * readContent form an xml file in InputStream.
    * @param in <code>InputStream</code> containing XML content.
    * @return the report parser
    */
   public static ReportParser getReportParser(InputStream in) {
      try {
         Document doc = Tool.parseXML(in);

         // A parsed document with no child nodes is rejected before any transform is applied.
         if(doc.getChildNodes().getLength() == 0) {
            throw new RuntimeException("Empty or incompatible report");
         }

         // The template transform rewrites the document in place before the parser is built on it.
         TransformerManager.getManager("template").transform(doc);

         return new ReportParser(doc);
      }
      catch(SAXParseException ex) {
         // log the position of the parsing error
         ReportLog.print("Parsing error at line[" + ex.getLineNumber()
		+ "] Column[" + ex.getColumnNumber()
                + "]", ReportLog.ERROR);
         // The error position is logged first, since the wrapping exception keeps only the message
         // text.
         throw new RuntimeException("Parsing error: " + ex);
      }
      catch(Exception e) {
         // This also catches the empty-document RuntimeException above, so its message is wrapped
         // a second time.
         throw new RuntimeException("Parsing error: " + e);
      }
   }

   /**
    * Create a parser for the given document.
    * @param n the Document(DOM) to be associated with
    */
   public ReportParser(Document n) {
      super(n);
   }

   /**
    * Get this parser's associated helper type.
    */
   @Override
   protected int getHelperType() {
      return 2;
   }
}
