package fendato.sree.internal;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.sree.RepletException;
import fendato.sree.RepletRequest;
import fendato.sree.TemplateReplet;

/**
 * DashboardReplet hard code the pagesize for dashboard purpose.
 */
public class DashboardReplet extends TemplateReplet {
   /**
    * Create a ReportSheet object. Every sub class should override
    * this method to create customized ReportSheet object.
    *
    * @param rreq the replet request object.
    *
    * @throws RepletException if exception occurs.
    */
   @Override
   public ReportSheet createReport(RepletRequest rreq) throws RepletException {
      // Builds the base report, then writes the dashboard page size onto it as the "PageSize"
      // property.
      ReportSheet report = super.createReport(rreq);
      // Reads through getPageSize, so a replet with no size set still gets width 8.5 and the fixed
      // height.
      report.setProperty("PageSize", getPageSize().toString());
      return report;
   }

   /**
    * Set the page size of the report. Only the width is used, the height
    * is always fixed.
    */
   @Override
   public void setPageSize(Size psize) {
      // Any height passed in is discarded, only the width is kept. psize must not be null because
      // its width is read.
      super.setPageSize(new Size(psize.width, 2.982616E07F));
   }

   /**
    * Get the page size of the report.
    */
   @Override
   public Size getPageSize() {
      final Size pageSize = super.getPageSize();

      if(pageSize == null) {
         return new Size(8.5, 2.9826161E07);
      }

      // The fixed height is applied again on read, so the height stays fixed however the stored
      // size was set.
      return new Size(pageSize.width, 2.982616E07F);
   }
}
