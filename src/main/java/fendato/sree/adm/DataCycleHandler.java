/*
 * Handles the admin requests for data cycles, which are named lists of TimeCondition objects held
 * by DataCycleManager. process reloads the manager, puts the servlet URI and session id into dict,
 * and for op "scheduler_cycles" dispatches on the action parameter to either a page render or an
 * AJAX handler. The handlers read input from request parameters, an XMLContainer or a posted XML
 * document, change the manager, and call save() to persist. They reply with null, a message, a
 * cycle entry or a grid model. Rename and delete are refused when pregenerated replets or embedded
 * materialized views use the cycle. The fields dict, uri and manager are reassigned on each
 * process call and shared by the handlers during that request.
 */
package fendato.sree.adm;

import fendato.report.composition.optimize.EmbeddedMV;
import fendato.report.composition.optimize.MVManager;
import fendato.report.composition.optimize.MaterializedView;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.DataCycleManager;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.TimeCondition;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler of processing complex schedule cycle configuration requests.
 * A cycle may have multiple time conditions. And a time condition may
 * have multiple time ranges. The 'ors' in condition and time range are
 * splited and maintained as an integrated object unit.
 *
 */
class DataCycleHandler extends AdmHandler {
   public DataCycleHandler() {
      addPropertyChangeListener(this);
   }

   /**
    * Initialize the handler.
    */
   void init() {
   }

   /**
    * Process a time condition request delegated from the scheduler handler.
    */
   public void process(HttpServletRequest req, HttpServletResponse res) {
      // A fresh dictionary per request keeps page values from an earlier request out of this one.
      dict = new Hashtable();

      try {
         manager = DataCycleManager.getDataCycleManager();
         // Reloading on every request picks up cycles saved by other requests. A load failure is
         // only logged, and handling continues with whatever the manager holds.
         manager.load();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      uri = new String(SreeEnv.getProperty("replet.adm.servlet", 
         req.getRequestURI()));
      dict.put("SERVLET", uri);
      dict.put("sessionID", HTMLUtil.getSessionID(req));

      try {
         init();
         String op = req.getParameter("op");

         // op must be present: a missing op throws, is caught below and is shown as an error page.
         // Any other op value does nothing.
         if(op.equals("scheduler_cycles")) {
            String name = Tool.byteDecode(req.getParameter("cycle_name"));

            if(name != null) {
               dict.put("cycle_name", name);
            }

            processCycleConfiguration(req, res);
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         HTMLUtil.showError(ex.toString(), res);
      }
   }

   /**
    * Process cycle configuration.
    */
   private void processCycleConfiguration(HttpServletRequest req,
      HttpServletResponse res)
      throws IOException
   {
      String action = req.getParameter("action");

      // An unknown or missing action matches no branch and writes no response.
      if("showGrid".equals(action)) {
         showPage("/fendato/sree/adm/markup/schedule_cycles_grid.html", res,
            dict);
      }
      else if("getGridData".equals(action)) {
         processGetCycles(req, res);
      }
      else if("newCycle".equals(action)) {
         processNewCycle(req, res);
      }
      else if("renameCycle".equals(action)) {
         processRenameCycle(req, res);
      }
      else if("deleteCycle".equals(action)) {
         processDeleteCycle(req, res);
      }
      else if("showCyclePanel".equals(action)) {
         String cycle = Tool.byteDecode(req.getParameter("cycle"));
         // The name is decoded from the request and encoded again before it goes into the page
         // template.
         dict.put("cycleName", Tool.byteEncode(cycle));
         showPage("/fendato/sree/adm/markup/schedule_cycle.html", res, dict);
      }
      else if("showConditions".equals(action)) {
         processShowConditions(req, res);
      }
      else if("getCycleCondition".equals(action)) {
         processGetCycleCondition(req, res);
      }
      else if("setCycleCondition".equals(action)) {
         processSetCycleCondition(req, res);
      }
      else if("getConditions".equals(action)) {
         processGetCycleConditions(req, res);
      }
      else if("deleteCycleCondition".equals(action)) {
         processDeleteCycleCondition(req, res);
      }
   }

   /**
    * Process the initial request of showing conditions list.
    */
   private void processShowConditions(HttpServletRequest req,
      HttpServletResponse res) throws IOException
   {
      String cycle = Tool.byteDecode(req.getParameter("cycle"));
      dict.put("name", Tool.byteEncode(cycle));
      dict.put("type", "cycle");
      // The condition count is stored as a string, because the dictionary feeds the page template.
      dict.put("condsCount", manager.getConditionCount(cycle) + "");

      // create the lists for drop down menus
      String[] days = new String[] {
         "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
         "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
         "25", "26", "27", "28", "29", "Day before last day", "Last day of month"
      };

      // Each list is stored twice: once as the array and once, under the ".text" key, in the form
      // Tool.getInterString produces.
      dict.put("days", days);
      dict.put("days.text", Tool.getInterString(days));

      String[] weekDays = new String[] {
         "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
         "Friday", "Saturday"
      };

      dict.put("weekDays", weekDays);
      dict.put("weekDays.text", Tool.getInterString(weekDays));

      String[] weeks = new String[] {
         "1st", "2nd", "3rd", "4th", "5th"
      };

      dict.put("weeks", weeks);
      dict.put("weeks.text", Tool.getInterString(weeks));

      // get default timezone.
      TimeZone zone = Calendar.getInstance().getTimeZone();
      // The zone shown is the server's default time zone, not the browser's.
      dict.put("zone", zone.getDisplayName());
      showPage("/fendato/sree/adm/markup/schedule_conditions.html", res, dict);
   }

   /**
    * Get the time condition at a particular index from a cycle.
    */
   private void processGetCycleCondition(HttpServletRequest req,
                                         HttpServletResponse res) {
      try {
         XMLContainer xmlc = createContainer(req);
         String name = (String) xmlc.get("name");
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         String index0 = (String) xmlc.get("index");
         // A missing index becomes -1, which the check below rejects.
         int index = index0 == null ? -1 : Integer.parseInt(index0);

         if(index < 0) {
            throw new Exception(catalog.getString(
               "em.scheduler.invalidConditionIndex"));
         }

         // we can not add a condition to an empty name
         if(name == null || name.equals("")) {
            throw new Exception(catalog.getString("em.scheduler.emptyCycleName"));
         }

         TimeCondition cond = manager.getCondition(name, index);

         // for updating, the entry is not found means it's deleted by others.
         if(cond == null) {
            throw new Exception(catalog.getString("em.scheduler.cycleNotFound", name));
         }

         writeAJAXResult(cond, res);
      }
      catch(Exception ex) {
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Get all the time conditions from a time cycle.
    */
   private void processGetCycleConditions(HttpServletRequest req,
                                          HttpServletResponse res) {
      try {
         XMLContainer xmlc = createContainer(req);
         String name = (String) xmlc.get("name");
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));

         if(name == null || name.equals("")) {
            throw new Exception(catalog.getString(
               "em.scheduler.emptyCycleName"));
         }

         int count = manager.getConditionCount(name);
         // Row 0 holds the header and each condition gets one row below it, so a cycle with 2
         // conditions gives a 3x1 array.
         String[][] data = new String[count + 1][1];
         data[0][0] = catalog.getString("Condition");

         for(int i = 0; i < count; i++) {
            TimeCondition cond = manager.getCondition(name, i);
            data[i + 1][0] = cond.toString();
         }

         writeAJAXResult(getGridModel(data), res);
      }
      catch(Exception ex) {
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Delete the specific time conditions from a cycle.
    */
   private void processDeleteCycleCondition(HttpServletRequest req,
                                            HttpServletResponse res) {
      try {
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         XMLContainer xmlc = createContainer(req);
         String name = (String) xmlc.get("name");
         String count0 = (String) xmlc.get("count");
         // A missing count becomes -1 and is rejected below, as is 0.
         int count = count0 == null ? -1 : Integer.parseInt(count0);

         if(name == null || name.equals("")) {
            throw new Exception(catalog.getString("em.scheduler.emptyCycleName"));
         }

         int condCount = manager.getConditionCount(name);

         // A cycle with no conditions is reported as not found.
         if(condCount == 0) {
            throw new Exception(catalog.getString("em.scheduler.cycleNotFound", name));
         }

         if(count <= 0) {
            throw new Exception(catalog.getString("em.scheduler.invalidConditionIndex"));
         }

         // The posted indices item0 to item(count-1) are removed starting from the last one. If
         // the client lists them in ascending order, higher indices go first and the lower ones
         // still point at the same conditions, e.g. items 1 and 3 remove index 3 and then index 1.
         for(int i = count - 1; i >= 0; i--) {
            int index = Integer.parseInt((String) xmlc.get("item" + i));
            manager.removeCondition(name, index);
         }

         // save() rethrows a persistence failure as a RuntimeException, which the catch below
         // sends back to the client.
         save();
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);

         try {
            writeAJAXResult(ex, res);
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Add or update a condition to a cycle.
    */
   private void processSetCycleCondition(HttpServletRequest req,
                                         HttpServletResponse res) {
      try {
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         // The body's root element carries a name attribute and an optional index attribute, and
         // must contain a Condition child whose type attribute is "TimeCondition".
         Document doc = Tool.parseXML(req.getInputStream());
         Element elem = (Element) doc.getFirstChild();
         String name = Tool.getAttribute(elem, "name");
         String index0 = Tool.getAttribute(elem, "index");
         int index = index0 == null ? -1 : Integer.parseInt(index0);

         // we can not add a condition to an empty name
         if(name == null || name.equals("")) {
            throw new Exception(catalog.getString("em.scheduler.emptyCycleName"));
         }

         // get the condition object from the xml string
         elem = Tool.getChildNodeByTagName(elem, "Condition");

         if(elem == null) {
            throw new Exception(catalog.getString("em.scheduler.noCondition"));
         }

         String type = Tool.getAttribute(elem, "type");
         TimeCondition cond = null;

         if(type == null) {
            throw new Exception(catalog.getString(
               "em.scheduler.timeCondition.typeMissing"));
         }

         if(type.equals("TimeCondition")) {
            cond = new TimeCondition();
         }
         else {
            throw new Exception(catalog.getString("em.scheduler.invalidConditionType"));
         }

         cond.parseXML(elem);

         // Without an index the condition is appended to the cycle; with one it replaces the
         // condition at that position.
         if(index < 0) {
            manager.addCondition(name, cond);
         }
         else {
            manager.setCondition(name, cond, index);
         }

         save();
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Get data cycles.
    */
   private void processGetCycles(HttpServletRequest req, HttpServletResponse res) {
      try {
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         Enumeration en = manager.getDataCycles();
         Vector vec = new Vector();

         while(en.hasMoreElements()) {
            vec.add(en.nextElement().toString());
         }

         // Row 0 is the header, plus one row per condition across all cycles. Cycles A with 2
         // conditions and B with 1 give 4 rows.
         int rows = 1;
         String[] data = new String[vec.size()];
         vec.copyInto(data);

         for(int i = 0; i < data.length; i++) {
            int acount = manager.getConditionCount(data[i]);
            rows += acount;
         }

         String[][] getData = new String[rows][2];
         getData[0][0] = catalog.getString("Cycle Name");
         getData[0][1] = catalog.getString("Condition");
         TimeCondition cond = null;
         int timer = 1;

         for(int i = 0; i < data.length; i++) {
            for(int j = 0; j < manager.getConditionCount(data[i]); j++) {
               cond = manager.getCondition(data[i], j);
               String text = cond == null? "" : cond.toString();
               String str = catalog.getString("TimeCondition") + ": ";
               int pos = text.indexOf(str);
               // len is the position of ": " inside the localized prefix, so substring(len + 2)
               // drops exactly the prefix's length from the start of the text. It does this only
               // when the prefix occurs somewhere in the text.
               int len = str.indexOf(": ");
               text = pos < 0 ? text : text.substring(len + 2);
               // The cycle name appears only on the first row of its group, and a cycle with no
               // conditions adds no rows.
               getData[timer][0] = j == 0 ? data[i] : "";
               getData[timer][1] = text;
               timer++;
            }
         }

         writeAJAXResult(getGridModel(getData), res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);

         try {
            writeAJAXResult(ex, res);
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Create a new data cycle and return the node name.
    */
   private void processNewCycle(HttpServletRequest req, HttpServletResponse res) {
      try {
         String newName = "Cycle";

         // Picks the first free name in the series Cycle1, Cycle2, and so on, where a null
         // condition list means the name is unused. If Cycle1 and Cycle2 exist, the new cycle is
         // Cycle3.
         for(int j = 1; j < Integer.MAX_VALUE; j++) {
            Vector vec = manager.getConditions(newName + j);

            if(vec == null) {
               newName = newName + j;
               break;
            }
         }

         // add a default condition for creating a new data cycle
         // to let grid object be initialized.
         Calendar cal = Calendar.getInstance();
         cal.setTime(new Date());
         TimeCondition cond = TimeCondition.at(1, 30, 0);
         cond.setInterval(1);
         manager.addCondition(newName, cond);
         save();
         // The reply is the entry XML for the new name, which the client adds to its list.
         writeAJAXResult(getCycleEntry(newName), res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);

         try {
            writeAJAXResult(ex, res);
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Rename a data cycle.
    */
   private void processRenameCycle(HttpServletRequest req, HttpServletResponse res) {
      try {
         Document doc = Tool.parseXML(req.getInputStream());
         Element elem = (Element) doc.getFirstChild();
         XMLContainer xmlc = XMLContainer.createXMLContainer(elem);
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         String oldName = (String) xmlc.get("oldName");
         String newName = (String) xmlc.get("newName");

         if(oldName == null || oldName.equals("") || 
            newName == null || newName.equals(""))
         {
            throw new Exception(catalog.getString("em.scheduler.emptyCycleName"));
         }

         // The dependency check runs before the name-clash check, so a referenced cycle is refused
         // even when the new name is free.
         if(hasPregeneratedDependency(oldName)) {
            writeAJAXResult(catalog.getString("em.scheduler.renameCycleError"), res);
            return;
         }

         // Renaming a cycle to its own name skips the clash check and simply stores the conditions
         // back.
         if(!newName.equals(oldName)) {
            Enumeration en = manager.getDataCycles();

            while(en.hasMoreElements()) {
               String cycle = en.nextElement().toString();

               if(cycle.equals(newName)) {
                  writeAJAXResult(catalog.getString("em.dataCycle.sameNameError"), res);
                  return;
               }
            }
         }

         // The conditions are read before removeDataCycle drops them, then stored under the new
         // name. Swapping these steps would lose the list.
         Vector vec = manager.getConditions(oldName);
         manager.removeDataCycle(oldName);
         manager.setConditions(newName, vec);
         save();
         writeAJAXResult(null, res);
      }
      catch(Exception ex) {
         writeAJAXResult(ex, res);
      }
   }

   /**
    * Delete a data cycle.
    */
   private void processDeleteCycle(HttpServletRequest req, HttpServletResponse res) {
      try {
         Document doc = Tool.parseXML(req.getInputStream());
         Element elem = (Element) doc.getFirstChild();
         XMLContainer xmlc = XMLContainer.createXMLContainer(elem);
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));
         String cycle = (String) xmlc.get("cycleName");

         // Only a null name is rejected here; an empty string goes on to removal.
         if(cycle == null) {
            writeAJAXResult(catalog.getString("designer.property.emptyNullError"), res);
            return;
         }

         if(hasPregeneratedDependency(cycle)) {
            writeAJAXResult(catalog.getString("em.scheduler.deleteCycleError"), res);
            return;
         }

         manager.removeDataCycle(cycle);
         save();
         // The removed cycle's entry is echoed back so the client can drop its node.
         writeAJAXResult(getCycleEntry(cycle), res);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);

         try {
            writeAJAXResult(ex, res);
         }
         catch(Exception e) {
         }
      }
   }

   /**
    * Save cycle configuration.
    */
   private void save() {
      // Save failures are logged and rethrown, so the calling action answers with the error.
      try {
         manager.save();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         throw new RuntimeException(ex.toString(), ex);
      }
   }

   /**
    * Check whether pregenerated replets or embedded materialized views
    * depend on the cycle.
    */
   private boolean hasPregeneratedDependency(String cycle) {
      if(cycle == null) {
         return false;
      }

      try {
         // A registry failure is logged and treated as no replet dependency, and the
         // materialized-view check still runs.
         String[] replets = RepletRegistry.getRegistry().getPregeneratedReplets(cycle);

         if(replets.length > 0) {
            return true;
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }

      // Materialized views are checked only when the DataWorksheet component is available. Any
      // EmbeddedMV whose data cycle equals this name blocks the change.
      if(Tool.isComponentAvailable("DataWorksheet")) {
         MVManager mvm = MVManager.getMVManager();
         String[] mvlist = mvm.getMVNames();

         for(int i = 0; i < mvlist.length; i++) {
            MaterializedView mv = mvm.getMV(mvlist[i]);

            if(mv instanceof EmbeddedMV && cycle.equals(((EmbeddedMV) mv).getDataCycle())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Get the data cycle entry string.
    */
   private XMLSerializable getCycleEntry(final String name) {
      // The anonymous XMLSerializable writes one entry element, with the name, type and folder
      // values byte-encoded inside CDATA. Its parseXML does nothing, so the object is only ever
      // written out.
      return new XMLSerializable() {
         public void writeXML(PrintWriter writer) {
            writer.write("<entry>");
            writer.write("<name><![CDATA[" + Tool.byteEncode(name) + "]]></name>");
            writer.write("<type><![CDATA[" + Tool.byteEncode("cycle") + "]]></type>");
            writer.write("<folder><![CDATA[" + Tool.byteEncode("false") + "]]></folder>");
            writer.write("<editable><![CDATA[" + true + "]]></editable>");
            writer.write("<removable><![CDATA[" + true + "]]></removable>");
            writer.write("</entry>");
         }

         public void parseXML(Element tag) throws Exception {
         }
      };
   }

   /**
    * The URI and dict are rebuilt on each process call. manager is whatever
    * DataCycleManager.getDataCycleManager returned for the current request.
    */
   private String uri = "";
   private Hashtable dict;
   private DataCycleManager manager;
}
