package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.TableDataPath;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.BorderColors;
import fendato.uql.viewsheet.FormatInfo;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Insets;

/**
 * <tt>ChangeFormatEvent</tt> assigns given VSFormat object to
 * selected entry(s)
 *
 */
public class ChangeFormatEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public ChangeFormatEvent() {
      super();
   }

   /**
    * Constructor.
    * @param names the assembly names, separated by '/'.
    * @param format the format to apply.
    * @param path the data path to format, or null to format whole assemblies.
    */
   public ChangeFormatEvent(String names, VSFormat format, TableDataPath path) {
      this();
      put("names", names);
      put("format", format);
      put("dataPath", path);
   }

   /**
    * Get name of event for undo of redo.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Change Assembly Format");
   }

   /**
    * Check if this event can be undone or redone.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get all assemblies responding to the events.
    * @return all assembly names.
    */
   @Override
   public String[] getAssemblies() {
      String names = (String) get("names");
      // The names value is one '/'-separated string, as stored by the constructor, so an assembly
      // name cannot itself contain '/'.
      return Tool.split(names, '/');
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
   throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String[] names = getAssemblies();
      TableDataPath dataPath = (TableDataPath) get("dataPath");
      VSFormat fmt = (VSFormat) get("format");

      // A side with no border color gets width 0, so the applied format never carries a width for
      // a side it cannot draw.
      if (fmt != null) {
         BorderColors borderColors = fmt.getBorderColors();
         Insets border = fmt.getBorders();

         // clear the borders of sides that have no border color
         if (borderColors != null && border != null) {

            if (borderColors.bottomColor == null) {
               border.bottom = 0;
            }

            if (borderColors.topColor == null) {
               border.top = 0;
            }

            if (borderColors.leftColor == null) {
               border.left = 0;
            }

            if (borderColors.rightColor == null) {
               border.right = 0;
            }
         }
      }

      // With a data path only the first name is used, and that assembly is expected to exist; any
      // further names are ignored.
      if(dataPath != null) {
         // single assembly format
         VSAssembly assembly = (VSAssembly) vs.getAssembly(names[0]);
         // Info and format info are cloned and changed as copies, then handed back through
         // setVSAssemblyInfo, whose result code drives the execute call.
         VSAssemblyInfo info = (VSAssemblyInfo) assembly.getVSAssemblyInfo().clone();
         FormatInfo finfo = (FormatInfo) assembly.getFormatInfo().clone();
         finfo.setFormat(dataPath, fmt);
         info.setFormatInfo(finfo);

         int rc = assembly.setVSAssemblyInfo(info);

         VSEventUtil.execute(rvs, this, names[0], getLinkURI(), rc, command);
         VSEventUtil.refreshVSAssembly(rvs, names[0], command);
      }
      else {
         // Records whether any named assembly was found, so the viewsheet is laid out once after
         // the loop, and not at all if none matched.
         boolean changed = false;

         for(int i = 0; i < names.length; i++) {
            VSAssembly assembly = (VSAssembly) vs.getAssembly(names[i]);

            if(assembly == null) {
               continue;
            }

            changed = true;
            VSAssemblyInfo info = (VSAssemblyInfo) assembly.getVSAssemblyInfo().clone();

            // With no format the assembly info is still set back and refreshed, unchanged.
            if(fmt != null) {
               // Each assembly gets its own copy of the format, so no two assemblies share one
               // format object.
               info.getFormatInfo().applyFormat((VSFormat) fmt.clone());
            }

            int rc = assembly.setVSAssemblyInfo(info);

            VSEventUtil.execute(rvs, this, names[i], getLinkURI(), rc, command);
            VSEventUtil.refreshVSAssembly(rvs, names[i], command);
         }

         if(changed) {
            VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
         }
      }
   }
}
