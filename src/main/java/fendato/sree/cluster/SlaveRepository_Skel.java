/*
 * Receives remote calls on the server side and carries each one out on a SlaveRepository object.
 * dispatch first turns either a method hash or an operation number into an index from 0 to 56. For
 * that index it reads the arguments from the call's input stream in a fixed order, releases the
 * input, invokes the matching repository method and writes any result to the result stream. The
 * static operations table lists the 57 signatures in the same order as the switch cases, and
 * getOperations hands out a copy of it. The order of the reads and whether each value is a
 * primitive or an object must match what the calling side writes, or unmarshalling fails or
 * misreads values.
 */
package fendato.sree.cluster;

import fendato.report.event.SelectionEvent;
import fendato.sree.EventHandler;
import fendato.sree.HeadingTarget;
import fendato.sree.RepletContext;
import fendato.sree.RepletInfo;
import fendato.sree.RepletParameters;
import fendato.sree.RepositoryEntry;
import fendato.sree.SearchCondition;
import fendato.sree.composer.info.ElementInfo;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.VersionInfo;
import fendato.uql.XQuery;
import fendato.uql.erm.XDataModel;
import fendato.uql.schema.XTypeNode;

import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Keeps no per-call state; the only fields are static constants, so one instance can serve
 * concurrent dispatch calls as far as this class is concerned.
 */
public final class SlaveRepository_Skel
    implements Skeleton
{
    /**
     * Index i in this table is the operation number that switch case i handles; for example, entry
     * 11 is getArchiveOption and case 11 calls repository.getArchiveOption. Adding or removing a
     * method means changing this table, the hash chain and the switch at the same index together,
     * or numbers will route calls to the wrong method.
     */
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("java.security.Principal authenticate(java.lang.String, java.lang.Object)"),
	new java.rmi.server.Operation("void changeElement(int, int, java.lang.String, java.lang.Object)"),
	new java.rmi.server.Operation("void changePassword(java.security.Principal, java.lang.String)"),
	new java.rmi.server.Operation("boolean checkPermission(java.security.Principal, java.lang.String, char)"),
	new java.rmi.server.Operation("java.lang.Object createReplet(java.lang.Object, java.security.Principal, int)"),
	new java.rmi.server.Operation("void destroy(java.lang.Object, int)"),
	new java.rmi.server.Operation("java.lang.Object export(java.lang.Object, int)"),
	new java.rmi.server.Operation("fendato.sree.PageLocation find(java.lang.Object, fendato.sree.SearchCondition, fendato.sree.PageLocation)"),
	new java.rmi.server.Operation("void generateReplet(java.lang.Object, fendato.sree.RepletRequest)"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getAllReplets(java.security.Principal, java.lang.String)[]"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getArchiveFolders(fendato.sree.RepositoryEntry, java.security.Principal)[]"),
	new java.rmi.server.Operation("int getArchiveOption()"),
	new java.rmi.server.Operation("java.lang.Object getArchiveReport(java.lang.String, java.lang.String, java.security.Principal)"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getArchiveReports(fendato.sree.RepositoryEntry, java.security.Principal)[]"),
	new java.rmi.server.Operation("fendato.sree.store.ArchiveRule getArchiveRule(java.lang.String)"),
	new java.rmi.server.Operation("fendato.sree.store.VersionInfo getArchiveVersions(java.lang.String)[]"),
	new java.rmi.server.Operation("java.lang.String getChartColumnNames(java.lang.String, java.lang.Object, java.lang.String)[]"),
	new java.rmi.server.Operation("fendato.uql.erm.XDataModel getDataModel(java.lang.String, java.lang.String[])"),
	new java.rmi.server.Operation("java.lang.String getDataModelNames()[]"),
	new java.rmi.server.Operation("fendato.sree.composer.info.ElementInfo getElementInfo(java.lang.String, java.lang.Object)"),
	new java.rmi.server.Operation("java.lang.String getElementList(java.lang.Object, int, boolean)[][]"),
	new java.rmi.server.Operation("java.lang.String getEmbedChartQuerys(java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.sree.EventHandler getEventHandler(java.lang.Object)"),
	new java.rmi.server.Operation("int getEventMask(java.lang.Object)"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getFolders(fendato.sree.RepositoryEntry, java.security.Principal, java.lang.String)[]"),
	new java.rmi.server.Operation("fendato.sree.HeadingTarget getHeadingTargets(java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.report.StylePage getPage(java.lang.Object, int)"),
	new java.rmi.server.Operation("int getPageCount(java.lang.Object)"),
	new java.rmi.server.Operation("fendato.sree.PageLocation getPageLocation(java.lang.Object, java.lang.String, java.awt.Point)"),
	new java.rmi.server.Operation("java.lang.String getPrinters()[]"),
	new java.rmi.server.Operation("java.lang.String getProperty(java.lang.String)"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getPrototypes()[]"),
	new java.rmi.server.Operation("fendato.uql.XQuery getQuery(java.lang.String, java.lang.Object)"),
	new java.rmi.server.Operation("java.lang.String getQueryNames(java.security.Principal, java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.report.event.SelectionEvent getRegisteredSelections(java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.sree.RepletContext getRepletContext(java.lang.Object)"),
	new java.rmi.server.Operation("fendato.sree.RepletParameters getRepletParameters(java.lang.Object, java.lang.String)"),
	new java.rmi.server.Operation("fendato.sree.RepositoryEntry getReplets(fendato.sree.RepositoryEntry, java.security.Principal, java.lang.String)[]"),
	new java.rmi.server.Operation("long getResourceLength(java.lang.Object)"),
	new java.rmi.server.Operation("fendato.sree.schedule.ScheduleTask getScheduleTask(java.lang.String)"),
	new java.rmi.server.Operation("java.lang.String getScheduleTasks(java.security.Principal)[]"),
	new java.rmi.server.Operation("java.lang.String getTableStyles(java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.uql.schema.XTypeNode getTypeNodes(java.lang.String, java.lang.Object)[]"),
	new java.rmi.server.Operation("fendato.sree.RepletCommand handleEvent(java.lang.Object, java.util.EventObject)"),
	new java.rmi.server.Operation("void logout(java.security.Principal)"),
	new java.rmi.server.Operation("void mailTo(java.lang.Object, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)"),
	new java.rmi.server.Operation("byte nextBlock(java.lang.Object)[]"),
	new java.rmi.server.Operation("boolean ping()"),
	new java.rmi.server.Operation("void print(java.lang.Object, java.lang.String, int[])"),
	new java.rmi.server.Operation("void removeArchiveReport(java.lang.String, java.lang.String, java.security.Principal)"),
	new java.rmi.server.Operation("void removeScheduleTask(java.security.Principal, java.lang.String)"),
	new java.rmi.server.Operation("boolean save(java.security.Principal, java.lang.Object, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, boolean)"),
	new java.rmi.server.Operation("void saveInArchive(java.lang.Object, java.lang.String, int, fendato.sree.security.Permission, fendato.sree.store.ArchiveRule, java.lang.String)"),
	new java.rmi.server.Operation("void setElementInfo(fendato.sree.composer.info.ElementInfo, java.lang.String, java.lang.Object)"),
	new java.rmi.server.Operation("void setPermission(java.security.Principal, java.lang.String, fendato.sree.security.Permission)"),
	new java.rmi.server.Operation("void setScheduleTask(java.security.Principal, java.lang.String, fendato.sree.schedule.ScheduleTask)"),
	new java.rmi.server.Operation("void syncRegistry(fendato.sree.RepletInfo)")
    };
    
    /**
     * Holds the same value that dispatch compares the incoming hash against when the caller sends
     * a non-negative operation number.
     */
    private static final long interfaceHash = 490057466924571044L;
    
    /**
     * Returns the signature table so the RMI runtime can describe the operations this object
     * accepts.
     */
    public Operation[] getOperations() {
	// Array clone is shallow, so callers get their own array and cannot reorder or replace entries
	// in the shared static table, though the Operation objects themselves are shared.
	return (Operation[]) operations.clone();
    }
    
    /**
     * Handles one incoming call end to end: resolve the operation index, unmarshal arguments,
     * release input, call the repository, then write the return. Exceptions thrown by the
     * repository method leave dispatch before any result stream is requested, so no normal-return
     * header is written for them.
     */
    public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// a negative operation number means the method is identified by its hash
	if (opnum < 0) {
	    // Each known hash selects the index of one signature in operations; for example,
	    // 2871694008908566248L yields 0, which case 0 handles as authenticate. Every branch
	    // assigns a value from 0 to 56, so the switch default is never reached from this path.
	    if (hash == 2871694008908566248L) {
		opnum = 0;
	    } else if (hash == -4140087785389496229L) {
		opnum = 1;
	    } else if (hash == 7374802011497594127L) {
		opnum = 2;
	    } else if (hash == 184073786631615254L) {
		opnum = 3;
	    } else if (hash == 8454875790471810576L) {
		opnum = 4;
	    } else if (hash == 2824646276053019482L) {
		opnum = 5;
	    } else if (hash == -6456634367568685559L) {
		opnum = 6;
	    } else if (hash == -8735840020142472033L) {
		opnum = 7;
	    } else if (hash == 366572652135035711L) {
		opnum = 8;
	    } else if (hash == 2732671449901356199L) {
		opnum = 9;
	    } else if (hash == 3764877756328617600L) {
		opnum = 10;
	    } else if (hash == 8546073382383525524L) {
		opnum = 11;
	    } else if (hash == 7476294324337350858L) {
		opnum = 12;
	    } else if (hash == 7307634217771945315L) {
		opnum = 13;
	    } else if (hash == 5133880359703480379L) {
		opnum = 14;
	    } else if (hash == 2856656700082438270L) {
		opnum = 15;
	    } else if (hash == -7644257707594207220L) {
		opnum = 16;
	    } else if (hash == -1484683478505045605L) {
		opnum = 17;
	    } else if (hash == 1800054479192861151L) {
		opnum = 18;
	    } else if (hash == 5527774512218820610L) {
		opnum = 19;
	    } else if (hash == 2143252883059436731L) {
		opnum = 20;
	    } else if (hash == 4956182583793169907L) {
		opnum = 21;
	    } else if (hash == -6574545409934069781L) {
		opnum = 22;
	    } else if (hash == -5693350595088988331L) {
		opnum = 23;
	    } else if (hash == -8353934684701420316L) {
		opnum = 24;
	    } else if (hash == -3959739748957215793L) {
		opnum = 25;
	    } else if (hash == -7455158305430669685L) {
		opnum = 26;
	    } else if (hash == 7101141975835072383L) {
		opnum = 27;
	    } else if (hash == -294847319861730919L) {
		opnum = 28;
	    } else if (hash == 1954972749739203841L) {
		opnum = 29;
	    } else if (hash == 77249282285080913L) {
		opnum = 30;
	    } else if (hash == -1502455276961367075L) {
		opnum = 31;
	    } else if (hash == -1936112267877961743L) {
		opnum = 32;
	    } else if (hash == 7389025756503739931L) {
		opnum = 33;
	    } else if (hash == 4794497489811828693L) {
		opnum = 34;
	    } else if (hash == -6877988224685846285L) {
		opnum = 35;
	    } else if (hash == 7945634108811962781L) {
		opnum = 36;
	    } else if (hash == -751121599201170505L) {
		opnum = 37;
	    } else if (hash == -7983418814954816408L) {
		opnum = 38;
	    } else if (hash == -7089400309540191296L) {
		opnum = 39;
	    } else if (hash == -3683282522346859864L) {
		opnum = 40;
	    } else if (hash == 6019068606998309575L) {
		opnum = 41;
	    } else if (hash == -6014945930566517715L) {
		opnum = 42;
	    } else if (hash == -9071656322587346031L) {
		opnum = 43;
	    } else if (hash == -7001677114553685663L) {
		opnum = 44;
	    } else if (hash == -2746288981918718160L) {
		opnum = 45;
	    } else if (hash == 8763735659872399781L) {
		opnum = 46;
	    } else if (hash == 587447140426392889L) {
		opnum = 47;
	    } else if (hash == -532534901790259783L) {
		opnum = 48;
	    } else if (hash == -8401703978358297378L) {
		opnum = 49;
	    } else if (hash == 4446543281586012393L) {
		opnum = 50;
	    } else if (hash == 3863869106628868225L) {
		opnum = 51;
	    } else if (hash == 4303306822058225949L) {
		opnum = 52;
	    } else if (hash == 7644510326468876328L) {
		opnum = 53;
	    } else if (hash == -2375723064913464463L) {
		opnum = 54;
	    } else if (hash == -663699392362206799L) {
		opnum = 55;
	    } else if (hash == 5524140929036138976L) {
		opnum = 56;
	    } else {
		// An unrecognised hash stops the call here, before any argument bytes are read or the
		// repository is touched.
		throw new UnmarshalException("invalid method hash");
	    }
	} else {
	    // With an explicit operation number the caller must also send the interface hash; a
	    // mismatch raises SkeletonMismatchException before any argument is read.
	    if (hash != 490057466924571044L) {
		throw new SkeletonMismatchException("interface hash mismatch");
	    }
	}
	// The cast comes after the operation index is resolved, so a bad hash is reported before a
	// target that does not implement SlaveRepository fails with ClassCastException.
	SlaveRepository repository = (SlaveRepository) remote;
	// Every case follows the same sequence: read arguments, release input in a finally block,
	// invoke, then request the result stream with true and write the return value if there is one.
	switch (opnum) {
	// authenticate takes a String followed by an arbitrary object, read in that order; the
	// returned Principal, including a null result, is written with writeObject.
	case 0: {
	    String user;
	    Object credential;
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		user = (String) in.readObject();
		credential = in.readObject();
	    } catch (IOException e) {
		// IOException and ClassNotFoundException are both wrapped in UnmarshalException with the
		// cause attached, so the caller sees one exception type for any failure while reading
		// arguments.
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		// Running in finally means the input stream is released whether the reads succeeded or
		// threw, before the UnmarshalException leaves dispatch.
		call.releaseInputStream();
	    }
	    // The repository is called only after the input stream has been released, so the call runs
	    // with the argument side of the connection already finished.
	    principal = repository.authenticate(user, credential);
	    try {
		// Passing true asks for a result stream marked as a normal return; the value written after
		// it is what the caller receives.
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(principal);
	    } catch (IOException e) {
		// Failures while writing the return are reported as MarshalException, distinct from the
		// UnmarshalException used for argument reads, so the two phases can be told apart.
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// changeElement reads two raw ints with readInt before two objects; the sender must write them
	// as primitive ints in the same order, or every following read shifts.
	case 1: {
	    int first;
	    int second;
	    String name;
	    Object value;
	    try {
		ObjectInput in = call.getInputStream();
		first = in.readInt();
		second = in.readInt();
		name = (String) in.readObject();
		value = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.changeElement(first, second, name, value);
	    try {
		// The method returns void, but the result stream is still requested with true and nothing
		// is written, so the caller still gets the normal-return header that completes the call.
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// changePassword reads a Principal and then a String, both as objects, and returns nothing.
	case 2: {
	    java.security.Principal principal;
	    String password;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		password = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.changePassword(principal, password);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// checkPermission reads the access value with readChar, a raw two-byte primitive, after two
	// objects; the boolean answer goes back with writeBoolean rather than as an object.
	case 3: {
	    java.security.Principal principal;
	    String resource;
	    char access;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		resource = (String) in.readObject();
		access = in.readChar();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    boolean permitted = repository.checkPermission(principal, resource, access);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean(permitted);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// createReplet takes an object, a Principal and a raw int in that order, and returns an
	// arbitrary object written with writeObject.
	case 4: {
	    Object replet;
	    java.security.Principal principal;
	    int option;
	    try {
		ObjectInput in = call.getInputStream();
		replet = in.readObject();
		principal = (java.security.Principal) in.readObject();
		option = in.readInt();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    Object result = repository.createReplet(replet, principal, option);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// destroy reads an object identifier followed by a primitive int and returns nothing, so only
	// the empty normal-return header is sent back.
	case 5: {
	    Object id;
	    int option;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		option = in.readInt();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.destroy(id, option);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// export has the same argument shape as destroy, an object then a raw int, but writes the
	// object it returns.
	case 6: {
	    Object id;
	    int format;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		format = in.readInt();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    Object result = repository.export(id, format);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(result);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// find reads three objects: an identifier, a SearchCondition and a PageLocation. The
	// PageLocation it returns is written back as one serialized object.
	case 7: {
	    Object id;
	    SearchCondition condition;
	    fendato.sree.PageLocation start;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		condition = (SearchCondition) in.readObject();
		start = (fendato.sree.PageLocation) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    fendato.sree.PageLocation found = repository.find(id, condition, start);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(found);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// generateReplet takes an identifier and a RepletRequest, both read as objects; it returns
	// void, so success is signalled only by the header written below.
	case 8: {
	    Object id;
	    fendato.sree.RepletRequest request;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		request = (fendato.sree.RepletRequest) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.generateReplet(id, request);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getAllReplets reads a Principal and a String; the RepositoryEntry array it returns is
	// written with a single writeObject, since an array serializes as one object.
	case 9: {
	    java.security.Principal principal;
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepositoryEntry[] replets = repository.getAllReplets(principal, name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(replets);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveFolders reads a RepositoryEntry first and the Principal second, the reverse of the
	// principal-first order used by getAllReplets.
	case 10: {
	    RepositoryEntry entry;
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		entry = (RepositoryEntry) in.readObject();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepositoryEntry[] folders = repository.getArchiveFolders(entry, principal);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(folders);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveOption has no arguments, so the input stream is released without ever being
	// opened; the int result goes back through writeInt as a raw primitive.
	case 11: {
	    call.releaseInputStream();
	    int option = repository.getArchiveOption();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeInt(option);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveReport reads three Strings-or-Principal objects in the order path, version,
	// principal, the same order removeArchiveReport uses in case 49.
	case 12: {
	    String path;
	    String version;
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		path = (String) in.readObject();
		version = (String) in.readObject();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    java.lang.Object report = repository.getArchiveReport(path, version,
							    principal);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(report);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveReports shares case 10's argument order, entry then principal, and returns a
	// RepositoryEntry array written as one object.
	case 13: {
	    RepositoryEntry entry;
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		entry = (RepositoryEntry) in.readObject();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepositoryEntry[] reports = repository.getArchiveReports(entry, principal);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(reports);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveRule takes one String and returns one ArchiveRule, each crossing the connection as
	// a single serialized object.
	case 14: {
	    String path;
	    try {
		ObjectInput in = call.getInputStream();
		path = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    ArchiveRule rule = repository.getArchiveRule(path);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(rule);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getArchiveVersions reads one String and writes back the VersionInfo array it gets, as a
	// single object.
	case 15: {
	    String path;
	    try {
		ObjectInput in = call.getInputStream();
		path = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    VersionInfo[] versions = repository.getArchiveVersions(path);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(versions);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getChartColumnNames reads a String, an arbitrary object and another String; swapping the two
	// Strings on the sending side would go unnoticed because both casts succeed.
	case 16: {
	    String chart;
	    Object id;
	    String query;
	    try {
		ObjectInput in = call.getInputStream();
		chart = (String) in.readObject();
		id = in.readObject();
		query = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[] columns = repository.getChartColumnNames(chart, id,
						        query);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(columns);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getDataModel reads a String and then a String array; the array is read as one object and
	// cast, not element by element.
	case 17: {
	    String name;
	    String[] names;
	    try {
		ObjectInput in = call.getInputStream();
		name = (String) in.readObject();
		names = (String[]) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    XDataModel model = repository.getDataModel(name, names);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(model);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getDataModelNames takes no arguments, so the input stream is only released; the String array
	// result is written with writeObject.
	case 18: {
	    call.releaseInputStream();
	    String[] modelNames = repository.getDataModelNames();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(modelNames);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getElementInfo reads the String first and the identifier object second, while setElementInfo
	// in case 53 takes an ElementInfo ahead of the same pair.
	case 19: {
	    String element;
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		element = (String) in.readObject();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    ElementInfo info = repository.getElementInfo(element, id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(info);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getElementList reads an object, a raw int and a raw boolean, in that order, then returns a
	// two-dimensional String array written as one object.
	case 20: {
	    Object id;
	    int type;
	    boolean flag;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		type = in.readInt();
		flag = in.readBoolean();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[][] elements = repository.getElementList(id, type,
						     flag);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(elements);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getEmbedChartQuerys takes only an identifier object and returns a String array.
	case 21: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[] queries = repository.getEmbedChartQuerys(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(queries);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getEventHandler reads an identifier and writes back the EventHandler object it receives from
	// the repository.
	case 22: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    EventHandler handler = repository.getEventHandler(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(handler);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getEventMask returns a primitive int, so the result is written with writeInt and the caller
	// must read it as an int, not as an object.
	case 23: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    int mask = repository.getEventMask(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeInt(mask);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getFolders reads entry, principal, then a String; case 37 for getReplets uses exactly the
	// same three-argument order.
	case 24: {
	    RepositoryEntry entry;
	    java.security.Principal principal;
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		entry = (RepositoryEntry) in.readObject();
		principal = (java.security.Principal) in.readObject();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepositoryEntry[] folders = repository.getFolders(entry, principal,
							 name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(folders);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getHeadingTargets takes one identifier and returns a HeadingTarget array written as a single
	// object.
	case 25: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    HeadingTarget[] targets = repository.getHeadingTargets(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(targets);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getPage reads the identifier object and then the page index as a raw int; the StylePage
	// result is serialized back whole.
	case 26: {
	    Object id;
	    int pageIndex;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		pageIndex = in.readInt();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    fendato.report.StylePage page = repository.getPage(id,
							      pageIndex);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(page);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getPageCount reads an identifier and returns the count as a primitive int through writeInt.
	case 27: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    int pageCount = repository.getPageCount(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeInt(pageCount);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getPageLocation reads an identifier, a String and a java.awt.Point; the Point arrives as a
	// serialized object, not as two separate ints.
	case 28: {
	    Object id;
	    String target;
	    Point point;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		target = (String) in.readObject();
		point = (Point) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    fendato.sree.PageLocation location
		= repository.getPageLocation(id, target, point);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(location);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getPrinters takes no arguments; after the input stream is released, the String array it
	// returns is written as one object.
	case 29: {
	    call.releaseInputStream();
	    String[] printers = repository.getPrinters();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(printers);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getProperty reads one String key and writes back the String value it returns, including
	// null.
	case 30: {
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String property = repository.getProperty(name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(property);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getPrototypes has no arguments and returns a RepositoryEntry array, so the input stream is
	// only released before the call.
	case 31: {
	    call.releaseInputStream();
	    RepositoryEntry[] prototypes = repository.getPrototypes();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(prototypes);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getQuery reads a String followed by an identifier object and returns the XQuery it receives,
	// serialized.
	case 32: {
	    String name;
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		name = (String) in.readObject();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    XQuery query = repository.getQuery(name, id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(query);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getQueryNames reads the Principal before the identifier, the reverse of getQuery's
	// name-then-identifier order.
	case 33: {
	    java.security.Principal principal;
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[] queryNames = repository.getQueryNames(principal, id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(queryNames);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getRegisteredSelections takes an identifier and returns a SelectionEvent array written with
	// a single writeObject.
	case 34: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    SelectionEvent[] selections = repository.getRegisteredSelections(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(selections);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getRepletContext reads one identifier and writes back the RepletContext object unchanged.
	case 35: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepletContext context = repository.getRepletContext(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(context);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getRepletParameters reads the identifier first and the String second, and returns a
	// RepletParameters object.
	case 36: {
	    Object id;
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepletParameters parameters
		= repository.getRepletParameters(id, name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(parameters);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getReplets uses the same entry, principal, name order as getFolders in case 24; only the
	// repository method differs.
	case 37: {
	    RepositoryEntry entry;
	    java.security.Principal principal;
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		entry = (RepositoryEntry) in.readObject();
		principal = (java.security.Principal) in.readObject();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    RepositoryEntry[] replets = repository.getReplets(entry, principal,
							 name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(replets);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return",
					   e);
	    }
	    break;
	}
	    
	// getResourceLength returns a long, written with writeLong as eight raw bytes, so the caller
	// must read it as a long.
	case 38: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    long length = repository.getResourceLength(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeLong(length);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getScheduleTask takes one String name and returns the ScheduleTask object, written with
	// writeObject.
	case 39: {
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    ScheduleTask task = repository.getScheduleTask(name);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(task);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getScheduleTasks reads a single Principal and returns a String array.
	case 40: {
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[] tasks = repository.getScheduleTasks(principal);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(tasks);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getTableStyles reads one identifier object and writes the String array it gets back.
	case 41: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    String[] styles = repository.getTableStyles(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(styles);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// getTypeNodes reads a String then an identifier object and returns an XTypeNode array as one
	// serialized object.
	case 42: {
	    String name;
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		name = (String) in.readObject();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    XTypeNode[] nodes = repository.getTypeNodes(name, id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(nodes);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// handleEvent reads an identifier and a java.util.EventObject, cast after deserialization; the
	// RepletCommand it returns is written back as an object.
	case 43: {
	    Object id;
	    java.util.EventObject event;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		event = (java.util.EventObject) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    fendato.sree.RepletCommand command
		= repository.handleEvent(id, event);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(command);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// logout takes only a Principal and returns void, so only the normal-return header is sent
	// after the call.
	case 44: {
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.logout(principal);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// mailTo reads an identifier followed by five Strings. Because all five share one type, a
	// sender that writes them in a different order gets no error here; the values simply land in
	// the wrong parameters.
	case 45: {
	    Object id;
	    String recipients;
	    String format;
	    String from;
	    String subject;
	    String body;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		recipients = (String) in.readObject();
		format = (String) in.readObject();
		from = (String) in.readObject();
		subject = (String) in.readObject();
		body = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.mailTo(id, recipients, format, from, subject,
			body);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// nextBlock returns a byte array; it is written with writeObject, so length and contents
	// travel together as one object.
	case 46: {
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    byte[] block = repository.nextBlock(id);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject(block);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// ping takes no arguments; the input stream is released, then the boolean result is sent with
	// writeBoolean.
	case 47: {
	    call.releaseInputStream();
	    boolean alive = repository.ping();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean(alive);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// print reads an identifier, a String and an int array; the int array is read as one object,
	// unlike the raw readInt used for single int arguments.
	case 48: {
	    Object id;
	    String printer;
	    int[] pages;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		printer = (String) in.readObject();
		pages = (int[]) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.print(id, printer, pages);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// removeArchiveReport reads path, version and principal in the same order as getArchiveReport
	// in case 12, but returns void.
	case 49: {
	    String path;
	    String version;
	    java.security.Principal principal;
	    try {
		ObjectInput in = call.getInputStream();
		path = (String) in.readObject();
		version = (String) in.readObject();
		principal = (java.security.Principal) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.removeArchiveReport(path, version, principal);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// removeScheduleTask reads the Principal first and then the String name, and sends back only
	// the normal-return header.
	case 50: {
	    java.security.Principal principal;
	    String name;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		name = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.removeScheduleTask(principal, name);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// save takes eight arguments: a Principal, an object, four Strings read as objects and two
	// booleans read with readBoolean as raw primitives. The boolean result goes back with
	// writeBoolean.
	case 51: {
	    java.security.Principal principal;
	    Object id;
	    String text1;
	    String text2;
	    String text3;
	    String text4;
	    boolean flag1;
	    boolean flag2;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		id = in.readObject();
		text1 = (String) in.readObject();
		text2 = (String) in.readObject();
		text3 = (String) in.readObject();
		text4 = (String) in.readObject();
		flag1 = in.readBoolean();
		flag2 = in.readBoolean();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    boolean saved = repository.save(principal, id, text1, text2,
					  text3, text4, flag1,
					  flag2);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean(saved);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// saveInArchive reads an identifier, a String, a raw int, a Permission, an ArchiveRule and a
	// final String. The int sits between objects, so the sender must write it with writeInt at
	// exactly that point.
	case 52: {
	    Object id;
	    String path;
	    int option;
	    fendato.sree.security.Permission permission;
	    ArchiveRule rule;
	    String comment;
	    try {
		ObjectInput in = call.getInputStream();
		id = in.readObject();
		path = (String) in.readObject();
		option = in.readInt();
		permission
		    = (fendato.sree.security.Permission) in.readObject();
		rule = (ArchiveRule) in.readObject();
		comment = (String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.saveInArchive(id, path, option, permission, rule,
			       comment);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// setElementInfo reads the ElementInfo first, then the String and the identifier, matching the
	// signature in operations and returning nothing.
	case 53: {
	    ElementInfo info;
	    String element;
	    Object id;
	    try {
		ObjectInput in = call.getInputStream();
		info = (ElementInfo) in.readObject();
		element = (String) in.readObject();
		id = in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.setElementInfo(info, element, id);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// setPermission reads a Principal, a String resource and a Permission, all as objects, and
	// returns void.
	case 54: {
	    java.security.Principal principal;
	    String resource;
	    fendato.sree.security.Permission permission;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		resource = (String) in.readObject();
		permission
		    = (fendato.sree.security.Permission) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.setPermission(principal, resource, permission);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// setScheduleTask reads Principal, String and ScheduleTask in that order, the same
	// principal-then-name order removeScheduleTask uses, plus the task object.
	case 55: {
	    java.security.Principal principal;
	    String name;
	    ScheduleTask task;
	    try {
		ObjectInput in = call.getInputStream();
		principal = (java.security.Principal) in.readObject();
		name = (String) in.readObject();
		task = (ScheduleTask) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.setScheduleTask(principal, name, task);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// syncRegistry takes a single RepletInfo object and returns nothing, so after the call only
	// the empty normal-return header is written.
	case 56: {
	    RepletInfo info;
	    try {
		ObjectInput in = call.getInputStream();
		info = (RepletInfo) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments",
					     e);
	    } finally {
		call.releaseInputStream();
	    }
	    repository.syncRegistry(info);
	    try {
		call.getResultStream(true);
	    } catch (IOException e) {
		throw new MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	// Reached only when the caller sent a non-negative operation number above 56 together with the
	// correct interface hash, because the hash path always assigns a value from 0 to 56 or throws.
	default:
	    throw new UnmarshalException("invalid method number");
	}
    }
}
