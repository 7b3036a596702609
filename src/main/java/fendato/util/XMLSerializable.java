package fendato.util;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An object that writes itself as XML and reads itself back from it.
 */
public interface XMLSerializable {
   /**
    * Write this object as XML.
    */
   public void writeXML(PrintWriter writer);

   /**
    * Read this object from the XML element written by writeXML.
    */
   public void parseXML(Element elem) throws Exception;
}
