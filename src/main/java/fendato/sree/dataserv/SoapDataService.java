package fendato.sree.dataserv;

import fendato.sree.ClientInfo;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.DefaultTicket;
import fendato.sree.soap.ObjectTranslator;
import fendato.sree.soap.UserVariableStruct;
import fendato.sree.soap.XTableStruct;
import fendato.uql.XTable;
import fendato.uql.schema.UserVariable;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;

import org.apache.axiom.om.OMText;

/**
 * This class is SoapDataService. It works with Soap client to provide
 * functions of executing XQueries and Worksheets and retrieving 
 * onward the results.
 */
public class SoapDataService {
   public static final String LOGIN_FAILURE = "Invalid username/password.";
   public static final String AUTHENTICATION_FAILURE
      = "Unauthorized access. Please log in.";

   /**
    * Log in the web service.
    * @param user the username.
    * @param password the password.
    * @return the ticket represents the user.
    */
   public String login(final String user, final String password) {
      initThreadGroup();
      final String[] returnValue = new String[1];
      // The work runs inside threadGroup. The result comes back through a one-element array
      // because the anonymous Runnable can write only through final locals.
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               // ClientInfo gets a random address string, not the caller's address.
               String addr = "Random Addr " + (long) (1e18 * Math.random()) +
                  "" + (long) (1e18 * Math.random());
               ClientInfo cinfo = new ClientInfo(user, addr);
               Principal principal = SUtil.getRepletRepository().authenticate(
                  cinfo, new DefaultTicket(user, password));

               if(principal != null) {
                  Object assetObj = null;

                  // Tickets are drawn from SecureRandom until one is unused, so tickets are unique
                  // within this instance.
                  while(true) {
                     String ticket = "Login Ticket " +
                        (long) (1e18 * TICKET_RANDOM.nextDouble()) +
                        "" + (long) (1e18 * TICKET_RANDOM.nextDouble());

                     if(!ticketMap.containsKey(ticket)) {
                        // Every ticket for the same Principal shares one DataServiceEngine,
                        // including its pathMap and pending results.
                        DataServiceEngine service = (DataServiceEngine)
                           DataServiceEngine.getDataService(principal);
                        ticketMap.put(ticket, principal);
                        serviceMap.put(ticket, service);
                        returnValue[0] = ticket;
                        return;
                     }
                  }
               }
               else {
                  throwException(LOGIN_FAILURE);
               }
            }
            catch(Exception exc) {
               // The login-failure fault thrown in the try block is a RuntimeException, so it is
               // caught here and wrapped again; the client then sees its toString() text.
               throwException(exc);
            }
         }
      });
      return returnValue[0];
   }

   /**
    * Log out the web service.
    * @param ticket the ticket represents the user.
    */
   public void logout(String ticket) {
      // The ticket is invalidated before closing. An unknown ticket makes remove() return null,
      // and the resulting NullPointerException becomes a SOAP fault.
      ticketMap.remove(ticket);

      try {
         DataServiceEngine service = (DataServiceEngine)
         serviceMap.remove(ticket);
         // close() drops the engine from the shared static map even if other tickets for the same
         // Principal still hold it; those tickets keep their own reference.
         service.close();
      }
      catch(Exception exc) {
         throwException(exc);
      }
   }

   /**
    * Whether or not the ticket represent an authenticated user.
    * @param ticket the ticket represents the user.
    */
   private boolean authenticateTicket(String ticket) {
      return ticketMap.containsKey(ticket);
   }

   /**
    * Get the principal of the specified user.
    * @param ticket the ticket represents the user.
    * @return the principal.
    */
   private Principal getPrincipal(String ticket) {
      return (Principal) ticketMap.get(ticket);
   }

   /**
    * Get the existing queries and worksheets as the user.
    * @param ticket the ticket represents the user.
    * @return the existing queries and worksheets as the user.
    */
   public String[] getPaths(final String ticket) {
      // Every public call checks the ticket first. throwException always throws, so unknown
      // tickets never reach the worker thread.
      if(!authenticateTicket(ticket)) {
         throwException(AUTHENTICATION_FAILURE);
      }
      initThreadGroup();
      final java.util.Vector returnValueContainer
         = new java.util.Vector();
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               DataServiceEngine service = (DataServiceEngine)
               serviceMap.get(ticket);
               returnValueContainer.add(service.getPaths());
            }
            catch(Exception exc) {
               throwException(exc);
            }
         }
      });
      return (String[]) returnValueContainer.get(0);
   }
   
   /**
    * Get the Parameters used for executing the specified query or worksheet.
    * @param ticket the ticket represents the user.
    * @param path the specified query or worksheet.
    * @return the Parameters used for executing the specified query or worksheet.
    */
   public UserVariableStruct[] getParameters(final String ticket, final String path) {
      if(!authenticateTicket(ticket)) {
         throwException(AUTHENTICATION_FAILURE);
      }
      initThreadGroup();
      final java.util.Vector returnValueContainer
         = new java.util.Vector();
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               DataServiceEngine service = (DataServiceEngine)
               serviceMap.get(ticket);
               UserVariable[] variables = service.getParameters(path);
               // A null parameter list from the engine is sent as an empty array.
               UserVariableStruct[] ret = new UserVariableStruct[variables == null ?
                  0 : variables.length];   
               for(int i = 0; i < ret.length; i++) {
                  ret[i] = ObjectTranslator.toUserVariableStruct(variables[i]);
               }    
               returnValueContainer.add(ret);
            }
            catch(Exception exc) {
               throwException(exc);
            }
         }
      });
      return (UserVariableStruct[]) returnValueContainer.get(0);
   }
   
   /**
    * Get metadata of the specified worksheet or querying result.
    * @param ticket the ticket represents the user.
    * @param path the specified query or worksheet.
    * @return metadata of the specified worksheet or querying result.
    */
   public XTableStruct getMetaData(final String ticket, final String path) {
      if(!authenticateTicket(ticket)) {
         throwException(AUTHENTICATION_FAILURE);
      }
      initThreadGroup();
      final java.util.Vector returnValueContainer
         = new java.util.Vector();
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               DataServiceEngine service = (DataServiceEngine)
               serviceMap.get(ticket);
               AssetMetaData meta = service.getMetaData(path);
               returnValueContainer.add(ObjectTranslator.toXTableStruct(meta));
            }
            catch(Exception exc) {
               throwException(exc);
            }
         }
      });
      return  (XTableStruct) returnValueContainer.get(0);
   }
   
   /**
    * Execute the specified query or worksheet.
    * @param ticket the ticket represents the user.
    * @param path the specified query or worksheet.
    * @param map the values of parameters used in runtime.
    * @return the ID of the result.
    */
   public java.lang.String execute(final java.lang.String ticket, 
                                   final String path, final java.util.Map map) {
      if(!authenticateTicket(ticket)) {
         throwException(AUTHENTICATION_FAILURE);
      }
      initThreadGroup();
      final java.lang.String[] returnValue =
         new java.lang.String[1];
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               DataServiceEngine service = (DataServiceEngine)
               serviceMap.get(ticket);
               returnValue[0] = service.execute(path,
                  ObjectTranslator.toVariableTable(readMap(map)));
            }
            catch(Exception exc) {
               throwException(exc);
            }
         }
      });
      return returnValue[0];
   }
   
   /**
    * Read a map argument: Axis2 gives each key and value of a map as its
    * text node.
    */
   private static Map readMap(Map map) {
      if(map == null) {
         return null;
      }

      Map vars = new Hashtable();

      for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         Object key = entry.getKey() instanceof OMText ?
            ((OMText) entry.getKey()).getText() : entry.getKey();
         Object value = entry.getValue() instanceof OMText ?
            ((OMText) entry.getValue()).getText() : entry.getValue();

         if(key != null && value != null) {
            vars.put(key, value);
         }
      }

      return vars;
   }

   /**
    * Get the batch data of results.
    * @param ticket the ticket represents the user.
    * @param resultID the ID of the result.
    * @param rows the size of the batch data.
    * @return the batch data of results.
    */
   public XTableStruct nextBlock(final String ticket, final String resultID, final int rows) {
      if(!authenticateTicket(ticket)) {
         throwException(AUTHENTICATION_FAILURE);
      }
      initThreadGroup();
      final java.util.Vector returnValueContainer
         = new java.util.Vector();
      Tool.invokeThread(threadGroup, new Runnable() {
         public void run() {
            try {
               DataServiceEngine service = (DataServiceEngine)
               serviceMap.get(ticket);
               XTable table = service.nextBlock(resultID, rows);
               returnValueContainer.add(ObjectTranslator.toXTableStruct(table));
            }
            catch(Exception exc) {
               throwException(exc);
            }
         }
      });
      return (XTableStruct) returnValueContainer.get(0);
   }
   
   /**
    * Throw an exception to the Soap client.
    */
   private void throwException(Exception exc) {
      SreeLog.print(exc, SreeLog.ERROR);
      // SOAPFaultException is unchecked, so this method always ends by throwing and callers need
      // not declare it.
      throw new SOAPFaultException(new QName("http://vendor.example", "soap"),
                                   exc.toString(), "Data Service", null);
   }

   /**
    * Throw an exception to the Soap client.
    */
   private void throwException(String exc) {
      SreeLog.print(exc, SreeLog.ERROR);
      throw new SOAPFaultException(new QName("http://vendor.example", "soap"),
                                       exc, "Data Service", null);
   }

   /**
    * Initiate the thread group.
    */
   private void initThreadGroup() {
      // The group is created again when missing or destroyed. Each new group gets the key ring and
      // catalog getter before any work runs in it.
      if(threadGroup == null || threadGroup.isDestroyed()) {
         threadGroup = new ThreadGroup("SOAP Repository");
         KeyRing.setKey(threadGroup, sreeHome);
         Catalog.setCatalogGetter(threadGroup, UserEnv.getCatalogGetter());
      }
   }

   private static final SecureRandom TICKET_RANDOM = new SecureRandom();
   private ThreadGroup threadGroup;
   /**
    * This initializer runs before the constructor body, which falls back to the sree.home system
    * property only when it is null.
    */
   private String sreeHome = SUtil.getSreeHome();
   /**
    * Tickets and services live in this instance only; a ticket issued by one SoapDataService is
    * unknown to another.
    */
   private Hashtable ticketMap = new Hashtable();
   private Hashtable serviceMap = new Hashtable();

   /**
    * Constructor.
    */
   public SoapDataService() {
      if(sreeHome == null) {
         sreeHome = System.getProperty("sree.home");
      }

      if(sreeHome == null) {
         // With no home directory available, construction fails with a SOAP fault.
         throwException("sree.home not found");
      }
   }
}
