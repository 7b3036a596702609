package fendato.sree.internal;

import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.report.Hyperlink;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.BaseElement;
import fendato.report.lens.TableChartLens;
import fendato.sree.BasicReplet;
import fendato.sree.RepletCommand;
import fendato.sree.RepletRequest;
import fendato.sree.event.RepletSelectionListener;
import fendato.util.Tool;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LinkListener handles clicking events on the document. It detects if there
 * is a link and then based on the link type shows a replet or forwards the
 * request to a url. It also handles binding all the necessary parameters to
 * the replet.
 *
 */
public class LinkListener implements RepletSelectionListener {
   public LinkListener(BasicReplet replet, ReportSheet report,
      ReportElement elem, Hyperlink link, String secid) {
      super();
      this.replet = replet;
      this.report = report;
      this.elem = elem;
      this.link = link;
      this.secid = secid;
   }

   /**
    * The selection value changed event listener.
    */
   public RepletCommand valueChanged(SelectionEvent event) {
      // For charts, x is the label index and y the dataset index; for tables, y is the row.
      Point row = event.getItem() instanceof Point ?
         (Point) event.getItem() : null;

      if(event instanceof SectionSelectionEvent) {
         // Section clicks carry only a row, so x is set to -1 and the row goes in y.
         row = new Point(-1, ((SectionSelectionEvent) event).getRow());
      }

      if(elem != null) {
         RepletRequest request = getRequest(elem, row);
         boolean external = link.getLink().indexOf("://") > 0 ||
            link.getLink().startsWith("/");

         if(external) {
            return RepletCommand.showURL(createURL(link.getLink(), request),
               "LinkURL");
         }
         else {
            return RepletCommand.showReplet(link.getLink(), request);
         }
      }

      return null;
   }

   /**
    * Generate the url with the necessary query parameters.
    */
   public static String createURL(String url, RepletRequest request) {
      if(request != null && request.getParameterCount() > 0) {
         // Use '&' if the URL already has a query; for example, "/a?b=1" plus p=2 becomes
         // "/a?b=1&p=2".
         url += url.indexOf('?') < 0 ? '?' : '&';
         Enumeration names = request.getParameterNames();
         boolean first = true;

         while(names.hasMoreElements()) {
            String key = (String) names.nextElement();
            String val = request.getString(key);

            if(first) {
               first = false;
            }
            else {
               url += '&';
            }

            // Keys and values are both URL-encoded.
            key = Tool.encodeURL(key);
            val = Tool.encodeURL(val);
            url += key + "=" + val;
         }
      }

      return url;
   }

   /**
    * Create a request and bind the parameters. This bind all the parameters
    * based on the mapping of the parameter to the report field. The request
    * cloned the parent's parameters as well.
    * @return a request object, without bound fields if no table is found for the link.
    */
   private RepletRequest getRequest(ReportElement element, Point row) {
      RepletRequest parent = null;

      if(link.isSendReportParameters()) {
         parent = replet.getRepletRequest();
      }

      RepletRequest request;

      if(parent == null) {
         request = new RepletRequest("create");
      }
      else {
         // The clone keeps the parent's parameters, minus the service objects and naming entries
         // that belong to the parent request.
         request = parent.clone("create");

         // remove parent request/response
         request.remove("__service_request__");
         request.remove("__service_response__");
         request.remove("sree.name");
         request.remove("name");
         request.remove("req");
      }

      if(link.isDisablePrompting()) {
         request.setParameter("disableParameterSheet", "true");
      }

      // A chart click only binds X_LABEL and DATASET_LABEL; any other mapped field is ignored. The
      // request is returned without looking for a table.
      if(element instanceof ChartElement && row != null) {
         ChartLens chart = ((ChartElement) element).getChart();
         TableChartLens cl = null;
         Enumeration names = link.getParameterNames();

         if(chart instanceof TableChartLens) {
            cl = (TableChartLens) chart;
         }

         while(names.hasMoreElements()) {
            String key = (String) names.nextElement();
            String field = link.getParameterField(key);

            if(field.equals("X_LABEL")) {
               if(cl != null) {
                  // TableChartLens supplies the underlying label object instead of the label
                  // returned by chart.getLabel.
                  request.setParameter(key, cl.getLabelObject(row.x));
               }
               else {
                  request.setParameter(key, chart.getLabel(row.x));
               }
            }
            else if(field.equals("DATASET_LABEL")) {
               if(cl != null) {
                  request.setParameter(key, cl.getDatasetObject(row.y));
               }
               else {
                  request.setParameter(key, chart.getDatasetLabel(row.y));
               }
            }
         }

         return request;
      }

      Object value = ((BaseElement) element).getUserObject();
      TableLens table = null;

      if(element instanceof TableElement && row != null) {
         table = ((TableElement) element).getTable();
      }
      else if(secid != null) {
         SectionElement section = (SectionElement) report.getElement(secid);

         if(section != null) {
            table = section.getTable();
         }
      }

      if(table != null) {
         // Row 0 is taken as the header row. Null and empty headers are skipped, and for a
         // repeated header the later column wins.
         Hashtable fields = new Hashtable();

         for(int i = 0; i < table.getColCount(); i++) {
            Object field = table.getObject(0, i);

            if(field != null && !field.equals("")) {
               fields.put(field, new Integer(i));
            }
         }

         Enumeration names = link.getParameterNames();

         while(names.hasMoreElements()) {
            String key = (String) names.nextElement();
            Integer col = (Integer) fields.get(link.getParameterField(key));

            // Parameters mapped to a field that is not a header are left unset.
            if(col != null) {
               request.setParameter(key, table.getObject(row.y, col.intValue()));
            }
         }

         return request;
      }

      // No fields are bound when the click is on neither a chart nor a table or section with a table.
      return request;
   }

   private BasicReplet replet;
   private ReportSheet report;
   private ReportElement elem;
   private Hyperlink link;
   private String secid;
}
