package fendato.common.dep;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * XMLAsset is an asset kept as an XML serializable object: its content is
 * the object's class and XML.
 */
abstract class XMLAsset extends XAsset {
   /**
    * Get the object of the asset, null if there is none.
    */
   protected abstract XMLSerializable getItem() throws Exception;

   /**
    * Store the object read from an import.
    */
   protected abstract void setItem(XMLSerializable item) throws Exception;

   /**
    * Check if the object exists.
    */
   public boolean exists() {
      try {
         return getItem() != null;
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Write the class and the XML of the object.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XMLSerializable item = getItem();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      writer.println("<xasset class=\"" + item.getClass().getName() + "\">");
      item.writeXML(writer);
      writer.println("</xasset>");
      writer.flush();
   }

   /**
    * Read the object and store it.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      Element root = Tool.parseXML(in).getDocumentElement();
      Class<? extends XMLSerializable> cls = Class.forName(
         Tool.getAttribute(root, "class"), false, XMLAsset.class.getClassLoader())
         .asSubclass(XMLSerializable.class);
      XMLSerializable item = cls.getDeclaredConstructor().newInstance();
      item.parseXML(Tool.findChildElement(root));

      if(isWritable(config)) {
         setItem(item);
      }
   }
}
