package fendato.report.internal;

import fendato.report.PageLayout;
import fendato.report.PageLayoutElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.util.Catalog;

/**
 * A page layout element ends the page; the pages after it take its page layout.
 */
public class PageLayoutElementDef extends PageBreakElementDef implements PageLayoutElement {
   /**
    * Create a page layout element.
    */
   public PageLayoutElementDef(ReportSheet report, PageLayout layout) {
      super(report);
      this.layout = layout;
      this.label = Catalog.getCatalog().getString("Page Layout");
   }

   @Override
   public PageLayout getPageLayout() {
      return layout;
   }

   /**
    * Set the page layout of the next pages.
    */
   public void setPageLayout(PageLayout layout) {
      this.layout = layout;
   }

   @Override
   public Size getPreferredSize() {
      return new Size(0, 0);
   }

   /**
    * The layout takes effect on the next page.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(checkVisible()) {
         report.nplayout = layout;
      }

      return false;
   }

   @Override
   public String getType() {
      return "PageLayout";
   }

   private PageLayout layout;
}
