/*
 * Converts collected variable values into a VariableTable and derives connection names from
 * variables whose names start with "_Db_Password_". Each named data source that exists is tested
 * and then connected with those values. Its user and password variables are copied onto the user
 * principal. The asset tree is then refreshed for the event given at construction. The values live
 * in a field rather than the property map, so writeContents and parseContents carry them in a
 * separate <values> element.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.uql.VariableTable;
import fendato.uql.XDataSource;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CollectConnectionVariablesOverEvent extends AssetRepositoryEvent {
   public CollectConnectionVariablesOverEvent() {
   }

   /**
    * The event passed here is stored under "event" and is used after processing to refresh the
    * asset tree.
    */
   public CollectConnectionVariablesOverEvent(
      CollectVariablesOverEvent.VariableValue[] values, AssetEvent event) {
      this();
      put("event", event);
      this.values = values;
   }

   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Collect Connection Variables");
   }

   /**
    * Process an event.
    * @param rep asset repository.
    * @param box command dispatcher.
    */
   public void process(AssetRepository rep, AssetCommand box) throws Exception {
      VariableTable vtable = new VariableTable();
      Set connections = new HashSet();

      for(int i = 0; i < values.length; i++) {
         CollectVariablesOverEvent.VariableValue value = values[i];
         Object[] val = new Object[value.getValues().length];

         for(int j = 0; j < val.length; j++) {
            String vstr = value.getValues()[j];
            // Null and empty strings both become null; any other string is converted with the
            // variable's type.
            val[j] = vstr == null || vstr.length() == 0 ? null :
               Tool.getData(value.getType(), vstr);
         }

         String name = value.getName();
         // A single value is stored as the value itself; two or more are stored as an Object
         // array, e.g. ["1","2"] becomes Object[2].
         vtable.put(name, val.length == 1 ? val[0] : val);

         // The connection name is whatever follows the prefix, e.g. "_Db_Password_sales" yields
         // "sales". The set removes duplicates, so each connection is handled once.
         if(name.startsWith("_Db_Password_")) {
            String cname = name.substring("_Db_Password_".length());
            connections.add(cname);
         }
      }

      Object session = rep.getSession();
      XRepository xrep = XFactory.getRepository();

      for(Iterator it = connections.iterator(); it.hasNext();) {
         String connection = (String) it.next();
         XDataSource src = xrep.getDataSource(connection);

         // Names with no matching data source are skipped without a message.
         if(src != null) {
            try {
               // If the test throws, a MessageCommand with level 5 is queued. That connection is
               // then skipped, so its credentials are neither stored nor used to connect.
               xrep.testDataSource(session, src, vtable);
            }
            catch(Exception ex) {
               box.addCommand(new MessageCommand(ex, 5));
               continue;
            }

            String uname = (String) vtable.get("_Db_User_" + connection);
            String pname = (String) vtable.get("_Db_Password_" + connection);
            Principal user = getUser();

            // Credentials are copied only when both the user and password variables are set and a
            // user exists. The user is cast to XPrincipal.
            if(uname != null && pname != null && user != null) {
               XPrincipal principal = (XPrincipal) user;
               principal.setProperty("_Db_User_" + connection, uname);
               principal.setProperty("_Db_Password_" + connection, pname);
            }

            // The connection name is passed with a ":" prefix.
            xrep.connect(session, ":" + connection, vtable);
         }
      }

      RefreshTreeEvent evt = (RefreshTreeEvent) get("event");
      AssetTreeModel model =
         AssetEventUtil.refreshTree(rep, getUser(), evt, isServer());
      box.addCommand(new RefreshTreeCommand(model));
   }

   /**
    * Write the contents.
    */
   protected void writeContents(PrintWriter writer) {
      // The superclass writes the properties first; values are then added only when non-null, so
      // an event without values writes no <values> element.
      super.writeContents(writer);

      if(values != null) {
         writer.println("<values>");

         for(int i = 0; i < values.length; i++) {
            values[i].writeXML(writer);
         }

         writer.println("</values>");
      }
   }

   /**
    * parse the contents.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      // When there is no <values> child, the values field keeps its current contents.
      elem = Tool.getChildNodeByTagName(elem, "values");

      if(elem != null) {
         NodeList children = Tool.getChildNodesByTagName(elem, "variableValue");
         // One VariableValue is created per variableValue element of <values>.
         values = new CollectVariablesOverEvent.VariableValue[children.getLength()];

         for(int i = 0; i < values.length; i++) {
            values[i] = new CollectVariablesOverEvent.VariableValue();
            values[i].parseXML((Element) children.item(i));
         }
      }
   }

   /**
    * Null after the no-argument constructor until parseContents finds a <values> element; process
    * reads its length directly.
    */
   private CollectVariablesOverEvent.VariableValue[] values;
}
