package fendato.sree;

import fendato.report.ReportSheet;
import fendato.report.event.SelectionEvent;
import fendato.uql.VariableTable;

import java.security.Principal;
import java.util.EventObject;

/**
 * A replet is a server-side report instance.
 */
public interface Replet {
   /**
    * Design mode.
    */
   public static final int DESIGN_MODE = 1;

   /**
    * Runtime mode.
    */
   public static final int RUN_MODE = 2;

   /**
    * Initialize this replet.
    *
    * @param req the replet request object used to create this replet.
    */
   public void init(RepletRequest req) throws RepletException;

   /**
    * Set the principal of the replet.
    * @param principal the specified principal.
    */
   public void setPrincipal(java.security.Principal principal);

   /**
    * Get the principal of the replet.
    * @return principal of the replet.
    */
   public java.security.Principal getPrincipal();

   /**
    * Set the id of the replet.
    * @param id the specified id.
    */
   public void setID(Object id);

   /**
    * Get the replet id.
    * @return the replet id.
    */
   public Object getID();

   /**
    * Set the replet name.
    * @param name the specified name.
    */
   public void setName(String name);

   /**
    * Get the replet name.
    */
   public String getName();

   /**
    * Set the replet mode.
    */
   public void setReportMode(int mode);

   /**
    * Get the replet mode.
    */
   public int getReportMode();

   /**
    * Regenerate the data of the replet.
    */
   public void regenerate() throws RepletException;

   /**
    * Re-execute the queries of this replet.
    */
   public void reexecute();

   /**
    * Set the replet change flag.
    */
   public void setChanged();

   /**
    * Get the variable table of the replet.
    * @return the variable table of the replet.
    */
   public VariableTable getVariableTable();

   /**
    * Get the registered selection events.
    *
    * @return an array of registered SelectionEvent's.
    */
   public SelectionEvent[] getRegisteredSelections();

   /**
    * Get the current event mask. The event mask is based on
    * the kind of events the report responds to.
    */
   public int getEventMask();

   /**
    * Get the replet parameters for the specified type.
    * @return the parameters for the specified type.
    */
   public RepletParameters getRepletParameters(String type);

   /**
    * Get the report.
    */
   public ReportSheet getReport();

   /**
    * Get the report used for printing.
    */
   public ReportSheet getPrintReport();

   /**
    * Generate the report.
    */
   public ReportSheet generate(RepletRequest req)
      throws RepletException;

   /**
    * Get the event handler. An event handler captures the event with
    * the commands to execute in response to that event.
    */
   public EventHandler getEventHandler();

   /**
    * Handle the event and return the command associated with it.
    *
    * @param evt the event to be handled.
    */
   public RepletCommand handleEvent(EventObject evt);

   /**
    * Get the replet report's last modified date.
    */
   public long getReportLastModified();

   /**
    * Get the original replet request.
    * @return the original request when the replet was created.
    */
   public RepletRequest getRepletRequest();

   /**
    * Set the replet request.
    * @param repletRequest the specified replet request.
    */
   public void setRepletRequest(RepletRequest repletRequest);

   /**
    * Free all resources.
    */
   public void destroy();
}
