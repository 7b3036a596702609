/*
 * Lists the data sources a crosstab can be bound to, as SourceInfo entries in one shared list.
 * Visible tables of the base worksheet go in first, in the order of
 * VSEventUtil.WSAssemblyComparator. Cubes from readable data sources follow only when the "Olap"
 * component is available and the request sets "supportCube" to "true". The list, possibly empty,
 * is sent whenever the viewsheet exists.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetCrosstabSelectDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.sree.security.SecurityEngine;
import fendato.uql.XCube;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class GetCrosstabSelectDataEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Crosstab Select Data");
   }

   /**
    * Check if is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get all the changed assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event. Returns the source infos of the visible tables of
    * the base worksheet and, if supported, of the readable cubes.
    * @param rvs the RuntimeViewsheet the event fired on.
    * @param command the specified AssetCommand.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      List vec = new ArrayList();
      boolean supportCube = "true".equals(this.get("supportCube"));

      getTables(vs, vec);

      if(Tool.isComponentAvailable("Olap")) {
         if(supportCube) {
            getCubes(vec);
         }
      }

      GetCrosstabSelectDataCommand cmd = new GetCrosstabSelectDataCommand(vec);
      command.addCommand(cmd);
   }

   /**
    * For each data source name the user needs read permission on "_query_" plus that name, e.g.
    * "_query_sales" for source "sales"; sources without it, or without a domain, are skipped. Each
    * non-empty cube adds a SourceInfo with the data source as prefix and the cube name as source,
    * which GetCrosstabTreeModelEvent uses to find the cube again.
    */
   private void getCubes(List vec) throws Exception {
      XRepository rep = XFactory.getRepository();
      String[] sources = rep.getDataSourceNames();
      SecurityEngine engine = SecurityEngine.getSecurity();

      for(int i = 0; i < sources.length; i++) {
         if(!engine.checkPermission(
            getUser(), "_query_" + sources[i], 'r'))
         {
            continue;
         }

         XDomain domain = rep.getDomain(sources[i]);

         if(domain == null) {
            continue;
         }

         for(Enumeration e = domain.getCubes(); e.hasMoreElements();) {
            XCube cube = (XCube) e.nextElement();

            // ignore invalid cube without dimension and measure
            if(isEmpty(cube)) {
               continue;
            }

            // cube source type
            SourceInfo source = new SourceInfo(5, sources[i],
                                               cube.getName());
            vec.add(source);
         }
      }
   }

   /**
    * A cube counts as empty if it is null or lacks either dimensions or measures; one of each is
    * enough to keep it.
    */
   private boolean isEmpty(XCube cube) {
      if(cube == null) {
         return true;
      }

      if(!cube.getDimensions().hasMoreElements()) {
         return true;
      }

      if(!cube.getMeasures().hasMoreElements()) {
         return true;
      }

      return false;
   }

   private void getTables(Viewsheet vs, List vec) {
      if(!VSEventUtil.checkBaseWSPermission(vs, this, "r")) {
         return;
      }

      Worksheet ws = vs.getBaseWorksheet();

      if(ws == null) {
         return;
      }

      Assembly[] assemblies = ws.getAssemblies();
      // Sorting happens before filtering, so the kept tables appear in comparator order.
      Arrays.sort(assemblies, new VSEventUtil.WSAssemblyComparator(ws));

      for(int i = 0; i < assemblies.length; i++) {
         Assembly assembly = assemblies[i];
         int atype = assembly.getAssemblyType();

         // only visible table assemblies
         if(4 != atype || !assembly.isVisible()) {
            continue;
         }

         TableAssembly table = (TableAssembly) assembly;
         // Table entries carry a null prefix and the table name as source; their type is not 5, so
         // GetCrosstabTreeModelEvent reads them through its table branch.
         SourceInfo source = new SourceInfo(7, null,
                                            table.getName());
         vec.add(source);
      }
   }
}
