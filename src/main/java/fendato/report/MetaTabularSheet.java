package fendato.report;

/**
 * MetaTabularSheet is tabularsheet used as a meta template.
 */
public class MetaTabularSheet extends TabularSheet implements MetaReport {
   /**
    * Create an empty report containing only this meta template.
    */
   public ReportSheet createReport(String metatemplate) {
      TabularSheet sheet = new TabularSheet();
      // The template is copied into a plain TabularSheet, so the returned report is not itself a
      // meta template.
      copyTabularSheet(sheet, true);
      sheet.setMetaTemplate(metatemplate);
      return sheet;
   }

   /**
    * Get the next available id.
    */
   @Override
   public String getNextID(String type) {
      // Every id from this sheet is the superclass id with "MetaTemplate_" in front.
      return "MetaTemplate_" + super.getNextID(type);
   }
}
