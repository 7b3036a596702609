package fendato.sree.portal;

import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * PortalTitle represents the title of the portal. The title consists of
 * images representing the buttons on the portal home screen. A title
 * has a name and an images for each of the buttons.
 */
public class PortalTitle implements Cloneable, Serializable {
	/**
	 * Constructor.
	 */
	private PortalTitle() {
		this("default");
	}
   
	/**
	 * Constructor.
	 * @param name the title name.
	 */
	private PortalTitle(String name) {
		super();

		this.name = name;
		home = default_home;
		newReport = default_newReport;
		organize = default_organize;
		scheduler = default_scheduler;
		preferences = default_preferences;
		logout = default_logout;
		data = default_data;
	}

	/**
	 * Set the name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the home image.
	 */
	public void setHome(String home) {
		this.home = home;
	}
	
	/**
	 * Get the home image.
	 */
	public String getHome() {
		return home;
	}

	/**
	 * Set the new report image.
	 */
	public void setNewReport(String newReport) {
		this.newReport = newReport;
	}

	/**
	 * Get the new report image.
	 */
	public String getNewReport() {
		return newReport;
	}

	/**
	 * Set the organize image.
	 */
	public void setOrganize(String organize) {
		this.organize = organize;
	}

	/**
	 * Get the organize image.
	 */
	public String getOrganize() {
		return organize;
	}

	/**
	 * Set the scheduler image.
	 */
	public void setScheduler(String scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Get the scheduler image.
	 */
	public String getScheduler() {
		return scheduler;
	}

	/**
	 * Set the preferences image.
	 */
	public void setPreferences(String preferences) {
		this.preferences = preferences;
	}

	/**
	 * Get the preferences image.
	 */
	public String getPreferences() {
		return preferences;
	}

	/**
	 * Set the logout image.
	 */
	public void setLogout(String logout) {
		this.logout = logout;
	}

	/**
	 * Get the logout image.
	 */
	public String getLogout() {
		return logout;
	}

	/**
	 * Set the data.
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Get the data.
	 */
	public String getData() {
		return data;
	}

	/**
	 * Save the home image.
	 */
	void saveHome(InputStream input) {
		if(!saveInternal(home, input)) {
			home = default_home;
		}
	}

	/**
	 * Save the new report image.
	 */
	void saveNewReport(InputStream input) {
		if(!saveInternal(newReport, input)) {
			newReport = default_newReport;
		}
	}

	/**
	 * Save the organize image.
	 */
	void saveOrganize(InputStream input) {
		if(!saveInternal(organize, input)) {
			organize = default_organize;
		}
	}

	/**
	 * Save the scheduler image.
	 */
	void saveScheduler(InputStream input) {
		if(!saveInternal(scheduler, input)) {
			scheduler = default_scheduler;
		}
	}

	/**
	 * Save the preferences image.
	 */
	void savePreferences(InputStream input) {
		if(!saveInternal(preferences, input)) {
			preferences = default_preferences;
		}
	}

	/**
	 * Save the logout image.
	 */
	void saveLogout(InputStream input) {
		if(!saveInternal(logout, input)) {
			logout = default_logout;
		}
	}

	/**
	 * Save the title image.
	 */
	protected boolean saveInternal(String file, InputStream input) {
		try {
			FileOutputStream output = new FileOutputStream(file);

			try {
				Tool.copyTo(input, output);
			}
			finally {
				try {
					input.close();
				}
				finally {
					output.close();
				}
			}

			return true;
		}
		catch(Exception ex) {
			SreeLog.print(ex);
		}

		return false;
	}

	/**
	 * Write the title to xml.
	 */
	void writeXML(PrintWriter writer) {
		writer.println("<Title Name=\"" + Tool.escape(name) + "\" ");
		writer.println("Home=\"" + Tool.escape(home) + "\" ");
		writer.println("NewReport=\"" + Tool.escape(newReport) + "\" ");
		writer.println("Organize=\"" + Tool.escape(organize) + "\" ");
		writer.println("Scheduler=\"" + Tool.escape(scheduler) + "\" ");
		writer.println("Preferences=\"" + Tool.escape(preferences) + "\" ");
		writer.println("Logout=\"" + Tool.escape(logout) + "\">");
		writer.println("<![CDATA[" +
			String.valueOf(data).replace("]]>", "]]]]><![CDATA[>") + "]]>");
		writer.println("</Title>");
	}

	/**
	 * Parse the title from xml.
	 */
	static PortalTitle parseXML(Element elem) throws Exception {
		PortalTitle title = defaultValue();
		String name = Tool.getAttribute(elem, "Name");
		
		if(name != null) {
			title.setName(name);
		}

		String home = Tool.getAttribute(elem, "Home");

		if(home != null) {
			title.setHome(home);
		}

		String newReport = Tool.getAttribute(elem, "NewReport");

		if(newReport != null) {
			title.setNewReport(newReport);
		}

		String organize = Tool.getAttribute(elem, "Organize");

		if(organize != null) {
			title.setOrganize(organize);
		}

		String scheduler = Tool.getAttribute(elem, "Scheduler");

		if(scheduler != null) {
			title.setScheduler(scheduler);
		}

		String preferences = Tool.getAttribute(elem, "Preferences");

		if(preferences != null) {
			title.setPreferences(preferences);
		}

		String logout = Tool.getAttribute(elem, "Logout");

		if(logout != null) {
			title.setLogout(logout);
		}
		
		String data = Tool.getValue(elem);

		if(data != null) {
			title.setData(data);
		}

		return title;
	}

	/**
	 * Parse the default value from xml.
	 */
	static void parseDefaultValue(Element elem) throws Exception {
		String home = Tool.getAttribute(elem, "Home");

		if(home != null) {
			default_home = home;
		}

		String newReport = Tool.getAttribute(elem, "NewReport");

		if(newReport != null) {
			default_newReport = newReport;
		}

		String organize = Tool.getAttribute(elem, "Organize");

		if(organize != null) {
			default_organize = organize;
		}

		String scheduler = Tool.getAttribute(elem, "Scheduler");

		if(scheduler != null) {
			default_scheduler = scheduler;
		}

		String preferences = Tool.getAttribute(elem, "Preferences");

		if(preferences != null) {
			default_preferences = preferences;
		}

		String logout = Tool.getAttribute(elem, "Logout");

		if(logout != null) {
			default_logout = logout;
		}

		String data = Tool.getValue(elem);

		if(data != null) {
			default_data = data;
		}
	}

	public static PortalTitle defaultValue() {
		return new PortalTitle();
	}

	/**
	 * Clone the title. The clone has an empty name.
	 * @return the cloned title.
	 */
	public Object clone() {
		PortalTitle title = defaultValue();

		title.setName("");
		title.setHome(home);
		title.setNewReport(newReport);
		title.setOrganize(organize);
		title.setScheduler(scheduler);
		title.setPreferences(preferences);
		title.setLogout(logout);
		title.setData(data);

		return title;
	}

	/**
	 * Turn the title into a string.
	 * @return the string of title.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("<Title Name=\"" + name + "\" " + "\n");
		buffer.append("Home=\"" + home + "\" " + "\n");
		buffer.append("NewReport=\"" + newReport + "\" " + "\n");
		buffer.append("Organize=\"" + organize + "\" " + "\n");
		buffer.append("Scheduler=\"" + scheduler + "\" " + "\n");
		buffer.append("Preferences=\"" + preferences + "\" " + "\n");
		buffer.append("Logout=\"" + logout + "\">" + "\n");
		buffer.append("<![CDATA[" + data + "]]>" + "\n");
		buffer.append("</Title>" + "\n");

		return buffer.toString();
	}

	private String name;
	static String default_home = 
		"/fendato/sree/portal/portalimages/title/default/home.gif";
	private String home;
	static String default_newReport = 
		"/fendato/sree/portal/portalimages/title/default/newReport.gif";
	private String newReport;
	static String default_organize = 
		"/fendato/sree/portal/portalimages/title/default/organize.gif";
	private String organize;
	static String default_scheduler = 
		"/fendato/sree/portal/portalimages/title/default/scheduler.gif";
	private String scheduler;
	static String default_preferences = 
		"/fendato/sree/portal/portalimages/title/default/preferences.gif";
	private String preferences;
	static String default_logout = 
		"/fendato/sree/portal/portalimages/title/default/logout.gif";
	private String logout;
	static String default_data = "title data";
	private String data;
}
