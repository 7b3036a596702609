package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.StyleConstants;
import fendato.report.filter.HighlightGroup;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.MapAttr;
import fendato.report.internal.binding.MapBindingAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.map.MapLayer;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Map Element Info
 */
public class MapElementInfo extends PainterElementInfo implements GroupableInfo
{
   /**
    * Check if ad hoc editing is enabled.
    */
   public boolean isAdhocEnabled() {
      return adhoc;
   }

   /**
    * Set whether ad hoc editing is enabled.
    */
   public void setAdhocEnabled(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * Get data view attr.
    */
   public DataViewAttr getDataViewAttr() {
      return dataViewAttr;
   }

   /**
    * Set data view attr.
    */
   public void setDataViewAttr(DataViewAttr dataViewAttr) {
      this.dataViewAttr = dataViewAttr;
   }

   /**
    * Get binding information.
    */
   @Override
   public BindingAttr getBindingAttr() {
      return bindingAttr;
   }

   /**
    * Set binding information.
    */
   @Override
   public void setBindingAttr(BindingAttr binding) {
      // When a highlight group is present, setting a binding also trims it. A null binding, or one
      // without a MapAttr, drops the group entirely. Otherwise, highlights whose level names no
      // layer in the MapAttr are removed. In that case a non-null binding must be a
      // MapBindingAttr, or the cast throws ClassCastException.
      this.bindingAttr = binding;

      // ensure the layers are matched with binding layers after a well-formed map binding attr is set
      if(highlightGroup != null) {
         if(bindingAttr == null || ((MapBindingAttr) bindingAttr).getMapAttr() == null) {
            highlightGroup = null;
            return;
         }

         String[] layers = highlightGroup.getLevels();
         MapAttr ma = ((MapBindingAttr) bindingAttr).getMapAttr();

         // Level and layer names must match exactly, including case, and the layer enumeration
         // restarts for every level.
         for(String lname : layers) {
            boolean found = false;
            Enumeration<MapLayer> itr = ma.getLayers();

            while(itr.hasMoreElements()) {
               MapLayer layer = itr.nextElement();

               if(layer.getName().equals(lname)) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               highlightGroup.removeHighlights(lname);
            }
         }
      }
   }

   /**
    * Get the embedded highlight attributes.
    */
   public HighlightGroup getHighlightGroup() {
      return highlightGroup;
   }

   /**
    * Set the embedded highlight attributes.
    */
   public void setHighlightGroup(HighlightGroup hls) {
      this.highlightGroup = hls;
   }

   /**
    * Get whether to render sibling features.
    */
   public boolean isRenderSiblingFeatures() {
      return renderSiblingFeatures;
   }

   /**
    * Set whether to render sibling features.
    */
   public void setRenderSiblingFeatures(boolean siblings) {
      this.renderSiblingFeatures = siblings;
   }

   /**
    * Get whether to show labels.
    */
   public boolean isShowLabels() {
      return showLabels;
   }

   /**
    * Set whether to show labels.
    */
   public void setShowLabels(boolean show) {
      this.showLabels = show;
   }

   /**
    * Check if should show values.
    */
   public boolean isShowValues() {
      return showValues;
   }

   /**
    * Set if values should be shown.
    */
   public void setShowValues(boolean show) {
      showValues = show;
   }

   /**
    * Get value format.
    */
   public Format getValueFormat() {
      return valueFormat;
   }

   /**
    * Set value format.
    */
   public void setValueFormat(Format fmt) {
      valueFormat = fmt;
   }

   /**
    * Get legend position.
    */
   public int getLegendPosition() {
      return legendPosition;
   }

   /**
    * Set legend position.
    */
   public void setLegendPosition(int pos) {
      legendPosition = pos;
   }

   /**
    * Get legend border.
    */
   public int getLegendBorder() {
      return legendBorder;
   }

   /**
    * Set legend border.
    */
   public void setLegendBorder(int border) {
      legendBorder = border;
   }

   /**
    * Get the non-feature background color.
    */
   public Color getFeatureBackground() {
      return featureBackground;
   }

   /**
    * Set the non-feature background color.
    */
   public void setFeatureBackground(Color color) {
      this.featureBackground = color;
   }

   /**
    * Get the tag name of this component.
    */
   @Override
   public String getTagName() {
      return "mapElementInfo";
   }

   /**
    * Get if aspect ratio should be maintained.
    */
   public boolean isMaintainAspectRatio() {
      return maintainAspectRatio;
   }

   /**
    * Set if aspect ratio should be maintained.
    */
   public void setMaintainAspectRatio(boolean maintainAspectRatio) {
      this.maintainAspectRatio = maintainAspectRatio;
   }

   /**
    * Get if label is generate automatically.
    */
   public boolean isAutomaticLabel() {
      return automaticLabel;
   }

   /**
    * Set if label is generate automatically.
    */
   public void setAutomaticLabel(boolean auto) {
      this.automaticLabel = auto;
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      MapElementInfo info = null;

      try {
         info = (MapElementInfo) super.clone();

         if(highlightGroup != null) {
            info.highlightGroup = (HighlightGroup) highlightGroup.clone();
         }

         if(bindingAttr != null) {
            // Going through setBindingAttr means the clone's highlight group is trimmed against
            // the cloned binding, the same as on any other set.
            info.setBindingAttr((BindingAttr) bindingAttr.clone());
         }
         
         if(dataViewAttr != null) {
            info.setDataViewAttr((DataViewAttr) dataViewAttr.clone());
         }
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.INFO);
      }

      return info;
   }

   /**
    * Write out the xml attributes. Subclasses should override this method.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      // The first attribute starts with a space to separate it from what came before, and each
      // attribute ends with one.
      writer.print(" adhoc=\"" + isAdhocEnabled() + "\" ");
      writer.print("legendBorder=\"" + getLegendBorder() + "\" ");
      writer.print("legendPosition=\"" + getLegendPosition() + "\" ");
      writer.print("showLabels=\"" + isShowLabels() + "\" ");
      writer.print("showValues=\"" + isShowValues() + "\" ");
      writer.print("renderSiblingFeatures=\"" + isRenderSiblingFeatures() + "\" ");
      writer.print("maintainAspectRatio=\"" + isMaintainAspectRatio() + "\" ");
      writer.print("automaticLabel=\"" + isAutomaticLabel() + "\" ");

      if(getFeatureBackground() != null) {
         // getRGB includes the alpha byte, so opaque colors are written as negative numbers; the
         // default (242, 239, 233) becomes -856087. parseAttributes reads it back with new
         // Color(int), which ignores alpha, so the color always comes back fully opaque.
         writer.print("featureBackground=\"" + getFeatureBackground().getRGB() + "\" ");
      }

      // The format is written through a DecimalFormat cast and read back with new
      // DecimalFormat(pattern), so only a DecimalFormat can be stored here; any other Format makes
      // the cast throw ClassCastException.
      if(getValueFormat() != null) {
         writer.print("valueFormat=\"" +
                      ( (DecimalFormat) getValueFormat()).toPattern() + "\" ");
      }
   }

   /**
    * Write out the xml content. Subclasses should override this method.
    */
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(getBindingAttr() != null) {
         getBindingAttr().writeXML(writer);
      }
      
      if(getDataViewAttr() != null) {
         getDataViewAttr().writeXML(writer);
      }

      if(getHighlightGroup() != null) {
         getHighlightGroup().writeXML(writer);
      }
   }

   /**
    * Parse the xml attributes. Subclasses should override this method.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      // A missing boolean attribute reads as false, even where the field default is true (adhoc,
      // showLabels). automaticLabel is the exception: it stays true unless the attribute is
      // exactly "false". All these comparisons are case-sensitive.
      setAdhocEnabled("true".equals(Tool.getAttribute(elem, "adhoc")));
      setShowLabels("true".equals(Tool.getAttribute(elem, "showLabels")));
      setShowValues("true".equals(Tool.getAttribute(elem, "showValues")));
      setMaintainAspectRatio("true".equals(Tool.getAttribute(elem, "maintainAspectRatio")));
      setAutomaticLabel(!"false".equals(Tool.getAttribute(elem, "automaticLabel")));
      setRenderSiblingFeatures("true".equals(Tool.getAttribute(elem, "renderSiblingFeatures")));
      // legendBorder and legendPosition are required. If either is missing or not numeric,
      // Integer.parseInt throws NumberFormatException and the parse stops.
      setLegendBorder(Integer.parseInt(Tool.getAttribute(elem, "legendBorder")));
      setLegendPosition(Integer.parseInt(Tool.getAttribute(elem, "legendPosition")));

      String color;

      if((color=Tool.getAttribute(elem, "featureBackground")) != null) {
         setFeatureBackground(new Color(Integer.parseInt(color)));
      }

      String valueFormat;

      if((valueFormat=Tool.getAttribute(elem, "valueFormat")) != null) {
         setValueFormat(new DecimalFormat(valueFormat));
      }
   }

   /**
    * Parse the xml content. Subclasses should override this method.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      Element binding = Tool.getChildNodeByTagName(elem, "bindingAttr");

      if(binding != null) {
         // The class name comes from this element's own class attribute, not from the bindingAttr
         // child, and defaults to MapBindingAttr. The named class needs a public no-argument
         // constructor.
         String cls = Tool.getAttribute(elem, "class");

         if(cls == null) {
            cls = "fendato.report.internal.binding.MapBindingAttr";
         }

         BindingAttr attr = (BindingAttr) Class.forName(cls).newInstance();

         attr.parseXML(binding);
         setBindingAttr(attr);
      }
      
      Element dataView = Tool.getChildNodeByTagName(elem, "dataViewAttr");
      
      if(dataView != null) {
         DataViewAttr attr = new DataViewAttr();
         attr.parseXML(dataView);
         setDataViewAttr(attr);
      }

      // The highlight group is set after the binding, so the layer trimming in setBindingAttr does
      // not touch a group read here, and setHighlightGroup does no trimming of its own.
      Element hl = Tool.getChildNodeByTagName(elem, "HighlightGroup");

      if(hl != null) {
         HighlightGroup group = new HighlightGroup();
         group.parseXML(hl);
         setHighlightGroup(group);
      }
   }

   /**
    * To string.
    */
   @Override
   public String toString() {
      return "MapElementInfo: " + bindingAttr + "|" + hashCode();
   }

   private boolean renderSiblingFeatures = false;
   private BindingAttr bindingAttr = null;
   private DataViewAttr dataViewAttr = null;
   private HighlightGroup highlightGroup = null;
   private boolean adhoc = true;
   private Color featureBackground = new Color(242, 239, 233);
   private boolean showLabels = true;
   private boolean showValues = false;
   private Format valueFormat = null;
   private int legendPosition = 32;
   private int legendBorder = StyleConstants.ULTRA_THIN_LINE;
   private boolean maintainAspectRatio;
   private boolean automaticLabel = true;
   private static final String TAG_NAME = "mapElementInfo";
}
