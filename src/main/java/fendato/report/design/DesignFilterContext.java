package fendato.report.design;

import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignSession;
import fendato.report.internal.FilterContext;
import fendato.uql.XRepository;
import fendato.uql.builder.XBuildView;

/**
 * The context the binding panes of the designer work in: the design
 * session and its query repository, the element being bound, the design
 * view showing the report, and the query builder a query is edited in.
 */
public class DesignFilterContext extends FilterContext {
   /**
    * Create the context of a binding.
    * @param session the design session; its data service is the query
    * repository.
    * @param builder the query builder of the designer.
    * @param elem the element being bound.
    * @param view the design view of the report.
    */
   public DesignFilterContext(DesignSession session, XBuildView builder,
                              BindableElement elem, DesignView view)
   {
      super(session, elem, session == null ? null : (XRepository) session.getDataService());
      this.builder = builder;
      this.view = view;
   }

   /**
    * Get the design view of the report.
    */
   public DesignView getDesignView() {
      return view;
   }

   /**
    * Get the query builder of the designer.
    */
   public XBuildView getXBuildView() {
      return builder;
   }

   private XBuildView builder;
   private DesignView view;
}
