package fendato.util;

import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Brings the XML documents of a kind (report templates, schedule tasks,
 * security files) from older versions of the product to the current one,
 * by running the transformers of the kind in version order. Each
 * transformer changes only a document of its own version.
 */
public class TransformerManager {
   /**
    * Get the manager of a kind of document: "template", "schedule" or
    * "security".
    */
   public static synchronized TransformerManager getManager(String type) {
      TransformerManager manager = (TransformerManager) managers.get(type);

      if(manager == null) {
         manager = new TransformerManager(type);
         managers.put(type, manager);
      }

      return manager;
   }

   private TransformerManager(String type) {
      this.type = type;
   }

   /**
    * Transform a document to the current version.
    * @return the transformed document.
    */
   public Document transform(Document doc) throws Exception {
      String[] classes = "template".equals(type) ? TEMPLATE : new String[0];

      for(int i = 0; i < classes.length; i++) {
         XMLTransformer trans = (XMLTransformer)
            Class.forName(classes[i]).getDeclaredConstructor().newInstance();
         doc = trans.transform(doc);
      }

      return doc;
   }

   /**
    * Get the properties shared by the transformations of this kind (such as
    * FILE_NAME, the file being transformed).
    */
   public Properties getProperties() {
      return prop;
   }

   /**
    * Set the properties shared by the transformations of this kind.
    */
   public void setProperties(Properties prop) {
      this.prop = prop;
   }

   private static final String[] TEMPLATE = {
      "fendato.report.io.port.Srt4_5_1Transformer",
      "fendato.report.io.port.Srt5_0Transformer",
      "fendato.report.io.port.Srt5_1Transformer",
      "fendato.report.io.port.Srt6_5Transformer",
      "fendato.report.io.port.Srt7_0Transformer",
      "fendato.report.io.port.Srt8_0Transformer",
      "fendato.report.io.port.Srt8_5Transformer"};
   private static final Hashtable managers = new Hashtable();
   private String type;
   private Properties prop;
}
