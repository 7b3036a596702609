package fendato.sree.dataserv;

import fendato.sree.SreeLog;
import fendato.sree.soap.ObjectTranslator;
import fendato.sree.soap.UserVariableStruct;
import fendato.sree.soap.XTableRowStruct;
import fendato.sree.soap.XTableStruct;
import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.uql.schema.UserVariable;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNode;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.rpc.client.RPCServiceClient;

/**
 * SoapDataServiceClient is a class that acts as a client to a soap
 * accessible data service. It provides convenience methods that go right
 * to a remote repository without needing to know about the underlying
 * protocol structures of the transaction
 */
public class SoapDataServiceClient {
   
   /**
    * Constructor.
    * @param url the specified url of data service.
    * @param username the username used for login to the specified url.
    * @param password the password used for login to the specified url.
    */
   public SoapDataServiceClient(String url, String username, String password) {
      // A failed login is only logged. ticket stays null and every later call carries that null
      // ticket.
      this.url = url;
      
      try {
         login(username, password);
      }
      catch(Exception ex) {
         SreeLog.print("Unable to log into web service '" + url + "' with user=" +
            username, SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }
   
   /**
    * Log in the Soap service.
    * @param username the username used for login to the specified url.
    * @param password the password used for login to the specified url.
    * @return the ticket represents the specified user.
    */
   private String login(String username, String password)
   throws ServiceException, RemoteException {
      // Each call builds a new RPCServiceClient aimed at url; no client is kept between calls.
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      // Operation names match the public methods of SoapDataService under the "DataService"
      // namespace. The Class array tells Axis2 how to deserialize the reply.
      try {
         Object[] returnValue = serviceClient.invokeBlocking(new QName("DataService",
            "login"), new Object[] {username, password}, new Class[]{String.class});
         // This ticket identifies the session on every later call.
         ticket = (String) returnValue[0];
      }
      finally {
         serviceClient.cleanup();
      }
      
      return ticket;
   }
   
   /**
    * Logout the Soap service.
    */
   public void logout() throws ServiceException, RemoteException {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      // invokeRobust expects no reply, only a possible fault. The ticket is cleared only when the
      // call returns normally.
      try {
         serviceClient.invokeRobust(new QName("DataService",
            "logout"), new Object[] {ticket});
      }
      finally {
         serviceClient.cleanup();
      }
      ticket = null;
   }
   
   /**
    * Get all paths of query and worksheet that are accessible to the user.
    * @return all paths of query and worksheet.
    */
   public String[] getPaths() throws ServiceException, RemoteException {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      Object[] returnValue;
      try {
         returnValue = serviceClient.invokeBlocking(new QName("DataService",
            "getPaths"), new Object[] {ticket}, new Class[]{String[].class});
      }
      finally {
         serviceClient.cleanup();
      }
      return (String[]) returnValue[0];
   }
   
   /**
    * Get all parameters in the specified query or worksheet.
    * @param path the specified path.
    * @return all parameters in the query or worksheet.
    */
   public UserVariable[] getParameters(String path)
   throws ServiceException, RemoteException {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      Object[] returnValue;
      try {
         returnValue = serviceClient.invokeBlocking(new QName("DataService",
            "getParameters"), new Object[] {ticket, path}, 
            new Class[]{UserVariableStruct[].class});
      }
      finally {
         serviceClient.cleanup();
      }
      // The server sends an empty array when there are no parameters; a null reply would throw
      // NullPointerException here.
      UserVariableStruct[] ret = (UserVariableStruct[]) returnValue[0];
      UserVariable[] variables = new UserVariable[ret.length];
      for(int i = 0; i < ret.length; i++) {
         variables[i] = ObjectTranslator.toUserVariable(ret[i]);
      }    
      return variables;
   }
      
   /**
    * Get the metadata from the specified asset path.
    * @param entry the specified asset path.
    * @return the metadata from the path.
    */
   public AssetMetaData getMetaData(String entry)
   throws ServiceException, RemoteException {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      XTableStruct struct;
      try {
         Object[] returnValue = serviceClient.invokeBlocking(new QName("DataService",
            "getMetaData"), new Object[] {ticket, entry}, 
            new Class[]{XTableStruct.class});
         struct = readRows((XTableStruct) returnValue[0]);
      }
      finally {
         serviceClient.cleanup();
      }
      return ObjectTranslator.toAssetMetaData(struct);
   }
   /**
    * Execute the specified query or worksheet.
    * @param path the specified asset path.
    * @param variables the values of parameters used in runtime.
    * @return the ID of the result.
    */
   public String execute(String path, VariableTable variables)
   throws ServiceException, RemoteException {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      // Axis2 writes a Map argument as a bean: the variables go as the entries
      // of a map (each key and value as text), as the service reads a map
      OMElement request = BeanUtil.getOMElement(new QName("DataService", "execute"),
         new Object[] {ticket, path}, null, false, null);
      Map map = ObjectTranslator.toMap(variables);

      if(map != null) {
         OMFactory factory = OMAbstractFactory.getOMFactory();
         OMElement arg = factory.createOMElement("arg2", null);
         List entries = BeanUtil.getMapElement(factory, Map.class, map, null, false);

         for(int i = 0; i < entries.size(); i++) {
            arg.addChild((OMElement) entries.get(i));
         }

         request.addChild(arg);
      }

      try {
         return serviceClient.sendReceive(request).getFirstElement().getText();
      }
      finally {
         serviceClient.cleanup();
      }
   }
      
   /**
    * Get the batch data of results.
    * @param resultID the ID of the result.
    * @param rows the size of the batch data.
    * @return batch data of results.
    */
   public XTable nextBlock(String resultID, int rows)
   throws Exception {
      RPCServiceClient serviceClient = new RPCServiceClient();
      Options options = serviceClient.getOptions();
      options.setTo(new EndpointReference(url));
      try {
         Object[] returnValue = serviceClient.invokeBlocking(new QName("DataService",
            "nextBlock"), new Object[] {ticket, resultID, new Integer(rows)}, 
            new Class[]{XTableStruct.class});
         return ObjectTranslator.toXTable(readRows((XTableStruct) returnValue[0]));
      }
      finally {
         serviceClient.cleanup();
      }
   }

   /**
    * Read the values of the rows of a table as their types: Axis2 gives each
    * value of a row (an Object) as the text of its element, whose xsi:type
    * tells the type.
    */
   private static XTableStruct readRows(XTableStruct struct) throws RemoteException {
      XTableRowStruct[] rows = struct == null ? null : struct.getObjectRows();

      for(int i = 0; rows != null && i < rows.length; i++) {
         Object[] row = rows[i].getRow();

         for(int j = 0; row != null && j < row.length; j++) {
            if(row[j] instanceof OMNode) {
               XMLStreamReader reader =
                  ((OMElement) ((OMNode) row[j]).getParent()).getXMLStreamReader();

               try {
                  reader.next();
                  row[j] = ConverterUtil.getAnyTypeObject(reader, null);
               }
               catch(XMLStreamException ex) {
                  throw new RemoteException("Unreadable value of a row", ex);
               }

               row[j] = row[j] instanceof Calendar ? ((Calendar) row[j]).getTime() : row[j];
            }
         }
      }

      return struct;
   }
   
   private String url;
   String ticket;
}
