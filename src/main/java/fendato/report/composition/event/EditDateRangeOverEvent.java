package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.asset.DateCondition;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.DefaultDateRangeAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * EditDateRangeOverEvent saves the edited data about the date range.
 */
public class EditDateRangeOverEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditDateRangeOverEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name specified name.
    * @param nname specified new name for a variable assembly.
    * @param date specified date condition.
    */
   public EditDateRangeOverEvent(String name, String nname,
      DateCondition date) {
      this();

      put("name", name);
      put("nname", nname);
      put("condition", date);
   }

   /**
    * Get the name of this event.
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Date Range");
   }

   /**
    * Get the impacted assemblies.
    * @return the assemblies impacted by this event.
    */
   @Override
   public String[] getAssemblies() {
      String aname = (String) get("name");
      return aname != null ? new String[] { aname } : new String[0];
   }

   /**
    * Process the event by updating the assemblies.
    * @param rws the worksheet on which the event is triggered.
    * @param command the command to handle the updating of UI.
    * @throws Exception if failed to process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String aname = (String) get("name");
      DateCondition date = (DateCondition) get("condition");
      DateRangeAssembly obj = (DateRangeAssembly) ws.getAssembly(aname);

      // A new range is created, added, refreshed and laid out. An existing one gets the new range,
      // then its data is reloaded and the view refreshed.
      if(obj == null) {
			DateRangeAssembly range = new DefaultDateRangeAssembly(ws, aname);
			range.setDateRange(date);
         ws.addAssembly(range);
         AssetEventUtil.createAssembly(rws, range, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
         AssetEventUtil.layout(rws, getID(), command);
      }
      else {
			obj.setDateRange(date);
         AssetEventUtil.loadTableData(rws, aname, true, true, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
      }

      String nname = (String) get("nname");

      // The rename comes after the update, so the steps above use the old name.
      if(nname != null && !nname.equals(aname)) {
         new RenameAssemblyEvent(aname, nname).process(rws, command);
      }

      // The date range list is refreshed after the rename so it shows the final name.
      AssetEventUtil.refreshDateRange(ws, command);
      command.addCommand(new MessageCommand("", 0));
   }
}
