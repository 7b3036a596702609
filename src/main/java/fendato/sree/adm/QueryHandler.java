/*
 * Builds the admin page that lists data sources, their logical models and their queries, each row
 * linking to a read-permission editor. The process method fills one mixed list in display order:
 * each sorted data source name, then its sorted logical models, then the sorted queries whose data
 * source has that name. The createQueryTable method turns that list into parallel arrays stored in
 * dict for the query.html template, and initLink builds each row's link from the stored
 * permissions. The fields dict and uri are rebuilt on each process call and read by both helpers.
 * A registered property listener drops the cached registries when the home or registry file
 * settings change.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.security.SecurityEngine;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XQuery;
import fendato.uql.XRepository;
import fendato.uql.erm.XDataModel;
import fendato.uql.erm.XLogicalModel;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.uql.service.XEngine;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class QueryHandler extends AdmHandler
{
    public QueryHandler()
    {
	String queryfile = SreeEnv.getProperty("query.registry.file");
	String datafile =  SreeEnv.getProperty("datasource.registry.file");
	SreeEnv.getProperty("html.character.encode", "UTF-8");

	if(queryfile == null) {
	   SreeEnv.setProperty("query.registry.file", 
			       "$(sree.home)/query.xml");
	}

	if(datafile == null) {
	   SreeEnv.setProperty("datasource.registry.file",
			       "$(sree.home)/datasource.xml");
	}

	// If this throws, security stays null, so the provider check in process throws and the outer
	// catch reports the error page instead.
	try {
	   security = SecurityEngine.getSecurity();
	}
	catch(Exception e) {
	   SreeLog.print(e, SreeLog.ERROR);
	} 

	// register as a listener to the adm home registry
	// so that if the home changes the new home will be
	// used for storing the query and data sources
	addPropertyChangeListener(this);
    }

    public void process(HttpServletRequest request,  
	                HttpServletResponse response)
    {
	// The configured admin servlet path takes precedence, and the request URI is used only when it
	// is unset; every row link starts from it.
	uri = new String(SreeEnv.getProperty("replet.adm.servlet",
					     request.getRequestURI()));
	dict = new Hashtable();
	dict.put("SERVLET", uri);	
        dict.put("sessionID", HTMLUtil.getSessionID(request));

	try {
	   String action = request.getParameter("action");
	   PrintWriter out;

	   // With no security provider configured, a plain message page is written and nothing is
	   // loaded.
	   if(security.getSecurityProvider() == null) {	
	      out = HTMLUtil.getWriter(response);
              out.println("<html>\n<body bgcolor=\"#EEEEEE\">");
	      out.println("<br>");
	      out.println("<b>");
	      out.println(Catalog.getCatalog().getString("em.noSecurity.selectSecurity"));
	      out.println("</b>");
              out.println("</body>\n</html>");
              out.flush();
              out.close();
	      return;
	   }

	   Vector vlist = new Vector();
	   Vector rlist = new Vector();

	   // Repository failures are only logged; the page still renders with whatever rows were
	   // collected before the failure.
	   try {
	      XRepository repository = new XEngine();

	      // load query list
	      Enumeration es = repository.getQueries();

	      while(es.hasMoreElements()){
		 rlist.add(es.nextElement());
	      }	

	      // load data source list
	      String[] ss = repository.getDataSourceNames();
	      Vector qlist;
	      String[] models2;
	      String[] qnames;
	      XDataModel model;
	      String dsource;

	      Tool.qsort(ss, true);

	      for(int i=0; i<ss.length; i++) {
		 vlist.add(ss[i]);

		 // load models for this data source
		 model = repository.getDataModel(ss[i]);
		 
		 if(model != null) {
		    es = model.getLogicalModelNames();
		    Vector mlist = new Vector();
		
		    while(es.hasMoreElements()){
		       mlist.add(es.nextElement());
		    }	
		    models2 = new String[mlist.size()];

		    for(int j=0; j<mlist.size(); j++)
		       models2[j] = (String) mlist.get(j);

		    Tool.qsort(models2, true);

		    for(int j=0; j<models2.length; j++) {
		       vlist.add(model.getLogicalModel(models2[j]));
		    }
		 }
		 
		 qlist = new Vector();

		 // load queries for this data source
		 for(int j=0; j<rlist.size(); j++) {
		    // A query with no data source gets a null name, which matches no data source name, so
		    // it is never listed.
		    XDataSource ds = ((XQuery) rlist.get(j)).getDataSource();
		    dsource = ds != null ? ds.getName() : null;

		    if(Tool.equals(ss[i], dsource)) 
		       qlist.add((XQuery) rlist.get(j));
		 }

		 qnames = new String[qlist.size()];	      

		 for(int j=0; j<qlist.size(); j++) {
		    qnames[j] = ((XQuery) qlist.get(j)).getName();
		 } 

		 Tool.qsort(qnames, true);
		 
		 // Matching is by name, so duplicates multiply: two queries both named q put q twice in
		 // qnames, and each pass adds both, so four rows appear.
		 for(int j=0; j<qnames.length; j++) {
		    dsource = qnames[j];

		    for(int k=0; k<qlist.size(); k++) {
		       if(dsource != null && 
		          dsource.equals(((XQuery) qlist.get(k)).getName()))
			  vlist.add(qlist.get(k));
		    }
		 }

	      }
	   }
	   catch(Exception ex) {
	      SreeLog.print(ex,SreeLog.ERROR);
	   }

	   // The permission is stored before the table is built, so the links generated below already
	   // read the freshly constructed Permission for this query.
	   if(action != null && action.equals("permission")) {
	      String qname = Tool.byteDecode(request.getParameter("qname"));
	      Permission permission = new Permission();
	      security.setPermission("_query_" + qname, permission);
	   }

	   createQueryTable(vlist);
	   showPage("/fendato/sree/adm/markup/query.html", 
		    response, dict);
	}
	catch(Exception e) {
	    SreeLog.print(e, SreeLog.ERROR);
	    HTMLUtil.showError(e.toString(), response);
	}
    }

   void createQueryTable(Vector qlist)
   {
      // Arrays are indexed like the row list; any entry not set for a row type stays null, such as
      // the url of a data source row.
      String[][] val = new String[qlist.size()][2];
      String[] url = new String[qlist.size()];
      String[] icon = new String[qlist.size()];
      String[] color = new String[qlist.size()];
      int[] position = new int[qlist.size()];
      String link1 = uri + "?op=security_xpermission&acct=Read";
      String qiconlink = "/fendato/uql/builder/images/";
      Object obj;

      for(int i=0; i<qlist.size(); i++) {
         obj = qlist.get(i);

	 // Data source rows are headers at position 0 with no link; their icon and description appear
	 // only when the repository returns the source.
	 if(obj instanceof String) {
	    String ds = (String) obj;
  	    val[i][0] = ds;
	    position[i] = 0;
	    color[i] = "greenrow";

            // look up the data source icon and description
	    try {
	       XDataSource source = XFactory.getRepository().getDataSource(ds);

	       if(source != null) {
	          icon[i] = qiconlink + source.getType() + ".gif"; 
  	          val[i][1] = source.getDescription();		  
	       }
	    }
	    catch(Exception e) {
	       SreeLog.print(e, SreeLog.ERROR);
	    }
	 }
         else if(obj instanceof XLogicalModel) {
     	    val[i][0] = ((XLogicalModel) obj).getName();
  	    val[i][1] = ((XLogicalModel) obj).getDescription();		  
	    // A logical model's resource name joins the model name and its data source with two
	    // colons, so model Sales on source orders becomes Query: Sales::orders.
	    url[i] = link1 + initLink(((XLogicalModel) obj).getName() + 
		      "::" + ((XLogicalModel) obj).getDataSource());
	    icon[i] = qiconlink + "logical.gif";
	    color[i] = "yellowrow";
	    position[i] = 1;
	 }
         else if(obj instanceof XQuery) {
     	    val[i][0] = ((XQuery) obj).getName();
  	    val[i][1] = ((XQuery) obj).getDescription();		  
	    url[i] = link1 + initLink(((XQuery) obj).getName());
	    icon[i] = qiconlink + "query.gif";
	    color[i] = "whiterow";
	    position[i] = 1;
	 }
      }

      dict.put("query.list",val);
      dict.put("query.list.url", url);	
      dict.put("query.list.icon", icon);	
      dict.put("query.list.color", color);	
      dict.put("query.list.position", position);
      dict.put("query.list.target", "query_win");	
      // The default entry's link carries empty def_users and def_roles, because initLink skips the
      // default lookup for that name.
      dict.put("query_default", link1 + initLink("default"));
   }

   public void propertyChange(PropertyChangeEvent event) {
      String name = event.getPropertyName();

      if(name.equals("sree.home") ||
         name.equals("query.registry.file") ||
         name.equals("datasource.registry.file")) {
	 // clear the query and datasource registry in memory so
	 // that they will be loaded from the new home next
	 // time it's accessed.
	 QueryRegistry.clear();
	 DataSourceRegistry.clear();
      }
   }

   private String initLink(String name)
   {
      // Permissions are keyed by the prefix _query_ plus the resource name, the same key process
      // writes under.
      Permission permission = security.getPermission("_query_" + name);

      String sel_users = "";
      String sel_roles = "";
      String def_users = "";
      String def_roles = "";

      if(permission != null) {
	  sel_users = SUtil.concat(permission.getReadUsers(), '^');
	  sel_roles = SUtil.concat(permission.getReadRoles(), '^');
      }
  
      // Every other resource also carries the read lists of the _query_default entry next to its
      // own.
      if(!"default".equals(name)) {
	 permission = security.getPermission("_query_default");

	 if(permission != null) {
  	    def_users = SUtil.concat(permission.getReadUsers(), '^');
  	    def_roles = SUtil.concat(permission.getReadRoles(), '^');
	 }
      }	

      // The lists are joined with a caret, so users a and b become a^b before encoding; only the
      // resource label uses byteEncode2.
      return  "&resource=" + Tool.byteEncode2("Query: " + name) + 
	      "&sel_users=" + Tool.byteEncode(sel_users) + 
	      "&sel_roles=" + Tool.byteEncode(sel_roles) + 
	      "&def_users=" + Tool.byteEncode(def_users) + 
	      "&def_roles=" + Tool.byteEncode(def_roles);
   }

   Hashtable dict = null;
   private String uri = "";
   SecurityEngine security = null;
};
