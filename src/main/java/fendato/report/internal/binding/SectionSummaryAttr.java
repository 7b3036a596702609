package fendato.report.internal.binding;

import fendato.util.Catalog;

/**
 * SectionSummaryAttr, it provides section summary info.
 *
 */
public class SectionSummaryAttr extends AbstractSummaryAttr {
  /**
   * Get the ui name of this attr.
   */
  public static String name() {
    return Catalog.getString("Section Summary");
  }

  /**
   * Get the ui name of this attr.
   */
  public String getName() {
    return name();
  }
   
  public SectionSummaryAttr() {
     // The default info for this attr is a SectionSummaryInfo.
     this.info = new SectionSummaryInfo();
  }
   
  public Object clone() {
     SectionSummaryAttr attr = new SectionSummaryAttr();
     // The info is cloned, so the copy and this attr do not share it.
     attr.info = (SummaryInfo) info.clone();

     return attr;
  }
}
