package fendato.report.internal.binding;

/**
 * SectionSummaryInfo, it provides section summary info.
 *
 */
public class SectionSummaryInfo extends NormalSummaryInfo {
   /**
    * Hides NormalSummaryInfo.type; getType is overridden to return this value.
    */
   public static String type = "section";
	
   /**
    * Create an instance of section summary info.
    */
   public SectionSummaryInfo() {
   }

   /**
    * Set the summary option info.
    */
   public void setOptionInfo(SummaryOptionInfo opinfo) {
      // Only a SectionOptionInfo is accepted; other types throw ClassCastException.
      this.opinfo = (SectionOptionInfo) opinfo;
   }

   /**
    * Get the grouping summary option info.
    */
   public SummaryOptionInfo getOptionInfo() {
      return this.opinfo;
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      // super.clone() copies the parent's option info. This class's own option info is then cloned
      // here.
      SectionSummaryInfo tinfo = (SectionSummaryInfo) super.clone();

      tinfo.opinfo = (SectionOptionInfo) opinfo.clone();
      return tinfo;
   }

   /**
    * Get the summary information type.
    */
   public String getType() {
      return type;
   }

   /**
    * Create a clone object.
    */
   protected DefaultSummaryInfo getCloneObject() {
      // Returns a SectionSummaryInfo, so copies built through this keep the "section" type.
      return new SectionSummaryInfo();
   }
   /**
    * Grouping summary option information.
    */
   private SectionOptionInfo opinfo = new SectionOptionInfo();
}
