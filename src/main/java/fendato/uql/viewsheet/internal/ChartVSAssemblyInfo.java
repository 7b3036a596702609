package fendato.uql.viewsheet.internal;

import fendato.report.ReportLog;
import fendato.uql.ColumnSelection;
import fendato.uql.XCube;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * ChartVSAssemblyInfo holds a viewsheet chart: its binding (the chart
 * info), the points brushed and zoomed by the user, the drill levels, the
 * aggregates set in advance and the cube it may be bound to.
 */
public class ChartVSAssemblyInfo extends DataVSAssemblyInfo
   implements FloatableVSAssemblyInfo, TipVSAssemblyInfo
{
   /**
    * Create a chart, 4 by 10 cells large.
    */
   public ChartVSAssemblyInfo() {
      super();
      setSize(new Dimension(4, 10));
   }

   /**
    * Get the binding of the chart.
    */
   public VSChartInfo getVSChartInfo() {
      return cinfo;
   }

   /**
    * Set the binding of the chart.
    */
   public void setVSChartInfo(VSChartInfo cinfo) {
      this.cinfo = cinfo == null ? new DefaultVSChartInfo() : cinfo;
   }

   /**
    * Get the display settings of the chart.
    */
   public ChartDescriptor getChartDescriptor() {
      return desc;
   }

   /**
    * Set the display settings of the chart.
    */
   public void setChartDescriptor(ChartDescriptor desc) {
      this.desc = desc;
   }

   /**
    * Get the points brushed, or null.
    */
   public VSSelection getBrushSelection() {
      return brush;
   }

   /**
    * Set the points brushed.
    * @return true if they changed.
    */
   public boolean setBrushSelection(VSSelection brush) {
      if(Tool.equals(this.brush, brush)) {
         return false;
      }

      this.brush = brush;
      return true;
   }

   /**
    * Get the points zoomed to, or null.
    */
   public VSSelection getZoomSelection() {
      return zoom;
   }

   /**
    * Set the points zoomed to.
    * @return true if they changed.
    */
   public boolean setZoomSelection(VSSelection zoom) {
      if(Tool.equals(this.zoom, zoom)) {
         return false;
      }

      this.zoom = zoom;
      return true;
   }

   /**
    * Get the drill levels, or null.
    */
   public DrillBoxInfo getDrillBoxInfo() {
      return drill;
   }

   /**
    * Set the drill levels.
    */
   public void setDrillBoxInfo(DrillBoxInfo drill) {
      this.drill = drill;
   }

   /**
    * Get the aggregates set in advance, or null.
    */
   public AggregateInfo getPredefinedAggregateInfo() {
      return pinfo;
   }

   /**
    * Set the aggregates set in advance.
    */
   public void setPredefinedAggregateInfo(AggregateInfo pinfo) {
      this.pinfo = pinfo;
   }

   /**
    * Get the cube the chart is bound to, or null.
    */
   public XCube getXCube() {
      return cube;
   }

   /**
    * Set the cube the chart is bound to.
    */
   public void setXCube(XCube cube) {
      this.cube = cube;
   }

   /**
    * Get the margin.
    */
   @Override
   public Insets getMargin() {
      return margin;
   }

   /**
    * Set the margin.
    */
   @Override
   public void setMargin(Insets margin) {
      this.margin = margin;
   }

   /**
    * Resolve the fields of the chart in the columns of its data.
    */
   @Override
   public void update(Viewsheet vs, ColumnSelection cols) throws Exception {
      cinfo.update(vs, cols, true, null);
   }

   /**
    * Get the dynamic values of the chart: those of its fields.
    */
   @Override
   public List getViewDynamicValues(boolean view) {
      List list = super.getViewDynamicValues(view);

      if(!view) {
         list.addAll(cinfo.getDynamicValues());
      }

      return list;
   }

   /**
    * Rename the assemblies the fields refer to.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);
      cinfo.renameDepended(oname, nname, vs);
   }

   /**
    * Write the binding, the selections and the drill levels.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      cinfo.writeXML(writer);
      desc.writeXML(writer);

      if(brush != null) {
         writer.print("<brush>");
         brush.writeXML(writer);
         writer.println("</brush>");
      }

      if(zoom != null) {
         writer.print("<zoom>");
         zoom.writeXML(writer);
         writer.println("</zoom>");
      }

      if(drill != null) {
         drill.writeXML(writer);
      }

      if(pinfo != null) {
         writer.print("<predefined>");
         pinfo.writeXML(writer);
         writer.println("</predefined>");
      }

      writer.println("<tip option=\"" + tipOption + "\">" +
         (tipView == null ? "" : "<![CDATA[" + tipView + "]]>") + "</tip>");
      writer.println("<margin top=\"" + margin.top + "\" left=\"" + margin.left +
                     "\" bottom=\"" + margin.bottom + "\" right=\"" + margin.right + "\"/>");
   }

   /**
    * Read the contents written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "VSChartInfo");
      cinfo = node == null ? new DefaultVSChartInfo() : VSChartInfo.createVSChartInfo(node);
      node = Tool.getChildNodeByTagName(elem, "chartDescriptor");
      desc = new ChartDescriptor();

      if(node != null) {
         desc.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "brush");
      brush = null;

      if(node != null) {
         brush = new VSSelection();
         brush.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(elem, "zoom");
      zoom = null;

      if(node != null) {
         zoom = new VSSelection();
         zoom.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(elem, "drillBoxInfo");
      drill = null;

      if(node != null) {
         drill = new DrillBoxInfo();
         drill.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(elem, "predefined");
      pinfo = null;

      if(node != null) {
         pinfo = new AggregateInfo();
         pinfo.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(elem, "tip");

      if(node != null) {
         tipOption = Integer.parseInt(Tool.getAttribute(node, "option"));
         tipView = Tool.getValue(node);
      }

      node = Tool.getChildNodeByTagName(elem, "margin");

      if(node != null) {
         margin = new Insets(Integer.parseInt(Tool.getAttribute(node, "top")),
                             Integer.parseInt(Tool.getAttribute(node, "left")),
                             Integer.parseInt(Tool.getAttribute(node, "bottom")),
                             Integer.parseInt(Tool.getAttribute(node, "right")));
      }
   }

   /**
    * Copy the margin and the display settings.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      ChartVSAssemblyInfo cinfo2 = (ChartVSAssemblyInfo) info;

      if(desc != cinfo2.desc) {
         desc = cinfo2.desc;
         changed = true;
      }

      if(!Tool.equals(margin, cinfo2.margin)) {
         margin = cinfo2.margin;
         changed = true;
      }

      if(tipOption != cinfo2.tipOption || !Tool.equals(tipView, cinfo2.tipView)) {
         tipOption = cinfo2.tipOption;
         tipView = cinfo2.tipView;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy the binding, the drill levels, the aggregates and the cube.
    */
   @Override
   protected boolean copyInputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyInputDataInfo(info);
      ChartVSAssemblyInfo cinfo2 = (ChartVSAssemblyInfo) info;

      if(!Tool.equalsContent(cinfo, cinfo2.cinfo)) {
         cinfo = cinfo2.cinfo;
         changed = true;
      }

      if(!Tool.equals(drill, cinfo2.drill) || !Tool.equalsContent(pinfo, cinfo2.pinfo) ||
         cube != cinfo2.cube)
      {
         drill = cinfo2.drill;
         pinfo = cinfo2.pinfo;
         cube = cinfo2.cube;
         changed = true;
      }

      return changed;
   }

   /**
    * Copy the points brushed and zoomed.
    */
   @Override
   protected boolean copyOutputDataInfo(VSAssemblyInfo info) {
      boolean changed = super.copyOutputDataInfo(info);
      ChartVSAssemblyInfo cinfo2 = (ChartVSAssemblyInfo) info;
      changed = setBrushSelection(cinfo2.brush) || changed;
      return setZoomSelection(cinfo2.zoom) || changed;
   }

   /**
    * Clone the info with copies of its binding and selections.
    */
   @Override
   public Object clone(boolean shallow) {
      try {
         ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) super.clone(shallow);

         if(!shallow) {
            info.cinfo = (VSChartInfo) cinfo.clone();
            info.desc = (ChartDescriptor) desc.clone();
            info.brush = brush == null ? null : (VSSelection) brush.clone();
            info.zoom = zoom == null ? null : (VSSelection) zoom.clone();
            info.drill = drill == null ? null : (DrillBoxInfo) drill.clone();
            info.pinfo = pinfo == null ? null : (AggregateInfo) pinfo.clone();
            info.margin = (Insets) margin.clone();
         }

         return info;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the tip option, one of NONE_TIP, TEXT_TIP, VIEW_TIP.
    */
   @Override
   public int getTipOption() {
      return tipOption;
   }

   /**
    * Set the tip option.
    */
   @Override
   public void setTipOption(int option) {
      this.tipOption = option;
   }

   /**
    * Get the name of the assembly shown as the tip view of a point.
    */
   @Override
   public String getTipView() {
      return tipView;
   }

   /**
    * Set the name of the assembly shown as the tip view of a point.
    */
   @Override
   public void setTipView(String view) {
      this.tipView = view;
   }

   private int tipOption;
   private String tipView;
   private VSChartInfo cinfo = new DefaultVSChartInfo();
   private ChartDescriptor desc = new ChartDescriptor();
   private VSSelection brush;
   private VSSelection zoom;
   private DrillBoxInfo drill;
   private AggregateInfo pinfo;
   private transient XCube cube;
   private Insets margin = new Insets(0, 0, 0, 0);
}
