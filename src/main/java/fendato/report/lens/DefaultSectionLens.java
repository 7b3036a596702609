package fendato.report.lens;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionLens;

/**
 * Default implementation of SectionLens interface. It manages
 * the preceptual layout of the report sections. A section consists
 * of a header, the content of the section and a footer. The content
 * is either an array of bands or a nested section lens.
 *
 * @see fendato.report.SectionLens
 * @see fendato.report.SectionBand
 */
public class DefaultSectionLens implements SectionLens {
   SectionBand[] header;
   SectionBand[] footer;
   /**
    * Holds either a SectionBand[] or a nested SectionLens; visit and clone branch on which one it
    * is, and any other value is skipped by both.
    */
   Object content;

   /** 
    * Create a default empty section lens.
    */
   public DefaultSectionLens() {
      // Empty arrays keep every part non-null; visit and clone then process nothing.
      header = new SectionBand[0];
      content = new SectionBand[0];
      footer = new SectionBand[0];
   }

   /**
    * Create a section lens that has default header, content, footer.
    */
   public DefaultSectionLens(ReportSheet planner) {
      this(new SectionBand(planner), new SectionBand(planner),
           new SectionBand(planner));
      // Only the header repeats by default; content and footer keep the SectionBand defaults.
      header[0].setRepeatHeader(true); // header default repeat
   }

   /**
    * Create a section lens that has a header, content, and footer.
    */
   public DefaultSectionLens(SectionBand header, SectionBand content,
                             SectionBand footer) {
      this.header = new SectionBand[] { header };
      this.content = new SectionBand[] { content };
      this.footer = new SectionBand[] { footer };
   }

   /**
    * Create a section lens that has a header, lens, and footer.
    */
   public DefaultSectionLens(SectionBand header, SectionLens lens,
                             SectionBand footer) {
      this.header = new SectionBand[] { header };
      this.content = lens;
      this.footer = new SectionBand[] { footer };
   }

   /**
    * Get the band that acts as the header of this section lens.
    * @return the section header band.
    */
   @Override
   public SectionBand[] getSectionHeader() {
      return header;
   }

   /**
    * Set the section header for this section lens.
    */
   public void setSectionHeader(SectionBand header) {
      this.header = new SectionBand[] { header };
   }

   /**
    * Set the section header for this section lens.
    */
   public void setSectionHeader(SectionBand[] header) {
      // The array is stored as given, not copied, so later changes to it show through this lens.
      this.header = header;
   }

   /**
    * Get the band that represents the content body of this section lens.
    * @return a SectionBand array or a SectionLens.
    */
   @Override
   public Object getSectionContent() {
      return content;
   }

   public void setSectionContent(SectionBand content) {
      this.content = new SectionBand[] { content };
   }

   public void setSectionContent(SectionBand[] content) {
      this.content = content;
   }

   public void setSectionContent(SectionLens content) {
      this.content = content;
   }

   /**
    * Get the band that acts as the footer of this section lens.
    * @return the section footer band.
    */
   @Override
   public SectionBand[] getSectionFooter() {
      return footer;
   }

   /**
    * Set the section footer for this section lens.
    */
   public void setSectionFooter(SectionBand footer) {
      this.footer = new SectionBand[] { footer };
   }

   public void setSectionFooter(SectionBand[] footer) {
      this.footer = footer;
   }

   @Override
   public void visit(Visitor visitor) {
      // Header and footer are visited before content, so a visitor sees the footer before any
      // content band; null parts are skipped.
      if(getSectionHeader() != null) {
         visit(getSectionHeader(), visitor, "Header");
      }

      if(getSectionFooter() != null) {
         visit(getSectionFooter(), visitor, "Footer");
      }

      Object content = getSectionContent();

      if(content instanceof SectionLens) {
         ((SectionLens) content).visit(visitor);
      }
      else if(content instanceof SectionBand[]) {
         visit((SectionBand[]) content, visitor, "Content");
      }
   }

   /**
    * The type tells the visitor which role each band plays: "Header", "Footer" or "Content".
    */
   private void visit(SectionBand[] bands, Visitor visitor, Object type) {
      for(int i = 0; i < bands.length; i++) {
         visitor.visit(bands[i], type);
      }
   }

   /**
    * Clone the section lens.
    */
   @Override
   public Object clone() {
      try {
         // super.clone copies only the references, so each part is replaced below with copied
         // bands; without this the clone would share bands with this lens.
         DefaultSectionLens obj = (DefaultSectionLens) super.clone();

         if(header != null) {
            obj.header = cloneBands(header);
         }

         if(footer != null) {
            obj.footer = cloneBands(footer);
         }

         if(content instanceof SectionLens) {
            obj.content = ((SectionLens) content).clone();
         }
         else if(content instanceof SectionBand[]) {
            obj.content = cloneBands((SectionBand[]) content);
         }

         return obj;
      }
      catch(CloneNotSupportedException ex) {
         // The failure is only logged, and callers get null instead of a copy.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Every entry must be non-null, or the clone call throws NullPointerException.
    */
   private SectionBand[] cloneBands(SectionBand[] bands) {
      SectionBand[] clones = new SectionBand[bands.length];

      for(int i = 0; i < clones.length; i++) {
         clones[i] = (SectionBand) bands[i].clone();
      }

      return clones;
   }

   /**
    * Get the string representation of this object.
    */
   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(header.toString());
      buffer.append(content.toString());
      buffer.append(footer.toString());
      return buffer.toString();
   }
}
