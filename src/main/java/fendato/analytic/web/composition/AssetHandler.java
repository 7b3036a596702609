package fendato.analytic.web.composition;

import fendato.analytic.composition.HelpModel;
import fendato.analytic.composition.LoadHelpCommand;
import fendato.analytic.composition.LoadHelpEvent;
import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.ViewsheetService;
import fendato.analytic.composition.event.VSEventUtil;
import fendato.analytic.web.AnalyticHandler;
import fendato.analytic.web.XMLWebHandler;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetContainer;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.BinaryEvent;
import fendato.report.composition.command.ContinueCommand;
import fendato.report.composition.command.RefreshEmailCommand;
import fendato.report.composition.event.ContinueEvent;
import fendato.report.composition.event.RefreshEmailEvent;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetRepository;
import fendato.util.DataSerializable;
import fendato.util.GroupedThread;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.XMLTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.w3c.dom.Element;

/**
 * Handles asset events sent from the web client.
 */
public class AssetHandler extends XMLWebHandler implements AnalyticHandler
{
	/**
	 * Only a missing "__operation__" is rejected; its value is otherwise unused here.
	 */
	public void process(ServiceRequest req, ServiceResponse res,
		Map prop, Element elem) throws Exception {
		String s = (String) prop.get("__operation__");

		if(s == null) {
			throw new Exception("Invalid operation found: "+ s);
		}

		ViewsheetService vengine = getViewsheetService();
		Principal user = req.getPrincipal();
		AssetEvent event = createAssetEvent(elem);
		CommandListener cmdListener = new CommandListener(req, res);
		event.setEventID(getNextID());
		event.setActionListener(cmdListener);

		// add parameters in the request
		Enumeration names = req.getAttributeNames();

		while(names.hasMoreElements()) {
			String name = (String) names.nextElement();

			// Request attributes prefixed "_Db_" are copied onto the principal as strings, so the
			// user must be an XPrincipal whenever such attributes exist.
			if(name.startsWith("_Db_")) {
				((XPrincipal) user).setProperty(name, req.getAttribute(name) + "");
			}
		}

		AssetCommand command = null;

		if(event instanceof LoadHelpEvent) {
			command = new AssetCommand(event);
			command.addCommand(new LoadHelpCommand(new HelpModel()));
		}
		else if(event instanceof RefreshEmailEvent) {
			command = new AssetCommand(event);

			RefreshEmailCommand rcmd = new RefreshEmailCommand();
			AssetRepository rep = vengine.getAssetRepository();
			// Builds a comma-separated list of the modules the user may read, e.g.
			// "__fendato_worksheet,__fendato_viewsheet" when both are readable, or "" when
			// neither is.
			StringBuffer sb = new StringBuffer();

			if(rep.checkPermission(user, "", "__fendato_worksheet", "r")) {
				if(sb.length() > 0) {
					sb.append(',');
				}

				sb.append("__fendato_worksheet");
			}

			if(rep.checkPermission(user, "", "__fendato_viewsheet", "r")) {
				if(sb.length() > 0) {
					sb.append(',');
				}

				sb.append("__fendato_viewsheet");
			}

			rcmd.put("modules", sb.toString());
			command.addCommand(rcmd);
		}
		else if(event instanceof ContinueEvent) {
			ContinueEvent cevent = (ContinueEvent) event;
			// "eid" must hold an integer string, or parseInt throws.
			int eid = Integer.parseInt((String) cevent.get("eid"));
			String aid = cevent.getID();
			AssetCommand lastCommand = vengine.getCommand(eid);

			// No command is queued under this id, so an empty completed command is returned.
			if(lastCommand == null) {
				command = new AssetCommand();
				command.complete();
			}
			else {
				AssetCommand ccommand = lastCommand.getCurrentCommand();

				// A completed command is dequeued so that later continue requests for this id find
				// nothing; otherwise another CONTINUE is appended for the client to poll again.
				if(ccommand.isCompleted()) {
					vengine.dequeueCommand(eid);
				}
				else {
					// send CONTINUE command back
					ContinueCommand continueCommand = new ContinueCommand(eid, false);
					continueCommand.put("__ID__", aid);
					ccommand.addCommand(continueCommand);
				}

				command = ccommand;
			}
		}
		else {
			event.setLinkURI(req.getLinkURI());
			final Throwable[] error = new Throwable[1];
			// spawn a thread to process the event
			new GroupedThread() {
				public void run() {
					AssetCommand cmd;

					try {
						cmd = vengine.process(event, user);
					}
					catch(Throwable ex) {
						synchronized(cmdListener) {
							error[0] = ex;
							cmdListener.notifyAll();
						}

						return;
					}

					synchronized(cmdListener) {
						cmdListener.setCommand(cmd);
					}
				}
			}.start();

			synchronized(cmdListener) {
				// wait for event processed
				while(cmdListener.getCommand() == null && error[0] == null) {
					try {
						cmdListener.wait(0);
					}
					catch(Exception e) {
					}
				}

				if(cmdListener.getCommand() == null) {
					throw new Exception(error[0]);
				}

				command = cmdListener.getCommand();
			}

			// if processing of the event is enqueued, return intermediate result
			if(command.isEnqueued()) {
				AssetCommand ccommand = cmdListener.getCurrentCommand();

				if(ccommand != null) {
					writeCommand(event, ccommand, res);
				}
			}
		}

		// Guarantees a single final write per request; enqueued results are never written here.
		if(!command.isEnqueued()) {
			// write out the final result
			writeCommand(event, command, res);
		}
	}

	/**
	 * Write an asset command to the response.
	 */
	private void writeCommand(AssetEvent event, AssetCommand command,
		ServiceResponse res) throws Exception {
		VSEventUtil.shrinkCommand(command);
		// If binary event arrives, write binary command to result. Otherwise,
		// write xml to result.
		if(event instanceof BinaryEvent) {
			// The binary form is deflated into memory first.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DeflaterOutputStream dout =
				new DeflaterOutputStream(bout);
			DataOutputStream pout = new DataOutputStream(dout);
			writeResult(pout, new DataSerializable[] {command});
			OutputStream result = res.getOutputStream();
			// Closing before writeTo finishes the deflater, so its trailing bytes reach the
			// buffer.
			pout.close();
			bout.writeTo(result);
			result.flush();
			result.close();
		}
		else {
			OutputStream result = res.getOutputStream();
			// XML is deflated straight to the response as UTF-8.
			DeflaterOutputStream dout =
				new DeflaterOutputStream(result);
			PrintWriter pout =
				new PrintWriter(new OutputStreamWriter(dout, "UTF8"));

			writeResult(pout, new XMLSerializable[] {command});
			pout.flush();
			pout.close();
		}
	}

	/**
	 * Get next event id.
	 */
	private synchronized int getNextID() {
		// The first id is 0 since eid starts at -1; after Integer.MAX_VALUE the overflow wraps
		// back to 0.
		eid++;
		eid = (eid < 0) ? 0: eid;
		return eid;
	}

	/**
	 * Dump the event XML.
	 */
	private void debug(Element elem) {
		synchronized(this) {
			System.err.println("\nprocess event_________________________________");
			XMLTool.write(elem, System.err);
		}
	}

	/**
	 * Get the viewsheet engine.
	 */
	private synchronized ViewsheetService getViewsheetService() {
		return ViewsheetEngine.getViewsheetEngine();
	}

	/**
	 * Clear session state in viewsheet processing.
	 */
	public void clearSessionState(Principal user) throws Exception {
		// Requires the service to be a ViewsheetEngine, or the cast throws.
		ViewsheetEngine vengine = (ViewsheetEngine) getViewsheetService();
		vengine.closeSheets(user);
	}

	/**
	 * Create a viewsheet event.
	 */
	private AssetEvent createAssetEvent(Element elem) throws Exception {
		// The serialized event is the first child of elem.
		AssetEvent event = (AssetEvent) AssetContainer.createAssetContainer(
   			Tool.getFirstChildNode(elem));

		event.setWebEvent(true);
		return event;
	}


	private void writeResult(PrintWriter pwriter, Object content) {
		pwriter.print("<xmlMessage>");
		// Success is false only for String content; command arrays report true.
		writeHeader(pwriter, !(content instanceof String));
		writeBody(pwriter, content);
		pwriter.print("</xmlMessage>");
	}

	private void writeResult(DataOutputStream pwriter, Object content) {
		// Binary layout is one boolean followed by the body data.
		writeHeader(pwriter, !(content instanceof String));
		writeBody(pwriter, content);
	}

	/**
	 * Write the header of message. The status information such as
	 * <code>successful</code> is put in the header.
	 */
	private void writeHeader(PrintWriter pwriter, boolean successful) {
		pwriter.print("<head>");
		pwriter.print("<__successful__>");
		pwriter.print(successful);
		pwriter.print("</__successful__>");
		pwriter.print("</head>");
	}

	private void writeHeader(DataOutputStream pwriter, boolean successful) {
		try {
			pwriter.writeBoolean(successful);
		}
		catch(IOException e) {}
	}

	/**
	 * Write the body of message. The result information is put in the body.
	 */
	private void writeBody(PrintWriter pwriter, Object content) {
		pwriter.print("<body>");

		if(content instanceof String) {
			pwriter.print((String) content);
		}
		else {
			XMLSerializable[] result = (XMLSerializable[]) content;

			for(int i = 0; i < result.length; i++) {
				result[i].writeXML(pwriter);
			}
		}

		pwriter.print("</body>");
	}

	private void writeBody(DataOutputStream pwriter, Object content) {
		try {
			if(content instanceof String) {
				pwriter.writeUTF((String) content);
			}
			else {
				DataSerializable[] result = (DataSerializable[]) content;

				for(int i = 0; i < result.length; i++) {
					result[i].writeData(pwriter);
				}
			}
		}
		catch(IOException e) {}
	}

	/**
	 * CommandListener, a listener to get the command remote.
	 */
	private class CommandListener implements ActionListener {
		public CommandListener(ServiceRequest req, ServiceResponse res) {
			this.req = req;
			this.res = res;	
		}

		/**
		 * Get called when an intermediate result is generated. The intermediate
		 * result is then sent back to client side.
		 */
		public void actionPerformed(ActionEvent evt) {
			// req and res are cleared after the first intermediate result, so later calls return
			// at once.
			if(req == null || res == null) {
				return;
			}

			AssetCommand lastCommand = (AssetCommand) evt.getSource();

			// result is enqueued in ViewSheetService, return directly
			if(lastCommand.isEnqueued()) {
				return;
			}

			AssetCommand ccommand = lastCommand.getCurrentCommand();

			// do nothing, only continuing is allowed
			if(ccommand.getCommandCount() == 0 || ccommand.isCompleted()) {
				return;
			}

			int lastChanged = evt.getID();
			String oid = evt.getActionCommand();

			// send CONTINUE command back
			ContinueCommand continueCommand = new ContinueCommand(lastChanged, true);
			continueCommand.put("__ID__", oid);
			ccommand.addCommand(continueCommand);

			ViewsheetService vengine = getViewsheetService();

			// enqueue the current command since we are intermediate result
			vengine.enqueueCommand(lastCommand);

			vengine.normalizeCommand(ccommand, oid);
			// ccmd is set before setCommand wakes the waiting request thread, which then reads it
			// through getCurrentCommand.
			this.ccmd = ccommand;
			setCommand(lastCommand);
			this.req = null;
			this.res = null;
		}

		/**
		 * Get the result command.
		 */
		public AssetCommand getCommand() {
			return command;
		}

		/**
		 * Get the current command.
		 */
		public AssetCommand getCurrentCommand() {
			return ccmd;
		}

		/**
		 * Set the result command.
		 */
		public synchronized void setCommand(AssetCommand command) {
			this.command = command;
			notifyAll();
		}

		private AssetCommand command; // main command
		private AssetCommand ccmd; // current command
		private ServiceRequest req; // service request
		private ServiceResponse res; // service response
	}

	private int eid = -1;
}
