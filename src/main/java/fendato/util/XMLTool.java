package fendato.util;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes XML nodes as text.
 */
public class XMLTool {
   /**
    * Write a node (a document or an element) to the standard output.
    */
   public static void write(Node node) {
      write(node, System.out);
   }

   /**
    * Write a node (a document or an element) to a stream, in UTF-8. The
    * stream is flushed, not closed.
    */
   public static void write(Node node, OutputStream output) {
      try {
         Transformer trans = TransformerFactory.newInstance().newTransformer();
         trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         trans.setOutputProperty(OutputKeys.INDENT, "yes");
         trans.transform(new DOMSource(node), new StreamResult(output));
         output.flush();
      }
      catch(Exception ex) {
         throw new RuntimeException("Failed to write XML: " + ex, ex);
      }
   }
}
