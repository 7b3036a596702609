package fendato.sree.web;

/**
 * ServletRepository is the report server's servlet, the one the web
 * application registers (as "Replets"): the report viewer, the portal and,
 * under dashboard.uri, the dashboards. All its work is done by BaseServlet.
 */
public class ServletRepository extends BaseServlet {
}
