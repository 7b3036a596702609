package fendato.report.css;

import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.css.parser.Parser;
import org.w3c.css.sac.InputSource;

/**
 * The parser to parse CSS declaration.
 *
 */
public class CSSParser extends Parser {
   /**
    * Create a CSSParser instance.
    */
   public CSSParser() {
   }

   /**
    * Parse the input style source.
    */
   public void parse(InputStream stream) {
      // A new handler for every call keeps a style sheet from an earlier parse out of this result.
      this.documentHandler = new SREECSSDocumentHandler();
      InputSource source = new InputSource();
      source.setByteStream(stream);

      try {
         parseStyleSheet(source);
      }
      catch(IOException ex) {
      }

      // Read whether or not parsing finished, so a read failure gives whatever the handler had
      // collected.
      styleSheet = ((SREECSSDocumentHandler)documentHandler).getStyleSheet();
   }

   /**
    * Get the parsed style sheet.
    */
   public CSS getStyleSheet() {
      return styleSheet;
   }

   private CSS styleSheet = null;
}
