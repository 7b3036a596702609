package fendato.graph.region;

import fendato.graph.VGraph;
import fendato.graph.Visualizable;
import fendato.graph.data.DataSet;
import fendato.graph.visual.ElementVO;
import fendato.graph.visual.GraphVO;
import fendato.graph.visual.LabelFormVO;
import fendato.report.composition.graph.VGraphPair;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ChartArea describes to the viewer the areas of a chart it reacts to: the
 * plot area with the indexes of its elements, an area per element, sub graph
 * and form label, and the legends. Regions are in graph coordinates with
 * the origin at the bottom left (y grows upwards), as the chart image is
 * flipped from the graph.
 */
public class ChartArea {
   /**
    * Create the areas of the graph of a pair.
    * @param pair the graphs of the chart.
    * @param linkURI the URI the viewer sends its requests to.
    */
   public ChartArea(VGraphPair pair, String linkURI) {
      this.linkURI = linkURI;
      VGraph graph = pair.getVGraph();
      Rectangle2D bounds = graph.getBounds();
      AffineTransform trans = new AffineTransform(1, 0, 0, -1, 0, bounds.getMaxY());
      DataSet data = graph.getCoordinate() == null ? null : graph.getCoordinate().getDataSet();
      IndexContainerArea plot = new IndexContainerArea(graph, trans);
      Rectangle2D pbounds = graph.getPlotBounds();

      plot.setBounds(pbounds.getX(), bounds.getMaxY() - pbounds.getMaxY(),
                     pbounds.getWidth(), pbounds.getHeight());
      areas.add(plot);

      for(int i = 0; i < graph.getVisualCount(); i++) {
         Visualizable vo = graph.getVisual(i);

         if(vo instanceof ElementVO || vo instanceof GraphVO) {
            plot.addIndex(i);
            areas.add(new DefaultArea(vo, trans));
         }
         else if(vo instanceof LabelFormVO) {
            areas.add(new LabelArea((LabelFormVO) vo, trans, palette));
         }
      }

      if(graph.getVLegends() != null) {
         areas.add(new LegendsArea(graph.getVLegends(), trans, data, palette));
      }
   }

   /**
    * Write the areas: the link URI, the strings of the palette, then the
    * count of areas and each area's kind and data.
    */
   public void writeData(DataOutputStream os) throws IOException {
      os.writeUTF(linkURI == null ? "" : linkURI);
      palette.writeData(os);
      os.writeInt(areas.size());

      for(DefaultArea area : areas) {
         os.writeUTF(area.getClassName());
         area.writeData(os);
      }
   }

   private String linkURI;
   private Palette palette = new Palette();
   private List<DefaultArea> areas = new ArrayList<>();
}
