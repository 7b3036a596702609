/*
 * Applies an edited assembly info carried by the event to the matching assembly in the runtime
 * viewsheet, then reruns and redraws whatever that change touches. The flow is: validate
 * list-input values, look the assembly up, rename it if the name differs, and swap in the new
 * info, whose returned bit mask decides whether data must be refreshed. On refresh, condition
 * lists on worksheet tables are cleared and dependents are reset so they re-query. Errors
 * collected during execution decide between an OK message and reverting to the old info. Views are
 * then refreshed, the primary flag is updated and the viewsheet is laid out again.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.RenameVSObjectCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.InputVSAQuery;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssemblyEntry;
import fendato.uql.asset.AssemblyRef;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ConfirmException;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.schema.XValueNode;
import fendato.uql.viewsheet.AbstractVSAssembly;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.EmbeddedTableVSAssembly;
import fendato.uql.viewsheet.InputVSAssembly;
import fendato.uql.viewsheet.ListData;
import fendato.uql.viewsheet.SelectionVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.ListInputVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;
import fendato.util.Catalog;
import fendato.util.MessageException;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit viewsheet assembly property event.
 */
public class EditPropertyOverEvent extends ViewsheetEvent {
   public EditPropertyOverEvent() {
   }

   /**
    * The info is stored under "info"; process returns without changes when it is absent.
    */
   public EditPropertyOverEvent(VSAssemblyInfo info) {
      this();
      put("info", info);
   }

   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Property");
   }

   /**
    * Check if this command is undoable.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the name of the assembly embedded in the event.
    * @return the name of the assembly embedded in the event.
    */
   @Override
   public String[] getAssemblies() {
      return null;
   }

   /**
    * Process the event.
    * @throws Exception if cannot process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      Worksheet ws = vs.getBaseWorksheet();
      VSAssemblyInfo ninfo = (VSAssemblyInfo) get("info");
      Assembly baseAssembly;
      ArrayList assemblies;
      ChangedAssemblyList clist;

      if(ninfo == null) {
         return;
      }

      // checkInputList has already queued its own error message when it fails, so returning here
      // leaves the viewsheet untouched.
      if(!checkInputList(ninfo, command)) {
         return;
      }

      String aname = ninfo == null ? null : ninfo.getAbsoluteName2();
      // The target is found by the name getAbsoluteName2 gives on the new info; a miss queues a
      // level-5 failure message and nothing is changed.
      AbstractVSAssembly assembly = (AbstractVSAssembly) vs.getAssembly(aname);

      if(assembly == null) {
         command.addCommand(new MessageCommand(
            Catalog.getCatalog().getString("viewer.viewsheet.editPropertyFailed"), 5));
         return;
      }

      // The primary flag is compared before setVSAssemblyInfo overwrites the assembly's info,
      // otherwise both sides would match.
      boolean primaryChanged = assembly.isPrimary() != ninfo.isPrimary();
      String oname = assembly.getName();
      String nname = ninfo.getName();
      boolean renamed = false;

      // assembly renamed
      if(!oname.equals(nname)) {
         renamed = true;

         // A failed rename stops before the new info is applied, so the assembly keeps its old
         // name and settings.
         if(!vs.renameAssembly(oname, nname)) {
            command.addCommand(new MessageCommand(Catalog.getCatalog().getString(
               "common.composition.renameAssemblyFailed", oname)));
            return;
         }

         // notify the client of the rename
         command.addCommand(new RenameVSObjectCommand(oname, nname));

         // The absolute name is re-read from the assembly after the rename so that later lookups
         // and sandbox calls use the new name.
         aname = assembly.getAbsoluteName();
         assembly = (AbstractVSAssembly) vs.getAssembly(aname);
      }

      // Dependents are gathered before the info changes. Plain dependings come first and output
      // dependings follow: with 2 and 3 refs, the output ones land at indices 2 to 4.
      AssemblyRef[] refs1 = vs.getDependings(assembly.getAssemblyEntry());
      AssemblyRef[] refs2 = vs.getOutputDependings(assembly.getAssemblyEntry());
      AssemblyRef[] refs = new AssemblyRef[refs1.length + refs2.length];
      System.arraycopy(refs1, 0, refs, 0, refs1.length);
      System.arraycopy(refs2, 0, refs, refs1.length, refs2.length);
      int bvalue = 0;

      InputVSAssembly obox = null;
      boolean refresh;

      if(assembly instanceof InputVSAssembly) {
         // A copy of the input assembly in its pre-edit state, used below to reset its embedded
         // data.
         obox = (InputVSAssembly) assembly.clone();
      }

      // selection table, need to clear pre/post condition so the selection
      // is updated after the base table changes
      String nname2 = null;

      if(assembly instanceof SelectionVSAssembly) {
         // The bound table name is read before the new info is applied.
         nname2 = ((SelectionVSAssembly) assembly).getTableName();
      }

      // A clone of the old info serves three later steps: restoring view state, comparing chart
      // settings, and reverting on error.
      VSAssemblyInfo oinfo = (VSAssemblyInfo) assembly.getVSAssemblyInfo().clone();
      boolean viewOnly = "true".equals(get("viewOnly"));
      // The returned mask drives refresh: bit 1 or bit 2 set means data must be refreshed. For
      // example, 3 gives true, while 4 alone gives false.
      bvalue = assembly.setVSAssemblyInfo(ninfo);

      if(viewOnly) {
         // In view-only mode the brush and zoom selections from the old info replace whatever the
         // new info carried.
         restoreViewInfo(assembly.getVSAssemblyInfo(), oinfo);
      }

      refresh = (bvalue & 1) == 1 || (bvalue & 2) == 2;

      if(nname2 != null && refresh) {
         TableAssembly base = ws == null ? null : (TableAssembly) ws.getAssembly(nname2);

         // clear pre/post to force refresh
         if(base != null) {
            // With the pre- and post-runtime condition lists cleared, the base table re-queries,
            // so the selection reflects the changed binding.
            base.setPreRuntimeConditionList(null);
            base.setPostRuntimeConditionList(null);
         }
      }

      ViewsheetSandbox box = rvs.getViewsheetSandbox();

      if(refresh && assembly instanceof InputVSAssembly) {
         new InputVSAQuery(box, obox.getName()).resetEmebeddedData(false, obox);
      }

      if(assembly instanceof ChartVSAssembly) {
         ChartDescriptor od = ((ChartVSAssemblyInfo) oinfo).getChartDescriptor();
         ChartDescriptor nd = ((ChartVSAssemblyInfo) ninfo).getChartDescriptor();

         // also update the chart when only the values visibility changed
         if(refresh || od.getPlotDescriptor().isShowValue() !=
            nd.getPlotDescriptor().isShowValue())
         {
            // The chart is updated and redrawn even without a data refresh when only the plot's
            // show-value setting differs between old and new descriptors.
            box.updateAssembly(assembly.getAbsoluteName());

            VSEventUtil.refreshVSAssembly(rvs, assembly, command);

            ChartEvent.createCommands((ChartVSAssemblyInfo) oinfo,
                                      (ChartVSAssemblyInfo) ninfo, command);
         }
      }

      // The changed-assembly list built here is shared by processChange, both execute calls and
      // the dependents loop below, which skips entries already in it.
      clist = createList(true, this, command, rvs, getLinkURI());
      box.processChange(aname, bvalue, clist);

      VSEventUtil.execute(rvs, this, aname, getLinkURI(), clist, command, true);
      // Errors recorded during execution are read here. An OK message is sent when there are none,
      // or when every one is a MessageException.
      List errors = (List) AssetRepository.ASSET_ERRORS.get();

      if(errors == null || errors.size() == 0) {
         command.addCommand(new MessageCommand("", MessageCommand.OK));
      }
      else {
         boolean msg = true; // message

         for(int i = 0; i < errors.size(); i++) {
            if(!(errors.get(i) instanceof MessageException)) {
               msg = false;
               break;
            }
         }

         if(msg) {
            command.addCommand(new MessageCommand("", MessageCommand.OK));
         }
      }

      // reset to the old info on any other error
      for(int i = 0; errors != null && i < errors.size(); i++) {
         // Any error other than a ConfirmException or MessageException reverts the assembly to its
         // old info, once, however many such errors exist.
         if(errors.get(i) instanceof ConfirmException ||
            errors.get(i) instanceof MessageException)
         {
            continue;
         }

         assembly.setVSAssemblyInfo(oinfo);
         break;
      }

      assemblies = new ArrayList();

      // Runs only when refresh is set. Worksheet tables behind the dependents get their condition
      // lists cleared, unless the edited assembly is an embedded table, and any selection
      // assemblies depending on those tables are collected for reset too.
      for(int i = 0; refresh && i < refs.length; i++) {
         AssemblyEntry entry = refs[i].getEntry();

         if(clist.contains(entry)) {
            continue;
         }

         baseAssembly = null;

         // set the pre-condition and post-condition to null
         // so as to refresh the table data for condition change.
         if(entry.isWSAssembly()) {
            baseAssembly = ws != null ? ws.getAssembly(entry) : null;

            if(baseAssembly instanceof TableAssembly &&
               !(assembly instanceof EmbeddedTableVSAssembly))
            {
               ((TableAssembly) baseAssembly).setPreRuntimeConditionList(null);
               ((TableAssembly) baseAssembly).setPostRuntimeConditionList(null);
               AssemblyRef[] deps = vs.getDependeds(entry);

               // force refresh table data in sandbox
               for(int k = 0; deps != null && k < deps.length; k++) {
                  Assembly dep = vs.getAssembly(deps[k].getEntry());

                  if(dep instanceof SelectionVSAssembly) {
                     assemblies.add(dep);
                  }
               }
            }
         }
         else {
            baseAssembly = vs.getAssembly(entry);
         }

         if(baseAssembly != null) {
            assemblies.add(baseAssembly);
         }
      }

      // reset the affected assemblies to drop cached table data
      if(assemblies.size() > 0) {
         Assembly[] buf = new Assembly[assemblies.size()];
         assemblies.toArray(buf);
         // The collected assemblies are reset to drop their data, then executed again, this time
         // with the final flag false instead of the true used above.
         box.reset(null, buf, clist);
         VSEventUtil.execute(rvs, this, aname, getLinkURI(), clist, command, false);
      }

      if(renamed) {
         // After a rename, each viewsheet-assembly dependent is refreshed, and view dependents are
         // re-executed in the sandbox before their refresh.
         AssemblyRef[] arr = vs.getDependings(assembly.getAssemblyEntry());

         for(int i = 0; i < arr.length; i++) {
            AssemblyEntry cur = arr[i].getEntry();

            if(cur.isVSAssembly()) {
               VSEventUtil.refreshVSAssembly(rvs, cur.getAbsoluteName(), command);
            }
         }

         arr = vs.getViewDependings(assembly.getAssemblyEntry());

         for(int i = 0; i < arr.length; i++) {
            AssemblyEntry cur = arr[i].getEntry();

            if(cur.isVSAssembly()) {
               box.executeView(cur.getAbsoluteName(), true);
               VSEventUtil.refreshVSAssembly(rvs, cur.getAbsoluteName(), command);
            }
         }
      }
      else {
         // Without a rename, only the edited assembly is refreshed.
         VSEventUtil.refreshVSAssembly(rvs, ninfo.getAbsoluteName2(), command);
      }

      if(primaryChanged) {
         VSEventUtil.setAssemblyPrimary(rvs, nname, ninfo.isPrimary(), command);
      }

      // Layout runs last, after every refresh and primary-flag command has been queued.
      VSEventUtil.layoutViewsheet(rvs, this, getID(), getLinkURI(), command);
   }

   /**
    * Restore information specific to the view, like selection and zoom state
    */
   private void restoreViewInfo(VSAssemblyInfo target, VSAssemblyInfo source) {
      // Only chart infos carry brush and zoom selections; for other types this does nothing.
      if(target instanceof ChartVSAssemblyInfo) {
         VSSelection sel1 = ((ChartVSAssemblyInfo) source).getBrushSelection();
         ((ChartVSAssemblyInfo) target).setBrushSelection(sel1);

         VSSelection sel2 = ((ChartVSAssemblyInfo) source).getZoomSelection();
         ((ChartVSAssemblyInfo) target).setZoomSelection(sel2);
      }
   }

   /**
    * Each list value is converted to a string under the list's data type and parsed back through a
    * value node. The first failure queues a level-5 format error and returns false. Non-list
    * infos, empty lists and null list data pass.
    */
   private boolean checkInputList(VSAssemblyInfo info, AssetCommand command) {
      if(info instanceof ListInputVSAssemblyInfo) {
         ListData listData = ((ListInputVSAssemblyInfo) info).getListData();
         Object[] values = listData == null ? new Object[0] : listData.getValues();

         try {
            for(int i = 0; i < values.length; i++) {
               XValueNode node =
                  XValueNode.createValueNode("node", listData.getDataType());
               node.parse(Tool.getDataString(values[i], listData.getDataType()));
            }
         }
         catch(Exception e) {
            command.addCommand(new MessageCommand(
               Catalog.getCatalog().getString("common.dataFormatErrorParam", e.getMessage()), 5));

            return false;
         }
      }

      return true;
   }
}
