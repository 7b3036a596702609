/*
 * Upgrades alert.xml in a working directory in place. It first backs the file up to alert.xml.old
 * and stops, with no change, if the backup reports failure or the file cannot be loaded. For each
 * alertAction element, it takes the notification inside its first alert: it remaps format codes on
 * the notification and on its first archive, prefixes the archive folder with "Archive/", and
 * rebuilds an ArchiveRule element as archiveRule. The document is then saved back over alert.xml.
 */
package fendato.sree.store.port;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Alert6_5Transformer transforms alert.xml in 6.5
 */
public class Alert6_5Transformer {

	public static final String ALERT_FILE = "alert.xml";
	public static final String ALERT_FILE_BACKUP = "alert.xml.old";

	public Alert6_5Transformer(String workingDir) {
		this.workingDir = workingDir;
	}

	public void process() throws Exception {
		Element elem = null;
		String alertFile = workingDir + File.separator + ALERT_FILE;
		
		if (!TransformerUtil.backup(alertFile, workingDir + File.separator + ALERT_FILE_BACKUP)) {
			return;
		}

		Document doc = TransformerUtil.load(alertFile);
		if (doc == null) {
			return;
		}

		// change <alertAction>
		NodeList list = doc.getElementsByTagName("alertAction");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element alertaction = (Element) list.item(i);
			// Only the first alert of each action and the first notification of that alert are
			// changed; an action lacking either is skipped.
			Element el = (alertaction == null) ? null
					: (Element) alertaction.getElementsByTagName("alert")
							.item(0);
			elem = (el == null) ? null : (Element) el.getElementsByTagName(
					"notification").item(0);
			if (elem != null) {
				// notification.format
				String format = elem.getAttribute("format");
				// Code 1001 becomes 9 and 5 becomes 7; any other value, including the empty string
				// DOM returns for a missing attribute, is written back as is.
				if (format.equals("1001")) {
					format = "9";
				} else if (format.equals("5")) {
					format = "7";
				}
				elem.setAttribute("format", format);

				Element arc = (Element) elem.getElementsByTagName("archive")
						.item(0);
				if (arc != null) {
					// archive.format
					format = arc.getAttribute("format");
					if (format.equals("1001")) {
						format = "9";
					} else if (format.equals("5")) {
						format = "7";
					}
					arc.setAttribute("format", format);

					String rName = arc.getAttribute("rName");
					arc.setAttribute("rName", rName);

					Node arFolder = arc.getElementsByTagName("arFolder").item(0);
					String arc_folder = TransformerUtil
							.getValue(arFolder, true, false);
					// The check matches "Archive/" anywhere in the value, so "Reports" becomes
					// "Archive/Reports" while "x/Archive/y" is unchanged.
					if (arc_folder.indexOf("Archive/") < 0) {
						arc_folder = "Archive/" + arc_folder;

					}
					TransformerUtil.setValue(arFolder, arc_folder.trim());

					// change <archiveRule>
					Element rule = (Element) arc.getElementsByTagName(
							"ArchiveRule").item(0);
					if (rule != null) {
						String type = rule.getAttribute("type");
						// The new element name differs only in case. age copies years, months and
						// days, date copies date, version copies versions, and any other type
						// keeps only the type.
						Element newrule = doc.createElement("archiveRule");
						newrule.setAttribute("type", type);
						if (type.equals("age")) {
							String years = rule.getAttribute("years");
							String months = rule.getAttribute("months");
							String days = rule.getAttribute("days");
							newrule.setAttribute("years", years);
							newrule.setAttribute("months", months);
							newrule.setAttribute("days", days);
						} else if (type.equals("date")) {
							String date = rule.getAttribute("date");
							newrule.setAttribute("date", date);
						} else if (type.equals("version")) {
							String versions = rule.getAttribute("versions");
							newrule.setAttribute("versions", versions);
						}

						// The rebuilt rule is appended as the archive's last child, not put back
						// at the old rule's position.
						arc.removeChild(rule);
						arc.appendChild(newrule);
					}
				}
			}
		}

		TransformerUtil.save(alertFile, doc);
	}

	/**
	 * getVersion and getNextVersion give the source and target versions of this step.
	 */
	protected String getVersion() {
		return "6.5";
	}

	protected String getNextVersion() {
		return "7.0";
	}

	private String workingDir = null;
}
