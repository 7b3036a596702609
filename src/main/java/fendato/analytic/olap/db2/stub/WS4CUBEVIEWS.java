/*
 * Declares the remote CubeViews operations: running a job, setting a data source, and fetching a
 * description and a member list. Each call takes a host and a port and can fail with
 * RemoteException.
 */
package fendato.analytic.olap.db2.stub;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The WS4CUBEVIEWS interface is from DB2 CubeViews program
 *
 */
public interface WS4CUBEVIEWS extends Remote {
   public String execute(String host, String port, String hHostH, String hJobH)
      throws RemoteException;
   public void setDatasource (String host, String port, String hSourceH,
                              String hConnStrH) throws RemoteException;
   public String describe (String host, String port) throws RemoteException;
   public String members (String host, String port) throws RemoteException;
}
