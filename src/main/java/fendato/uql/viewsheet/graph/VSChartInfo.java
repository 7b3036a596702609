/*
 * Holds the design-time description of a chart and turns it into the runtime form used to draw it.
 * The design side is the X, Y and group field lists, four aesthetic bindings (color, shape, size,
 * text), legend frame wrappers, aggregate infos and an axis descriptor. update expands each design
 * field against a viewsheet and column selection into runtime arrays, then derives chart types and
 * the aggregated status from them. Most runtime getters only reflect the last update call, and the
 * runtime arrays start empty. The design state is written to and read back from XML, and clone and
 * equalsContent deep-copy and compare it.
 */
package fendato.uql.viewsheet.graph;

import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.LineFrame;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.graph.aesthetic.SizeFrame;
import fendato.graph.aesthetic.TextureFrame;
import fendato.report.Hyperlink;
import fendato.report.ReportLog;
import fendato.report.filter.HighlightGroup;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AssetObject;
import fendato.uql.erm.AbstractDataRef;
import fendato.uql.viewsheet.ColumnNotFoundException;
import fendato.uql.viewsheet.DynamicValue;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.aesthetic.ColorFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.LegendFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.LineFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.ShapeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.SizeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticColorFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticLineFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticShapeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticSizeFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.StaticTextureFrameWrapper;
import fendato.uql.viewsheet.graph.aesthetic.TextureFrameWrapper;
import fendato.util.ContentObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class VSChartInfo
   implements AssetObject, ContentObject
{
   /** 
    * Create the proper VSChartInfo object based on the class attribute 
    * in the xml element.
    */
   public static VSChartInfo 
      createVSChartInfo(Element root) throws Exception
   {
      // The class name written by writeAttributes is read back here, so the XML decides which
      // concrete subclass is built.
      String cls = Tool.getAttribute(root, "class");
      // Failures propagate to the caller: an unknown name throws ClassNotFoundException, and a
      // class that is not a VSChartInfo fails the cast with ClassCastException.
      Class c = Class.forName(cls);
      // newInstance needs a public no-argument constructor, so every concrete subclass must keep
      // one.
      VSChartInfo chartInfo = (VSChartInfo) c.newInstance();
      // The new object already holds the defaults set by the constructor, so anything the XML
      // omits keeps those defaults.
      chartInfo.parseXML(root);
      return chartInfo;
   }

   /**
    * Returns null for a null or empty array, otherwise the last element; for [A, B, C] it returns
    * C.
    */
   public static VSChartRef getLastField(VSChartRef[] refs) {
      if(refs == null || refs.length == 0) {
         return null;
      }

      return refs[refs.length - 1];
   }

   public VSChartInfo() {
      super();

      // CHART_AUTO makes getRTChartType derive the type from the bound fields instead of using a
      // fixed type.
      chartType = GraphTypes.CHART_AUTO;
      axisDesc = new AxisDescriptor();
      // Each legend frame starts as a static wrapper and is replaced only when parseContents finds
      // a matching element.
      cFrame = new StaticColorFrameWrapper();
      sFrame = new StaticSizeFrameWrapper();
      spFrame = new StaticShapeFrameWrapper();
      tFrame = new StaticTextureFrameWrapper();
      lFrame = new StaticLineFrameWrapper();
      runtime = false;
      // The runtime arrays start empty rather than null because getRTFields and getRTAxisFields
      // throw when rxrefs or ryrefs is null, and supportsGroupFields wraps them with
      // Arrays.asList.
      rxrefs = new VSChartRef[0];
      ryrefs = new VSChartRef[0];
      rgrefs = new VSChartRef[0];
      raesRefs = new VSDataRef[0];
   }

   /**
    * Set the pre-aggregate info.
    */
   public void setPreAggregateInfo(AggregateInfo info) {
      this.pinfo = info;
   }

   /**
    * Set the aggregate info.
    */
   public void setAggregateInfo(AggregateInfo info) {
      this.ainfo = info;
   }

   /**
    * Set the color field.
    */
   public void setColorField(VSAestheticRef ref) {
      this.colorField = ref;
   }

   /**
    * Set the shape field.
    */
   public void setShapeField(VSAestheticRef ref) {
      this.shapeField = ref;
   }

   /**
    * Set the size field.
    */
   public void setSizeField(VSAestheticRef ref) {
      this.sizeField = ref;
   }

   /**
    * Set the text field.
    */
   public void setTextField(VSAestheticRef ref) {
      this.textField = ref;
   }

   /**
    * Get the color frame.
    */
   public ColorFrame getColorFrame() {
      // The cast assumes the wrapper holds a ColorFrame; the other frame getters below make the
      // same assumption for their own frame types.
      return (ColorFrame) cFrame.getLegendFrame();
   }

   /**
    * Get the size frame.
    */
   public SizeFrame getSizeFrame() {
      return (SizeFrame) sFrame.getLegendFrame();
   }

   /**
    * Get the shape frame.
    */
   public ShapeFrame getShapeFrame() {
      return (ShapeFrame) spFrame.getLegendFrame();
   }

   /**
    * Get the texture frame.
    */
   public TextureFrame getTextureFrame() {
      return (TextureFrame) tFrame.getLegendFrame();
   }

   /**
    * Get the line frame.
    */
   public LineFrame getLineFrame() {
      return (LineFrame) lFrame.getLegendFrame();
   }

   /**
    * Get the axis descriptor.
    */
   public AxisDescriptor getAxisDescriptor() {
      return axisDesc;
   }

   /**
    * Set the axis descriptor.
    */
   public void setAxisDescriptor(AxisDescriptor desc) {
      this.axisDesc = desc;
   }

   /**
    * Set the separated graph flag.
    */
   public void setSeparateGraph(boolean separated) {
      this.separated = separated;
   }

   /**
    * Check if the separated graph flag is set.
    * @return <tt>true</tt> if separated graph, <tt>false</tt> if merged into
    * one graph.
    */
   public boolean isSeparatedGraph() {
      return separated;
   }

   /**
    * Add an X field.
    */
   public void addXField(VSChartRef ref) {
      xrefs.add(ref);
   }

   /**
    * Add an X field to an index within the array.
    */
   public void addXField(int index, VSChartRef ref) {
      // Any index that is negative or at or past the last position appends. With 3 fields, index 1
      // inserts before the second field, while index 3, 7 or -1 each add at the end.
      if (index < 0 || index > xrefs.size() - 1) {
         xrefs.add(ref);
      }
      else {
         xrefs.add(index, ref);
      }
   }

   /**
    * Add an Y field.
    */
   public void addYField(VSChartRef ref) {
      yrefs.add(ref);
   }

   /**
    * Add a Y field to an index within the array.
    */
   public void addYField(int index, VSChartRef ref) {
      // Same rule as for X: an index outside 0..size-1 appends, and any other index inserts and
      // shifts later fields right.
      if (index < 0 || index > yrefs.size() - 1) {
         yrefs.add(ref);
      }
      else {
         yrefs.add(index, ref);
      }
   }

   /**
    * Set an X field.
    */
   public void setXField(int index, VSChartRef ref) {
      // Unlike getXField this does not check the range, so a bad index throws
      // IndexOutOfBoundsException from ArrayList.
      xrefs.set(index, ref);
   }

   /**
    * Set a Y field.
    */
   public void setYField(int index, VSChartRef ref) {
      yrefs.set(index, ref);
   }

   /**
    * Get an X field.
    */
   public VSChartRef getXField(int index) {
      // Out-of-range indexes, including negative ones, return null instead of throwing.
      if (index < xrefs.size() && index >= 0) {
         return (VSChartRef) xrefs.get(index);
      }
      else {
         return null;
      }
   }

   /**
    * Get a Y field.
    */
   public VSChartRef getYField(int index) {
      if (index < yrefs.size() && index >= 0) {
         return (VSChartRef) yrefs.get(index);
      }
      else {
         return null;
      }
   }

   /**
    * Get all X fields.
    */
   public VSChartRef[] getXFields() {
      // toArray fills a new array each call, so changing the returned array does not change the
      // design list.
      return (VSChartRef[])
         xrefs.toArray(new VSChartRef[xrefs.size()]);
   }

   /**
    * Get all Y fields.
    */
   public VSChartRef[] getYFields() {
      return (VSChartRef[])
         yrefs.toArray(new VSChartRef[yrefs.size()]);
   }

   /**
    * Get runtime X fields.
    */
   public VSChartRef[] getRXFields() {
      // Returns the runtime array itself, not a copy, so writes into it change this object's
      // runtime state. The array is replaced on each update call.
      return rxrefs;
   }

   /**
    * Get runtime Y fields.
    */
   public VSChartRef[] getRYFields() {
      return ryrefs;
    }

   /**
    * Get X field count.
    */
   public int getXFieldCount() {
      return xrefs.size();
   }

   /**
    * Get Y field count.
    */
   public int getYFieldCount() {
      return yrefs.size();
   }

   /**
    * Remove an X field.
    */
   public void removeXField(int index) {
      xrefs.remove(index);
   }

   /**
    * Remove a Y field.
    */
   public void removeYField(int index) {
      yrefs.remove(index);
   }

   public int getChartType() {
      return chartType;
   }

   public void setChartType(int chartType) {
      this.chartType = chartType;
   }

   /**
    * Get runtime chart type.
    */
   public int getRTChartType() {
      return rtype;
   }

   /**
    * Set runtime chart type.
    */
   public void setRTChartType(int rtype) {
      this.rtype = rtype;
   }

   /**
    * Get the pre-aggregate info.
    */
   public AggregateInfo getPreAggregateInfo() {
      return pinfo;
   }

   /**
    * Get the aggregate info.
    */
   public AggregateInfo getAggregateInfo() {
      return ainfo;
   }

   /**
    * Get the color field.
    */
   public VSAestheticRef getColorField() {
      return colorField;
   }

   /**
    * Get the runtime color field.
    */
   public VSDataRef getRTColorField() {
      // The runtime ref comes from the aesthetic ref and is only meaningful after update has
      // called colorField.update.
      return colorField != null ? colorField.getRTDataRef() : null;
   }

   /**
    * Get the shape field.
    */
   public VSAestheticRef getShapeField() {
      return shapeField;
   }

   /**
    * Get the runtime shape field.
    */
   public VSDataRef getRTShapeField() {
      return shapeField != null ? shapeField.getRTDataRef() : null;
   }

   /**
    * Get the size field.
    */
   public VSAestheticRef getSizeField() {
      return sizeField;
   }

   /**
    * Get the runtime size field.
    */
   public VSDataRef getRTSizeField() {
      return sizeField != null ? sizeField.getRTDataRef() : null;
   }

   /**
    * Get the text field.
    */
   public VSAestheticRef getTextField() {
      return textField;
   }

   /**
    * Get the runtime text field.
    */
   public VSDataRef getRTTextField() {
      return textField != null ? textField.getRTDataRef() : null;
   }

   /**
    * Get all runtime X and Y axis fields, leading dimensions first.
    */
   public VSDataRef[] getRTAxisFields() {
      // Orders runtime axis fields with leading dimensions first. Example: ryrefs [D1, D2, M1] and
      // rxrefs [D3, M2] give [D1, D2, D3, M2, M1].
      List list = new ArrayList();
      VSChartRef ref;

      // Both runtime arrays are needed; the constructor sets them to empty arrays, so this only
      // triggers if they were cleared to null.
      if (rxrefs == null || ryrefs == null) {
         throw new RuntimeException("Invalid called found!");
      }

      // Add the X and Y dimension refs.
      for (int i = 0; i < ryrefs.length - 1; i++) {
         // Only an unbroken run of dimensions from the start counts; the first non-dimension ends
         // the Y scan.
         if (!(ryrefs[i] instanceof VSDimensionRef)) {
            break;
         }

         list.add(ryrefs[i]);
      }

      // X leading dimensions come after the Y ones, with the same stop-before-last and
      // stop-at-first-non-dimension rules.
      for (int i = 0; i < rxrefs.length - 1; i++) {
         if (!(rxrefs[i] instanceof VSDimensionRef)) {
            break;
          }

         list.add(rxrefs[i]);
      }

      // Add the remaining fields from the X axis and Y axis too.
      for (int i = 0; i < rxrefs.length; i++) {
         ref = rxrefs[i];

         // contains uses the refs' equals, so a field already added as a leading dimension, or
         // equal to one on the other axis, appears only once.
         if (!list.contains(ref)) {
            list.add(ref);
         }
      }

      for (int i = 0; i < ryrefs.length; i++) {
         ref = ryrefs[i];

         if (!list.contains(ref)) {
            list.add(ref);
         }
      }

      VSDataRef[] axisFields = new VSDataRef[list.size()];
      list.toArray(axisFields);
      return axisFields;
   }

   /**
    * Get all the runtime fields.
    */
   public VSDataRef[] getRTFields() {
      // Unlike getRTAxisFields this keeps duplicates. The order is X, Y, the four runtime
      // aesthetic refs that are not null, then group fields.
      List list = new ArrayList();

      if (rxrefs == null || ryrefs == null) {
         throw new RuntimeException("Invalid called found!");
      }

      for (int i = 0; i < rxrefs.length; i++) {
         list.add(rxrefs[i]);
      }
      for (int i = 0; i < ryrefs.length; i++) {
         list.add(ryrefs[i]);
      }

      VSDataRef rtColor = getRTColorField();

      if (rtColor != null) {
         list.add(rtColor);
      }

      VSDataRef rtShape = getRTShapeField();

      if (rtShape != null) {
         list.add(rtShape);
      }

      VSDataRef rtSize = getRTSizeField();

      if (rtSize != null) {
         list.add(rtSize);
      }

      VSDataRef rtText = getRTTextField();

      if (rtText != null) {
         list.add(rtText);
      }

      // Runtime group fields are included only when the current runtime chart types allow group
      // fields. This means updateAggregateStatus and isColorChanged may not see them.
      if(supportsGroupFields()) {
         list.addAll(Arrays.asList(rgrefs));
      }

      VSDataRef[] fields = new VSDataRef[list.size()];
      list.toArray(fields);
      return fields;
   }

   /**
    * Clear the field list.
    */
   public void removeFields() {
      // Resets the aggregate info along with the X, Y and group lists. The pre-aggregate info,
      // aesthetic bindings and runtime arrays are left as they are until the next update.
      ainfo = new AggregateInfo();
      xrefs.clear();
      yrefs.clear();
      grefs.clear();
   }

   /**
    * Clear the X field list.
    */
   public void removeXFields() {
      xrefs.clear();
   }

   /**
    * Clear the Y field list.
    */
   public void removeYFields() {
      yrefs.clear();
   }

   /**
    * Get group field in the specified index.
    */
   public VSChartRef getGroupField(int index) {
      // Returns null for any index outside the list, matching getXField and getYField.
      if (index >= 0 && index < grefs.size()) {
         return (VSChartRef) grefs.get(index);
      }

      return null;
   }

   /**
    * Get group fields.
    */
   public VSChartRef[] getGroupFields() {
      return (VSChartRef[])
         grefs.toArray(new VSChartRef[grefs.size()]);
   }

   /**
    * Get runtime group fields.
    */
   public VSChartRef[] getRGroupFields() {
      // Returns the runtime array itself, rebuilt by each update call.
      return rgrefs;
   }

   /**
    * Get group field count.
    */
   public int getGroupFieldCount() {
      return grefs.size();
   }

   /**
    * Remove fields in the specified index.
    */
   public void removeGroupField(int index) {
      grefs.remove(index);
   }

   /**
    * Get adhoc enabled flag.
    */
   public boolean isAdHocEnabled() {
      return adhoc;
   }

   /**
    * Set the adhoc enabled flag.
    */
   public void setAdHocEnabled(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * Check if it is a facet area.
    */
   public boolean isFacet() {
      return isFacet;
   }

  /**
    * Set whether it is a facet area.
    */
   public void setFacet(boolean facet) {
      isFacet = facet;
   }

   /**
    * Write XML.
    */
   public void writeXML(PrintWriter writer) {
      // The class attribute written by writeAttributes is what createVSChartInfo uses to rebuild
      // the right subclass.
      writer.println("<VSChartInfo");
      writeAttributes(writer);
      writer.print(">");
      writeContents(writer);
      writer.println("</VSChartInfo>");
   }

   /**
    * Parse XML.
    */
   public void parseXML(Element root) throws Exception {
      // Attributes are read before child elements; parseContents does not depend on them.
      parseAttributes(root);
      parseContents(root);
   }

   /**
    * Write attributes.
    */
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" class=\"" + getClass().getName() + "\" ");
      writer.print(" chartType=\"" + chartType + "\" ");
      writer.print(" separated=\"" + isSeparatedGraph() + "\"");
      writer.print(" adhocEnabled=\"" + isAdHocEnabled() + "\" ");
      writer.print(" isFacet=\"" + isFacet() + "\" ");
      writer.print(" rtype=\"" + rtype + "\" ");
      // Both ratios are always written, so parseAttributes finds them together when reading this
      // output.
      writer.print(" unitWidthRatio=\"" + unitWidthRatio + "\"" +
                   " unitHeightRatio=\"" + unitHeightRatio + "\"");
   }

   /**
    * Parse attributes.
    */
   protected void parseAttributes(Element tag) {
      String val = Tool.getAttribute(tag, "chartType");

      if (val != null) {
         // A value that is not an integer throws NumberFormatException out of parseXML.
         chartType = Integer.parseInt(val);
      }
      if ((val = Tool.getAttribute(tag, "separated")) != null) {
         // Boolean.valueOf gives true only for the text "true" in any case; any other value sets
         // the flag to false, while a missing attribute leaves the default true.
         setSeparateGraph(Boolean.valueOf(val).booleanValue());
      }

      if ((val = Tool.getAttribute(tag, "adhocEnabled")) != null) {
         setAdHocEnabled(Boolean.valueOf(val).booleanValue());
      }

      if ((val = Tool.getAttribute(tag, "isFacet")) != null) {
         setFacet(Boolean.valueOf(val).booleanValue());
      }

      val = Tool.getAttribute(tag, "unitWidthRatio");
      String val2 = Tool.getAttribute(tag, "unitHeightRatio");

      // The ratios are set only as a pair; if either attribute is missing both keep their current
      // values, which default to 1.0.
      if (val != null && val2 != null) {
         unitWidthRatio = Double.parseDouble(val);
         unitHeightRatio = Double.parseDouble(val2);
      }
   }

   /**
    * Write contents.
    */
   protected void writeContents(PrintWriter writer) {
      // The aggregate infos and aesthetic refs are wrapped in named elements whose first child
      // parseContents hands to the object's own parser.
      if (pinfo != null) {
         writer.println("<pinfo>");
         pinfo.writeXML(writer);
         writer.println("</pinfo>");
      }

      if (ainfo != null) {
         writer.println("<ainfo>");
         ainfo.writeXML(writer);
         writer.println("</ainfo>");
      }

      // The axis descriptor is written without a wrapper element of its own, unlike the aggregate
      // infos.
      if (axisDesc != null) {
         axisDesc.writeXML(writer);
      }

      if (colorField != null) {
         writer.println("<color>");
         colorField.writeXML(writer);
         writer.println("</color>");
      }

      if (shapeField != null) {
         writer.println("<shape>");
         shapeField.writeXML(writer);
         writer.println("</shape>");
      }

      if (sizeField != null) {
         writer.println("<size>");
         sizeField.writeXML(writer);
         writer.println("</size>");
      }

      if (textField != null) {
         writer.println("<text>");
         textField.writeXML(writer);
         writer.println("</text>");
      }

      // Frame wrappers are wrapped in elements whose first child
      // LegendFrameWrapper.createLegendFrame turns back into a wrapper.
      if (sFrame != null) {
         writer.print("<sizeLegendFrame>");
         sFrame.writeXML(writer);
         writer.print("</sizeLegendFrame>");
      }

      if (cFrame != null) {
         writer.print("<colorLegendFrame>");
         cFrame.writeXML(writer);
         writer.print("</colorLegendFrame>");
      }

      if (spFrame != null) {
         writer.print("<shapeLegendFrame>");
         spFrame.writeXML(writer);
         writer.print("</shapeLegendFrame>");
      }

      if (tFrame != null) {
         writer.print("<textureLegendFrame>");
         tFrame.writeXML(writer);
         writer.print("</textureLegendFrame>");
      }

      if (lFrame != null) {
         writer.print("<lineLegendFrame>");
         lFrame.writeXML(writer);
         writer.print("</lineLegendFrame>");
      }

      // Design field lists are written only when not empty. parseContents treats a missing element
      // as an empty list, so both give the same result.
      if (xrefs.size() > 0) {
         writer.println("<xrefs>");

         for(int i = 0; i < xrefs.size(); i++) {
            ((VSChartRef) xrefs.get(i)).writeXML(writer);
         }

         writer.println("</xrefs>");
      }

      if (yrefs.size() > 0) {
         writer.println("<yrefs>");

         for(int i = 0; i < yrefs.size(); i++) {
            ((VSChartRef) yrefs.get(i)).writeXML(writer);
         }

         writer.println("</yrefs>");
      }

      // Runtime arrays, including the aesthetic snapshot raesRefs, are written after the design
      // lists.
      if (rxrefs != null && rxrefs.length > 0) {
         writer.println("<rxrefs>");

         for (int i = 0; i < rxrefs.length; i++) {
            rxrefs[i].writeXML(writer);
         }

         writer.println("</rxrefs>");
      }

      if (ryrefs != null && ryrefs.length > 0) {
         writer.println("<ryrefs>");

         for (int i = 0; i < ryrefs.length; i++) {
            ryrefs[i].writeXML(writer);
         }

         writer.println("</ryrefs>");
      }

      if (raesRefs != null && raesRefs.length > 0) {
         writer.println("<raesRefs>");

         for (int i = 0; i < raesRefs.length; i++) {
            raesRefs[i].writeXML(writer);
         }

         writer.println("</raesRefs>");
      }

      if (grefs.size() > 0) {
         writer.println("<grefs>");

         for(int i = 0; i < grefs.size(); i++) {
            ((VSChartRef) grefs.get(i)).writeXML(writer);
         }

         writer.println("</grefs>");
      }

      if (rgrefs != null && rgrefs.length > 0) {
         writer.println("<rgrefs>");

         for (int i = 0; i < rgrefs.length; i++) {
            rgrefs[i].writeXML(writer);
         }

         writer.println("</rgrefs>");
      }
   }

   /**
    * Parse contents.
    */
   protected void parseContents(Element tag) throws Exception {
      // Each optional element replaces the matching field only when present; otherwise the field
      // keeps its value, which after createVSChartInfo is the constructor default.
      Element node = Tool.getChildNodeByTagName(tag, "pinfo");

      if (node != null) {
         pinfo = new AggregateInfo();
         pinfo.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "ainfo");

      if (node != null) {
         ainfo = new AggregateInfo();
         ainfo.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "axisDescriptor");

      if (node != null) {
         axisDesc = new AxisDescriptor();
         axisDesc.parseXML(node);
      }

      node = Tool.getChildNodeByTagName(tag, "color");

      if (node != null) {
         colorField = new VSAestheticRef();
         colorField.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "shape");

      if (node != null) {
         shapeField = new VSAestheticRef();
         shapeField.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "size");

      if (node != null) {
         sizeField = new VSAestheticRef();
         sizeField.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "text");

      if (node != null) {
         textField = new VSAestheticRef();
         textField.parseXML(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "sizeLegendFrame");

      if (node != null) {
         // The cast must match the wrapper type the element describes; a mismatch throws
         // ClassCastException and stops parsing.
         sFrame = (SizeFrameWrapper) LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "colorLegendFrame");

      if (node != null) {
         cFrame = (ColorFrameWrapper) LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "shapeLegendFrame");

      if (node != null) {
         spFrame = (ShapeFrameWrapper) LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "lineLegendFrame");

      if (node != null) {
         lFrame = (LineFrameWrapper) LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
      }

      node = Tool.getChildNodeByTagName(tag, "textureLegendFrame");

      if (node != null) {
         tFrame = (TextureFrameWrapper) LegendFrameWrapper.createLegendFrame(Tool.getFirstChildNode(node));
      }

      Element xrefsNode = Tool.getChildNodeByTagName(tag, "xrefs");

      // The X list is always replaced, so parsing clears existing X fields even when the element
      // is missing.
      xrefs = new ArrayList();

      if (xrefsNode != null) {
         // Only child elements named dataRef are read, in document order, so field positions
         // survive the round trip.
         NodeList nodes = Tool.getChildNodesByTagName(xrefsNode, "dataRef");

         for(int i = 0; i < nodes.getLength(); i++) {
            // createDataRef picks the concrete ref type from the element; the cast requires it to
            // be a VSChartRef.
            VSChartRef xref = (VSChartRef) AbstractDataRef.createDataRef(
               (Element) nodes.item(i));
            xrefs.add(xref);
         }
      }

      Element yrefsNode = Tool.getChildNodeByTagName(tag, "yrefs");

      // As with X, the Y and group lists are always rebuilt from scratch.
      yrefs = new ArrayList();

      if (yrefsNode != null) {
         NodeList nodes = Tool.getChildNodesByTagName(yrefsNode, "dataRef");

         for(int i = 0; i < nodes.getLength(); i++) {
            VSChartRef yref = (VSChartRef) AbstractDataRef.createDataRef(
               (Element) nodes.item(i));
            yrefs.add(yref);
         }
      }

      Element grefsNode = Tool.getChildNodeByTagName(tag, "grefs");

      grefs = new ArrayList();

      if (grefsNode != null) {
         NodeList nodes = Tool.getChildNodesByTagName(grefsNode, "dataRef");

         for(int i = 0; i < nodes.getLength(); i++) {
            VSChartRef gref = (VSChartRef) AbstractDataRef.createDataRef(
               (Element) nodes.item(i));
            grefs.add(gref);
         }
      }
   }


   /**
    * Clone.
    */
   @Override
   public Object clone() {
      try {
         // Object.clone copies fields shallowly, so the runtime arrays (rxrefs, ryrefs, rgrefs,
         // raesRefs) are shared between the copy and the original. Each update gives a copy new
         // arrays rather than writing into the shared ones.
         VSChartInfo info = (VSChartInfo) super.clone();

         if (pinfo != null) {
            info.pinfo = (AggregateInfo) pinfo.clone();
         }

         if (ainfo != null) {
            info.ainfo = (AggregateInfo) ainfo.clone();
         }

         if (axisDesc != null) {
            info.axisDesc = (AxisDescriptor) axisDesc.clone();
         }

         if (colorField != null) {
            info.colorField = (VSAestheticRef) colorField.clone();
         }

         if (shapeField != null) {
            info.shapeField = (VSAestheticRef) shapeField.clone();
         }

         if (sizeField != null) {
            info.sizeField = (VSAestheticRef) sizeField.clone();
         }

         if (textField != null) {
            info.textField = (VSAestheticRef) textField.clone();
         }

         if (sFrame != null) {
            info.sFrame = (SizeFrameWrapper) sFrame.clone();
         }

         if (cFrame != null) {
            info.cFrame = (ColorFrameWrapper) cFrame.clone();
         }

         if (spFrame != null) {
            info.spFrame = (ShapeFrameWrapper) spFrame.clone();
         }

         if (tFrame != null) {
            info.tFrame = (TextureFrameWrapper) tFrame.clone();
         }

         if (lFrame != null) {
            info.lFrame = (LineFrameWrapper) lFrame.clone();
         }

         // The design lists are deep-cloned element by element, so editing the copy's fields
         // leaves the original untouched.
         info.xrefs = (ArrayList) Tool.deepCloneCollection(xrefs);
         info.yrefs = (ArrayList) Tool.deepCloneCollection(yrefs);
         info.grefs = (ArrayList) Tool.deepCloneCollection(grefs);

         return info;
      }
      catch(Exception ex) {
         // Any failure while cloning is logged at error level and null is returned, so callers
         // must handle a null copy.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Check equality.
    */
   @Override
   public boolean equals(Object obj) {
      return equalsContent(obj);
   }

   /**
    * Check if the contents are equal.
    */
   public boolean equalsContent(Object obj) {
      // The classes must match exactly, so a subclass never equals its parent class even with the
      // same content.
      if (obj == null || !(getClass().equals(obj.getClass()))) {
         return false;
      }

      VSChartInfo box = (VSChartInfo) obj;

      // Only design state is compared. Runtime arrays, rtype, the aggregated and runtime flags,
      // isFacet and the unit ratios and increase flags do not affect equality.
      if (chartType != box.chartType) {
         return false;
      }

      if (separated != box.separated) {
         return false;
      }

      if (adhoc != box.adhoc) {
         return false;
      }

      AggregateInfo pinfo = box.pinfo;

      if (!Tool.equalsContent(this.pinfo, pinfo)) {
         return false;
      }

      AggregateInfo ainfo = box.ainfo;

      if (!Tool.equalsContent(this.ainfo, ainfo)) {
         return false;
      }

      if (!Tool.equalsContent(this.axisDesc, box.axisDesc)) {
         return false;
      }

      VSAestheticRef colorField = box.colorField;

      if (!Tool.equalsContent(this.colorField, colorField)) {
         return false;
      }

      VSAestheticRef shapeField = box.shapeField;

      if (!Tool.equalsContent(this.shapeField, shapeField)) {
         return false;
      }

      VSAestheticRef sizeField = box.sizeField;

      if  (!Tool.equalsContent(this.sizeField, sizeField)) {
         return false;
      }

      VSAestheticRef textField = box.textField;

      if  (!Tool.equalsContent(this.textField, textField)) {
         return false;
      }

      SizeFrameWrapper sFrame = box.sFrame;

      // Frame wrappers are compared with Tool.equals, while the aggregate infos, axis descriptor
      // and aesthetic refs use Tool.equalsContent.
      if (!Tool.equals(this.sFrame, sFrame)) {
         return false;
      }

      ColorFrameWrapper cFrame = box.cFrame;

      if (!Tool.equals(this.cFrame, cFrame)) {
         return false;
      }

      ShapeFrameWrapper spFrame = box.spFrame;

      if (!Tool.equals(this.spFrame, spFrame)) {
         return false;
      }

      TextureFrameWrapper tFrame = box.tFrame;

      if (!Tool.equals(this.tFrame, tFrame)) {
         return false;
      }

      LineFrameWrapper lFrame = box.lFrame;

      if (!Tool.equals(this.lFrame, lFrame)) {
         return false;
      }

      ArrayList xrefs = box.xrefs;

      // Field lists must have the same length and match position by position, so the same fields
      // in a different order are not equal.
      if (getXFieldCount() != xrefs.size()) {
         return false;
      }

      for (int i=0; i < getXFieldCount(); i++) {
         if (!getXField(i).equalsContent(xrefs.get(i))) {
            return false;
         }
      }

      ArrayList yrefs = box.yrefs;

      if (getYFieldCount() != yrefs.size()) {
         return false;
      }

      for (int i=0; i < getYFieldCount(); i++) {
         if (!getYField(i).equalsContent(yrefs.get(i))) {
            return false;
         }
      }

      ArrayList grefs = box.grefs;

      if (this.grefs.size() != grefs.size()) {
         return false;
      }

      for (int i=0; i < this.grefs.size(); i++) {
         if (!getGroupField(i).equalsContent(grefs.get(i))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Rename all dependent columns.
    */
   public void renameDepended(String oname, String nname, Viewsheet sheet) {
      // Renames reach the aesthetic refs and the design lists only. The runtime arrays keep the
      // old names until update is called again.
      if (colorField != null) {
         colorField.renameDepended(oname, nname, sheet);
      }

      if (shapeField != null) {
         shapeField.renameDepended(oname, nname, sheet);
      }

      if (sizeField != null) {
         sizeField.renameDepended(oname, nname, sheet);
      }

      if (textField != null) {
         textField.renameDepended(oname, nname, sheet);
      }

      for (int i = 0; i < xrefs.size(); i++) {
         ((VSChartRef) xrefs.get(i)).renameDepended(oname, nname, sheet);
      }

      for (int i = 0; i < yrefs.size(); i++) {
         ((VSChartRef) yrefs.get(i)).renameDepended(oname, nname, sheet);
      }

      for (int i = 0; i < grefs.size(); i++) {
         ((VSChartRef) grefs.get(i)).renameDepended(oname, nname, sheet);
      }
   }

   /**
    * Get dynamic values.
    * @return all dynamic values used in this assembly.
    */
   public List getDynamicValues() {
      // Values are gathered in the order color, shape, size, text, X, Y, group, and duplicates are
      // kept; an empty list means nothing is dynamic.
      List vals = new ArrayList();

      if (colorField != null) {
         DynamicValue[] values = colorField.getDynamicValues();

         for (int i = 0; i < values.length; i++) {
            vals.add(values[i]);
         }
      }

      if (shapeField != null) {
         DynamicValue[] values = shapeField.getDynamicValues();

         for (int i = 0; i < values.length; i++) {
            vals.add(values[i]);
         }
      }

      if (sizeField != null) {
         DynamicValue[] values = sizeField.getDynamicValues();

         for (int i = 0; i < values.length; i++) {
            vals.add(values[i]);
         }
      }

      if (textField != null) {
         DynamicValue[] values = textField.getDynamicValues();

         for (int i = 0; i < values.length; i++) {
            vals.add(values[i]);
         }
      }

      for (int i = 0; i < xrefs.size(); i++) {
         DynamicValue[] values = ((VSChartRef) xrefs.get(i)).getDynamicValues();

         for (int j = 0; j < values.length; j++) {
            vals.add(values[j]);
         }
      }

      for (int i = 0; i < yrefs.size(); i++) {
         DynamicValue[] values = ((VSChartRef) yrefs.get(i)).getDynamicValues();

         for (int j = 0; j < values.length; j++) {
            vals.add(values[j]);
         }
      }

      for (int i = 0; i < grefs.size(); i++) {
         DynamicValue[] values = ((VSChartRef) grefs.get(i)).getDynamicValues();

         for (int j = 0; j < values.length; j++) {
            vals.add(values[j]);
         }
      }

      return vals;
   }

   /**
    * Check if the runtime fields have been updated.
    */
   public boolean isRuntime() {
      // Set to true at the start of update and otherwise changed only by setRuntime.
      return runtime;
   }

   /**
    * Set the runtime flag.
    */
   public void setRuntime(boolean runtime) {
      this.runtime = runtime;
   }

   /**
    * Get runtime X fields.
    */
   public VSChartRef[] getRTXFields() {
      return rxrefs;
   }

   /**
    * Get runtime Y fields.
    */
   public VSChartRef[] getRTYFields() {
      return ryrefs;
   }

   /**
    * Get the aesthetic fields.
    */
   public VSDataRef[] getRTAestheticFields() {
      // The order is color, shape, size, text, skipping any unbound one; with nothing bound the
      // result is an empty array.
      List list = new ArrayList();

      VSDataRef ref = getRTColorField();

      if (ref != null) {
         list.add(ref);
      }

      ref = getRTShapeField();

      if (ref != null) {
         list.add(ref);
      }

      ref = getRTSizeField();

      if (ref != null) {
         list.add(ref);
      }

      ref = getRTTextField();

      if (ref != null) {
         list.add(ref);
      }

      VSDataRef[] refs = new VSDataRef[list.size()];
      list.toArray(refs);
      return refs;
   }

   /**
    * Update to runtime field list.
    * @param rtype true to set the runtime chart type of the chart, false to
    * set the runtime chart types of the measures.
    * @param facet a dimension put in front of the runtime y fields if it is
    * not bound yet.
    */
   public void update(Viewsheet vs, ColumnSelection cols, boolean rtype,
                      VSChartDimensionRef facet) {
      // The flag is set before any step that can throw, so it is already true even if a script ref
      // aborts the update partway.
      runtime = true;

      // Aesthetic refs are updated first so the getRT*Field calls in later steps see their runtime
      // refs.
      if (colorField != null) {
         colorField.update(vs, cols);
      }

      if (shapeField != null) {
         shapeField.update(vs, cols);
      }

      if (sizeField != null) {
         sizeField.update(vs, cols);
      }

      if (textField != null) {
         textField.update(vs, cols);
      }

      List flist = new ArrayList();

      for (int i = 0; i < xrefs.size(); i++) {
         VSChartRef xref = (VSChartRef) xrefs.get(i);

         try {
            // One design ref can expand to zero, one or several runtime refs, and they are kept in
            // design order.
            flist.addAll(xref.update(vs, cols));
         }
         catch(ColumnNotFoundException ex) {
            // When the column is missing, script and variable refs are kept as they are. A script
            // ref then rethrows, so the whole update stops and rxrefs is not replaced. Any other
            // ref whose column is missing is dropped from the runtime list.
            if(xref.isScript() || xref.isVariable()) {
               flist.add(xref);

               if(xref.isScript()) {
                  throw ex;
               }
            }
         }
      }

      // The runtime X array is replaced only after every X field has been processed; a failure in
      // the Y or group pass leaves this new X array in place.
      rxrefs = new VSChartRef[flist.size()];
      flist.toArray(rxrefs);
      flist = new ArrayList();

      for (int i = 0; i < yrefs.size(); i++) {
         VSChartRef yref = (VSChartRef) yrefs.get(i);

         try {
            flist.addAll(yref.update(vs, cols));
         }
         catch(ColumnNotFoundException ex) {
            if(yref.isScript() || yref.isVariable()) {
               flist.add(yref);

               if(yref.isScript()) {
                  throw ex;
               }
            }
         }
      }

      ryrefs = new VSChartRef[flist.size()];
      flist.toArray(ryrefs);

      // Chart types are fixed after X and Y exist but before group refs and the facet are added,
      // so neither affects the chosen types.
      updateChartType(rtype);

      // The aesthetic snapshot is taken after the aesthetic refs were updated above.
      raesRefs = getRTAestheticFields();

      flist = new ArrayList();

      for (int i = 0; i < grefs.size(); i++) {
         VSChartRef gref = (VSChartRef) grefs.get(i);

         try {
            flist.addAll(gref.update(vs, cols));
         }
         catch(ColumnNotFoundException ex) {
            if(gref.isScript() || gref.isVariable()) {
               flist.add(gref);

               if(gref.isScript()) {
                  throw ex;
               }
            }
         }
      }

      rgrefs = new VSChartRef[flist.size()];
      flist.toArray(rgrefs);

      // This runs after rgrefs is rebuilt because getRTFields may include the runtime group
      // fields.
      updateAggregateStatus();

      // The facet is added only if no runtime dimension is equal to it at the same date level. A
      // facet equal to a bound dimension but at another date level is still added.
      if(facet != null) {
         VSDataRef[] refs = getRTFields();
         boolean found = false;

         for(int i = 0; i < refs.length; i++) {
            if(refs[i] instanceof VSDimensionRef) {
               VSDimensionRef ref = (VSDimensionRef) refs[i];

               if(facet.equals(ref) && ref.getDateLevel() == facet.getDateLevel())
               {
                  found = true;
                  break;
               }
            }
         }

         if(!found) {
            // The facet goes in front of the Y fields, shifting the others right; chart types and
            // aggregate status have already been worked out without it.
            VSChartRef[] newrefs = new VSChartRef[ryrefs.length + 1];
            System.arraycopy(ryrefs, 0, newrefs, 1, ryrefs.length);
            newrefs[0] = facet;
            ryrefs = newrefs;
         }
      }
   }

   /**
    * update chart type.
    */
   public void updateChartType(boolean rtype) {
      // Uses the runtime arrays, so it depends on update having filled them.
      updateChartType(rtype, rxrefs, ryrefs);
   }

   /**
    * Update the runtime chart type. If rtype is set, the chart level type is
    * fixed, else the types of the measures on the axis are fixed.
    */
   private void updateChartType(boolean rtype, VSChartRef[] rxrefs,
                                VSChartRef[] ryrefs) {
      VSChartRef xref = getLastField(rxrefs);
      VSChartRef yref = getLastField(ryrefs);

      if(rtype) {
         // The chart-level type uses the last X and Y runtime fields with an aggregate count of 1.
         setRTChartType(getRTChartType(getChartType(), xref, yref, 1));
      }
      else {
         updateFieldChartTypes(rxrefs, ryrefs);

         // When group fields are bound and allowed, the per-field pass runs again with the same
         // arrays.
         if(grefs.size() > 0 && supportsGroupFields()) {
            updateFieldChartTypes(rxrefs, ryrefs);
         }
      }
   }

   private void updateFieldChartTypes(VSChartRef[] rxrefs,
                                      VSChartRef[] ryrefs) {
      VSChartRef xref = getLastField(rxrefs);
      VSChartRef yref = getLastField(ryrefs);

      // The last field of y axis is measure
      if (yref instanceof VSAggregateRef) {
         int count = 0;

         // Counts the trailing run of chart measures. For ryrefs [D, M1, M2] the count is 2, and a
         // dimension between measures ends the run. If the last field is a VSAggregateRef but not
         // a VSChartAggregateRef, the count is 0 and nothing is set.
         for (int i = ryrefs.length - 1; i >= 0 &&
                 ryrefs[i] instanceof VSChartAggregateRef; i--)
         {
            count++;
         }

         for (int i = ryrefs.length - 1; i >= 0 &&
                ryrefs[i] instanceof VSChartAggregateRef; i--)
         {
            VSChartAggregateRef ref = (VSChartAggregateRef) ryrefs[i];
            // Each measure keeps its own design type unless that is CHART_AUTO. The last X field
            // is passed as the X side and the measure itself as the Y side.
            ref.setRTChartType(
               getRTChartType(ref.getChartType(), xref, ref, count));
         }
      }
      // The last field of x axis is measure
      else if (xref instanceof VSAggregateRef) {
         int count = 0;

         for (int i = rxrefs.length - 1; i >= 0 &&
                 rxrefs[i] instanceof VSChartAggregateRef; i--)
         {
            count++;
         }

         for (int i = rxrefs.length - 1; i >= 0 &&
                rxrefs[i] instanceof VSChartAggregateRef; i--)
         {
            VSChartAggregateRef ref = (VSChartAggregateRef) rxrefs[i];
            // Mirrors the Y case: the measure is the X side and the last Y field is the Y side.
            ref.setRTChartType(
               getRTChartType(ref.getChartType(), ref, yref, count));
         }
      }
      else {
         // With no measure at the end of either axis no field type changes, and this is logged at
         // debug level only.
         ReportLog.print("No measure to fix chart type!", ReportLog.DEBUG);
      }
   }

   /**
    * Check if aggregated.
    * @return <tt>true</tt> if aggregated, <tt>false</tt> otherwise.
    */
   public boolean isAggregated() {
      return aggregated;
   }

   /**
    * Update and set the aggregated status of chart info.
    */
   private void updateAggregateStatus() {
      // Reads all runtime fields, so it must run after X, Y and group arrays are rebuilt.
      VSDataRef[] refs = getRTFields();
      aggregated = true;

      for (int r = 0; r < refs.length; r++) {
         if (refs[r] instanceof VSAggregateRef) {
            VSAggregateRef ref = (VSAggregateRef) refs[r];
            // Each measure is first asked to aggregate. If it still reports false, the whole chart
            // counts as not aggregated; for example, M1 accepts while M2 reports false.
            ref.setAggregated(true);
            aggregated = aggregated && ref.isAggregated();
         }
      }

      // If any measure could not aggregate, all measures are set back to non-aggregated so they
      // stay consistent. In the example, M1 is reset to false along with M2.
      if (!aggregated) {
         for (int r = 0; r < refs.length; r++) {
            if (refs[r] instanceof VSAggregateRef) {
               VSAggregateRef ref = (VSAggregateRef) refs[r];
               ref.setAggregated(false);
            }
         }
      }
   }

   /**
    * Get runtime chart type.
    * @param ctype the specified chart type, 0 to derive it from the fields.
    * @param xref the last field in x axis.
    * @param yref the last field in y axis.
    * @param aggCount the number of aggregates.
    */
   public int getRTChartType(int ctype, VSChartRef xref, VSChartRef yref,
                             int aggCount)
   {
      // Any explicit type is returned unchanged; only CHART_AUTO is worked out from the fields.
      if(ctype != GraphTypes.CHART_AUTO) {
         return ctype;
      }

      // With either axis empty there is nothing to compare, so a plain bar is the fallback.
      if (xref == null || yref == null) {
         return GraphTypes.CHART_BAR;
      }

      boolean xDim = xref instanceof VSDimensionRef;
      boolean yDim = yref instanceof VSDimensionRef;
      // multi is true when color, shape or size is bound to something that is not a measure, which
      // splits the bars into series.
      boolean multi = (colorField != null && !colorField.isMeasure()) ||
         (shapeField != null && !shapeField.isMeasure()) ||
         (sizeField != null && !sizeField.isMeasure());
      // By operator precedence this reads (multi and at most one aggregate) or (group fields
      // allowed and present). Example: X a plain dimension, Y one measure, color bound to a
      // dimension, aggCount 1 gives multiBar true, which leads to CHART_STACK_BAR.
      boolean multiBar = multi && aggCount <= 1 ||
         supportsGroupFields() && grefs.size() > 0;

      // Two dimensions and no measure on the last positions give a stacked bar without checking
      // multiBar.
      if (xDim && yDim) {
         return GraphTypes.CHART_STACK_BAR;
      }
      else if (!xDim && yDim) {
         VSDimensionRef dim = (VSDimensionRef) yref;

         // A date/time dimension used as a time series picks between two literal type codes with
         // the same multiBar test; other dimensions choose stacked or plain bar.
         if (dim.isDateTime() && dim.isTimeSeries()) {
            return multiBar ? 35 : 5;
         }
         else {
            return multiBar ? GraphTypes.CHART_STACK_BAR : GraphTypes.CHART_BAR;
         }
      }
      else if(xDim && !yDim) {
         VSDimensionRef dim = (VSDimensionRef) xref;

         if (dim.isDateTime() && dim.isTimeSeries()) {
            return multiBar ? 35 : 5;
         }
         else {
            return multiBar ? GraphTypes.CHART_STACK_BAR : GraphTypes.CHART_BAR;
         }
      }
      else {
         // When neither last field is a dimension, for example a measure against a measure, the
         // result is a point chart.
         return GraphTypes.CHART_POINT;
      }
   }

   /**
    * Get the highlight group.
    */
   public HighlightGroup getHighlightGroup() {
      // Always null in this class.
      return null;
   }

   /**
    * Get the hyperlink.
    */
   public Hyperlink getHyperlink() {
      // Always null in this class.
      return null;
   }

   /**
    * Get the ratio of the target width to the unit width.
    */
   public double getUnitWidthRatio() {
      return unitWidthRatio;
   }

   /**
    * Set ratio of the target width to the unit width.
    *
    * @param ratio the specified ratio.
    */
   public void setUnitWidthRatio(double ratio) {
      unitWidthRatio = ratio;
   }

   /**
    * Get the ratio of the target height to the unit height.
    */
   public double getUnitHeightRatio() {
      return unitHeightRatio;
   }

   /**
    * Set ratio of the target height to the unit height.
    *
    * @param ratio the specified ratio.
    */
   public void setUnitHeightRatio(double ratio) {
      unitHeightRatio = ratio;
   }

   /**
    * Check if layout width of the chart is increased.
    */
   public boolean isUnitWidthIncreased() {
      return unitWidthIncreased;
   }

   /**
    * Set whether increase layout width of the chart.
    *
    * @param increased true if increase, false otherwise.
    */
   public void setUnitWidthIncreased(boolean increased) {
      unitWidthIncreased = increased;
   }

   /**
    * Check if layout height of the chart is increased.
    */
   public boolean isUnitHeightIncreased() {
      return unitHeightIncreased;
   }

   /**
    * Set whether increase layout height of the chart.
    *
    * @param increased true if increase, false otherwise.
    */
   public void setUnitHeightIncreased(boolean increased) {
      unitHeightIncreased = increased;
   }

   /**
    * Check if it is inverted graph. An inverted graph has no measure in
    * the y axis and a non-polar measure in the x axis.
    */
   public boolean isInvertedGraph() {
      // A measure in the y axis means the graph is not inverted
      for (int i = 0; i < yrefs.size(); i++) {
         // Checks the design Y list; any chart measure there means the graph is not inverted,
         // whatever is on X.
         VSChartRef sref = (VSChartRef) yrefs.get(i);

         if (sref instanceof VSChartAggregateRef) {
            return false;
         }
      }

      // X fields
      for (int i = 0; i < xrefs.size(); i++) {
         VSChartRef sref = (VSChartRef) xrefs.get(i);

         if (sref instanceof VSChartAggregateRef) {
            VSChartAggregateRef mref = (VSChartAggregateRef) sref;
            // Uses the measure's runtime type, so the answer depends on update having fixed the
            // chart types.
            int chartType = mref.getRTChartType();

            // polar graph is not inverted
            if (!GraphTypes.isPolar(chartType)) {
               // The first non-polar X measure decides; polar X measures are skipped and, if only
               // they exist, the result is false.
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Check if colors are changed in this chart.
    */
   public boolean isColorChanged() {
      // change in frame?
      if(cFrame != null && cFrame.isChanged()) {
         return true;
      }

      // color is bound to a fixed column?
      if(colorField != null && colorField.isChanged()) {
         return true;
      }

      // Per-measure color settings are read from the runtime fields, so measures added to the
      // design after the last update are not seen.
      VSDataRef[] refs = getRTFields();

      for (int i = 0; i < refs.length; i++) {
         if(refs[i] instanceof VSChartAggregateRef) {
            VSChartAggregateRef aref = (VSChartAggregateRef) refs[i];

            // color is bound to a fixed value?
            if(aref.isColorChanged()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Check if size is changed in this chart.
    */
   public boolean isSizeChanged() {
      // change in frame?
      if(sFrame != null && sFrame.isChanged()) {
         return true;
      }

      if(sizeField != null && sizeField.isChanged()) {
         return true;
      }

      return false;
   }

   /**
    * Check if this chart supports group fields.
    */
   public boolean supportsGroupFields() {
      // With separated graphs only the chart-level runtime type matters.
      if(separated) {
         return supportsGroupFields0(rtype);
      }

      List list = new ArrayList();
      // When merged, every runtime chart measure on X or Y must use a type that allows groups;
      // with no measures the result is true.
      list.addAll(Arrays.asList(rxrefs));
      list.addAll(Arrays.asList(ryrefs));

      for(int i = 0; i < list.size(); i++) {
         Object fld = list.get(i);

         if(fld instanceof VSChartAggregateRef &&
            !supportsGroupFields0(((VSChartAggregateRef) fld).getRTChartType()))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Check if the specified chart type supports group fields.
    */
   private boolean supportsGroupFields0(int ctype) {
      // Only point, bar, stacked bar, their 3D forms and the pie types allow group fields.
      return ctype == GraphTypes.CHART_POINT ||
         ctype == GraphTypes.CHART_BAR ||
         ctype == GraphTypes.CHART_STACK_BAR ||
         ctype == GraphTypes.CHART_3D_BAR ||
         ctype == GraphTypes.CHART_3D_STACK_BAR ||
         ctype == GraphTypes.CHART_PIE ||
         ctype == GraphTypes.CHART_3D_PIE;
   }

   /**
    * These flags default to true; parseAttributes overrides them only when the matching attribute
    * is present.
    */
   private boolean separated = true;
   private boolean adhoc = true;
   private boolean isFacet = true;
   /**
    * Set to CHART_AUTO by the constructor; rtype below holds the derived type.
    */
   private int chartType;
   private AggregateInfo pinfo;
   private AggregateInfo ainfo;
   private VSAestheticRef colorField;
   private VSAestheticRef shapeField;
   private VSAestheticRef sizeField;
   private VSAestheticRef textField;
   private ColorFrameWrapper cFrame;
   private SizeFrameWrapper sFrame;
   private ShapeFrameWrapper spFrame;
   private TextureFrameWrapper tFrame;
   private LineFrameWrapper lFrame;
   private AxisDescriptor axisDesc;
   /**
    * Both ratios default to 1.0 and are changed only as a pair when parsed.
    */
   private double unitWidthRatio = 1d;
   private double unitHeightRatio = 1d;
   /**
    * Design lists of VSChartRef. They are the input to update and are what is compared, cloned and
    * renamed.
    */
   private ArrayList xrefs = new ArrayList();
   private ArrayList yrefs = new ArrayList();
   private ArrayList grefs = new ArrayList();

   // runtime fields
   private boolean runtime;
   /**
    * Runtime chart-level type set by updateChartType when its flag is true. It is written to XML
    * but not read back by parseAttributes.
    */
   private int rtype;
   private boolean aggregated;
   /**
    * Runtime arrays rebuilt by update from the design lists. A facet dimension may be placed at
    * the front of ryrefs.
    */
   private VSChartRef[] rxrefs;
   private VSChartRef[] ryrefs;
   private VSChartRef[] rgrefs;
   /**
    * Snapshot of the runtime aesthetic refs taken during update and written with the other runtime
    * arrays.
    */
   private VSDataRef[] raesRefs;
   private boolean unitWidthIncreased = false;
   private boolean unitHeightIncreased = false;
}
