/*
 * Handles team-server lock operations, each reading a GZIP-compressed XML request and answering
 * with GZIP-compressed XML inside a root element. The op name selects the action: acquire one or
 * several locks, release one or several, a heartbeat that requests a list of locks again, or a
 * refresh. The repository is chosen per request by lock type through getLockRepository. Most
 * branches append the repository's own XML after a change so the client can update its copy.
 * Unknown ops and exceptions are reported only through the Team_status and Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.SreeLog;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.team.Lock;
import fendato.util.team.LockRepository;
import fendato.util.team.LockRequest;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TeamServer servlet LockHandler, used to process lock operations.
 *
 */
public class LockHandler extends TeamServlet.TeamHandler {
	@Override
	public void process(HttpServletRequest req, HttpServletResponse res,
		String op) {
		try {
			ServletInputStream bin = req.getInputStream();
			GZIPInputStream gbin = new GZIPInputStream(bin);
			ServletOutputStream bout = res.getOutputStream();
			GZIPOutputStream gbout = new GZIPOutputStream(bout);
			PrintWriter pw = new PrintWriter(
				new OutputStreamWriter(gbout, "utf-8"));

			Document doc = Tool.parseXML(gbin);
			// post request header, refresh to post
			res.setIntHeader("Team_status", 4);
			if("lock".equals(op)) {
				Element root = doc.getDocumentElement();
				LockRequest lockRequest = new LockRequest();

				lockRequest.parseXML(root);

				// The repository is picked by the type carried in the parsed request, so parsing
				// must come before this lookup.
				LockRepository lrepository = getLockRepository(lockRequest.getType());

				// acquire a lock with the specified lock request
				Lock lock = lrepository.lock(lockRequest);

				printXMLHeader(pw);
				pw.println("<root>");

				// A null lock means the request was not granted; the client then gets an empty
				// root with no repository state.
				if(lock != null) {
					lock.writeXML(pw);
					lrepository.writeXML(pw);
				}

				pw.println("</root>");
				pw.flush();
			}
			else if("locks".equals(op)) {
				Element root = doc.getDocumentElement();

				String type = Tool.getAttribute(root, "type");
				LockRepository lrepository = getLockRepository(type);
				NodeList nodes = Tool.getChildNodesByTagName(root, "lockRequest");
				// The array is sized from the lockRequest children; zero children give an empty
				// array.
				LockRequest[] lks = new LockRequest[nodes.getLength()];

				for(int i = 0; i < lks.length; i++) {
					Element elem = (Element) nodes.item(i);
					lks[i] = new LockRequest();
					lks[i].parseXML(elem);
				}

				Lock[] lock = lrepository.lock(lks);

				printXMLHeader(pw);
				pw.println("<root>");

				// write locks to client
				pw.println("<locks>");

				// The loop stops at the first null, so only leading granted locks are written;
				// results [L1, L2, null] write two locks.
				for(int i = 0; i < lock.length; i++) {
					if(lock[i] == null) {
						break;
					}

					lock[i].writeXML(pw);
				}
				
				pw.println("</locks>");

				// write lock repository to client
				if(lock.length > 0 && lock[0] != null) {
					// Repository state is sent only when the first lock was granted; an empty
					// result array sends none.
					lrepository.writeXML(pw);
				}

				pw.println("</root>");
				pw.flush();
			}
			else if("unlock".equals(op)) {
				Element root = doc.getDocumentElement();
				// The lock to release is rebuilt from the request XML, and its own type selects
				// the repository.
				Lock lock = new Lock();

				lock.parseXML(root);

				LockRepository lrepository = getLockRepository(lock.getType());

				// unlock using the specified lock
				boolean val = lrepository.unlock(lock);

				printXMLHeader(pw);
				pw.println("<root>");

				// The result element holds the text true or false.
				pw.print("<result>");
				pw.print(val);
				pw.println("</result>");

				// no change in repository for unsuccessfully unlock
				if(val) {
					lrepository.writeXML(pw);
				}

				pw.println("</root>");
				pw.flush();
			}
			else if("unlocks".equals(op)) {
				Element root = doc.getDocumentElement();
				String type = Tool.getAttribute(root, "type");
				LockRepository lrepository = getLockRepository(type);
				NodeList nodes = Tool.getChildNodesByTagName(root, "lock");
				Lock[] lks = new Lock[nodes.getLength()];

				for(int i = 0; i < lks.length; i++) {
					Element elem = (Element) nodes.item(i);
					lks[i] = new Lock();
					lks[i].parseXML(elem);
				}

				// Unlike the single unlock, repository state is written whatever the result.
				boolean val = lrepository.unlock(lks);

				printXMLHeader(pw);
				pw.println("<root>");
				
				pw.print("<result>");
				pw.print(val);
				pw.println("</result>");
				lrepository.writeXML(pw);

				pw.println("</root>");
				pw.flush();
			}
			else if("heartbeat".equals(op)) {
				Element root = doc.getDocumentElement();
				Element addrNode = Tool.getChildNodeByTagName(
					root, "addr");
				Element userNode = Tool.getChildNodeByTagName(
					root, "user");
				String type = Tool.getAttribute(root, "type");
				String addr = Tool.getValue(addrNode);
				String user = Tool.getValue(userNode);
				LockRepository lrepository = getLockRepository(type);

				// Here the lockRequest elements sit inside a lockRequests child, not directly
				// under root as in "locks".
				NodeList nodes = Tool.getChildNodesByTagName(Tool.getChildNodeByTagName(root, 
						"lockRequests"), "lockRequest");
				LockRequest[] lks = new LockRequest[nodes.getLength()];

				for(int i = 0; i < lks.length; i++) {
					Element elem = (Element) nodes.item(i);
					lks[i] = new LockRequest();
					lks[i].parseXML(elem);
				}

				// Locks listed in the heartbeat are requested again before the heartbeat is
				// recorded; the returned locks are not sent, only the repository state.
				lrepository.lock(lks);
				lrepository.heartbeat(type, addr, user);

				printXMLHeader(pw);
				pw.println("<root>");
				lrepository.writeXML(pw);
				pw.println("</root>");
				pw.flush();
			}
			else if("refresh".equals(op)) {
				Element root = doc.getDocumentElement();
				String type = Tool.getAttribute(root, "type");
				LockRepository lrepository = getLockRepository(type);

				// refresh the nodes in the specified lock repository
				lrepository.refresh(type);

				printXMLHeader(pw);
				pw.println("<root>");
				lrepository.writeXML(pw);
				pw.println("</root>");
				pw.flush();
			}
			else {
				// For an unknown op the compressed body holds no XML; the headers carry the error.
				res.setIntHeader("Team_status", 2);
				res.setHeader("Team_error",
					Catalog.getCatalog().getString("common.team.unsupportOperationError", op));
			}

			// Closing the writer finishes the GZIP stream so the client can decompress the full
			// response.
			pw.close();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			// error occurs, set exception status
			res.setIntHeader("Team_status", 2);
			res.setHeader("Team_error",
				Catalog.getCatalog().getString("common.team.processOperationFailed", op));
		}
	}

	/**
	 * Get the lock repository for the specified lock module.
	 * @param type the specified lock module.
	 */
	private LockRepository getLockRepository(String type) {
		// Every op resolves its repository here, so all types share the one registry in
		// LockRepository.Center.
		return LockRepository.Center.getRepository(type);
	}
}
