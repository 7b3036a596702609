/*
 * Remote interface through which composer code creates and destroys report sessions, fetches
 * report sheets and per-page element lists, and reads or writes element settings; calls after
 * create name their session by an opaque handle or ID object.
 */
package fendato.sree.composer;

import fendato.report.ReportSheet;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.composer.info.ElementInfo;
import fendato.uql.schema.XTypeNode;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;

public interface ComposerService extends Remote {
	ReportSheet getReport(Object handle);
	Object create(String password, Object repository) throws RepletException;
	void destroy(Object id);
	RepletContext getContext(Object reportId) throws RemoteException;
	String[][] getElementList(Object handle, int pageNumber, boolean includeRemovedElements);
	String[] getQueryNames(Principal user, Object id);
	XTypeNode[] getTypeNodes(String query, Object id);
	ElementInfo getElementInfo(String eid, Object id);
	void setElementInfo(ElementInfo einfo, String eid, Object id);



}
