package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.uql.XRepository;

/**
 * The context a binding's filters are built in: the design session, the element bound and the
 * query repository.
 */
public class FilterContext {
   /**
    * Create a filter context.
    * @param session the design session.
    * @param elem the bound element.
    * @param repository the query repository.
    */
   public FilterContext(DesignSession session, BindableElement elem, XRepository repository) {
      this.session = session;
      this.elem = elem;
      this.repository = repository;
   }

   /**
    * Get the design session.
    */
   public DesignSession getDesignSession() {
      return session;
   }

   /**
    * Get the bound element.
    */
   public BindableElement getReportElement() {
      return elem;
   }

   /**
    * Get the report of the bound element, or null.
    */
   public ReportSheet getReport() {
      return elem instanceof BaseElement ? ((BaseElement) elem).getReport() : null;
   }

   /**
    * Get the query repository.
    */
   public XRepository getRepository() {
      return repository;
   }

   private DesignSession session;
   private BindableElement elem;
   private XRepository repository;
}
