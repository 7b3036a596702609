package fendato.report;

/**
 * MetaStyleSheet is stylesheet used in meta template.
 */
public class MetaStyleSheet extends StyleSheet implements MetaReport {
   /**
    * Create a report containing the meta template assigned to it.
    */
   public ReportSheet createReport(String metatemplate) {
      StyleSheet sheet = new StyleSheet();
      // The template is copied into a plain StyleSheet, so the returned report is not a
      // MetaStyleSheet.
      copyStyleSheet(sheet, true);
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
