/*
 * Remote interface for the two XMLA SOAP operations. discover takes a request-type string with
 * restrictions and properties and returns a discover response. execute sends a command with
 * properties and returns an execute response. Both may throw RemoteException on transport or
 * server faults.
 */
package fendato.analytic.olap.sqlserver.stub;

/**
 * SQL Server XMLA soap interface class.
 */
public interface MsXmlAnalysisSoap extends java.rmi.Remote {
   public fendato.analytic.olap.sqlserver.stub.
   _DiscoverResponse_return discover(java.lang.String requestType,
                                     fendato.analytic.olap.sqlserver.stub.
                                     _Discover_Restrictions restrictions,
                                     fendato.analytic.olap.sqlserver.stub.
                                     _Discover_Properties properties)
      throws java.rmi.RemoteException;

   public fendato.analytic.olap.sqlserver.stub.
   _ExecuteResponse_return execute(fendato.analytic.olap.sqlserver.stub.
                                   _Execute_Command command,
                                   fendato.analytic.olap.sqlserver.stub.
                                   _Execute_Properties properties)
      throws java.rmi.RemoteException;
}
