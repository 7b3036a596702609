/*
 * Turns a section element of the report XML into a SectionElementDef. After common attributes and
 * properties, readFilter takes the binding and data view from direct children. readSectionLens
 * builds header, content and footer bands recursively, and readSectionBand fills each band with
 * shapes and with elements placed by the FieldProperty after them. The first Table or GroupedTable
 * child becomes the section's table, and a query property is used only when no binding source was
 * read.
 */
package fendato.report.io.helper.element;

import fendato.report.PageLayout;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionLens;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.io.helper.ElementHelper;
import fendato.report.io.helper.ReportHelper;
import fendato.report.io.helper.ShapeHelper;
import fendato.report.lens.DefaultSectionLens;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SectionElementHelper extends ElementHelper {
   public Object read(Element elem, Object target) throws Exception {
      ReportSheet report = (ReportSheet) target;
      SectionElementDef section = (SectionElementDef) createElement(report);
      
      // createElement may give no element, and a new SectionElementDef with a null second argument
      // is used then.
      if(section == null) {
         section = new SectionElementDef(report, null);
      }

      setElementAttributes(section, elem, report);
      
      readProperties(section, elem);
   
      String val;

      if((val = Tool.getAttribute(elem, "AdhocEnabled")) != null) {
         // Boolean.valueOf gives true only for a case-insensitive "true"; any other text, such as
         // "yes", gives false.
         section.setAdhocEnabled(Boolean.valueOf(val));
      }
      
      readFilter(section, elem);
      
      // Only the first direct Section child is read, and further Section children are ignored.
      NodeList nodes = Tool.getChildNodesByTagName(elem, "Section");

      if(nodes.getLength() > 0) {
         Element s = (Element) nodes.item(0);
         section.setSection(readSectionLens(section, s, report));
         nodes = Tool.getChildNodesByTagName(s, "SectionHeader");

         if(nodes.getLength() > 0) {
            NodeList bands =  Tool.getChildNodesByTagName(
               (Element) nodes.item(0), "SectionBand");
            // When the first header band has no RepeatHeader attribute, header band 0 is made to
            // repeat. An explicit RepeatHeader, true or false, was already applied by
            // readBandProperties and is kept. Header band 0 exists here because readSectionLens
            // sets a header array whenever a SectionHeader has bands.
            if(bands.getLength() > 0 &&
               Tool.getAttribute((Element) bands.item(0), "RepeatHeader") == null)
            {
               section.getSection().getSectionHeader()[0].setRepeatHeader(true);
            }
         }
      }

      Node node;
      NodeList children = elem.getChildNodes();

      // Names match ignoring case, and the loop stops at the first Table or GroupedTable,
      // whichever comes first. Both are read by readTableLens, and any later table child is
      // ignored.
      for(int i = 0; i < children.getLength(); i++) {
         node = children.item(i);

         if(node.getNodeName().equalsIgnoreCase("GroupedTable")) {
            section.setTable(readTableLens((Element) children.item(i)));
            break;
         }
         else if(node.getNodeName().equalsIgnoreCase("Table")) {
            section.setTable(readTableLens((Element) children.item(i)));
            break;
         }
      }
      
      // if sec elem does not have binding source, use query to set.
      if(section.isSourceBlank()) {
         // The query becomes the source of a new NORMAL BindingAttr built for the section's class.
         // The property is then cleared, so the query is held only by the binding.
         String query = section.getProperty("query");

         if(query != null) {
            BindingAttr bindingAttribute = 
               new BindingAttr(section.getClass());
            bindingAttribute.getSourceAttr().setSource(query);
            bindingAttribute.getSourceAttr().setType(SourceAttr.NORMAL);
            section.setBindingAttr(bindingAttribute);
            section.setProperty("query", null);
         }
      }
      
      return section;
   }
   
   /**
    * Scans the section's direct element children in document order. Only the first filters or
    * bindingAttr child is read as the binding, and readFromBinding makes any later one be skipped.
    * The conditionFilter and filter tags only set readFromOld, and so does dataselection when the
    * section has no query property.
    */
   private void readFilter(SectionElementDef sec, Element elem)
      throws Exception
   {
      NodeList formerNode = elem.getChildNodes();
      boolean readFromOld = false;
      boolean readFromBinding = false;

      for(int i = 0; i < formerNode.getLength(); i++) {
         if(formerNode.item(i) instanceof Element) {
            Element doc = (Element) formerNode.item(i);

            if(doc.getTagName().equals("conditionFilter")) {
               readFromOld = true;
            }
            else if(doc.getTagName().equals("dataselection") &&
               sec.getProperty("query") == null) {
               readFromOld = true;
            }
            else if(doc.getTagName().equals("filter")) {
               readFromOld = true;
            }
            else if(!readFromBinding && (doc.getTagName().equals("filters") ||
            			doc.getTagName().equals("bindingAttr")))
            {
               // The helper is found from the child's tag and this helper's report version and
               // type, with the section as target. Its result must be a BindingAttr or the cast
               // fails.
               sec.setBindingAttr((BindingAttr) getReportHelper(doc, reportVersion, reportType).read(doc, sec));
               readFromBinding = true;
               readFromOld = false;
            }
            else if(doc.getTagName().equals("dataViewAttr")) {
               // Each dataViewAttr child parses its own subtree; when there are several, the last
               // one read is kept.
               DataViewAttr dataViewAttribute = new DataViewAttr();
               dataViewAttribute.parseXML(doc);
               sec.setDataViewAttr(dataViewAttribute);
            }
         }
      }
   }

   /**
    * Read section lens from an xml element.
    */
   protected SectionLens readSectionLens(SectionElementDef elem, Element doc,
                                         ReportSheet report)
      throws Exception
   {
      // Only element children count, since the instanceof checks skip text between tags. Header
      // and footer band arrays keep the document order of their SectionBand children. An empty
      // header or footer leaves the lens unchanged.
      DefaultSectionLens sectionLens = new DefaultSectionLens();
      NodeList formerNode = doc.getChildNodes();

      for(int i = 0; i < formerNode.getLength(); i++) {
         if(formerNode.item(i) instanceof Element) {
            Element xmlElem = (Element) formerNode.item(i);

            if(xmlElem.getTagName().equals("SectionHeader")) {
               NodeList node =
                  Tool.getChildNodesByTagName(xmlElem, "SectionBand");

               if(node.getLength() > 0) {
                  SectionBand[] bands = new SectionBand[node.getLength()];

                  for(int j = 0; j < bands.length; j++) {
                     bands[j] = readSectionBand(elem, (Element) node.item(j), report);
                  }

                  sectionLens.setSectionHeader(bands);
               }
            }
            else if(xmlElem.getTagName().equals("SectionContent")) {
               NodeList sectionContent = xmlElem.getChildNodes();
               Vector sectionContentVector = new Vector();

               for(int j = 0; j < sectionContent.getLength(); j++) {
                  if(sectionContent.item(j) instanceof Element) {
                     Element sectionElement = (Element) sectionContent.item(j);

                     if(sectionElement.getTagName().equals("Section")) {
                        sectionLens.setSectionContent(readSectionLens(elem,
                           sectionElement, report));
                     }
                     else if(sectionElement.getTagName().equals("SectionBand")) {
                        SectionBand s = readSectionBand(elem, sectionElement, report);
                        sectionContentVector.addElement(s);
                     }
                  }
               }

               // The band list is set after the loop. So when one SectionContent holds both a
               // nested Section and SectionBand children, the bands replace the nested lens. Among
               // several nested Sections alone, the last one read is kept.
               if(sectionContentVector.size() > 0) {
                  SectionBand[] sectionLenses =
                     new SectionBand[sectionContentVector.size()];
                  sectionContentVector.copyInto(sectionLenses);
                  sectionLens.setSectionContent(sectionLenses);
               }
            }
            else if(xmlElem.getTagName().equals("SectionFooter")) {
               NodeList node =
                  Tool.getChildNodesByTagName(xmlElem, "SectionBand");

               if(node.getLength() > 0) {
                  SectionBand[] bands = new SectionBand[node.getLength()];

                  for(int j = 0; j < bands.length; j++) {
                     bands[j] = readSectionBand(elem, (Element) node.item(j), report);
                  }

                  sectionLens.setSectionFooter(bands);
               }
            }
         }
      }

      return sectionLens;
   }

   /**
    * Read SectionBand from the xml file.
    */
   private SectionBand readSectionBand(SectionElementDef elem, Element band, ReportSheet report)
      throws Exception
   {
      // Band attributes come first, then shapes, then elements. A failure in readBandProperties or
      // in shape reading propagates to the caller, while failures in the element loop are only
      // logged.
      SectionBand sectionBand = new SectionBand(report);
      readBandProperties(sectionBand, band);

      // read PageLayout.Shape object from Shape element.
      NodeList nodes = Tool.getChildNodesByTagName(band, "Shapes");

      // Every Shapes child is scanned, and each Shape under it is read by the helper for its tag,
      // so shapes from all groups land on this one band.
      for(int j = 0; j < nodes.getLength(); j++) {
         NodeList list = Tool.getChildNodesByTagName(
                             (Element) nodes.item(j), "Shape");

         for(int k = 0; k < list.getLength(); k++) {
            Element shapeElem = (Element) list.item(k);
            ShapeHelper helper =
               (ShapeHelper) getReportHelper(shapeElem, reportVersion, reportType);
            sectionBand.addShape((PageLayout.Shape) helper.read(shapeElem, null));
         }
      }

      // read report elements and their properties from the xml file.
      String count = Tool.getAttribute(band, "Elements");
      int cnt = count == null ? 0 : Integer.parseInt(count);

      // Any exception in this loop, such as a FieldProperty without X, is logged at ERROR level.
      // The band is then returned with the elements added before it.
      try {
         NodeList children = band.getChildNodes();
         ReportElement element = null;

         // Elements and placements pair by order: each FieldProperty places the element read most
         // recently before it. A FieldProperty before any element is skipped.
         for(int j = 0; j < children.getLength(); j++) {
            if(!(children.item(j) instanceof Element)) {
               continue;
            }

            Element el = (Element) children.item(j);

            if(el.getTagName().equals("FieldProperty") && element != null) {
               Rectangle br = new Rectangle();
               Object binding = null;
               SectionBand.Separator sep = null;

               // X, Y, Width and Height are required integers. A missing or non-numeric one makes
               // parseInt throw, which ends reading of this band in the catch below.
               br.x = Integer.parseInt(Tool.getAttribute(el, "X"));
               br.y = Integer.parseInt(Tool.getAttribute(el, "Y"));
               br.width = Integer.parseInt(Tool.getAttribute(el, "Width"));
               br.height = Integer.parseInt(Tool.getAttribute(el, "Height"));

               if((binding = Tool.getAttribute(el, "Binding")) != null) {
                  sectionBand.setBinding(element.getID(), binding.toString());
               }

               // The separator sits at the field's right edge: X=10 and Width=50 put it at x=60.
               // It is black unless VLineColor overrides it.
               sep = new SectionBand.Separator(br.x + br.width, 0, Color.black);

               if((binding = Tool.getAttribute(el, "VLine")) != null) {
                  sep.setBorder(Integer.parseInt((String) binding));
               }

               if((binding = Tool.getAttribute(el, "VLineColor")) != null) {
                  sep.setColor(new Color(Integer.parseInt((String) binding)));
               }

               sectionBand.addElement(element, br, sep);
            }
            else {
               // Any other tag is looked up for a helper. Only ElementHelper results are read and
               // become the current element, so tags with another helper, or none, are passed over
               // unread.
               ReportHelper helper =
                  getReportHelper(el, reportVersion, reportType);

               if(helper instanceof ElementHelper) {
                  // Reading a new element replaces the held one, so an earlier element with no
                  // FieldProperty after it is never added.
                  element = (ReportElement) helper.read(el, report);
               }
            }
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
      
      return sectionBand;
   }

   /** 
    * Read SectionBand properties from the xml file.
    */
   private void readBandProperties(SectionBand sectionBand, Element band)
      throws Exception
   {
      // Each attribute present is applied, and each absent one leaves the band's own value.
      // Boolean flags compare with "true" ignoring case, so any other text sets false.
      String var;

      if((var = Tool.getAttribute(band, "Height")) != null) {
         // Height is a float, such as "24.5". A bad number throws out of readSectionBand, because
         // properties are read before its try block.
         sectionBand.setHeight(Float.valueOf(var));
      }

      if((var = Tool.getAttribute(band, "Visible")) != null) {
         sectionBand.setVisible(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "ShrinkToFit")) != null) {
         sectionBand.setShrinkToFit(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "RepeatHeader")) != null) {
         sectionBand.setRepeatHeader(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "Underlay")) != null) {
         sectionBand.setUnderlay(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "AtBottom")) != null) {
         sectionBand.setAtBottom(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "KeepTogether")) != null) {
         sectionBand.setKeepTogether(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "OrphanControl")) != null) {
         sectionBand.setOrphanControl(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "SuppressBlank")) != null) {
         sectionBand.setSuppressBlank(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "Breakable")) != null) {
         sectionBand.setBreakable(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "PageBefore")) != null) {
         sectionBand.setPageBefore(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "PageAfter")) != null) {
         sectionBand.setPageAfter(var.equalsIgnoreCase("true"));
      }

      if((var = Tool.getAttribute(band, "Background")) != null) {
         // Background and the four border colors are packed RGB integers given to new Color(int).
         // The four border attributes are plain integers.
         sectionBand.setBackground(new Color(Integer.parseInt(var)));
      }

      if((var = Tool.getAttribute(band, "TopBorder")) != null) {
         sectionBand.setTopBorder(Integer.parseInt(var));
      }

      if((var = Tool.getAttribute(band, "LeftBorder")) != null) {
         sectionBand.setLeftBorder(Integer.parseInt(var));
      }

      if((var = Tool.getAttribute(band, "BottomBorder")) != null) {
         sectionBand.setBottomBorder(Integer.parseInt(var));
      }

      if((var = Tool.getAttribute(band, "RightBorder")) != null) {
         sectionBand.setRightBorder(Integer.parseInt(var));
      }

      if((var = Tool.getAttribute(band, "TopColor")) != null) {
         sectionBand.setTopBorderColor(new Color(Integer.parseInt(var)));
      }

      if((var = Tool.getAttribute(band, "LeftColor")) != null) {
         sectionBand.setLeftBorderColor(new Color(Integer.parseInt(var)));
      }

      if((var = Tool.getAttribute(band, "BottomColor")) != null) {
         sectionBand.setBottomBorderColor(new Color(Integer.parseInt(var)));
      }

      if((var = Tool.getAttribute(band, "RightColor")) != null) {
         sectionBand.setRightBorderColor(new Color(Integer.parseInt(var)));
      }
   }
}
