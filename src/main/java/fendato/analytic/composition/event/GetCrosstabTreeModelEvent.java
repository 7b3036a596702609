/*
 * Returns the dimension and measure columns a crosstab tree shows for the SourceInfo in
 * "sourceInfo". For type 5 the cube is found in the repository by data source name (the prefix)
 * and cube name. For any other type the crosstab named by "objectID" is used: its current XCube is
 * reused when the requested source equals the crosstab's own; otherwise the worksheet table's
 * columns are sorted and put in both lists, and the crosstab's cube is cleared. Either list may
 * come back empty.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetCrosstabTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.ColumnSelection;
import fendato.uql.XCube;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.uql.XDomain;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.CrosstabDataVSAssembly;
import fendato.uql.viewsheet.DataVSAssembly;
import fendato.uql.viewsheet.VSDimension;
import fendato.uql.viewsheet.VSMeasure;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.VSUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class GetCrosstabTreeModelEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Crosstab Tree Model");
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
    * Process the event. Returns the dimension and measure columns of the
    * specified source.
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

      // The event needs a "sourceInfo" value; without one, getType throws NullPointerException.
      SourceInfo source = (SourceInfo) get("sourceInfo");
      int type = source.getType();
      List dims = new ArrayList();
      List meas = new ArrayList();

      // cube source
      if(type == 5) {
         String prefix = source.getPrefix();
         String name = source.getSource();
         XRepository rep = XFactory.getRepository();
         String[] dnames = rep.getDataSourceNames();

         for(int i = 0; i < dnames.length; i++) {
            String dname = dnames[i];
            XDomain domain = rep.getDomain(dname);

            // Only the data source whose name equals the prefix is read; with no such source, or a
            // null domain, both lists stay empty.
            if(domain == null || !dname.equals(prefix)) {
               continue;
            }

            // only the first cube with the matching name is used
            for(Enumeration e2 = domain.getCubes(); e2.hasMoreElements();) {
               XCube cube = (XCube) e2.nextElement();

               if(cube == null || !cube.getName().equals(name)) {
                  continue;
               }

               for(Enumeration e3 = cube.getDimensions(); e3.hasMoreElements();) {
                  XDimension dim = (XDimension) e3.nextElement();

                  // A plain dimension becomes a ColumnRef over an AttributeRef with no entity and
                  // the dimension's name, aliased to that name; a VSDimension supplies its own
                  // ColumnRef. Measures below follow the same rule but also copy the member type
                  // as the data type.
                  if(!(dim instanceof VSDimension)) {
                     AttributeRef attribute = new AttributeRef(null, dim.getName());
                     ColumnRef column = new ColumnRef(attribute);
                     column.setAlias(dim.getName());
                     dims.add(column);
                  }
                  else {
                     dims.add(((VSDimension) dim).getColumnRef());
                  }
               }

               for(Enumeration e3 = cube.getMeasures(); e3.hasMoreElements();) {
                  XCubeMember mea = (XCubeMember) e3.nextElement();

                  if(!(mea instanceof VSMeasure)) {
                     AttributeRef attribute = new AttributeRef(null, mea.getName());
                     ColumnRef column = new ColumnRef(attribute);
                     column.setDataType(mea.getType());
                     column.setAlias(mea.getName());
                     meas.add(column);
                  }
                  else {
                     meas.add(((VSMeasure) mea).getColumnRef());
                  }
               }

               // Stops at the first cube with the matching name, so a second cube of that name in
               // the domain is never read.
               break;
            }
         }
      }
      else {
         String tname = source.getSource();
         CrosstabDataVSAssembly crosstab =
            (CrosstabDataVSAssembly) vs.getAssembly((String) get("objectID"));
         // "objectID" must name a CrosstabDataVSAssembly; an unknown name gives a null crosstab
         // and a NullPointerException here.
         Worksheet ws = crosstab.getWorksheet();
         TableAssembly table = ws == null ? null : (TableAssembly) ws.getAssembly(tname);
         XCube xCube = crosstab.getXCube();
         SourceInfo sinfo = ((DataVSAssembly) crosstab).getSourceInfo();

         // reuse the current cube if the source info matches
         if(xCube != null && Tool.equals(source, sinfo)) {
            for(Enumeration e3 = xCube.getDimensions(); e3.hasMoreElements();) {
               VSDimension dim = (VSDimension) e3.nextElement();

               dims.add(dim.getColumnRef());
            }

            for(Enumeration e3 = xCube.getMeasures(); e3.hasMoreElements();) {
               VSMeasure measure = (VSMeasure) e3.nextElement();

               meas.add(measure.getColumnRef());
            }
         }
         else {
            // without permission on the base worksheet or without the
            // table, return empty lists
            if(!VSEventUtil.checkBaseWSPermission(vs, this, "r") ||
               table == null) {
               GetCrosstabTreeModelCommand cmd =
                  new GetCrosstabTreeModelCommand(dims, meas);

               command.addCommand(cmd);

               return;
            }

            ColumnSelection columns = table.getColumnSelection(true);
            columns = VSUtil.getVSColumnSelection(columns);
            Vector refs = new Vector();

            for(int i = 0; i < columns.getAttributeCount(); i++) {
               refs.add(columns.getAttribute(i));
            }

            Collections.sort(refs, new VSEventUtil.DataRefComparator());

            // Each column goes into both lists at the same position, so a table whose sorted
            // columns are x then y yields dimensions x, y and measures x, y.
            for(int i = 0; i < refs.size(); i++) {
               DataRef ref = (DataRef) refs.get(i);
               dims.add(ref);
               meas.add(ref);
            }

            // clear xCube when source info doesn't match
            crosstab.setXCube(null);
         }
      }

      // Reached from the cube branch, the reuse branch and the table branch; for a cube source
      // with no matching cube the lists sent are empty.
      GetCrosstabTreeModelCommand cmd = new GetCrosstabTreeModelCommand(dims, meas);
      command.addCommand(cmd);
   }
}
