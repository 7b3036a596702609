package fendato.report.io;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.io.export.FormatterFactory;
import fendato.report.io.export.GeneratorFactory;
import fendato.util.Tool;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads report sheets from templates and writes them out in the export
 * formats. A builder is made for one stream: getBuilder(type, InputStream)
 * reads, getBuilder(type, OutputStream) writes. The formats are listed in
 * /fendato/report/io/builder.xml: 1 is the report template (.srt), 2 the
 * report with its data, the others the export formats (9 PDF, 5 HTML ...).
 */
public class Builder {
   /**
    * Get a builder that reads a report from a stream.
    * @param type the format: 1 template, 2 report with its data.
    * @param input the stream.
    */
   public static Builder getBuilder(int type, InputStream input) {
      return new Builder(type, input, null, null);
   }

   /**
    * Get a builder that writes a report to a stream.
    * @param type the format number.
    * @param output the stream.
    */
   public static Builder getBuilder(int type, OutputStream output) {
      return getBuilder(type, output, null);
   }

   /**
    * Get a builder that writes a report to a stream.
    * @param type the format number.
    * @param output the stream.
    * @param option the option of the format, such as the folder the
    * images of HTML are written to.
    */
   public static Builder getBuilder(int type, OutputStream output,
                                    Object option)
   {
      return new Builder(type, null, output, option);
   }

   private Builder(int type, InputStream input, OutputStream output,
                   Object option)
   {
      this.type = type;
      this.input = input;
      this.output = output;
      this.option = option;
   }

   /**
    * Read the report from the stream of this builder. The template is
    * brought to the current version first.
    * @param dir the folder of the report, against which its relative paths
    * are taken.
    */
   public ReportSheet read(String dir) throws IOException {
      if(input == null) {
         throw new IOException("Builder is not opened for reading");
      }

      Parser parser = type == 2 ? (Parser) ReportParser.getReportParser(input)
         : (Parser) TemplateParser.getTemplateParser(input);

      return parser.read(dir);
   }

   /**
    * Write a report to the stream of this builder, in the format of this
    * builder.
    */
   public void write(ReportSheet report) throws IOException {
      if(output == null) {
         throw new IOException("Builder is not opened for writing");
      }

      ExportType etype = getExportType(type);

      if(etype == null) {
         throw new IOException("Unknown format: " + type);
      }

      try {
         String cls = etype.getFactory();
         Class fclass = Class.forName(cls);

         if(FormatterFactory.class.isAssignableFrom(fclass)) {
            Formatter formatter = FormatterFactory.getFactory(cls).
               getFormatter(output, option);
            formatter.write(report);
         }
         else {
            Generator generator = GeneratorFactory.getFactory(cls).
               getGenerator(output, option);
            generator.generate(report);
         }
      }
      catch(IOException ex) {
         throw ex;
      }
      catch(Exception ex) {
         ReportLog.print(ex);
         throw new IOException("Failed to write format " + type + ": " + ex);
      }

      output.flush();
   }

   /**
    * Read a report stored with its data (format 2). The stream is left
    * open, so that a zip stream can go on to its next entry.
    */
   public static ReportSheet readReport(InputStream input)
      throws IOException
   {
      return getBuilder(2, new FilterInputStream(input) {
         @Override
         public void close() {
         }
      }).read(".");
   }

   /**
    * Write a report with its data (format 2).
    */
   public static void saveReport(ReportSheet report, OutputStream output)
      throws IOException
   {
      getBuilder(2, output).write(report);
   }

   /**
    * Get the table styles embedded in the template read last, or set to be
    * embedded in the next template written.
    * @return the styles (XTableStyle), never null.
    */
   public static Vector getEmbeddedStyles() {
      return embedded;
   }

   /**
    * Set the table styles embedded in the next template written.
    */
   public static void setEmbeddedStyles(Vector styles) {
      embedded = styles == null ? new Vector() : styles;
   }

   /**
    * Get the numbers of the export formats, in the order of builder.xml.
    */
   public static int[] getSupportedExportTypes() {
      init();
      int[] arr = new int[order.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) order.elementAt(i)).intValue();
      }

      return arr;
   }

   /**
    * Get an export format by its number.
    * @return the format, or null if there is none of that number.
    */
   public static ExportType getExportType(int type) {
      init();
      return (ExportType) types.get(Integer.valueOf(type));
   }

   /**
    * Get the number of a format from its option name (PDF, RTF_LAYOUT ...)
    * or its file extension, in any case.
    * @return the format number, or -1 if none matches.
    */
   public static int getType(String format) {
      init();

      if(format == null) {
         return -1;
      }

      for(int k = 0; k < 2; k++) {
         for(int i = 0; i < order.size(); i++) {
            ExportType etype = (ExportType) types.get(order.elementAt(i));
            String name = k == 0 ? etype.getFormatOption() :
               etype.getExtension();

            if(format.equalsIgnoreCase(name)) {
               return etype.getFormatId();
            }
         }
      }

      return -1;
   }

   /**
    * Get the label of a format shown to users.
    */
   public static String getFormatString(int type) {
      ExportType etype = getExportType(type);

      if(etype != null) {
         return etype.getDescription();
      }

      switch(type) {
      case 1001:
         return getFormatString(9);
      case 1002:
         return "Generated Report";
      case 2001:
         return "Burst Report";
      }

      return "Unknown";
   }

   /**
    * Get the option name of a format (PDF, RTF_LAYOUT ...).
    */
   public static String getFormatOption(int type) {
      ExportType etype = getExportType(type);
      return etype == null ? null : etype.getFormatOption();
   }

   /**
    * Read the export formats from builder.xml.
    */
   private static synchronized void init() {
      if(types != null) {
         return;
      }

      Hashtable map = new Hashtable();
      Vector list = new Vector();

      try {
         InputStream in =
            Builder.class.getResourceAsStream("/fendato/report/io/builder.xml");
         Document doc = Tool.parseXML(in);
         in.close();
         NodeList nodes = Tool.getChildNodesByTagName(
            doc.getDocumentElement(), "exporter");

         for(int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            int id = Integer.parseInt(Tool.getAttribute(node, "formatId"));
            ExportType etype = new ExportType(id,
               Tool.getAttribute(node, "option"),
               Tool.getAttribute(node, "description"),
               Tool.getAttribute(node, "extension"),
               Tool.getAttribute(node, "mimeType"),
               "true".equals(Tool.getAttribute(node, "export")),
               "true".equals(Tool.getAttribute(node, "mail")),
               Tool.getAttribute(node, "factory"));

            map.put(Integer.valueOf(id), etype);
            list.addElement(Integer.valueOf(id));
         }
      }
      catch(Exception ex) {
         ReportLog.print(ex);
      }

      order = list;
      types = map;
   }

   private static Hashtable types;
   private static Vector order;
   private static Vector embedded = new Vector();
   private int type;
   private InputStream input;
   private OutputStream output;
   private Object option;
}
