package fendato.report;

import fendato.report.internal.ButtonElementDef;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.CheckBoxElementDef;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.RadioButtonElementDef;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.TextBased;
import fendato.report.internal.table.TableTool;
import fendato.report.lens.DefaultFormLens;
import fendato.util.Catalog;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

/**
 * User catalog manages user preferences for the reports. For example,
 * the locale used to resolve the text bundle identifiers. For a locale,
 * the bundle name is taken from the <tt>sree.bundle</tt> property and
 * defaults to <tt>SreeBundle</tt>. The reports can not be translated unless
 * an identifier is mapped to a concrete text according to the locale.
 */
public class UserCatalog {
   /**
    * Create a new report catalog for the system default locale.
    */
   public UserCatalog() {
      // The cast picks the Principal constructor, since a bare null would match both the Principal
      // and Locale constructors and not compile.
      this((Principal) null);
   }

   /**
    * Create a new report catalog for a user.
    */
   public UserCatalog(Principal user) {
      catalog = Catalog.getCatalog(user, Catalog.REPORT);
   }

   /**
    * Create a new report catalog for a locale.
    */
   public UserCatalog(Locale locale) {
      // The bundle name comes from sree.bundle, falling back to SreeBundle when the property is
      // unset.
      String name = ReportEnv.getProperty("sree.bundle","SreeBundle");
      catalog = Catalog.getResCatalog(name, locale);
   }

   /**
    * Localize the elements in the sheet. This method replaces each element
    * id to the specific text according to the locale.
    * @param sheet report sheet to localize.
    */
   public void localize(ReportSheet sheet) {
      Enumeration elems = ElementIterator.elements(sheet);

      while(elems.hasMoreElements()) {
         localize((ReportElement)elems.nextElement());
      }

      // The sheet takes the catalog's locale only after every element has been translated through
      // that same catalog.
      sheet.setLocale(catalog.getLocale());
   }

   /**
    * Localize the specified element. This method replaces the element
    * id to the specific text according to the locale.
    * @param elem the specified element to localize.
    */
   public void localize(ReportElement elem) {
      if(elem instanceof CubeElement) {
         // A cube element is replaced by its current element, so the type tests below see what it
         // holds and not the wrapper.
         elem = ((CubeElement) elem).getCurrentElement();
      }

      // Only the first matching branch runs, so reordering these type tests changes which setter
      // an element matching several of them gets.
      if(elem instanceof FormElement) {
         if(((FormElement) elem).getForm() instanceof DefaultFormLens) {
            DefaultFormLens form = (DefaultFormLens) ((FormElement) elem).getForm();
            int cnt = form.getFieldCount();

            for(int i = 0; i < cnt; i++) {
               String label = (String) form.getLabel(i);

               // Empty or null labels are skipped because the label itself is the key for finding
               // the text id.
               if(label == null || label.equals("")) {
                  continue;
               }

               String id = ((FormElement) elem).getTextID(label);
               String text = catalog.getIDString(id);

               // The lookup runs before this check, so getIDString may receive a null or empty id.
               // The label is replaced only when the id is non-empty and the catalog returns text;
               // otherwise the original stays.
               if(id != null && !id.equals("") && text != null) {
                  form.setLabel(i, text);
               }
            }
         }
      }
      else if(elem instanceof TableElement) {
         TableTool.localize((TableElementDef) elem, catalog);
      }
      else if(elem instanceof ChartElement) {
         // Text ids 0, 1 and 2 are the x, y and secondary y axis titles.
         String id = ((ChartElement) elem).getTextID(0);
         String text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((ChartElementDef) elem).setXTitle(text);
         }

         id = ((ChartElement) elem).getTextID(1);
         text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((ChartElementDef) elem).setYTitle(text);
         }

         id = ((ChartElement) elem).getTextID(2);
         text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((ChartElementDef) elem).setSecondaryYTitle(text);
         }
      }
      else if(elem instanceof TextBased) {
         String id = ((TextBased) elem).getTextID();
         String text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((TextBased) elem).setText(text);
         }
      }
      else if(elem instanceof ButtonElementDef) {
         String id = ((ButtonElementDef) elem).getTextID();
         String text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((ButtonElementDef) elem).setText(text);
         }
      }
      else if(elem instanceof RadioButtonElementDef) {
         String id = ((RadioButtonElementDef) elem).getTextID();
         String text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((RadioButtonElementDef) elem).setText(text);
         }
      }
      else if(elem instanceof CheckBoxElementDef) {
         String id = ((CheckBoxElementDef) elem).getTextID();
         String text = catalog.getIDString(id);

         if(id != null && !id.equals("") && text != null) {
            ((CheckBoxElementDef) elem).setText(text);
         }
      }
      else if(elem instanceof SubreportElement) {
         ReportSheet subreport = ((SubreportElement) elem).getSubreport();
         if(subreport != null) {
            // A subreport is localized with the same catalog, and its locale is set as well.
            localize(subreport);
         }
      }
      else if(elem instanceof BeanElement) {
         BeanSheet bean = ((BeanElement) elem).getBean();

         if(bean != null) {
            localize(bean);
         }
      }
   }

   /**
    * Get the locale used by the catalog.
    */
   public Locale getLocale() {
      return catalog.getLocale();
   }

   // message catalog
   private Catalog catalog = null;
}
