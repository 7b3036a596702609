/*
 * Factory contract that reports the rpcrouter endpoint address and hands out WS4CUBEVIEWS proxies,
 * either for the default address or for a given URL.
 */
package fendato.analytic.olap.db2.stub;

/**
 * WS4CUBEVIEWSService implements DB2 services
 *
 */
public interface WS4CUBEVIEWSService extends javax.xml.rpc.Service {
   public String getrpcrouterAddress();
   public WS4CUBEVIEWS getrpcrouter() throws javax.xml.rpc.ServiceException;
   public WS4CUBEVIEWS getrpcrouter(java.net.URL portAddress)
      throws javax.xml.rpc.ServiceException;
}
