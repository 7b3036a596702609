/*
 * Apache Axis client service that builds MsXmlAnalysisSoapStub proxies for the XMLA SOAP port.
 * Without an address it uses a fixed default. Each stub is given the port name held in the WSDD
 * service name field, which callers can change. The getPort overloads let the generic JAX-RPC
 * lookup by interface or port QName reach the same stub construction. getPorts lazily caches the
 * single port name this service exposes.
 */
package fendato.analytic.olap.sqlserver.stub;

/**
 * SQL Server XMLA implementation class.
 */
public class MsXmlAnalysisLocator extends org.apache.axis.client.Service implements MsXmlAnalysis {
    // Use to get a proxy class for MsXmlAnalysisSoap
    private final java.lang.String MsXmlAnalysisSoap_address = "http://localhost/xmla/msxisapi.dll";

    public java.lang.String getMsXmlAnalysisSoapAddress() {
        return MsXmlAnalysisSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String MsXmlAnalysisSoapWSDDServiceName = "MsXmlAnalysisSoap";

    public java.lang.String getMsXmlAnalysisSoapWSDDServiceName() {
        return MsXmlAnalysisSoapWSDDServiceName;
    }

    public void setMsXmlAnalysisSoapWSDDServiceName(java.lang.String name) {
        MsXmlAnalysisSoapWSDDServiceName = name;
    }

    public MsXmlAnalysisSoap getMsXmlAnalysisSoap()
        throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;

        try {
            // A malformed default address is wrapped in a ServiceException rather than escaping as
            // MalformedURLException.
            endpoint = new java.net.URL(MsXmlAnalysisSoap_address);
        }
        catch(java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }

        return getMsXmlAnalysisSoap(endpoint);
    }

    public MsXmlAnalysisSoap getMsXmlAnalysisSoap(java.net.URL portAddress)
        throws javax.xml.rpc.ServiceException {
        try {
            // If stub construction raises an AxisFault, this method returns null and no exception
            // reaches the caller.
            MsXmlAnalysisSoapStub _stub = new MsXmlAnalysisSoapStub(portAddress, this);
            _stub.setPortName (getMsXmlAnalysisSoapWSDDServiceName());
            
            return _stub;
        }
        catch(org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Get port
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface)
        throws javax.xml.rpc.ServiceException {
        try {
            // The check passes for MsXmlAnalysisSoap or any subtype of it; any other interface
            // falls through to the ServiceException below.
            if(fendato.analytic.olap.sqlserver.stub.MsXmlAnalysisSoap.class
               .isAssignableFrom(serviceEndpointInterface))
            {
               MsXmlAnalysisSoapStub _stub =
                  new MsXmlAnalysisSoapStub(
                     new java.net.URL(MsXmlAnalysisSoap_address), this);

               _stub.setPortName (getMsXmlAnalysisSoapWSDDServiceName());
               return _stub;
            }
        }
        catch(java.lang.Throwable t) {
            // Any Throwable, including a bad default URL, is rethrown wrapped in a
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }

        throw new javax.xml.rpc.ServiceException("There is no stub " +
           "implementation for the interface:  " +
           (serviceEndpointInterface == null ?
            "null" : serviceEndpointInterface.getName()));
    }

    /**
     * Get port
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName,
                                   Class serviceEndpointInterface)
        throws javax.xml.rpc.ServiceException {
        if(portName == null) {
            return getPort(serviceEndpointInterface);
        }

        String inputPortName = portName.getLocalPart();

        // Only the local part of the QName is compared, so any namespace with the local name
        // "MsXmlAnalysisSoap" gets the default stub; other names get a stub renamed to the full
        // requested QName.
        if ("MsXmlAnalysisSoap".equals(inputPortName)) {
            return getMsXmlAnalysisSoap();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName(
           "urn:schemas-microsoft-com:xml-analysis", "MsXmlAnalysis");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built on the first call and reused on later calls; it holds one port name.
        if(ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("MsXmlAnalysisSoap"));
        }

        return ports.iterator();
    }
}
