package fendato.sree.store.port;

import fendato.util.Tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The file and XML helpers of the 6.5 to 7.0 archive transformers.
 */
public class TransformerUtil {
   /**
    * Copy a file to a backup file.
    * @return false if the file does not exist or can not be copied.
    */
   public static boolean backup(String file, String backup) {
      File src = new File(file);

      if(!src.exists()) {
         System.err.println("File not found: " + file);
         return false;
      }

      try(InputStream in = new FileInputStream(src);
          OutputStream out = new FileOutputStream(backup))
      {
         Tool.copyTo(in, out);
         return true;
      }
      catch(Exception ex) {
         System.err.println("Backup of " + file + " failed: " + ex);
         return false;
      }
   }

   /**
    * Parse an XML file.
    * @return the document, or null if the file is missing or not XML.
    */
   public static Document load(String file) {
      try(InputStream in = new BufferedInputStream(new FileInputStream(file))) {
         return parseXML(in);
      }
      catch(Exception ex) {
         System.err.println("Can not parse " + file + ": " + ex);
         return null;
      }
   }

   /**
    * Parse an XML stream.
    */
   public static Document parseXML(InputStream in) throws Exception {
      return Tool.parseXML(in);
   }

   /**
    * Write a document to a file.
    */
   public static void save(String file, Document doc) throws Exception {
      Transformer trans = TransformerFactory.newInstance().newTransformer();
      trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

      try(OutputStream out = new FileOutputStream(file)) {
         trans.transform(new DOMSource(doc), new StreamResult(out));
      }
   }

   /**
    * Get the text value of a node.
    * @param multiline true to join all the text pieces of the node.
    * @param trim true to trim the result.
    */
   public static String getValue(Node node, boolean multiline, boolean trim) {
      return Tool.getValue(node, multiline, trim);
   }

   /**
    * Replace the text of a node.
    */
   public static void setValue(Node node, String value) {
      NodeList list = node.getChildNodes();

      for(int i = list.getLength() - 1; i >= 0; i--) {
         short type = list.item(i).getNodeType();

         if(type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            node.removeChild(list.item(i));
         }
      }

      node.appendChild(node.getOwnerDocument().createTextNode(value));
   }
}
