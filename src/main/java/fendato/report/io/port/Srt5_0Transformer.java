/*
 * Upgrades a 5.0 report template DOM to 5.1 in place, one element at a time. processElement first
 * rewrites the Name of every Hyperlink below the element from the first crosstab column header of
 * the hyperlink's parent. It then handles the element by tag: a heading gets a fixed
 * HeadingFormat, and a chart has its old numeric style codes remapped through getNewStyle. It then
 * recurses into every descendant ChartElement and HeadingElement. The convertedCharts map is
 * shared across these recursive calls so that no chart is remapped twice.
 */
package fendato.report.io.port;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Upgrades srt files from version 5.0 to 5.1
 *
 */
public class Srt5_0Transformer extends TemplateTransformer {
   // chart elements whose style codes have already been converted
   private final Map convertedCharts = new WeakHashMap();
   /**
    * Get the version we are dealing with.
    *
    * @return emetric version.
    */
   protected String getVersion() {
      // Together with getNextVersion, marks this step as taking 5.0 input to 5.1 output.
      return "5.0";
   }

   /**
    * Get the version we are attempting to transform.
    *
    * @return emetric version.
    */
   protected String getNextVersion() {
      return "5.1";
   }

   /**
    * Method for tansforming an element attribute.
    *
    * @param e element object.
    */
   protected void processElement(Element e) throws Exception {
      // Every Hyperlink below e, at any depth, is rewritten here. A later recursive call on a
      // nested handled element visits the same hyperlinks again, but it sets the same Name value
      // from the same parent.
      NodeList hyperlinks = e.getElementsByTagName("Hyperlink");

      for(int i = 0; i < hyperlinks.getLength(); i++) {
         processHyperlink((Element) hyperlinks.item(i));
      }

      // Tags are compared case-insensitively, so "headingelement" is treated the same as
      // "HeadingElement".
      if(e.getTagName().equalsIgnoreCase("HeadingElement")) {
         processHeading(e);
      }
      else if(e.getTagName().equalsIgnoreCase("ChartElement") &&
         convertedCharts.put(e, Boolean.TRUE) == null)
      {
         // WeakHashMap.put returns null only the first time an element is added. Each chart is
         // therefore converted once, even though a nested chart is reached from every handled
         // ancestor. A second pass would remap codes that are already new: a pie's 6 becomes 8 on
         // the first pass, and 8 would then become 9.
         processChart(e);
      }

      // getElementsByTagName returns all descendants, not just children. Because each visited
      // element searches again, an element nested under k handled ancestors is visited k+1 times.
      for(int ij = 0; ij < handles.length; ij++) {
         NodeList list = e.getElementsByTagName(handles[ij]);

         for(int ik = 0; ik < list.getLength(); ik++) {
            processElement((Element) list.item(ik));
         }
      }
   }

   // legacy ChartConstants chart style values
   static final int ChartConstants_CHART_CANDLE = 20;
   /**
    * The codes that 5.0 files store in a chart's Style and Styles attributes. getNewStyle
    * translates each of them to the matching StyleConstants value below.
    */
   static final int ChartConstants_CHART_XYSCATTER = 5636;
   static final int ChartConstants_CHART_XYLINE = 5634;
   static final int ChartConstants_CHART_STACKBAR = 3;
   static final int ChartConstants_CHART_AREA = 12;
   static final int ChartConstants_CHART_BUBBLE = 528;
   static final int ChartConstants_CHART_STACKAREA = 14;
   static final int ChartConstants_CHART_CURVE = 5141;
   static final int ChartConstants_CHART_INVERTED_BAR = 257;
   static final int ChartConstants_CHART_PIE = 6;
   static final int ChartConstants_CHART_PIE3D_NOLABEL = 8200;
   static final int ChartConstants_CHART_PIE_NOLABEL = 8198;
   static final int ChartConstants_CHART_RADAR = 1041;
   static final int ChartConstants_CHART_POINT = 5124;
   static final int ChartConstants_CHART_INVERTED_CURVE = 5397;
   static final int ChartConstants_CHART_STICK = 4107;
   static final int ChartConstants_CHART_PIE3D = 8;
   static final int ChartConstants_CHART_INVERTED_POINT = 5380;
   static final int ChartConstants_CHART_BAR = 1;
   static final int ChartConstants_CHART_INVERTED_STACKBAR = 259;
   static final int ChartConstants_CHART_BAR3D3D = 9;
   static final int ChartConstants_CHART_INVERTED_LINE = 5378;
   static final int ChartConstants_CHART_STOCK = 4106;
   static final int ChartConstants_CHART_LINE = 5122;
   static final int ChartConstants_CHART_FILLED_RADAR = 18;
   static final int ChartConstants_CHART_BAR3D = 5;
   static final int ChartConstants_CHART_STACKBAR3D = 7;

   // StyleConstants chart style values
   static final int StyleConstants_CHART_LINE = 10;
   /**
    * The 5.1 codes written back into the chart. Several of them equal old codes with a different
    * meaning (old 8 is the 3D pie without labels, new 8 is the pie), which is why a chart must not
    * be converted twice.
    */
   static final int StyleConstants_CHART_STOCK = 17;
   static final int StyleConstants_CHART_INV_CURVE = 14;
   static final int StyleConstants_CHART_3D_BAR = 5;
   static final int StyleConstants_CHART_SCATTER = 21;
   static final int StyleConstants_CHART_INV_POINT = 20;
   static final int StyleConstants_CHART_INV_LINE = 11;
   static final int StyleConstants_CHART_XY_LINE = 22;
   static final int StyleConstants_CHART_BUBBLE = 23;
   static final int StyleConstants_CHART_PIE = 8;
   static final int StyleConstants_CHART_INV_STACK_BAR = 4;
   static final int StyleConstants_CHART_AREA = 15;
   static final int StyleConstants_CHART_INV_BAR = 2;
   static final int StyleConstants_CHART_3D_STACK_BAR = 6;
   static final int StyleConstants_CHART_STACK_AREA = 16;
   static final int StyleConstants_CHART_BAR = 1;
   static final int StyleConstants_CHART_CURVE = 13;
   static final int StyleConstants_CHART_RADAR = 24;
   static final int StyleConstants_CHART_POINT = 19;
   static final int StyleConstants_CHART_STICK = 18;
   static final int StyleConstants_CHART_STACK_BAR = 3;
   static final int StyleConstants_CHART_3D_BAR_3D = 7;
   static final int StyleConstants_CHART_3D_PIE = 9;
   static final int StyleConstants_CHART_FILL_RADAR = 25;
   static final int StyleConstants_CHART_CANDLE = 26;

   /**
    * Maps one legacy chart code to its 5.1 code through a fixed switch. For example, an inverted
    * bar, old 257, maps to new 2.
    */
   private static int getNewStyle(int oldStyle) {
      // Any code not listed in the switch, including one that is already new, returns 0.
      int newStyle = 0;

      switch(oldStyle) {
      case ChartConstants_CHART_BAR:
         newStyle = StyleConstants_CHART_BAR;
         break;
      case ChartConstants_CHART_STACKBAR:
         newStyle = StyleConstants_CHART_STACK_BAR;
         break;
      case ChartConstants_CHART_BAR3D:
         newStyle = StyleConstants_CHART_3D_BAR;
         break;
      case ChartConstants_CHART_PIE:
         newStyle = StyleConstants_CHART_PIE;
         break;
      case ChartConstants_CHART_STACKBAR3D:
         newStyle = StyleConstants_CHART_3D_STACK_BAR;
         break;
      case ChartConstants_CHART_BAR3D3D:
         newStyle = StyleConstants_CHART_3D_BAR_3D;
         break;
      case ChartConstants_CHART_AREA:
         newStyle = StyleConstants_CHART_AREA;
         break;
      case ChartConstants_CHART_STACKAREA:
         newStyle = StyleConstants_CHART_STACK_AREA;
         break;
      case ChartConstants_CHART_CURVE:
         newStyle = StyleConstants_CHART_CURVE;
         break;
      case ChartConstants_CHART_LINE:
         newStyle = StyleConstants_CHART_LINE;
         break;
      case ChartConstants_CHART_XYLINE:
         newStyle = StyleConstants_CHART_XY_LINE;
         break;
      case ChartConstants_CHART_XYSCATTER:
         newStyle = StyleConstants_CHART_SCATTER;
         break;
      case ChartConstants_CHART_POINT:
         newStyle = StyleConstants_CHART_POINT;
         break;
      case ChartConstants_CHART_STICK:
         newStyle = StyleConstants_CHART_STICK;
         break;
      case ChartConstants_CHART_FILLED_RADAR:
         newStyle = StyleConstants_CHART_FILL_RADAR;
         break;
      case ChartConstants_CHART_BUBBLE:
         newStyle = StyleConstants_CHART_BUBBLE;
         break;
      case ChartConstants_CHART_INVERTED_BAR:
         newStyle = StyleConstants_CHART_INV_BAR;
         break;
      case ChartConstants_CHART_INVERTED_STACKBAR:
         newStyle = StyleConstants_CHART_INV_STACK_BAR;
         break;
      case ChartConstants_CHART_INVERTED_LINE:
         newStyle = StyleConstants_CHART_INV_LINE;
         break;
      case ChartConstants_CHART_INVERTED_CURVE:
         newStyle = StyleConstants_CHART_INV_CURVE;
         break;
      case ChartConstants_CHART_INVERTED_POINT:
         newStyle = StyleConstants_CHART_INV_POINT;
         break;
      case ChartConstants_CHART_STOCK:
         newStyle = StyleConstants_CHART_STOCK;
         break;
      case ChartConstants_CHART_CANDLE:
         newStyle = StyleConstants_CHART_CANDLE;
         break;
      case ChartConstants_CHART_PIE3D:
         newStyle = StyleConstants_CHART_3D_PIE;
         break;
      case ChartConstants_CHART_RADAR:
         newStyle = StyleConstants_CHART_RADAR;
         break;
      // Both no-label pie variants collapse onto the ordinary pie styles: 8198 maps to 8 and 8200
      // maps to 9. Because setShowPieLabels matches these results, the chart descriptor still ends
      // up with ShowPieLabels set to true.
      case ChartConstants_CHART_PIE_NOLABEL:
         newStyle = StyleConstants_CHART_PIE;
         break;
      case ChartConstants_CHART_PIE3D_NOLABEL:
         newStyle = StyleConstants_CHART_3D_PIE;
         break;
      }

      return newStyle;
   }

   /**
    * Method for tansforming a Hyperlink 's Name attribute in columns of
    * crosstab table.
    *
    * @param e Hyperlink element object.
    */
   private void processHyperlink(Element e) throws Exception {
      // The hyperlink's parent node is treated as the table whose filters are searched, so the
      // parent must be an Element or the cast throws.
      Vector headers = getCrosstabColHeaders((Element) e.getParentNode());

      // When the parent is not a crosstab or has no headers, the vector is empty and the Name
      // attribute is left as it was.
      if(headers.size() > 0) {
         e.setAttribute("Name", (String) headers.get(0));
      }
   }

   /**
    * Parese crosstab column header list.
    */
   private Vector getCrosstabColHeaders(Element table) {
      // The table must contain a filter of class "summaryattr" with type "crosstab". Anything else
      // yields an empty list.
      Element filter = findFilterByClass(table, "summaryattr");

      // crosstab?
      Vector v = new Vector();

      if(filter == null || !"crosstab".equals(filter.getAttribute("type"))) {
         return v;
      }

      Element crosstab = getElementByTag(filter, "summary");
      crosstab = getElementByTag(crosstab, "crosstab");
      // The search runs through the summary, then the crosstab element, and collects every
      // colHeader at any depth, in document order.
      NodeList list = crosstab.getElementsByTagName("colHeader");

      for(int i = 0; i < list.getLength(); i++) {
         Element elem = (Element) list.item(i);
         String text = getValue(elem);

         // Headers whose text getValue reports as null are skipped, so index 0 is the first header
         // that has text.
         if(text != null) {
            v.add(text);
         }
      }

      return v;
   }

   /**
    * Helper method for retrieving the filter element with the given class name.
    */
   protected final Element findFilterByClass(Element element, String cls) {
      // Returns the first filter whose class matches exactly, or null when there is no filters
      // element or no match.
      Element elem = getElementByTag(element, "filters");

      if(elem != null) {
         NodeList nlist = elem.getElementsByTagName("filter");

         for(int i=0; i<nlist.getLength(); i++) {
            Element entry = (Element) nlist.item(i);
            String cname = entry.getAttribute("class");

            // DOM getAttribute returns "" for a missing attribute, so a filter without a class
            // never matches a non-empty cls.
            if(cname.equals(cls)) {
               return entry;
            }
         }
      }

      return null;
   }

   /**
    * Method for tansforming heading element
    *
    * @param e heading  element object.
    */
   private void processHeading(Element e) throws Exception {
      // Sets the same fixed value on every heading, so repeated visits leave the element
      // unchanged.
      e.setAttribute("HeadingFormat", "fendato.report.lens.DefaultHeadingFormat");
   }

   /**
    * Convert legacy chart style.
    */
   private void processChart(Element e) throws Exception {
      Element chartElem = getElementByTag(e, "Chart");
      Element chartDesc = getElementByTag(e, "ChartDescriptor");
      // A Style that is not an integer makes Integer.parseInt throw, and the exception propagates
      // out of processElement.
      String attr = getAttribute(chartElem, "Style");

      if(attr != null) {
         // For example, Style="6" (old pie) becomes "8", and the descriptor is marked to show pie
         // labels.
         chartElem.setAttribute("Style", "" + getNewStyle(Integer.parseInt(attr)));
         setShowPieLabels(chartDesc, getNewStyle(Integer.parseInt(attr)));
      }

      // Styles holds a comma-separated list of codes. Each code is remapped in order, so "1,6"
      // becomes "1,8".
      if((attr = getAttribute(chartElem, "Styles")) != null) {
         String[] sar = split(attr, ',');
         String nattr = "";

         for(int i=0; i<sar.length; i++) {
            // Each converted code is followed by a comma, and the trailing comma is cut off below.
            nattr += getNewStyle(Integer.parseInt(sar[i])) + ",";
            setShowPieLabels(chartDesc, getNewStyle(Integer.parseInt(sar[i])));
         }

         // Any pie code in the list, at any position, turns ShowPieLabels on for the whole chart.
         chartElem.setAttribute("Styles", nattr.substring(0, nattr.length() - 1));
      }
   }

   /**
    * Only the two new pie codes, 8 and 9, set ShowPieLabels. Every other code leaves the
    * descriptor untouched.
    */
   private void setShowPieLabels(Element chartDesc, int newStyle) {
      switch(newStyle) {
      case StyleConstants_CHART_PIE:
         chartDesc.setAttribute("ShowPieLabels", "true");
         break;
      case StyleConstants_CHART_3D_PIE:
         chartDesc.setAttribute("ShowPieLabels", "true");
         break;
      }
   }

   /**
    * Elements handled by this transformer.
    */
   static final String[] handles = {"ChartElement", "HeadingElement"};
}
