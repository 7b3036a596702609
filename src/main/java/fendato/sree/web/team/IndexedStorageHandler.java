package fendato.sree.web.team;

import fendato.sree.SreeLog;
import fendato.util.AbstractIndexedStorage;
import fendato.util.Catalog;
import fendato.util.IndexedStorage;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.db.DBConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TeamServer servlet IndexedStorageHandler, 
 * used to process indexed storage operations.
 *
 */
public class IndexedStorageHandler extends TeamServlet.TeamHandler {
	/**
	 * Initialize the indexed storage handler.
	 */
	private synchronized void init() {
		try {
			getIndexedStorage();

			if(dbconfigListener != null) {
				return;
			}

			// listen to dbconfig event to create new indexed storage
			dbconfigListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if("Asset".equals(evt.getPropertyName())) {
						getIndexedStorage();
					}
				}
			};
			DBConfig.addPropertyChangeListener(dbconfigListener);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
	}

	/**
	 * Load the current indexed storage.
	 */
	private void getIndexedStorage() {
		try {
			istore = AbstractIndexedStorage.getIndexedStorage();
			SreeLog.print("Init indexed storage " + istore.getClass(), SreeLog.INFO);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
	}
	
	/**
	 * Process http request, perform the specified operation with the xml
	 * request and write the response to the client.
	 */
	@Override
	public void process(HttpServletRequest req, HttpServletResponse res,
						String op) {
		try {
			if(istore == null) {
				init();
			}

			ServletInputStream bin = req.getInputStream();
			GZIPInputStream gbin = new GZIPInputStream(bin);
			ServletOutputStream bout = res.getOutputStream();
			GZIPOutputStream gbout = new GZIPOutputStream(bout);
			PrintWriter pw = new PrintWriter(
				new OutputStreamWriter(gbout, "utf-8"));

			Element root = Tool.parseXML(gbin).getDocumentElement();
			// post request header, refresh to post
			res.setIntHeader("Team_status", 4);

			if("clear".equals(op)) {
				processClear(root, pw);
			}
			else if("close".equals(op)) {
				processClose(root, pw);
			}
			else if("contains".equals(op)) {
				processContains(root, pw);
			}
			else if("get".equals(op)) {
				processGet(root, pw);
			}
			else if("put".equals(op)) {
				processPut(root, pw);
			}
			else if("remove".equals(op)) {
				processRemove(root, pw);
			}
			else if("rename".equals(op)) {
				processRename(root, pw);
			}
			else if("size".equals(op)) {
				processSize(root, pw);
			}
			else if("timestamp".equals(op)) {
				processTimestamp(root, pw);
			}
			else {
				res.setIntHeader("Team_status", 2);
				res.setHeader("Team_error",
					Catalog.getCatalog().getString("common.team.unsupportOperationError", op));
			}

			pw.close();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			// error occurs, set exception status
			res.setIntHeader("Team_status", 2);
			res.setHeader("Team_error", Catalog.getCatalog().getString(
					"common.team.processOperationFailed", op));
		}
	}

	/**
	 * Process request clear, clear all items in local storage.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processClear(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		long ts = istore.clear() ? istore.lastModified() : -1L;
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	/**
	 * Process request close, close all entries in local storage.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processClose(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		long ts = istore.close() ? istore.lastModified() : -1L;
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	/**
	 * Process request contains, write <code>result</code> with value true
	 * if the storage contains the specified key else write <code>result</code>
	 * with value false.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processContains(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		String key = Tool.getValue(root);
		boolean val = istore.contains(key);

		pw.println("<root result=\"" + val + "\"/>");
	}

	/**
	 * Process request get, write the value object of the specified key.
	 * Write the class name of the object as attribute <code>classname</code>,
	 * if there is no object of the specified key, <code>result</code> with 
	 * value <code>null</code> will be written.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processGet(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		String key = Tool.getValue(root);
		XMLSerializable xmlo = null;

		try {
			xmlo = istore.getXMLSerializable(key, false);
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}

		if(xmlo == null) {
			pw.println("<root result=\"null\"/>");
		}
		else {
			pw.println("<root classname=\"" + xmlo.getClass().getName() + "\">");
			xmlo.writeXML(pw);
			pw.println("</root>");
		}
	}

	/**
	 * Process request put, write <code>ts</code> with long value of timestamp
	 * of the current indexed storage if the object was added to the storage
	 * successfully, else write <code>ts</code> with value -1.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processPut(Element root, PrintWriter pw) throws Exception {
		printXMLHeader(pw);

		Element key = Tool.getChildNodeByTagName(root, "key");
		Element value = Tool.getChildNodeByTagName(root, "value");
		String skey = Tool.getValue(key);

		String cname = Tool.getAttribute(value, "classname");
		Class<?> cls = Class.forName(cname, false,
			IndexedStorageHandler.class.getClassLoader());

		if(!XMLSerializable.class.isAssignableFrom(cls)) {
			throw new Exception("Unsupported class: " + cname);
		}

		XMLSerializable v = (XMLSerializable) cls.newInstance();
		NodeList nodes = value.getChildNodes();
		boolean val = false;

		for(int i = 0; i < nodes.getLength(); i++) {
			if(!(nodes.item(i) instanceof Element)) {
				continue;
			}

			v.parseXML((Element) nodes.item(i));

			try {
				istore.putXMLSerializable(skey, v);
				val = true;
			}
			catch(Exception ex) {
				val = false;
			}

			break;
		}

		long ts = val ? istore.lastModified() : -1L;
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	/**
	 * Process request remove, remove the object of the specified key.
	 * Write <code>ts</code> with long value of timestamp of the current 
	 * indexed storage if current indexed storage timestamp was changed.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processRemove(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		String key = Tool.getValue(root);
		long ts = istore.remove(key) ? istore.lastModified() : -1L;
	
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	/**
	 * Process request rename, rename an object from the original key to a new
	 * key. Write <code>ts</code> with long value of timestamp of the current 
	 * indexed storage if current indexed storage timestamp was changed.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processRename(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		Element nkeyElem = Tool.getChildNodeByTagName(root, "nkey");
		Element okeyElem = Tool.getChildNodeByTagName(root, "okey");
		String overwrite = Tool.getAttribute(root, "overwrite");
		String nkey = Tool.getValue(nkeyElem);
		String okey = Tool.getValue(okeyElem);

		long ts = istore.rename(okey, nkey, "true".equals(overwrite)) ?
			istore.lastModified() : -1L;
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	/**
	 * Process request size, write <code>result</code> with long value of the 
	 * size of the current indexed storage.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processSize(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		long val = istore.size();
		pw.println("<root result=\"" + val + "\"/>");
	}

	/**
	 * Process request timestamp, write <code>ts</code> with long value of 
	 * timestamp of the current indexed storage.
	 * @param root root element.
	 * @param pw writer to client.
	 */
	private void processTimestamp(Element root, PrintWriter pw) {
		printXMLHeader(pw);

		long ts = istore.lastModified();
		pw.println("<root ts=\"" + ts + "\"/>");
	}

	private IndexedStorage istore;               // the indexed storage
	private PropertyChangeListener dbconfigListener;  // dbconfig event listener
}
