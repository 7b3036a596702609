package fendato.report.internal.binding;

/**
 * SectionOptionInfo, used for XSection binding.
 *
 */
public class SectionOptionInfo extends TableOptionInfo  {
   public SectionOptionInfo() {
   }

   /**
    * Returns a new default instance; no state is copied from this object.
    */
   public Object clone() {
     return new SectionOptionInfo();
   }
}
