package fendato.analytic.olap.sqlserver.stub;

import java.util.Iterator;
import java.util.Vector;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;

/**
 * The client of the XML for Analysis web service of a SQL Server OLAP
 * server: sends the Discover and Execute requests as document/literal SOAP
 * messages and gives back the content of their return elements.
 */
public class MsXmlAnalysisSoapStub extends org.apache.axis.client.Stub
   implements MsXmlAnalysisSoap
{
   /**
    * Create a stub that sends its requests to an endpoint.
    * @param service the service that makes the calls, or null for a new one.
    */
   public MsXmlAnalysisSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service)
      throws org.apache.axis.AxisFault
   {
      super.service = service == null ? new org.apache.axis.client.Service() : service;
      super.cachedEndpoint = endpointURL;
   }

   /**
    * Send a Discover request.
    */
   public _DiscoverResponse_return discover(String requestType,
                                            _Discover_Restrictions restrictions,
                                            _Discover_Properties properties)
      throws java.rmi.RemoteException
   {
      MessageElement request = new MessageElement(NS, "Discover");

      try {
         request.addChildElement("RequestType").addTextNode(requestType);
         addAll(request.addChildElement("Restrictions"),
                restrictions == null ? null : restrictions.get_any());
         addAll(request.addChildElement("Properties"),
                properties == null ? null : properties.get_any());
      }
      catch(javax.xml.soap.SOAPException ex) {
         throw new java.rmi.RemoteException("Discover request", ex);
      }

      _DiscoverResponse_return result = new _DiscoverResponse_return();
      result.set_any(invoke("Discover", request));
      return result;
   }

   /**
    * Send an Execute request.
    */
   public _ExecuteResponse_return execute(_Execute_Command command,
                                          _Execute_Properties properties)
      throws java.rmi.RemoteException
   {
      MessageElement request = new MessageElement(NS, "Execute");

      try {
         addAll(request.addChildElement("Command"),
                command == null ? null : command.get_any());
         addAll(request.addChildElement("Properties"),
                properties == null ? null : properties.get_any());
      }
      catch(javax.xml.soap.SOAPException ex) {
         throw new java.rmi.RemoteException("Execute request", ex);
      }

      _ExecuteResponse_return result = new _ExecuteResponse_return();
      result.set_any(invoke("Execute", request));
      return result;
   }

   /**
    * Add elements to a request element.
    */
   private static void addAll(javax.xml.soap.SOAPElement parent, MessageElement[] elems)
      throws javax.xml.soap.SOAPException
   {
      for(int i = 0; elems != null && i < elems.length; i++) {
         parent.addChildElement(elems[i]);
      }
   }

   /**
    * Send a request and get the elements of the return element of the
    * response.
    */
   private MessageElement[] invoke(String operation, MessageElement request)
      throws java.rmi.RemoteException
   {
      try {
         org.apache.axis.client.Call call = _createCall();
         call.setTargetEndpointAddress(cachedEndpoint);
         call.setUseSOAPAction(true);
         call.setSOAPActionURI(NS + ":" + operation);
         setRequestHeaders(call);
         Vector response = (Vector) call.invoke(new Object[] {new SOAPBodyElement(request)});
         MessageElement body = (MessageElement) response.get(0);
         Vector elems = new Vector();

         for(Iterator it = body.getChildElements(); it.hasNext();) {
            Object child = it.next();

            if(child instanceof MessageElement &&
               "return".equals(((MessageElement) child).getName()))
            {
               for(Iterator it2 = ((MessageElement) child).getChildElements(); it2.hasNext();) {
                  Object elem = it2.next();

                  if(elem instanceof MessageElement) {
                     elems.add(elem);
                  }
               }
            }
         }

         return (MessageElement[]) elems.toArray(new MessageElement[elems.size()]);
      }
      catch(org.apache.axis.AxisFault ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new java.rmi.RemoteException(operation + " failed", ex);
      }
   }

   private static final String NS = "urn:schemas-microsoft-com:xml-analysis";
}
