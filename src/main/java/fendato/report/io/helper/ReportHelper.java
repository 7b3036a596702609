package fendato.report.io.helper;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Base of the helpers that read a report template (or a report with its
 * data) from its XML tags. Each helper reads the object of one tag; the
 * helper of a tag is found by getReportHelper.
 */
public abstract class ReportHelper {
   /**
    * Read the object of a tag.
    * @param elem the tag.
    * @param obj the container the object is read for (the report sheet for
    * an element, the element for its binding), or null.
    * @return the object read.
    */
   public abstract Object read(Element elem, Object obj) throws Exception;

   /**
    * Get the helper that reads a tag. A tag XxxElement is read by
    * element.XxxElementHelper, other tags by the helper named after the
    * tag in this package or its filter package. A report with its data
    * (type 2) is read by the XxxReportHelper where one exists.
    * @param elem the tag to read.
    * @param version the version of the template.
    * @param type the helper type of the parser: 1 template, 2 report.
    * @return the helper, or null if the tag has none.
    */
   public static ReportHelper getReportHelper(Element elem, String version,
                                              int type)
   {
      String tag = elem.getTagName();
      String name = (String) aliases.get(tag);

      if(name == null) {
         name = Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
      }

      String[] pkgs = name.endsWith("Element") ?
         new String[] {PKG + "element."} :
         new String[] {PKG, PKG + "filter."};

      for(int i = 0; i < pkgs.length; i++) {
         Class cls = null;

         if(type == 2) {
            cls = findClass(pkgs[i] + name + "ReportHelper");
         }

         if(cls == null) {
            cls = findClass(pkgs[i] + name + "Helper");
         }

         if(cls != null) {
            try {
               ReportHelper helper = (ReportHelper)
                  cls.getDeclaredConstructor().newInstance();
               helper.reportVersion = version;
               helper.reportType = type;
               return helper;
            }
            catch(Exception ex) {
               throw new RuntimeException("Helper of tag " + tag +
                  " can not be created: " + ex);
            }
         }
      }

      return null;
   }

   private static Class findClass(String name) {
      try {
         return Class.forName(name);
      }
      catch(ClassNotFoundException ex) {
         return null;
      }
   }

   private static final String PKG = "fendato.report.io.helper.";
   // tags read by a helper of another name
   private static final Hashtable aliases = new Hashtable();

   static {
      aliases.put("bindingAttr", "BindingAttr");
      aliases.put("filters", "BindingAttr");
      aliases.put("filter", "FilterAttr");
      aliases.put("Area", "PageArea");
      aliases.put("groupSort", "OrderInfo");
   }

   /**
    * The version of the template being read.
    */
   protected String reportVersion;
   /**
    * The helper type of the parser: 1 template, 2 report with data.
    */
   protected int reportType;
}
