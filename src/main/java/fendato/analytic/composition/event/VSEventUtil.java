package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetService;
import fendato.analytic.composition.command.AddVSObjectCommand;
import fendato.analytic.composition.command.RefreshVSDateRangeCommand;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.analytic.composition.command.SetViewsheetInfoCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.WorksheetEngine;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.sree.portal.PortalThemesManager;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.VariableTable;
import fendato.uql.erm.DataRef;
import fendato.util.ItemMap;
import fendato.util.Tool;

import java.awt.Point;
import java.security.Principal;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Utilities of the viewsheet events.
 */
public class VSEventUtil {
   /**
    * Send an opened viewsheet to the client: the command is given the id of
    * the runtime viewsheet, its data is read afresh and the whole viewsheet
    * is sent.
    * @param engine the viewsheet engine the viewsheet is open in.
    * @param event the event that opened it.
    * @param user the user who opened it.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void openViewsheet(ViewsheetService engine, AssetEvent event,
      Principal user, String id, String uri, AssetCommand command)
      throws Exception
   {
      RuntimeViewsheet rvs = engine.getViewsheet(id, user);
      ChangedAssemblyList clist = new ChangedAssemblyList();
      command.setID(id);
      rvs.getViewsheetSandbox().reset(null, clist);
      refreshViewsheet(rvs, event, id, uri, command, true, true, clist);
   }

   /**
    * Send the whole viewsheet to the client: its info and base worksheet
    * entry first, then every assembly it holds, in the mode of its sandbox
    * (2 runtime, 1 design). The ready listener of the change list, if any,
    * is told when all are added so the commands go out.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param id the id of the runtime viewsheet.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    * @param initing true when the client's grid is being built.
    * @param reset true when the viewsheet's data was read again.
    * @param clist the assemblies the event changed.
    */
   public static void refreshViewsheet(RuntimeViewsheet rvs, AssetEvent event,
      String id, String uri, AssetCommand command, boolean initing,
      boolean reset, ChangedAssemblyList clist) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      command.addCommand(new SetViewsheetInfoCommand(vs.getViewsheetInfo(),
                                                     vs.getBaseEntry()));
      int mode = rvs.getViewsheetSandbox().getMode();
      Assembly[] arr = vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof VSAssembly) {
            command.addCommand(new AddVSObjectCommand(
               ((VSAssembly) arr[i]).getVSAssemblyInfo(), mode));
         }
      }

      ChangedAssemblyList.ReadyListener rl =
         clist == null ? null : clist.getReadyListener();

      if(rl != null) {
         rl.onReady(clist);
      }
   }

   /**
    * Make an assembly of a viewsheet primary or not, and refresh it on the
    * client.
    * @param rvs the runtime viewsheet.
    * @param name the name of the assembly.
    * @param primary true to make it primary.
    * @param command the command that receives the replies.
    */
   public static void setAssemblyPrimary(RuntimeViewsheet rvs, String name,
      boolean primary, AssetCommand command) throws Exception
   {
      VSAssembly assembly = (VSAssembly) rvs.getViewsheet().getAssembly(name);

      if(assembly == null) {
         return;
      }

      assembly.getVSAssemblyInfo().setPrimary(primary);
      command.addCommand(
         new RefreshVSObjectCommand(assembly.getVSAssemblyInfo()));
   }

   /**
    * Send the client the date ranges that conditions may name (the built-in
    * date conditions).
    * @param command the command that receives the replies.
    */
   public static void refreshVSDateRange(AssetCommand command)
      throws Exception
   {
      AssetEvent event = command.getEvent();
      command.addCommand(new RefreshVSDateRangeCommand(
         WorksheetEngine.getDateRangeProvider(
            event == null ? null : event.getAssetRepository(), null)));
   }

   /**
    * Refresh on the client the viewsheets embedded in a viewsheet.
    * @param rvs the runtime viewsheet.
    * @param event the event being processed.
    * @param uri the link uri.
    * @param command the command that receives the replies.
    */
   public static void refreshEmbeddedViewsheet(RuntimeViewsheet rvs,
      AssetEvent event, String uri, AssetCommand command) throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();
      Assembly[] arr = vs == null ? new Assembly[0] : vs.getAssemblies();

      for(int i = 0; i < arr.length; i++) {
         if(arr[i] instanceof Viewsheet) {
            command.addCommand(
               new RefreshVSObjectCommand(((Viewsheet) arr[i]).getInfo()));
         }
      }
   }

   /**
    * Check if the user of an event may access the base worksheet of a
    * viewsheet. A viewsheet without a base worksheet entry is allowed.
    * @param vs the viewsheet.
    * @param event the event whose user is checked.
    * @param action the access wanted (r read, w write, d delete).
    * @return false if the access is not granted or can't be checked.
    */
   public static boolean checkBaseWSPermission(Viewsheet vs, AssetEvent event,
                                               String action)
   {
      AssetEntry entry = vs == null ? null : vs.getBaseEntry();

      if(entry == null) {
         return true;
      }

      try {
         return event.getAssetRepository().checkPermission(
            event.getUser(), "", entry.getPath(), action);
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Check if a worksheet assembly is a table of embedded data.
    */
   public static boolean isEmbeddedDataSource(Assembly assembly) {
      return assembly instanceof EmbeddedTableAssembly;
   }

   /**
    * Drop from a command the sub commands that a later equal sub command
    * (the same command for the same assembly) makes useless, so that only
    * the last stands.
    * @param command the command.
    */
   public static void shrinkCommand(AssetCommand command) {
      for(int i = command.getCommandCount() - 1; i > 0; i--) {
         AssetCommand cmd = command.getCommand(i);

         for(int j = i - 1; j >= 0; j--) {
            if(cmd.equals(command.getCommand(j))) {
               command.removeCommand(j);
               i--;
            }
         }
      }
   }

   /**
    * Get the color scheme of the portal, the theme viewsheets are exported
    * and shown in.
    */
   public static String getColorScheme() {
      return PortalThemesManager.getManager().getColorScheme();
   }

   /**
    * Decode the parameters the client sends with a viewsheet refresh: each
    * item is a parameter name and its value written by
    * <tt>Tool.encodeParameter</tt>.
    * @param map the parameters.
    * @return the variable table of the parameter values.
    */
   public static VariableTable decodeParameters(ItemMap map) {
      VariableTable vars = new VariableTable();
      Iterator keys = map.keySet().iterator();

      while(keys.hasNext()) {
         Object key = keys.next();
         Object val = map.get(key);
         vars.put(key.toString(), val instanceof String ?
            Tool.decodeParameter((String) val) : val);
      }

      return vars;
   }

   /**
    * Orders data refs by attribute name, ignoring case.
    */
   public static class DataRefComparator implements Comparator {
      /**
       * Compare two data refs.
       */
      public int compare(Object o1, Object o2) {
         return ((DataRef) o1).getAttribute().compareToIgnoreCase(
            ((DataRef) o2).getAttribute());
      }
   }

   /**
    * Orders the assemblies of a worksheet as they stand in its grid: by row,
    * then by column, then by name.
    */
   public static class WSAssemblyComparator implements Comparator {
      /**
       * Create a comparator.
       * @param ws the worksheet the assemblies belong to.
       */
      public WSAssemblyComparator(Worksheet ws) {
         this.ws = ws;
      }

      /**
       * Compare two assemblies.
       */
      public int compare(Object o1, Object o2) {
         Assembly a1 = (Assembly) o1;
         Assembly a2 = (Assembly) o2;
         Point p1 = a1.getPosition() == null ? new Point() : a1.getPosition();
         Point p2 = a2.getPosition() == null ? new Point() : a2.getPosition();

         if(p1.y != p2.y) {
            return p1.y < p2.y ? -1 : 1;
         }

         if(p1.x != p2.x) {
            return p1.x < p2.x ? -1 : 1;
         }

         return a1.getName().compareTo(a2.getName());
      }

      private Worksheet ws;
   }
}
