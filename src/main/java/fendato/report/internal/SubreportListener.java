package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.event.ExecuteEvent;
import fendato.report.event.ExecuteListener;
import fendato.uql.VariableTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the data of a subreport for each set of parameter values it was executed with. When the
 * subreport is executed again with the same values, the data is put back instead of running the
 * queries again.
 */
public class SubreportListener implements ExecuteListener {
   /**
    * Get the data kept: the key of the parameter values to a table of element id to data.
    */
   public Map getDataMap() {
      return dataMap;
   }

   /**
    * Put back the data of the parameter values, or keep the report's data for them.
    */
   @Override
   public void execute(ExecuteEvent event) {
      ReportSheet report = event.getReport();
      String key = getKey(event.getVariables());
      Hashtable data = (Hashtable) dataMap.get(key);

      if(data != null) {
         Enumeration ids = data.keys();

         while(ids.hasMoreElements()) {
            String id = (String) ids.nextElement();
            ReportElement elem = report.getElement(id);

            if(elem != null) {
               report.setValue(elem, data.get(id));
            }
         }

         return;
      }

      data = new Hashtable();
      Vector elems = report.getAllElements();

      for(int i = 0; i < elems.size(); i++) {
         Object elem = elems.get(i);

         if(elem instanceof BindableTabularElement && ((ReportElement) elem).getID() != null) {
            TableLens table = ((BindableTabularElement) elem).getBaseTable();

            if(table != null) {
               data.put(((ReportElement) elem).getID(), table);
            }
         }
      }

      dataMap.put(key, data);
   }

   /**
    * The key of parameter values: the names and values in name order.
    */
   private static String getKey(VariableTable vars) {
      if(vars == null) {
         return "";
      }

      Vector names = new Vector();
      Enumeration keys = vars.keys();

      while(keys.hasMoreElements()) {
         names.add(keys.nextElement().toString());
      }

      java.util.Collections.sort(names);
      StringBuilder buf = new StringBuilder();

      for(int i = 0; i < names.size(); i++) {
         String name = (String) names.get(i);

         try {
            buf.append(name).append('=').append(vars.get(name)).append(';');
         }
         catch(Exception ex) {
            buf.append(name).append(";");
         }
      }

      return buf.toString();
   }

   private Hashtable dataMap = new Hashtable();
}
