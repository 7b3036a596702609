/*
 * JAX-RPC service interface for the XMLA endpoint: it gives the default SOAP address and a stub
 * factory, with or without an explicit URL.
 */
package fendato.analytic.olap.sqlserver.stub;

/**
 * SQL Server XMLA interface class.
 */
public interface MsXmlAnalysis extends javax.xml.rpc.Service {
   public String getMsXmlAnalysisSoapAddress();

   public fendato.analytic.olap.sqlserver.stub.MsXmlAnalysisSoap getMsXmlAnalysisSoap() throws javax.xml.rpc.ServiceException;

   public fendato.analytic.olap.sqlserver.stub.MsXmlAnalysisSoap getMsXmlAnalysisSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
