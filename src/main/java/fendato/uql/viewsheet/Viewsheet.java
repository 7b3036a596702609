package fendato.uql.viewsheet;

import fendato.uql.asset.AbstractSheet;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A viewsheet is a sheet of view assemblies (tables, charts, maps,
 * selections) over the data of worksheets.
 */
public class Viewsheet extends AbstractSheet {
   /**
    * Create an empty viewsheet.
    */
   public Viewsheet() {
      super();
   }

   /**
    * Write the viewsheet and its assemblies.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<viewsheet>");
      writeAssemblies(writer);
      writer.println("</viewsheet>");
   }

   /**
    * Read the viewsheet written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      parseAssemblies(elem);
   }
}
