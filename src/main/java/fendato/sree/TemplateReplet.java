package fendato.sree;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.io.Builder;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * TemplateReplet is an implementation of Replet that allows you to use
 * templates to create parameterized reports. TemplateReplet retrieves
 * a report by loading the template file from the data space, the
 * relative class path, the class path, or as a file. You need to set the
 * template to the name of the template file. Template caching inside
 * the JVM is enabled by default and controlled by the
 * <tt>replet.template.cache</tt> property.
 */
public class TemplateReplet extends BasicReplet {
   /**
    * Create a template replet instance.
    */
   public TemplateReplet() {
      super();
   }

   /**
    * Get the initial report for the replet.
    * @return initial report.
    */
   @Override
   public ReportSheet getReport() {
      return initReport;
   }

   /**
    * Set the initial report for the replet to use.
    * @param report the initial report.
    */
   @Override
   public void setReport(ReportSheet report) {
      initReport = report;
   }

   /**
    * Create the initial report to be displayed. Returns the initial report
    * of this replet.
    * @return the initial report to be displayed.
    */
   @Override
   public ReportSheet createReport(RepletRequest request)
      throws RepletException
   {
      return initReport;
   }

   /**
    * Load the report. If the initial report is not set, this will attempt
    * to fetch the template, as defined by fetchTemplate().
    */
   private ReportSheet loadReport() throws RepletException {
      if(initReport == null) {
         try {
            initReport = fetchTemplate();
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);

            if(ex instanceof RepletException) {
               throw ((RepletException) ex);
            }
            else {
               throw new RepletException(ex);
            }
         }
      }

      return initReport;
   }

   /**
    * Initialize the replet.
    * @param request repletRequest object.
    */
   @Override
   public void init(RepletRequest request) throws RepletException {
      if(template == null && request != null) {
         template = (String) request.getParameter("template");
      }

      loadReport();
      initReport(getReport(), request);
      super.init(request);
   }

   /**
    * Set the name of template.
    */
   public void setTemplate(String template) {
      this.template = template;
   }

   /**
    * Get the name of template.
    */
   public String getTemplate() {
      return template;
   }

   /**
    * Get the report template named by the template of this replet. When
    * caching is available, a clone of the cached report is returned.
    * @return report template.
    */
   public ReportSheet fetchTemplate() throws Exception {
      Object ip = DataSpace.getDataSpace();
      ReportSheet report = null;

      if(template == null) {
         return null;
      }

      synchronized(reportcache) {
         ReportInfo info = null;

         if(isCacheAvaliable()) {
            info = (ReportInfo) reportcache.get(template);

            if(info != null && info.hasModified()) {
               reportcache.remove(template);
               info = null;
            }
         }

         if(info == null) {
            info = loadTemplate(template);
            report = info.getReport();

            if(isCacheAvaliable() && report != null) {
               reportcache.put(template, info);
            }
         }
         else {
            report = info.getReport();
         }

         lastModified = info.getLastModified();
      }

      if(isCacheAvaliable() && report != null) {
         int mode = report.getReportMode();

         try {
            ReportSheet old = report;

            // switch the report mode while cloning, then restore it
            report.setReportMode(1, false);
            report = (ReportSheet) report.clone();
            old.setReportMode(mode, false);
         }
         finally {
            report.setReportMode(mode, false);
         }
      }

      return report;
   }

   // check if cache is available
   private boolean isCacheAvaliable() {
      return cache && !SUtil.isMyReport(getName());
   }

   private ReportInfo loadTemplate(String template) throws Exception {
      if(template != null) {
         DataSpace ip = DataSpace.getDataSpace();
         InputStream input = null;
         ReportSheet report = null;
         Builder builder = null;
         ReportInfo info = new ReportInfo(template);
         File file = null;

         try {
            // try the user's own report folder
            if(SUtil.isMyReport(getName())) {
               try {
                  String dir = "portal" + File.separator + principal.getName() +
                               File.separator + "myreport";
                  input = ip.getInputStream(dir, template);
                  info.setPath(dir + File.separator + template);
                  info.setFromSpace(true);
               }
               catch(Exception ex) {
                  // ignore it
               }
            }

            if(input == null) {
               // if template is a URL
               if(template.indexOf("://") > 0) {
                  input = new URL(template).openStream();
               }
               // get stream/file from relative path
               else {
                  URL url = this.getClass().getResource(template);

                  if(url != null) {
                     try {
                        file = new File(url.getFile());
                        input = new FileInputStream(file);

                        if(input != null) {
                           info.setFile(file);
                        }
                     }
                     catch(Exception ex) {
                     }
                  }

                  if(input == null) {
                     input = getClass().getResourceAsStream(template);
                  }

                  if(input == null) {
                     String path = Tool.findFileInClasspath(template);

                     if(path != null) {
                        file = new File(path);
                        input = new FileInputStream(file);

                        if(input != null) {
                           info.setFile(file);
                        }
                     }
                  }
               }
            }

            if(input == null) {
               try {
                  input = ip.getInputStream("templates", template);

                  if(input != null) {
                     info.setPath("templates" + File.separator + template);
                     info.setFromSpace(true);
                  }
               }
               catch(Exception ex) {
               }
            }

            if(input == null) {
               try {
                  file = new File(template);

                  if(file.exists()) {
                     input = new FileInputStream(file);
                     info.setFile(file);
                  }
               }
               catch(Exception ex) {
                  // if not a file, leave it to the other exceptions
               }
            }

            if(input == null) {
               throw new RepletException(
                  Catalog.getCatalog().getString("common.sree.loadError2") + template);
            }

            builder = Builder.getBuilder(1,
               new java.io.BufferedInputStream(input));

            if(builder != null) {
               report = builder.read(".");
               report.setLocale(getCatalog().getLocale());

               info.setReport(report);

               return info;
            }
            else {
               String msg = Catalog.getCatalog().getString("common.sree.loadError3") +
                  template + (file != null ? " [" + file + "]" : "");
               throw new IOException(msg);
            }
         }
         finally {
            ip.releaseInputStream(input);
         }
      }

      throw new RepletException(Catalog.getCatalog().getString("common.sree.loadError1"));
   }

   /**
    * Get the last modified time of report object. For TemplateReplet, this
    * method returns the last modified time of the cached template.
    * @return last modified time of the cached template.
    */
   @Override
   public long getReportLastModified() {
      return this.lastModified;
   }

   /**
    * Destroy the replet.
    */
   @Override
   public void destroy() {
      if(template != null) {
         reportcache.remove(template);
      }

      super.destroy();
   }

   /**
    * Loaded template report and the source it was read from.
    */
   private static class ReportInfo {
      public ReportInfo(String name) {
         template = name;
      }

      public void setReport(ReportSheet report) {
         this.report = report;
      }

      public ReportSheet getReport() {
         return report;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getPath() {
         return path;
      }

      public void setFromSpace(boolean fromSpace) {
         this.fromSpace = fromSpace;
         modified = lastModified();
      }

      public void setFile(File file) {
         this.file = file;
         modified = lastModified();
      }

      public long getLastModified() {
         return modified;
      }

      public boolean hasModified() {
         return lastModified() != modified;
      }

      private long lastModified() {
         if(fromSpace) {
            return DataSpace.getDataSpace().getLastModified(null, path);
         }
         else if(file != null && file.exists()) {
            return file.lastModified();
         }

         return 0;
      }

      private String template;
      private ReportSheet report;
      private long modified; // last modified time
      private String path; // relative path in space
      private boolean fromSpace; // load template from space or file
      private File file;
   }

   private static Hashtable reportcache = new Hashtable();

   // init report
   protected ReportSheet initReport;
   // name of template
   protected String template;
   // whether loaded templates are cached
   protected boolean cache = SreeEnv.getProperty("replet.template.cache",
      "true").equalsIgnoreCase("true") && !ReportEnv.isDesignTime();
   private long lastModified;
}
