/*
 * Axis client service that builds RpcrouterSoapBindingStub proxies for WS4CUBEVIEWS against a
 * fixed rpcrouter endpoint. getrpcrouter() turns the stored address into a URL and delegates to
 * getrpcrouter(URL), which creates the stub and stamps it with the current WSDD service name. A
 * name change through setrpcrouterWSDDServiceName therefore applies only to stubs requested
 * afterwards. Both getPort variants reach the same stub construction, and getPorts advertises the
 * single rpcrouter port.
 */
package fendato.analytic.olap.db2.stub;

/**
 * The default WS4CUBEVIEWSServiceLocator implements DB2 services
 *
 */
public class WS4CUBEVIEWSServiceLocator extends org.apache.axis.client.Service
   implements WS4CUBEVIEWSService {

   public WS4CUBEVIEWSServiceLocator() {
   }

   /**
    * The endpoint address of the rpcrouter port
    */
   private final String rpcrouter_address =
      "http://cubeviews.example:7080/soap/servlet/rpcrouter";

   public String getrpcrouterAddress() {
      return rpcrouter_address;
   }

   /**
    * The WSDD service name defaults to the port name
    */
   private String rpcrouterWSDDServiceName = "rpcrouter";

   /**
    * Get the WSDD service name of the rpcrouter port
    */
   public String getrpcrouterWSDDServiceName() {
      return this.rpcrouterWSDDServiceName;
   }

   public void setrpcrouterWSDDServiceName(String name) {
      this.rpcrouterWSDDServiceName = name;
   }

   public WS4CUBEVIEWS getrpcrouter() throws javax.xml.rpc.ServiceException {
      java.net.URL endpoint;

      // A malformed stored address is rethrown as ServiceException rather than turned into a null
      // result.
      try {
         endpoint = new java.net.URL(rpcrouter_address);
      }
      catch(java.net.MalformedURLException e) {
         throw new javax.xml.rpc.ServiceException(e);
      }

      return getrpcrouter(endpoint);
   }

   /**
    * If the stub constructor throws AxisFault, the exception is dropped and null is returned, so
    * callers of either getrpcrouter method must check for null.
    */
   public WS4CUBEVIEWS getrpcrouter(java.net.URL endpoint)
      throws javax.xml.rpc.ServiceException {
      try {
         RpcrouterSoapBindingStub _stub = new RpcrouterSoapBindingStub(
            endpoint, this);
         _stub.setPortName(getrpcrouterWSDDServiceName());
         return _stub;
      }
      catch(org.apache.axis.AxisFault e) {
         // ignore
      }

      return null;
   }

   public java.rmi.Remote getPort(Class serviceEndpointInterface)
      throws javax.xml.rpc.ServiceException {
      try {
         // Any interface that WS4CUBEVIEWS is assignable to, such as WS4CUBEVIEWS itself or
         // Remote, gets the rpcrouter stub. Other interfaces fall through to the ServiceException
         // below, and any failure inside, including a null argument, is wrapped in
         // ServiceException.
         if(fendato.analytic.olap.db2.stub.WS4CUBEVIEWS.class.isAssignableFrom(
            serviceEndpointInterface)) {
            RpcrouterSoapBindingStub _stub =
               new RpcrouterSoapBindingStub(new java.net.URL(
               rpcrouter_address), this);
            _stub.setPortName(getrpcrouterWSDDServiceName());
            return _stub;
         }
      }
      catch(Throwable t) {
         throw new javax.xml.rpc.ServiceException(t);
      }

      throw new javax.xml.rpc.ServiceException(
         "There is no stub implementation for the interface:  " +
         (serviceEndpointInterface == null ? "null" :
         serviceEndpointInterface.getName()));
   }

   public java.rmi.Remote getPort(javax.xml.namespace.QName portName,
      Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
      if(portName == null) {
         return getPort(serviceEndpointInterface);
      }

      String inputPortName = portName.getLocalPart();

      // A port named rpcrouter returns the default stub whatever interface was requested. Any
      // other name gets the interface-based stub relabelled with the full QName.
      if("rpcrouter".equals(inputPortName)) {
         return getrpcrouter();
      }

      java.rmi.Remote _stub = getPort(serviceEndpointInterface);
      ((org.apache.axis.client.Stub) _stub).setPortName(portName);
      return _stub;
   }

   public javax.xml.namespace.QName getServiceName() {
      return new javax.xml.namespace.QName("urn:aurora", "WS4CUBEVIEWSService");
   }

   private java.util.HashSet ports = null;

   public java.util.Iterator getPorts() {
      // The port set is built on the first call and reused afterwards.
      if(ports == null) {
         ports = new java.util.HashSet();
         ports.add(new javax.xml.namespace.QName("rpcrouter"));
      }

      return ports.iterator();
   }
}
