/*
 * Turns coordinates picked on a map into selections on a map assembly. The coordinates arrive
 * through the constructor or from parsed value elements, and writeContents writes them back out in
 * that same form. For each coordinate, process reads a row number and maps it to a row in one
 * layer's table. It then reads the value of every level of the location dimension found in that
 * table. The collected values are set as the assembly's selections, and the viewsheet is executed
 * and laid out again.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.map.LayerTableLens;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.uql.XCube;
import fendato.uql.XDimension;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.DrillLevel;
import fendato.uql.viewsheet.MapVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSCube;
import fendato.uql.viewsheet.VSDimension;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the handler for performing range selection in a map.
 *
 */
public class RangeSelectionEvent extends ViewsheetEvent {
   public RangeSelectionEvent() {
      super();
   }

   public RangeSelectionEvent(String name, String[] values) {
      this();
      put("name", name);
      this.values = values;
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Drill Up");
   }

   /**
    * Determine if the event can be undone.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies referenced in the event.
    */
   public String[] getAssemblies() {
      String name = (String) get("name");
      // A missing name yields an empty array, never null.
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process the event.
    * @param viewsheet the viewsheet instance.
    * @param command the asset command instance.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      String name = (String) get("name");

      // Without a loaded viewsheet the event does nothing, including no layout.
      if(viewsheet.getViewsheet() == null) {
         return;
      }

      // Null values become an empty array, so a map assembly receives an empty selection array.
      if(values == null) {
         values = new String[0];
      }

      VSAssembly vsobj = (VSAssembly)
         viewsheet.getViewsheet().getAssembly(name);
      vsobj.getVSAssemblyInfo();
      // For assemblies that are not maps, status stays 0 and is passed unchanged to execute.
      int status = 0;

      if(vsobj instanceof MapVSAssembly) {
         MapVSAssembly massembly = (MapVSAssembly) vsobj;
         ArrayList<SelectionValue> arr = new ArrayList<>();

         MapPainter mapPainter = (MapPainter) viewsheet.getViewsheetSandbox()
            .getPainter(name, 200, 200);

         for(int i = 0; i < values.length; i++) {
            String coord = values[i];
            // The row index is the text after the first "X", so "aX5" gives 5. A coordinate with
            // no "X" throws an index exception, and a non-numeric row throws
            // NumberFormatException.
            int row = Integer.parseInt(coord.split("X")[1]);
            MapTableLens table = mapPainter.getMapTableLens();
            // The coordinate counts only data rows, so header rows are added. For example, row 5
            // with one header row becomes row 6 of the map table.
            row += table.getHeaderRowCount();
            String layer = table.getLayer(row).getName();
            LayerTableLens layerTable = table.getLayerTable(layer);
            // The map table row is converted to the matching row inside that layer's own table.
            int innerRow = table.getLayerRow(row);
            VSDimension lvdim = massembly.getLocationDimension();

            for(int j = 0; j < lvdim.getLevelCount(); j++) {
               DataRef ref = lvdim.getLevelAt(j).getDataRef();
               int col = AssetUtil.findColumn(layerTable, ref);

               // Levels whose column is missing from the layer table, and null cell values, add
               // nothing. Each remaining level adds one value keyed by the coordinate and tagged
               // with its level index j.
               if(col != -1) {
                  Object val = layerTable.getObject(innerRow, col);

                  if(val != null) {
                     SelectionValue sv = new SelectionValue(coord, Tool.
                                getDataString(val, ref.getDataType()));
                     sv.setLevel(j);
                     arr.add(sv);
                  }
               }
            }
         }

         SelectionValue[] arr2 = new SelectionValue[arr.size()];
         arr.toArray(arr2);
         // The status from setSelections decides how execute refreshes the viewsheet.
         status = massembly.setSelections(arr2);
      }

      VSEventUtil.execute(viewsheet, this, name, getLinkURI(), status, command);
      // Layout runs after execute so that it sees the new selections.
      VSEventUtil.layoutViewsheet(viewsheet, this, getID(), getLinkURI(), command);
   }

   /**
    * Write the contents of the event to the print writer.
    * @param writer the specified print writer.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(values != null) {
         for(int i = 0; i < values.length; i++) {
            // Each value is written as its own CDATA element, which parseContents reads back in
            // the same order.
            writer.print("<value><![CDATA[" + values[i] + "]]></value>");
         }
      }
   }

   /**
    * Parse the contents of the command.
    * @param elem the specified element.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      NodeList nlist = Tool.getChildNodesByTagName(elem, "value");
      // Parsing replaces any values already held; when there are no value elements, the result is
      // an empty array.
      values = new String[nlist.getLength()];

      for(int i = 0; i < nlist.getLength(); i++) {
         values[i] = Tool.getValue(nlist.item(i));
      }
   }

   /**
    * When ref names a drill level of a VSCube, this finds that level in the cube dimension and
    * returns the data type of the next lower level. For example, with levels Year, Quarter, Month
    * and drill level Quarter, Month's type is returned. The last level has no lower one, so ref
    * stays unchanged.
    */
   private String getColumnType(XCube cube, DrillBoxInfo info, DataRef ref) {
      String column = ref.getName();

      if(cube != null && cube instanceof VSCube && info.getDrillLevelCount() > 0) {
         for(int index = 0; index < info.getDrillLevelCount(); index++) {
            // need the data type of one lower level for the data range
            DrillLevel drillLevel = info.getDrillLevel(index);

            if(column.equals(drillLevel.getDataRef().getName())) {
               XDimension dim = cube.getDimension(column);

               if(dim != null) {
                  int levelCount = dim.getLevelCount();
   
                  for(int i = 0; i < levelCount - 1; i++) {
                     if(drillLevel.getName().equals(dim.getLevelAt(i).getName()))
                     {
                        ref = dim.getLevelAt(i + 1).getDataRef();
                     }
                  }
               }
            }
         }
      }

      return ref.getDataType();
   }

   /**
    * Coordinates to select. The field is null until it is set by the constructor or by
    * parseContents.
    */
   private String[] values;
}
