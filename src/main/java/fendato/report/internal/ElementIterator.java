package fendato.report.internal;

import fendato.report.BeanElement;
import fendato.report.EditRegionElement;
import fendato.report.FixedContainer;
import fendato.report.PageArea;
import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.SubreportElement;
import fendato.report.internal.table.EditRegionLens;
import fendato.util.Tool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * ElementIterator provides an easy way to iterate over all the
 * elements in a report including those in the subreports, bands,
 * group bands, and detailBand.
 *
 */
public class ElementIterator {
   /**
    * Include only the bean elements.
    */
   public static final int BEAN = 1;
   /**
    * Include only the subreport elements from the subreport stored
    * in the report.
    */
   public static final int REPORT_SUBREPORT = 2;
   /**
    * Include the subreport elements which come from the subreport
    * from the included bean elements.
    */
   public static final int BEAN_SUBREPORT = 4;
   /**
    * Include all the above:
    * <code>REPORT_SUBREPORT</code> + <code>BEAN_SUBREPORT</code>
    */
   public static final int SUBREPORT = 6;
   /**
    * Include all edit region elements.
    */
   public static final int EDITREGION = 8;

   /**
    * Get iterator of all elements in a report, including the
    * elements in the beans and subreports.
    * @param report the specified report sheet.
    */
   public static Enumeration elements(final ReportSheet report) {
      // ElementIterator collects matching elements eagerly into a Vector. The returned enumeration
      // is a snapshot of that Vector.
      return elements(report, true);
   }

   /**
    * Get iterator of all elements in a report, including the
    * elements in the beans, subreports and edit regions.
    * @param report the specified report sheet.
    * @param load boolean value indicates whether the beans will be
    * instantiated.
    */
   public static Enumeration elements(final ReportSheet report, boolean load) {
      // All flags combined: 1 | 6 | 8 = 15.
      return elements(report, load, BEAN | SUBREPORT | EDITREGION);
   }

   /**
    * Get iterator of all elements in a report, including the
    * elements in the specified beans and subreports.
    * @param report the specified report sheet.
    * @param load boolean indicates whether the beans will be
    * instantiated.
    * @param including bit mask consisting of <code>BEAN</code>,
    * <code>REPORT_SUBREPORT</code>, <code>BEAN_SUBREPORT</code>,
    * <code>SUBREPORT</code>, <code>EDITREGION</code>.
    */
   public static Enumeration elements(final ReportSheet report, boolean load,
      int including)
   {
      return elements(report, load, including, true);
   }

   // loadSubRep false skips subreports that come from a meta template.
   public static Enumeration elements(final ReportSheet report,
                                      boolean load, int including,
                                      boolean loadSubRep)
   {
      return elements(report, load, including, loadSubRep, false);
   }

   // loadSubRep false skips subreports that come from a meta template;
   // isHeaderRow true skips the header and footer elements.
   public static Enumeration elements(final ReportSheet report,
                                      boolean load, int including,
                                      boolean loadSubRep, boolean isHeaderRow)
   {
      ElementIterator iter = new ElementIterator();

      iter.setLoadReports(load);
      iter.setIncluding(including);
      iter.setLoadSubreportsFromMeta(loadSubRep);

      // A null report yields an empty enumeration.
      if(report != null) {
         iter.processReport(report.getAllElements());

         // isHeaderRow skips the header and footer elements of the top-level report only.
         if(!isHeaderRow) {
            iter.processReport(report.getAllHeaderElements());
            iter.processReport(report.getAllFooterElements());
         }
      }

      if(iter.elems.size() == 0) {
         return Tool.emptyEnumeration();
      }

      return iter.elems.elements();
   }

   /**
    * Get iterator of all elements in a report element, including the
    * elements in the beans and subreports.
    * @param elem the specified element.
    */
   public static Enumeration elements(ReportElement elem) {
      // -1 sets every bit, so all element kinds are included.
      return elements(elem, true, -1);
   }

   /**
     * Get iterator of all elements in a report element.
     * @param elem the specified element.
     * @param load if true, beans are loaded.
     * @param including integer values to specify the element filter.
    */
   public static Enumeration elements(ReportElement elem, boolean load, int including) {
      ElementIterator iter2 = new ElementIterator();

      iter2.setLoadReports(load);
      iter2.setIncluding(including);

      // addToList false leaves the root element itself out; only its descendants are returned.
      iter2.process(elem, false);
      if(iter2.elems.size() == 0) {
         return Tool.emptyEnumeration();
      }

      return iter2.elems.elements();
   }

   public void setLoadReports(boolean load) {
      this.load = load;
   }

   /**
    * Set which elements will be included in this iterator.
    * @param including filter value.
    */
   public void setIncluding(int including) {
      this.including = including;
   }

   // false skips subreports that come from a meta template.
   protected void setLoadSubreportsFromMeta(boolean b) {
      loadSubreportsFromMeta = b;
   }

   private void processReport(Vector elems) {
      for(int i = 0; i < elems.size(); i++) {
         Object obj = elems.elementAt(i);

         // Nested Vectors are flattened recursively. Objects that are not elements are ignored.
         if(obj instanceof Vector) {
            processReport(((Vector) obj).elements());
         }
         else if(obj instanceof FixedContainer) {
            process((FixedContainer) obj);
         }
         else if(obj instanceof ReportElement) {
            process((ReportElement) obj, true);
         }
      }
   }

   private void processReport(Enumeration elems) {
      while(elems.hasMoreElements()) {
         Object obj = elems.nextElement();
         process((ReportElement) obj, true);
      }
   }

   /**
    * Children are added before their container (post-order), so a container follows its contents
    * in the result. The container is added even when the mask excludes its contents.
    */
   protected void process(ReportElement elem, boolean addToList) {
      if(elem instanceof BeanElement) {
         if((including & BEAN) != 0) {
            // With load false, only beans already loaded are traversed, so none are instantiated
            // here.
            if(load || ((BeanElementDef)elem).isBeanLoaded()) {
               process(((BeanElementDef) elem).getBean());
            }
         }
      }
      else if(elem instanceof SubreportElement) {
         // Subreports from beans are skipped without BEAN_SUBREPORT. Either subreport bit then
         // enables traversal of the rest, so BEAN_SUBREPORT alone still visits report subreports.
         boolean skip = (including & BEAN_SUBREPORT) == 0 &&
            ((SubreportElementDef)elem).isFromBean();

         if(!skip && !loadSubreportsFromMeta) {
            skip = ((SubreportElementDef) elem).isFromMetaTemplate();
         }

         if(((including & SUBREPORT) != 0) && !skip) {
            process(((SubreportElementDef) elem).getSubreport());
         }
      }
      else if(elem instanceof SectionElement) {
         // Sections and page layouts are traversed regardless of the mask.
         process(((SectionElement) elem).getSection());
      }
      else if(elem instanceof EditRegionElement) {
         if((including & EDITREGION) != 0) {
            process((EditRegionLens)
                    ((EditRegionElement) elem).getComposite());
         }
      }
      else if(elem instanceof PageLayoutElement) {
         PageLayout layout = ((PageLayoutElement) elem).getPageLayout();

         if(layout != null) {
            PageArea[] areas = layout.getPageAreas();

            for(int i = 0; i < areas.length; i++) {
               FixedContainer scon = areas[i].getElements();

               // Areas without a container are skipped.
               if(scon != null) {
                  process(scon);
               }
            }
         }
      }

      if(addToList) {
         elems.addElement(elem);
      }
   }

   /**
    * Process section lens.
    */
   protected void process(SectionLens section) {
      // Header and footer bands come before the content. A nested section lens is recursed into.
      process(section.getSectionHeader());
      process(section.getSectionFooter());
      Object scon = section.getSectionContent();

      if(scon instanceof SectionLens) {
         process((SectionLens) scon);
      }
      else if(scon instanceof SectionBand[]) {
         process((SectionBand[]) scon);
      }
   }

   /**
    * Process section band.
    */
   protected void process(SectionBand[] band) {
      for(int i = 0; i < band.length; i++) {
         process(band[i]);
      }
   }

   /**
    * Process composite container.
    */
   protected void process(FixedContainer scon) {
      for(int i = 0; i < scon.getElementCount(); i++) {
         process(scon.getElement(i), true);
      }
   }

   /**
    * Process composite lens.
    */
   protected void process(EditRegionLens region) {
      for(int i = 0; i < region.getElementCount(); i++) {
         process(region.getElement(i), true);
      }
   }

   protected void process(ReportSheet report) {
      // A null subreport is ignored. Nested reports always include their header and footer
      // elements.
      if(report == null) {
         return;
      }

      processReport(report.getAllElements());
      processReport(report.getAllHeaderElements());
      processReport(report.getAllFooterElements());
   }

   private Vector elems = new Vector();
   private boolean load = true;
   private boolean loadSubreportsFromMeta = true;
   /**
    * The default of -1 includes every element kind.
    */
   private int including = -1;
}
