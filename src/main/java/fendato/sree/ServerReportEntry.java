package fendato.sree;

import fendato.uql.asset.ReportEntry;

import java.io.File;

import org.w3c.dom.Element;

/**
 * ServerReportEntry extends ReportEntry and adds on server substitution
 * of report name/template.
 */
public class ServerReportEntry extends ReportEntry {
	/**
	 * Create a report entry with the specified name and user.
	 * @param path name of the report.
	 * @param user user name. If null, it represents global scope.
	 */
	public ServerReportEntry(String path, String user) {
		super(path, user);

		try {
			if(path != null) {
				// The registry is looked up only for a named report; the parsing constructor
				// passes null, so parseXML fetches it once the user is known.
				registry = RepletRegistry.getRegistry(user);
			}
		}
		catch(Exception e) {
			SreeLog.print(e, SreeLog.ERROR);
		}
	}

	/**
	 * This constructor is provided for parsing purpose. Don't use it directly.
	 */
	public ServerReportEntry() {
		this(null, null);
	}

	/**
	 * Parse XML representation of this object.
	 */
	public void parseXML(Element tag) throws Exception {
		super.parseXML(tag);

		if(registry == null) {
			registry = RepletRegistry.getRegistry(getUser());
		}
	}

	/**
	 * Get the type of the report entry.
	 */
	public int getType() {
		if(registry == null) {
			return super.getType();
		}
		else {
			String user = getUser();

			// 4 for a file, 1 for a library entry, 2 for a user entry
			if(user == null) {
				return registry.isFile(getPath()) ? 4 : 1;
			}
			else {
				return 2;
			}
		}
	}

	/**
	 * Get the storage path of the report.
	 * @return storage path of the report.
	 */
	public String getStoragePath() {
		if(registry == null) {
			return getPath();
		}
		else {
			String template = registry.getTemplate(getPath());
			String user = getUser();

			if(user == null) {
				return template;
			}
			else {
				// A user report is stored under the user's folder. For example, user "u" with
				// template "a.srt" gives "portal/u/myreport/a.srt" when the separator is "/".
				StringBuffer buf = new StringBuffer();
				buf.append("portal");
				buf.append(File.separator);
				buf.append(user);
				buf.append(File.separator);
				buf.append("myreport");
				buf.append(File.separator);
				buf.append(template);
				return buf.toString();
			}
		}
	}

	private RepletRegistry registry;
}
