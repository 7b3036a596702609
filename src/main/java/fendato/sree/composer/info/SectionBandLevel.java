package fendato.sree.composer.info;

import fendato.report.SectionBand;

/**
 * A band of a section with its place: a header, content or footer band of
 * the section lens at a nesting level (0 the outermost).
 */
public class SectionBandLevel implements java.io.Serializable {
   /**
    * A header band.
    */
   public static final int HEADER = 1;
   /**
    * A content band.
    */
   public static final int CONTENT = 2;
   /**
    * A footer band.
    */
   public static final int FOOTER = 3;

   /**
    * Create a band with its place.
    * @param band the band.
    * @param type HEADER, CONTENT or FOOTER.
    * @param level the nesting level of its section lens, 0 the outermost.
    */
   public SectionBandLevel(SectionBand band, int type, int level) {
      this.band = band;
      this.type = type;
      this.level = level;
   }

   /**
    * Get the band.
    */
   public SectionBand getSectionBand() {
      return band;
   }

   /**
    * Get the kind of band: HEADER, CONTENT or FOOTER.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the nesting level of the band's section lens, 0 the outermost.
    */
   public int getLevel() {
      return level;
   }

   private SectionBand band;
   private int type;
   private int level;
}
