package fendato.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Transforms an XML document of one version of the product into the next.
 */
public abstract class XMLTransformer {
   /**
    * Transform a document.
    * @return the transformed document.
    */
   public abstract Document transform(Document doc) throws Exception;

   /**
    * Get the text value of a node.
    */
   protected static String getValue(Node node) {
      return Tool.getValue(node);
   }

   /**
    * The document being transformed.
    */
   protected Document currentDoc;
}
