package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.ReportLog;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.MapVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;

 /**
 * ApplyVSAssemblyInfoEvent applies a vsassembly info.
 *
 */

public class ApplyVSAssemblyInfoEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public ApplyVSAssemblyInfoEvent() {
      super();
   }

   /**
    * Constructor.
    * @param info VSAssemblyInfo.
    */
   public ApplyVSAssemblyInfoEvent(VSAssemblyInfo info) {
      this();
      put("info", info);
   }

   /**
    * Check if this command is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Check if this command requires waiting for the client to return.
    * @return <tt>true</tt> this command requires reply to the client,
    * <tt>false</tt> new command can be sent without waiting for reply to
    * previous command.
    */
   public boolean requiresReturn() {
      return false;
   }

   /**
    * Get the assembly which will be modified by this command.
    * @return the affected assemblies.
    */
   public String[] getAssemblies() {
      VSAssemblyInfo info = (VSAssemblyInfo) get("info");
      String name = info == null ? null : info.getAbsoluteName2();
      return name != null ? new String[] {name} : new String[0];
   }

   /**
    * Process the command.
    * @param viewsheet the runtime viewsheet reference.
    * @param command the command container, for sending commands back to
    * the client.
    * @exception Exception if an error occurs.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      VSAssemblyInfo info = (VSAssemblyInfo) get("info");

      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      // info must be set, because its name is used here before any null check.
      VSAssembly assembly = (VSAssembly) vs.getAssembly(
         info.getAbsoluteName2());

      ViewsheetSandbox viewsheetSandbox = viewsheet.getViewsheetSandbox();

      if(assembly != null) {
         int flag = assembly.setVSAssemblyInfo(info);

         // A calendar takes the selection path: change list, sandbox processChange, shared
         // selection, then execute with the list.
         if(assembly instanceof CalendarVSAssembly) {
            ChangedAssemblyList clist = createList(true, this, command, viewsheet,
                                                   getLinkURI());
            viewsheetSandbox.processChange(assembly.getAbsoluteName(), flag, clist);

            // No selection list is passed for a calendar.
            if(VSEventUtil.processSharedSelection((CalendarVSAssembly) assembly,
                                                  null, flag, this, viewsheet, command, clist))
            {
               return;
            }

            VSEventUtil.execute(viewsheet, this, assembly.getAbsoluteName(),
                                getLinkURI(), clist, command, true);

            VSEventUtil.layoutViewsheet(viewsheet, this, getID(), getLinkURI(),
                                        command);
            command.addCommand(new MessageCommand("", MessageCommand.OK));
            // This return keeps the calendar from being executed again by the general path below.
            return;
         }
         else if(assembly instanceof MapVSAssembly && "true".equals(get("zoomback"))) {
            MapVSAssemblyInfo minfo = (MapVSAssemblyInfo) assembly.getInfo();
            minfo.setDefaultView((VSCube) minfo.getXCube());
            // 4 is OR'd into the flag, so it is kept together with the bits returned by
            // setVSAssemblyInfo.
            flag = flag | VSAssembly.INPUT_DATA_CHANGED;
         }

         VSEventUtil.execute(viewsheet, this,
                             assembly.getAbsoluteName(), getLinkURI(),
                             flag, command);

         VSEventUtil.layoutViewsheet(viewsheet, this, getID(), getLinkURI(),
                                     command);
         command.addCommand(new MessageCommand("", MessageCommand.OK));
      }
      else {
         // A missing assembly is only logged at level 1, and the client gets no command.
         ReportLog.print("Assembly is missing: " + (info == null ? "" : info.getAbsoluteName2()),
                         ReportLog.DEBUG);
      }
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Apply Selection");
   }
}
