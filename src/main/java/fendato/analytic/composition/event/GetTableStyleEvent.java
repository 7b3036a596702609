/*
 * Builds an XML tree of table style names and returns it as a string in a GetTableStyleCommand.
 * The tree always begins with a No Style entry. It then holds a Style Library directory when the
 * library manager lists any styles, followed by directories read from the style.tree resource. In
 * that resource an unindented line opens a directory and a tab-indented line is a style inside the
 * current one.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.command.GetTableStyleCommand;
import fendato.report.LibManager;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.util.Catalog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Enumeration;

public class GetTableStyleEvent extends AssetEvent {
   public GetTableStyleEvent() {
   }

   public String getName() {
      return Catalog.getCatalog().getString("Get Table Style Model");
   }

   public boolean isUndoable() {
      return false;
   }

	public String[] getAssemblies() {
		return new String[0];
	}

   public void process(AssetCommand command) throws Exception {
      StringWriter writer = new StringWriter();
      // getResourceAsStream returns null when the resource is absent; the reader is built before
      // the try block, so that case fails before any XML is written.
      InputStream input = this.getClass().getResourceAsStream(
         "/fendato/report/design/style.tree");
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));
      // Tracks whether a directory from the resource is open, so each new unindented line first
      // closes the previous one, and the last one is closed after the loop.
      boolean opened = false;
      try {
      String line;
      Enumeration enu= LibManager.getManager().getTableStyles();

	  writer.write("<styles>");
	  writer.write("<style label='" + Catalog.getCatalog().getString("No Style") + "'/>");
	  
	  if (enu.hasMoreElements()) {
     	 writer.write("<directory label='"+Catalog.getCatalog().getString("Style Library")+"'>");
	   
     	 while (enu.hasMoreElements()) {
	        String data = (String) enu.nextElement();
		 	writer.write("<style label='" + data + "' data='"+data+"'/>");
	     }
	  
     	 writer.write("</directory>");
     }
 
	  while ((line = reader.readLine()) != null) {
		// Every resource line must be non-empty, since charAt(0) on an empty line throws.
		if (line.charAt(0) != '\t') {
		   if (!opened) {
		      writer.write("<directory label='" + line.trim() + "' data=''>");
		      opened = true;
		   }
		   else {
		      writer.write("</directory>"); 
			  writer.write("<directory label='" +line.trim() + "' data=''>");
		   }
		}
		else {
		   // Only the first tab is cut off and trim removes the rest, so a line of a tab followed
		   // by "  Grid" gives label and data "Grid".
		   String data = line.substring(1);
		   writer.write("<style label='" + data.trim() + "' data='"+data.trim()+"'/>");
		}
      }
      }
      finally {
         // Closing in finally releases the resource stream even when the library lookup or a write
         // throws.
         reader.close();
      }
      
      // For resource lines "A", tab "x", "B", the loop writes directory A with style x, closes A,
      // and opens B; this closes B.
      if (opened) {
         writer.write("</directory>");
      }
	  writer.write("</styles>");
		
	  writer.flush();
	  
	  String model = writer.toString();
	  
	  command.addCommand(new GetTableStyleCommand(model));
   }
}
