package fendato.sree.internal;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.schedule.TimeCondition;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DataCycleManager keeps the data cycles: named lists of time conditions
 * that say when the materialized data of a cycle is refreshed. They are
 * kept in datacycle.xml (data.cycle.file) in the data space.
 */
public class DataCycleManager {
   /**
    * Get the data cycle manager.
    */
   public static synchronized DataCycleManager getDataCycleManager() {
      if(manager == null) {
         manager = new DataCycleManager();
         manager.load();
      }

      return manager;
   }

   /**
    * Read the data cycles from their file; a missing file is no cycle.
    */
   public synchronized void load() {
      cycles = new Hashtable();
      names = new Vector();
      DataSpace space = DataSpace.getDataSpace();
      String file = getFile();

      if(!space.exists(null, file)) {
         return;
      }

      InputStream input = null;

      try {
         input = space.getInputStream(null, file);
         Document doc = Tool.parseXML(input);
         NodeList list = doc.getElementsByTagName("DataCycle");

         for(int i = 0; i < list.getLength(); i++) {
            Element node = (Element) list.item(i);
            String name = Tool.getAttribute(node, "name");
            NodeList conds = Tool.getChildNodesByTagName(node, "Condition");
            Vector vec = new Vector();

            for(int j = 0; j < conds.getLength(); j++) {
               TimeCondition cond = new TimeCondition();
               cond.parseXML((Element) conds.item(j));
               vec.addElement(cond);
            }

            setConditions(name, vec);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         if(input != null) {
            space.releaseInputStream(input);
         }
      }
   }

   /**
    * Save the data cycles to their file.
    */
   public synchronized void save() throws Exception {
      DataSpace space = DataSpace.getDataSpace();
      OutputStream output = space.getOutputStream(null, getFile());

      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
         writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         writer.println("<DataCycles>");

         for(int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            writer.println("<DataCycle name=\"" + Tool.escape(name) + "\">");
            Vector vec = getConditions(name);

            for(int j = 0; j < vec.size(); j++) {
               ((TimeCondition) vec.elementAt(j)).writeXML(writer);
            }

            writer.println("</DataCycle>");
         }

         writer.println("</DataCycles>");
         writer.flush();

         if(writer.checkError()) {
            throw new IOException("Failed to write data cycle file: " +
               getFile());
         }
      }
      finally {
         space.releaseOutputStream(output);
      }
   }

   private static String getFile() {
      return SreeEnv.getProperty("data.cycle.file", "datacycle.xml");
   }

   /**
    * Get the names of the data cycles.
    */
   public synchronized Enumeration getDataCycles() {
      return ((Vector) names.clone()).elements();
   }

   /**
    * Get the conditions of a data cycle, null if there is no such cycle.
    */
   public synchronized Vector getConditions(String name) {
      return (Vector) cycles.get(name);
   }

   /**
    * Set the conditions of a data cycle, adding it if new.
    */
   public synchronized void setConditions(String name, Vector conds) {
      cycles.put(name, conds);

      if(!names.contains(name)) {
         names.addElement(name);
      }
   }

   /**
    * Get the number of conditions of a data cycle.
    */
   public int getConditionCount(String name) {
      Vector vec = getConditions(name);
      return vec == null ? 0 : vec.size();
   }

   /**
    * Get a condition of a data cycle.
    */
   public TimeCondition getCondition(String name, int idx) {
      return (TimeCondition) getConditions(name).elementAt(idx);
   }

   /**
    * Add a condition to a data cycle, adding the cycle if new.
    */
   public synchronized void addCondition(String name, TimeCondition cond) {
      Vector vec = getConditions(name);
      vec = vec == null ? new Vector() : vec;
      vec.addElement(cond);
      setConditions(name, vec);
   }

   /**
    * Replace a condition of a data cycle.
    */
   public synchronized void setCondition(String name, TimeCondition cond,
                                         int idx)
   {
      getConditions(name).setElementAt(cond, idx);
   }

   /**
    * Remove a condition of a data cycle.
    */
   public synchronized void removeCondition(String name, int idx) {
      getConditions(name).removeElementAt(idx);
   }

   /**
    * Remove a data cycle.
    */
   public synchronized void removeDataCycle(String name) {
      cycles.remove(name);
      names.removeElement(name);
   }

   private static DataCycleManager manager;
   private Hashtable cycles = new Hashtable();
   private Vector names = new Vector();
}
