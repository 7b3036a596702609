/*
 * Declares the four remote calls an Activator accepts: restart, start and stop a slave process,
 * and write a config file. Each can throw RemoteException to the caller.
 */
package fendato.sree.adm;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface.
 * @see fendato.sree.adm.Activator
 */
interface ActivatorInterface extends Remote {
    public void restartSlaveRuntimeProcess(String master, String host, String key)
	throws RemoteException;
    public void startSlaveRuntimeProcess(String master, String host, String key)
	throws RemoteException;
    public void stopSlaveRuntimeProcess(String master, String host)
	throws RemoteException;
    public void setConfigFile(File rfile, String content) 
	throws RemoteException;
}
