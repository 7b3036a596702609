/*
 * Copies the bundled help XML resource, line by line, to a writer, dropping the XML declaration so
 * the text can sit inside a larger XML document. parseXML does nothing, so this model is only ever
 * written. Any failure, including a missing resource, is logged instead of being thrown.
 */
package fendato.analytic.composition;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.XMLSerializable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The <tt>HelpModel</tt> class writes the help file out as XML.
 */
public class HelpModel implements XMLSerializable {
   
   public HelpModel(){
   }
   
   public void writeXML(PrintWriter writer) {  
      InputStream fis = null;
      try{
        fis = SUtil.getInputStream(HELP_FILE);
     
         // Thrown into the catch below, so a missing file is logged and nothing is written.
         if(fis == null)
            throw new RuntimeException("can not find help file");
     
         BufferedReader r = new BufferedReader(
            new InputStreamReader(fis, "utf-8"));
         // Becomes 1 after the first declaration line, so any later line starting with "<?xml" is
         // copied.
         int header = 0;
         String line = null;
    
         // skip the xml declaration
         while((line = r.readLine()) != null) {
            if(header == 0 && isXMLHeader(line)) {
               header = 1;
               continue;
            }
            
            writer.println(line);
         }
        
         writer.flush();
      }
      catch (Exception e){
         SreeLog.print(e, SreeLog.ERROR);
      } 
      finally {
         // Runs on both success and failure, so the stream is handed back in either case.
         DataSpace.getDataSpace().releaseInputStream(fis); 
      }
   }
   
   private boolean isXMLHeader(String line) {
      line = line.trim();

      // The line is trimmed first, so "  <?xml version=..." also counts as the declaration.
      return line.startsWith("<?xml");
   }
   
   /**
    * Does nothing.
    */
   public void parseXML(Element root) throws Exception {
   }
   
   private static final String HELP_FILE = 
      "/fendato/analytic/composition/help.xml"; 
 
}
