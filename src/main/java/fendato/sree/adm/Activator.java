package fendato.sree.adm;

import fendato.sree.SreeLog;
import fendato.sree.internal.ProcessReader;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.RemoteSecurityManager;
import fendato.sree.internal.SUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Activator Implements the remote methods for starting/stopping 
 * the RuntimeProcess used for clustering.
 */

public class Activator extends UnicastRemoteObject implements ActivatorInterface {
    /**
     * Constructor.
     */
    public Activator() throws RemoteException {
        super();
    }
    /**
     * Restarts the Slave Cluster Node
     * @param master the hostname of the master cluster node
     * @param host the hostname of the slave cluster node
     * @param key key passed to the slave cluster node
     */
    public void restartSlaveRuntimeProcess(String master, String host, String key)
        throws RemoteException {
	if(slaveProcess != null)
	    stopSlaveRuntimeProcess(master, host);
	startSlaveRuntimeProcess(master, host, key);
    }
    /**
     * Starts the Slave Cluster Node
     * @param master the hostname of the master cluster node
     * @param host the hostname of the slave cluster node
     * @param key key passed to the slave cluster node
     */
    public void startSlaveRuntimeProcess(String master, String host, String key)
        throws RemoteException {
	String serverURL = SUtil.getServerURL(master, "rmi_cluster", false);
	String slaveSrvURL = SUtil.getServerURL(host, "rmi_cluster", true);
	String[] cmd = null;
	String srh = System.getProperty("sree.home");
	if(srh == null) {
	    srh = ".";
	} 
	else if (srh.equals("")) {
	    srh = ".";
	}
	cmd = new String[] {
	    "java", "-Dsree.home=" + srh, "fendato.sree.cluster.SlaveRepository",
	    "-master", String.valueOf(serverURL),
	    "-url", String.valueOf(slaveSrvURL),
	    "-key", String.valueOf(key)
	};
	try {
	    synchronized(this) {
		if(slaveProcess == null)
		    slaveProcess = runTime.exec(cmd);
		else
		    return; // already exists
	    }
	    // read process print streams
	    new ProcessReader(slaveProcess).read();	
	    Thread.currentThread();
     
	    int ret = 1;
	    int tries = 0;

	    while(true) {
		try {
		    ret = slaveProcess.exitValue();
		    ret = 0;
		    break; // process has exited
		} catch(Exception ex) {
		}
		try {
		    if(new RMICallThread().lookup(slaveSrvURL, 1500l) != null) {
			break; // bound
		    }
		} 
		catch (Exception ex) {
		}
		// not bound after about a minute, longer than the slave itself
		// waits for the registry and the bind: give it up
		if(++tries > 60) {
		    slaveProcess.destroy();
		    ret = 0;
		    break;
		}
		Thread.sleep(1000);
		Thread.yield();
	    }
	    
	    if(ret == 0) { // fail to bind
		throw new Exception("Unable to bind SlaveRepository");
	    }
	}
	catch (Exception ex) {
	    SreeLog.print("SlaveRepository cannot start : " + ex);
	    SreeLog.print(ex);
	    slaveProcess = null;
	    throw new RemoteException("SlaveRepository cannot start", ex);
	}
    }
    /**
     * Stops the Slave Cluster Node
     * @param master the hostname of the master cluster node
     * @param host the hostname of the slave cluster node
     */
    public void stopSlaveRuntimeProcess(String master, String host)
        throws RemoteException {
	String slaveSrvURL = SUtil.getServerURL(host, "rmi_cluster", true);
	ClusterManager.initRMI(slaveSrvURL);

	try {
	    if(!new RMICallThread().unbind(slaveSrvURL, 20000l)) {
		SreeLog.print("Unable to unbind " + slaveSrvURL);
	    }
	}
	catch(Exception ex) {
	}
	if(slaveProcess != null)
	    slaveProcess.destroy();
	slaveProcess = null;
	runTime.gc();
    }
    /**
     * Sets the local config file with the content specified
     * by the file object with the containing content.
     */
    public void setConfigFile(File rfile, String content) {
        try {
	    String fname = rfile.getName();
	    String srh = System.getProperty("sree.home");
	    if(srh == null) {
		srh = ".";
	    } 
	    else if (srh.equals("")) {
		srh = ".";
	    }
	    System.setProperty("sree.home", srh);
	    File f = new File(srh + File.separator + fname);
	    BufferedWriter bw = new BufferedWriter(new FileWriter(f));
	    try {
		bw.write(content);
		bw.newLine();
		bw.flush();
	    }
	    finally {
		bw.close();
	    }
	}
        catch(IOException ioe) {
	    SreeLog.print("Could not create file on slave : " + rfile.getName() + ioe);
	}
    }
    /**
     * Binds an Activator in the RMI registry, using a hostname and port
     * passed in as parameter arguments or defaulting to localhost.
     */
    public static void main(String args[]) {
	String hostname = "localhost";
	String port = "1099";
	String name = "Activator";

	if(args.length > 0 && !args[0].startsWith("-host")) {
	    System.out.println("\n=======================================================\n");
	    System.out.println("Make sure rmiregistry is running!");
	    System.out.println("If Activator does not bind,");
	    System.out.println("then try specifying a security policy file");
	    System.out.println("example : java -Dsecurity.policy fendato.sree.adm.Activator");
	    System.out.println("\n=======================================================\n");
	    System.out.println("Activator Usage: java fendato.sree.adm.Activator");
	    System.out.println("\n");
	    System.out.println("Optional parameters: ");
	    System.out.println("It is possible to manually specify hostname, or the port");
	    System.out.println("Activator Useage: java Activator -host [hostname] -port [port#]");
	    System.out.println("example : % java Activator -host localhost -port 1099\n");
	    System.exit(1);
	} 

	for(int j = 0; j < args.length; j++) {
	    if(args[j].startsWith("-host") && j + 1 < args.length) { j++;
	    hostname = args[j];
	    }
	    if(args[j].startsWith("-port") && j + 1 < args.length) { j++;
	    port = args[j];
	    }  
	}

	SreeLog.print("Attempting to start the Activator ... ");

	System.setSecurityManager(new RemoteSecurityManager());
	try {
	    java.rmi.registry.Registry r = 
		new RMICallThread().getRegistry(hostname, Integer.parseInt(port), 20000l);
	    if(r == null) {
		throw new Exception("Unable to find the RMI registry on " + hostname +
				    ", port " + port);
	    }
	}
	catch(Exception pe) {
	    SreeLog.print(pe);
	}
	String url = "//" + hostname + ":" + port + "/" + name;
	try {
	    Activator activator = new Activator();
	    if(!new RMICallThread().rebind(url, activator, 30000l)) {
		SreeLog.print("Unable to bind Activator in the RMI registry.");
	    }
	    else {
		SreeLog.print("Activator Bound in RMIRegistry as " + url);
	    }
	}
	catch(Exception ex) {
	    SreeLog.print(ex);
	}
    }

    private Process slaveProcess = null;
    private Runtime runTime = Runtime.getRuntime();
}
