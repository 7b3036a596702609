/*
 * Server-side RMI skeleton that turns an incoming call on an Activator into a plain method call.
 * dispatch resolves the operation number, reads the arguments in signature order, invokes the
 * matching Activator method, then opens a normal result stream. The operations array and the case
 * numbers in dispatch share one ordering: 0 restart, 1 setConfigFile, 2 start, 3 stop.
 * Unmarshalling and marshalling failures are wrapped in RMI exceptions, while exceptions thrown by
 * the Activator method itself propagate out of dispatch unchanged.
 */
package fendato.sree.adm;

import java.rmi.server.Operation;

// RMI skeleton for Activator.
public final 
class Activator_Skel 
 implements java.rmi.server.Skeleton {

    /**
     * Descriptors indexed by operation number, so their order must match the case numbers used in
     * dispatch.
     */
    private static final java.rmi.server.Operation[] operations = { 
	new java.rmi.server.Operation("void restartSlaveRuntimeProcess(java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("void setConfigFile(java.io.File, java.lang.String)"),
	new java.rmi.server.Operation("void startSlaveRuntimeProcess(java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("void stopSlaveRuntimeProcess(java.lang.String, java.lang.String)")
    };
    
    /**
     * Checked against the hash sent with calls that carry a non-negative operation number; any
     * other value raises SkeletonMismatchException.
     */
    private static final long interfaceHash = -6212863090359184037L;

    public Operation[] getOperations() {
	// Returns a copy so callers cannot replace or reorder the shared static descriptors.
	return operations.clone();
    }

    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
	throws java.lang.Exception
    {
	// A negative opnum means the caller identifies the method by a per-method hash instead. Each
	// known hash is mapped to its operation index, and an unknown hash is rejected before the
	// target object is touched.
	if (opnum < 0) {
	    if (hash == 4906772408398004715L) {
		opnum = 0;
	    } else if (hash == -5103916770909445249L) {
		opnum = 1;
	    } else if (hash == 4717001028902147558L) {
		opnum = 2;
	    } else if (hash == -3623552073019678378L) {
		opnum = 3;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    // With a non-negative opnum, the number is accepted only if the interface hash matches.
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}

	// Assumes the exported object is an Activator; any other Remote here gives a
	// ClassCastException.
	Activator server = (Activator) obj;
	switch (opnum) {
	case 0: // restartSlaveRuntimeProcess(String, String, String)
	{
	    java.lang.String $param_String_1;
	    java.lang.String $param_String_2;
	    java.lang.String $param_String_3;
	    try {
		// Arguments are read in the same order as the method's parameters, because the stream
		// carries them positionally.
		java.io.ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
		$param_String_3 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// The finally block releases the input stream whether or not unmarshalling succeeded, and
		// it does so before the server call, which for start can wait up to about a minute.
		theCall.releaseInputStream();
	    }
	    server.restartSlaveRuntimeProcess($param_String_1, $param_String_2, $param_String_3);
	    try {
		// Passing true opens a normal, non-exception result. The methods are void, so nothing more
		// is written, and opening the stream is what reports success.
		theCall.getResultStream(true);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 1: // setConfigFile(File, String)
	{
	    java.io.File $param_File_1;
	    java.lang.String $param_String_2;
	    try {
		java.io.ObjectInput in = theCall.getInputStream();
		// The File arrives serialized; Activator.setConfigFile uses only its name and writes under
		// sree.home.
		$param_File_1 = (java.io.File) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    server.setConfigFile($param_File_1, $param_String_2);
	    try {
		theCall.getResultStream(true);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 2: // startSlaveRuntimeProcess(String, String, String)
	{
	    java.lang.String $param_String_1;
	    java.lang.String $param_String_2;
	    java.lang.String $param_String_3;
	    try {
		java.io.ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
		$param_String_3 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    server.startSlaveRuntimeProcess($param_String_1, $param_String_2, $param_String_3);
	    try {
		theCall.getResultStream(true);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	case 3: // stopSlaveRuntimeProcess(String, String)
	{
	    java.lang.String $param_String_1;
	    java.lang.String $param_String_2;
	    try {
		java.io.ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    server.stopSlaveRuntimeProcess($param_String_1, $param_String_2);
	    try {
		theCall.getResultStream(true);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	default:
	    // Reached when a non-negative opnum passes the hash check but falls outside 0 to 3.
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
