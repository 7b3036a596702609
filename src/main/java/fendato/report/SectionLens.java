package fendato.report;

/**
 * The bands of a section: header bands, the content (bands, or a nested
 * section lens for a group) and footer bands.
 */
public interface SectionLens extends Cloneable {
   /**
    * Get the header bands.
    */
   public SectionBand[] getSectionHeader();

   /**
    * Get the content: SectionBand[] or a nested SectionLens.
    */
   public Object getSectionContent();

   /**
    * Get the footer bands.
    */
   public SectionBand[] getSectionFooter();

   /**
    * Visit the bands: headers, footers, then the content.
    */
   public void visit(Visitor visitor);

   /**
    * Make a copy.
    */
   public Object clone();

   /**
    * Visits the bands of a section.
    */
   public static interface Visitor {
      /**
       * Visit a band.
       * @param type "Header", "Footer" or "Content".
       */
      public void visit(SectionBand band, Object type);
   }
}
