/*
 * Builds the clickable map of a painted viewsheet assembly. Each shape of a LinkedShapePainter
 * becomes a region with a key, a tooltip of the formatted value behind it, and hyperlink and drill
 * commands. The constructor stores the assembly name and the image size as strings, which process
 * parses back to get the painter at that size. Map painters take their values and links from the
 * layer table behind each map row. Other painters read them from crosstab or table data, and
 * getRegion turns the AWT shapes into regions. The finished command is sent, and in preview or
 * viewer mode a warning for an empty table is added.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.SetAssemblyShapesCommand;
import fendato.report.Hyperlink;
import fendato.report.LinkedShapePainter;
import fendato.report.Painter;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.BinaryEvent;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.filter.CrossTabFilter;
import fendato.report.internal.EllipseRegion;
import fendato.report.internal.PolygonRegion;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Region;
import fendato.report.internal.Util;
import fendato.report.internal.table.TableFormat;
import fendato.report.map.LayerTableLens;
import fendato.report.map.MapFeature;
import fendato.report.map.MapPainter;
import fendato.report.map.MapTableLens;
import fendato.sree.internal.SUtil;
import fendato.uql.DrillPath;
import fendato.uql.XDrillInfo;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.OrderedMap;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

/**
 * This event represents an get assembly shapes action.
 *
 */
public class GetAssemblyShapesEvent extends ViewsheetEvent implements BinaryEvent {
   /**
    * Default constructor.
    */
   public GetAssemblyShapesEvent() {
   }

   /**
    * Constructor.
    * @param tname table name.
    * @param width the image width.
    * @param height the image height.
    */
   public GetAssemblyShapesEvent(String tname, int width, int height) {
      this();
      put("tname", tname);
      put("width", width + "");
      put("height", height + "");
   }

   /**
    * Get the name of this event.
    * @return the name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get Assembly Shapes");
   }

   /**
    * Check if this event is undoable.
    * @return undoable, always false.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of the assemblies the event contains.
    * @return the assemblies.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param rvs the specified runtime viewsheet.
    * @param command the command container.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      String tname = (String) get("tname");
      // Width and height were stored as strings by the constructor, so a missing or non-numeric
      // value makes parseInt throw here.
      int width = Integer.parseInt((String) get("width"));
      int height = Integer.parseInt((String) get("height"));
      VSAssembly assembly = (VSAssembly) vs.getAssembly(tname);

      if(assembly == null) {
         return;
      }

      SetAssemblyShapesCommand cmd = new SetAssemblyShapesCommand();
      Painter painter = box.getPainter(tname, width, height);
      Object data = box.getData(tname, false, true);

      // Painter and data are fetched first, but no command is sent at all unless the painter
      // exposes linked shapes.
      if(!(painter instanceof LinkedShapePainter)) {
         return;
      }

      Format fmt = null;
      VSFormat vfmt = assembly.getInfo().getFormat();

      if(vfmt != null) {
         // The assembly's format is applied to every tooltip value. Without a format, value + ""
         // is used, which gives "null" for a null value.
         fmt = TableFormat.getFormat(vfmt.getFormat(), vfmt.getFormatExtent());
      }

      Object value;
      LinkedShapePainter spainter = (LinkedShapePainter) painter;
      Hyperlink hlink = assembly.getVSAssemblyInfo().getHyperlink();
      TableLens table = data instanceof TableLens ? (TableLens) data : null;

      // i0 walks the datasets and i1 the points in each; positions with no shapes produce no
      // region, tip or link.
      for(int i0 = 0; i0 < spainter.getDatasetCount(); i0++) {
         for(int i1 = 0; i1 < spainter.getDatasetSize(); i1++) {
            Shape[] shapes = spainter.getShapes(i0, i1);

            if(shapes == null || shapes.length == 0) {
               continue;
            }

            // The key ties the regions, the tip and the hyperlinks of one data point together;
            // dataset 1, point 3 gives "1X3".
            String key = i0 + "X" + i1;

            if(spainter instanceof MapPainter) {
               Object value2 = ((MapPainter) spainter).getData(i0, i1);
               Object key2 = ((MapPainter) spainter).getLabel(i0, i1);

               // Map points without data, or whose data is a map feature, get neither region nor
               // tip.
               if(value2 == null || value2 instanceof MapFeature) {
                  continue;
               }

               cmd.addTip(key, key2 + ":" + (fmt == null ? (value2 + "") :
                  fmt.format(value2)));

               for(int i2 = 0; i2 < shapes.length; i2++) {
                  cmd.addRegion(getRegion(key, shapes[i2]));
               }

               Map<String, String[]> map = new OrderedMap();
               MapTableLens mtableLens = ((MapPainter) spainter).getMapTableLens();
               // The point index is shifted past the map table's header rows, for example point 4
               // with one header row gives row 5. That row selects the layer, and getLayerRow then
               // turns it into a row of that layer's table.
               int idx = i1 + mtableLens.getHeaderRowCount();
               LayerTableLens ltableLens = mtableLens.getLayerTable(
                  mtableLens.getLayer(idx).getName());
               idx = mtableLens.getLayerRow(idx);

               // The assembly hyperlink gets its parameters from the layer row, keyed by column
               // header, and skips null cells.
               if(hlink != null) {
                  Map map2 = new HashMap();

                  for(int i = 0; i < ltableLens.getColCount(); i++) {
                     Object val = ltableLens.getObject(idx, i);
                     if(val != null) {
                        map2.put(Util.getHeader(ltableLens, i), val);
                     }
                  }

                  Hyperlink.Ref ref = new Hyperlink.Ref(hlink, map2);
                  map.put(ref.getName(), new String[]{
                     SUtil.getCommand(ref, getLinkURI()), ref.getToolTip()});
               }

               // Drill links of the layer row are added after the assembly hyperlink. For maps,
               // the hyperlink map is sent even when it is empty.
               Hyperlink.Ref[] refs = ltableLens.getXDrillInfo(idx);

               for(int i = 0; i < refs.length; i++) {
                  map.put(refs[i].getName(), new String[] {
                     SUtil.getCommand(refs[i], getLinkURI()), refs[i].getToolTip()});
               }

               cmd.addHyperlinks(key, map);
            }
            else {
               for(int i2 = 0; i2 < shapes.length; i2++) {
                  cmd.addRegion(getRegion(key, shapes[i2]));
               }

               Map<String, String[]> map  = new OrderedMap();
               TableLens ptableLens = null;
               int row = i0;
               int col = i1;
               XDrillInfo minfo = null;

               // A crosstab is indexed with dataset as row and point as column, each shifted past
               // the header rows and columns.
               if(data instanceof CrossTabFilter) {
                  CrossTabFilter tabFilter = (CrossTabFilter) data;
                  row = i0 + tabFilter.getHeaderRowCount();
                  col = i1 + tabFilter.getHeaderColCount();

                  if(hlink != null) {
                     HashMap map2 = new HashMap();
                     tabFilter.getKeyValuePairs(row, col, map2);

                     Hyperlink.Ref ref = new Hyperlink.Ref(hlink, map2);
                     map.put(ref.getName(), new String[] {
                        SUtil.getCommand(ref, getLinkURI()), ref.getToolTip()});
                  }

                  minfo = tabFilter.getXDrillInfo(row, col);
                  // Values and drill info are then read from the crosstab's underlying data table
                  // at that crosstab position.
                  ptableLens = Util.getDataTable(tabFilter);
               }
               else if(data instanceof TableLens) {
                  // The assembly hyperlink takes its data from the row of the data table that
                  // matches the point.
                  if(hlink != null) {
                     Hyperlink.Ref ref = new Hyperlink.Ref(hlink);
                     ref.setLinkData(hlink, table, i1 + table.getHeaderRowCount());
                     map.put(ref.getName(), new String[] {
                        SUtil.getCommand(ref, getLinkURI()), ref.getToolTip()});
                  }

                  // For plain tables the axes swap: the point picks the row and the dataset the
                  // column. With one header row and no header column, i0=2 and i1=5 read row 6,
                  // column 2.
                  ptableLens = data instanceof TableFilter ?
                     Util.getDataTable((TableFilter) data) : (TableLens) data;
                  row = i1 + ptableLens.getHeaderRowCount();
                  col = i0 + ptableLens.getHeaderColCount();
                  minfo = ptableLens.getXDrillInfo(row, col);
               }
               else {
                  // Other data types keep the regions already added but get no tip or links.
                  continue;
               }

               value = ptableLens.getObject(row, col);
               cmd.addTip(key, fmt == null ? (value + "") : fmt.format(value));

               if(minfo != null && !minfo.isEmpty()) {
                  int size = minfo.getDrillPathCount();
                  DrillPath dpath = null;
                  Hyperlink.Ref[] refs = new Hyperlink.Ref[size];

                  for(int i = 0; i < size; i++) {
                     dpath = minfo.getDrillPath(i);
                     String query = dpath.getQuery();
                     refs[i] = new Hyperlink.Ref(dpath, ptableLens, row, col);

                     // Drill paths that carry a query also receive the cell value as the
                     // "sub_query_param" parameter.
                     if(query != null) {
                        refs[i].setParameter("sub_query_param",
                           ptableLens.getObject(row, col));
                     }

                     map.put(refs[i].getName(), new String[] {
                        SUtil.getCommand(refs[i], getLinkURI()), refs[i].getToolTip() });
                  }
               }

               // Unlike the map branch, non-map points send hyperlinks only when at least one link
               // was found.
               if(map.size() > 0) {
                  cmd.addHyperlinks(key, map);
               }
            }
         }
      }

      command.addCommand(cmd);

      // check empty table
      if((rvs.isPreview() || rvs.isViewer()) && data instanceof TableLens) {
         VSEventUtil.addWarningTextCommand((TableLens) data, rvs, command);
      }
   }

   /**
    * Converts a painted shape into a region carrying the point key, with coordinates narrowed to
    * float for ellipses and rectangles. Polygons keep their integer point arrays, and any other
    * shape type gives null.
    */
   private Region getRegion(String key, Shape shape) {
      Region region = null;

      if(shape instanceof Ellipse2D) {
         Ellipse2D ellipse2d = (Ellipse2D) shape;
         region = new EllipseRegion(key, (float) ellipse2d.getX(),
            (float) ellipse2d.getY(), (float) ellipse2d.getWidth(),
            (float) ellipse2d.getHeight());
      }
      else if(shape instanceof Rectangle2D) {
         Rectangle2D rectangle2d = (Rectangle2D) shape;
         region = new RectangleRegion(key, (float) rectangle2d.getX(),
            (float) rectangle2d.getY(), (float) rectangle2d.getWidth(),
            (float) rectangle2d.getHeight());
      }
      else if(shape instanceof Polygon) {
         Polygon polygon = (Polygon) shape;
         region = new PolygonRegion(key, polygon.xpoints,
            polygon.ypoints, polygon.npoints);
      }

      return region;
   }
}
