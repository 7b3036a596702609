package fendato.sree.internal;

import fendato.report.ReportSheet;
import fendato.report.event.SelectionEvent;
import fendato.report.parameter.PSFConditionGroup;
import fendato.report.parameter.ParameterSheetFlow;
import fendato.report.parameter.ParameterSheetLink;
import fendato.sree.BasicReplet;
import fendato.sree.EventHandler;
import fendato.sree.Replet;
import fendato.sree.RepletCommand;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.event.RequestEvent;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XPrincipal;
import fendato.util.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Principal;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * RuntimeReplet is a wrapper class for running a replet in a server. It
 * handles the report parameter sheets.
 */
public class RuntimeReplet implements Replet {
   /**
    * Main and current replet start out as the same object.
    */
   public RuntimeReplet(Replet replet) {
      this.replet = replet;
      this.creplet = replet;
   }

   /**
    * Get main replet.
    */
   public Replet getMainReplet() {
      return replet;
   }

   /**
    * Get current replet.
    */
   public Replet getCurrentReplet() {
      return creplet;
   }

   /**
    * Get the variable table.
    */
   public VariableTable getVariableTable() {
      // Comes from the current replet, so it changes while a parameter sheet is active.
      return creplet.getVariableTable();
   }

   /**
    * Associate a parameter replet with a name.
    */
   public void setParameterReplet(String name, ParameterReplet prep) {
      // Hashtable rejects null values, so a null prep removes the mapping rather than being
      // stored.
      if(prep == null) {
         prmap.remove(name);
      }
      else {
         prmap.put(name, prep);
      }
   }

   /**
    * Get a parameter replet for a name.
    */
   public ParameterReplet getParameterReplet(String name) {
      return (ParameterReplet) prmap.get(name);
   }

   /**
    * Check if this replet contains a target replet.
    */
   public boolean containsReplet(Replet replet) {
      // The main replet is matched by identity; parameter replets are matched with containsValue,
      // which uses equals.
      if(this.replet == replet) {
         return true;
      }

      return prmap.containsValue(replet);
   }

   /**
    * Check if contained a parameter sheet.
    */
   public boolean containsParameterSheet() {
      return prmap.size() > 0;
   }

   /**
    * Reset replet (goto first parameter sheet).
    */
   public void resetReplet() {
      Iterator iter = prmap.values().iterator();

      while(iter.hasNext()) {
         ParameterReplet r = (ParameterReplet) iter.next();
         r.resetReplet();
      }

      // reset flow
      ReportSheet report = replet.getReport();
      ParameterSheetFlow flow = null;

      if(report != null) {
         // While the report is prompting for parameters, its flow is ignored and the main replet
         // becomes current.
         flow = !report.isParameterPrompting() ? report.getParameterSheetFlow() :
            null;
      }

      // The main replet is also used when the flow is empty, has no start link, or its start
      // target has no registered parameter replet.
      if(flow == null || flow.isEmpty()) {
         creplet = replet;
      }
      else {
         ParameterSheetLink startLink = flow.getStartLink();
         // no start link?
         if(startLink == null) {
            SreeLog.print("Invalid parameter sheet flow found: " + flow, SreeLog.WARNING);
            creplet = replet;
         }
         else {
            creplet = getParameterReplet(startLink.getTargetName());

            if(creplet == null) {
               creplet = replet;
            }
         }
      }
   }

   /**
    * Disable parameter sheets by reverting to the main replet.
    */
   public void disableParameterSheet() {
      creplet = replet;
   }

   /**
    * Initialize replet just after it is loaded.
    * @param areq the replet request.
    */
   public void init(RepletRequest areq) throws RepletException {
      // This and the report operations below go to the current replet; principal, ID and name go
      // to the main replet.
      creplet.init(areq);
   }

   /**
    * Set user principal of replet.
    */
   public void setPrincipal(Principal user) {
      // Only parameter replets already registered get the principal; ones added later with
      // setParameterReplet do not.
      replet.setPrincipal(user);
      Iterator iter = prmap.values().iterator();

      while(iter.hasNext()) {
         ((Replet) iter.next()).setPrincipal(user);
      }
   }

   /**
    * Get user identity of this replet.
    */
   public Principal getPrincipal() {
      return replet.getPrincipal();
   }

   /**
    * Associate with an internal replet instance id.
    */
   public void setID(Object id) {
      // As with the principal, only replets registered now receive the ID.
      this.replet.setID(id);
      Iterator iter = prmap.values().iterator();

      while(iter.hasNext()) {
         ((Replet) iter.next()).setID(id);
      }
   }

   /**
    * Get the internal replet instance id.
    */
   public Object getID() {
      return replet.getID();
   }

   /**
    * Set the replet name.
    */
   public void setName(String name) {
      replet.setName(name);
   }

   /**
    * Get the replet name.
    */
   public String getName() {
      return replet.getName();
   }

   /**
    * Set report creation mode.
    */
   public void setReportMode(int mode) {
      creplet.setReportMode(mode);
   }

   /**
    * Get report creation mode.
    */
   public int getReportMode() {
      return creplet.getReportMode();
   }

   /**
    * Regenerate the report.
    */
   public void regenerate() throws RepletException {
      creplet.regenerate();
   }

   /**
    * Reexecutes the report.
    */
   public void reexecute() {
      creplet.reexecute();
   }

   /**
    * Mark the current replet as changed.
    */
   public void setChanged() {
      creplet.setChanged();
   }

   /**
    * Get the registered selection handlers of this replet.
    * @return SelectionEvent[].
    */
   public SelectionEvent[] getRegisteredSelections() {
      return creplet.getRegisteredSelections();
   }

   /**
    * Get the event mask of this replet.
    * @return int bit mask.
    */
   public int getEventMask() {
      return creplet.getEventMask();
   }

   /**
    * Get report parameters data for the given text from the current replet.
    * @param text the text that generate the embedded element.
    * @return RepletParameters.
    * @see #getReport
    */
   public RepletParameters getRepletParameters(String text) {
      return creplet.getRepletParameters(text);
   }

   /**
    * Get the report of the current replet.
    * @return ReportSheet.
    */
   public ReportSheet getReport() {
      return creplet.getReport();
   }

   /**
    * Get the current printer report.
    * @return ReportSheet.
    */
   public ReportSheet getPrintReport() {
      return creplet.getPrintReport();
   }

   /**
    * Dynamically generate the report of the current replet.
    * @param req replet request.
    * @return ReportSheet.
    */
   public ReportSheet generate(RepletRequest req) throws RepletException {
      return creplet.generate(req);
   }

   /**
    * Get the event handler of the current replet.
    */
   public EventHandler getEventHandler() {
      return creplet.getEventHandler();
   }

   /**
    * Process an event.
    * @return any repository command to be executed in a server.
    */
   public RepletCommand handleEvent(EventObject event) {
      // Events other than RequestEvent always go to the main replet, whatever is current.
      if(!(event instanceof RequestEvent)) {
         return replet.handleEvent(event);
      }

      RepletRequest req = ((RequestEvent) event).getRepletRequest();
      // The sheet name is cleared from the request after reading so that later handling of the
      // same request does not see it.
      String name = Tool.byteDecode((String)
                                    req.getParameter("__FENDATO_PARAMETER_SHEET__"));
      req.setParameter("__FENDATO_PARAMETER_SHEET__", null);

      // replet and nothing is specified? show parameter, if any
      if(name == null) {
         creplet = replet;
         return creplet.handleEvent(event);
      }

      // The named sheet becomes current before handling, so its own handler processes the event.
      creplet = getParameterReplet(name);

      if(creplet == null) {
         creplet = replet;
         return creplet.handleEvent(event);
      }

      RepletCommand command = creplet.handleEvent(event);

      // if any command already set, return it
      if(command != null && command.getCommandCount() > 0) {
         return command;
      }

      // null means the flow has ended, either at an end link or because no link applies.
      String next = nextReplet(name, req);

      if(next == null) {
         creplet = replet;

         // if there is a submit listener, trigger the listener event without doing
         // special processing below.
         if(repletListener != null) {
            ActionEvent e = new ActionEvent(getID(), -1, "");
            repletListener.actionPerformed(e);
            return null;
         }
      }
      else {
         // The next sheet is reset before it becomes current.
         ParameterReplet r = getParameterReplet(next);

         if(r == null) {
            creplet = replet;
         }
         else {
            r.resetReplet();
            creplet = r;
         }
      }

      // The replet is shown again in the "self" target with the same request.
      return RepletCommand.showReplet(getID().toString(), req, "self");
   }

   /**
    * Find the next replet to run for parameter sheet flow.
    */
   private String nextReplet(String name, RepletRequest req) {
      Map current = new HashMap();
      Principal user = getPrincipal();

      // The current sheet validates the request parameters before they are copied and matched.
      if(creplet instanceof ParameterReplet) {
         ((ParameterReplet) creplet).validateParameters(req);
      }

      // load current parameter values into current
      Principal xuser = SUtil.isSecurityOn() ? user : null;
      // Conditions get a principal only when security is on and the user is an XPrincipal;
      // otherwise they get null.
      XPrincipal xprincipal = xuser instanceof XPrincipal ? (XPrincipal) xuser : null;
      Enumeration e = req.getParameterNames();

      // Snapshot of all request parameters that the link conditions are evaluated against.
      while(e.hasMoreElements()) {
         String key = (String) e.nextElement();
         current.put(key, req.getParameter(key));
      }

      ParameterSheetFlow rf = replet.getReport().getParameterSheetFlow();
      ParameterSheetLink[] links = rf.getSourceLinks(name);
      ParameterSheetLink defl = null;
      ParameterSheetLink linkk = null;

      // find the default link and the first link whose condition matches
      for(int i = 0; i < links.length; i++) {
         // When no condition matches the whole array is scanned, so the last default link in the
         // array is the one used.
         if(links[i].isDefault()) {
            defl = links[i];
         }

         ConditionList aconds = links[i].getCondition();

         // match the flow
         if(aconds != null && aconds.getSize() != 0) {
            // The condition is cloned so that replaceVariables leaves the link's stored condition
            // unchanged.
            aconds = (ConditionList) aconds.clone();
            VariableTable vars = new RequestVariableTable(req);
            aconds.replaceVariables(vars);
            PSFConditionGroup group = new PSFConditionGroup(aconds, current,
                                                            xprincipal);

            if(group.evaluate()) {
               linkk = links[i];
               break;
            }
         }
      }

      // always default if no condition match
      if(linkk == null) {
         linkk = defl;
      }

      // With no matching link and no default, the problem is logged and the flow ends.
      if(linkk == null) {
         SreeLog.print("Invalid parameter sheet flow found: " + rf, SreeLog.INFO);
         return null;
      }

      return linkk.isEndLink() ? null : linkk.getTargetName();
   }

   /**
    * Get the last modifed time of the report.
    */
   public long getReportLastModified() {
      return creplet.getReportLastModified();
   }

   /**
    * Destroys this replet and all its resources.
    * Sets the replet to null.
    */
   public synchronized void destroy() {
      // Calling this a second time does nothing; afterwards replet and creplet are null.
      if(replet == null) {
         return;
      }

      replet.destroy();
      Iterator iter = prmap.values().iterator();

      while(iter.hasNext()) {
         ((Replet) iter.next()).destroy();
      }

      prmap.clear();
      omap.clear();
      replet = null;
      creplet = null;
   }

   /**
    * Get the last request for the current replet.
    */
   public RepletRequest getRepletRequest() {
      // Requires the current replet to be a BasicReplet; otherwise the cast throws
      // ClassCastException.
      return ((BasicReplet) creplet).getRepletRequest();
   }

   /**
    * Set the current request for current executing.
    */
   public void setRepletRequest(RepletRequest req) {
      ((BasicReplet) creplet).setRepletRequest(req);
   }

   /**
    * Get the replet cache time.
    */
   public long getCacheTime() {
      // The cache time comes from the main replet, which must be a BasicReplet.
      return ((BasicReplet) replet).getCacheTime();
   }

   /**
    * Get an object associated with a key.
    */
   public Object getObject(Object key) {
      // Objects stored here are dropped when the replet is destroyed.
      return omap.get(key);
   }

   /**
    * Map an object with a key.
    */
   public void setObject(Object key, Object val) {
      omap.put(key, val);
   }

   public String toString() {
      return "Replet: " + getName() + "[" + prmap + "]";
   }

    /**
     * handleEvent calls this listener when the parameter sheet flow reaches its end.
     */
    public void setActionListener(ActionListener listener) {
      this.repletListener = listener;
   }

   private Replet replet = null;
   private Replet creplet;
   // key = name, value = parameter replet
   private Hashtable prmap = new Hashtable();
   private Hashtable omap = new Hashtable();

   // trigger this listener when parameter sheet goes to end.
   private ActionListener repletListener = null;
}
