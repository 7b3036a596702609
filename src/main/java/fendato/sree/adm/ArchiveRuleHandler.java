/*
 * Serves the admin pages for choosing how stored reports are pruned: disabled, by age, after a
 * date, or by version count. process first calls init, which loads the saved rule named by fname
 * or oldfname into the shared dict. It then routes to one of three inner handlers, or shows the
 * main rule page. DateHandler, AgeHandler and VersionHandler each write page values into the outer
 * dict and build a rule of their kind from request parameters in getArchiveRule. Rendering errors
 * are kept in errorMsg and shown at the start of the next process call.
 */
package fendato.sree.adm;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ArchiveRuleHandler handles archive rule input and display from user.
 */
class ArchiveRuleHandler extends AdmHandler 
{
	/**
	 * Labels for the four rule choices, in the order disabled, age, date, version, each looked up
	 * through Catalog.getString.
	 */
	static final String[] rules = new String[] { 
		Catalog.getString("Disabled"),
		Catalog.getString("Delete reports older than specified age"), 
		Catalog.getString("Delete reports after specified date"), 
		Catalog.getString("Delete reports based on the number of versions") };
	/**
	 * The age pickers use these lists, which start at 0 so that an age of zero months or days can
	 * be chosen. The date picker uses monstrs1 and domstrs1, which start at 1.
	 */
	static final String[] monstrs = new String[] { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10", "11", "12" };
	static final String[] domstrs = new String[] { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
			"28", "29", "30", "31" };
	static final String[] monstrs1 = new String[] { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10", "11", "12" };
	static final String[] domstrs1 = new String[] { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
			"18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",
			"29", "30", "31" };

	/**
	 * Template values shared by this handler and its inner handlers. The map is cleared and
	 * rebuilt in each init, then passed to showPage.
	 */
	Hashtable dict = new Hashtable();
	DateHandler dateHandler = new DateHandler();
	AgeHandler ageHandler = new AgeHandler();
	VersionHandler versionHandler = new VersionHandler();
	String uri = "";
	/**
	 * Holds the rule found by init until setArchiveRule passes it to the matching inner handler
	 * and resets it to null.
	 */
	ArchiveRule rule = null;
	/**
	 * Error text from a failed render. It survives to the next request, where process shows it
	 * once and clears it.
	 */
	String errorMsg = "";
	DefaultStoreAdmin admin = new DefaultStoreAdmin();

	public ArchiveRuleHandler() 
	{
		super();
	}

	void init(HttpServletRequest request) 
	{
		dict.clear();
		uri = SreeEnv.getProperty("replet.adm.servlet", request
				.getRequestURI());
		dict.put("SERVLET", uri);
		dict.put("sessionID", HTMLUtil.getSessionID(request));
		String newfname = request.getParameter("folderB");
		// With no folderB parameter, the value put into dict is "Add".
		newfname = newfname == null ? "Add" : newfname;
		String fname = Tool.byteDecode(request.getParameter("fname"));
		fname = fname == null ? "" : fname;
		dict.put("folderB", newfname);
		dict.put("fname", fname);

		String oldfname = Tool.byteDecode(request.getParameter("oldfname"));
		// When no oldfname is sent, fname is used in its place, so the fallback lookup below
		// retries the same name.
		oldfname = oldfname == null ? fname : oldfname;
		dict.put("oldfname", oldfname);

		// The rule saved under fname is used first, and oldfname is consulted only when that gives
		// nothing. For example, an empty fname skips the first lookup, so only oldfname is tried.
		if (fname != null && fname.length() > 0) {
			rule = admin.getArchiveRule(fname);
		}

		if (rule == null && oldfname != null && oldfname.length() > 0) {
			rule = admin.getArchiveRule(oldfname);
		}

		// Marks the matching rule choice as checked and fills the inner handler's defaults before
		// any page is rendered.
		setArchiveRule(rule);
		SecurityController.setSecurityParameters(request, dict, null);
	}

	/**
	 * Process the request.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response) 
	{
		init(request);

		// An error left by the previous request is shown once here and then cleared.
		if (errorMsg.length() != 0)
		{
			showErrorMsg(dict, errorMsg);
			errorMsg = "";
		}

		try
		{
			String op = request.getParameter("op");
			
			// Routing matches a substring found past position 0. For example, "edit_rules_age"
			// gives index 5 and goes to the age page, while an op that begins with "rules_age"
			// gives 0 and falls through to the main page.
			if (op.indexOf("rules_age") > 0)
			{
				ageHandler.process(request, response);
			}
			else if (op.indexOf("rules_date") > 0)
			{
				dateHandler.process(request, response);
			}
			else if (op.indexOf("rules_version") > 0)
			{
				versionHandler.process(request, response);
			}
			else 
			{
				// VERSIONED is set only when storage is CVS, and the template receives it
				// alongside the rule values.
				if (isVersioned())
				{
					dict.put("VERSIONED", "true");
				}
				
				showPage("/fendato/sree/adm/markup/archive_rule.html", response, dict);
			}
		}
		catch (Exception ex)
		{
			// Errors are not rethrown; they reach the user through errorMsg on the next request.
			SreeLog.print(ex);
			errorMsg = ex.toString();
		}
	}

	/**
	 * Check if archive storage is versioned.
	 */
	public boolean isVersioned() 
	{
		String storage = SreeEnv.getProperty("report.archive.storage",
				"disabled");
		// Only the exact values CVS or cvs count; the default "disabled" and any other setting
		// return false.
		return storage.equals("CVS") || storage.equals("cvs");
	}

	/**
	 * Get the current archive rule from the UI come from the request for the archive rule
	 * name.
	 */
	public ArchiveRule getArchiveRule(String name, HttpServletRequest request) 
	{
		// name selects the rule kind; any other name, such as "disabled", yields null.
		if (name.equals("age"))
		{
			return ageHandler.getArchiveRule(request);
		}
		else if (name.equals("version"))
		{
			return versionHandler.getArchiveRule(request);
		}
		else if (name.equals("date"))
		{
			return dateHandler.getArchiveRule(request);
		}
		else return null;
	}

	/**
	 * Set the current archive rule to the UI.
	 */
	public void setArchiveRule(ArchiveRule rule) 
	{
		// instanceof is false for null, so a missing rule falls to the disabled branch.
		if (rule instanceof AgeArchiveRule)
		{
			dict.put("rule.age", "checked");
			ageHandler.setArchiveRule((AgeArchiveRule) (this.rule));
		}
		else if (rule instanceof VersionArchiveRule)
		{
			dict.put("rule.version", "checked");
			versionHandler.setArchiveRule((VersionArchiveRule) (this.rule));
		}
		else if (rule instanceof DateArchiveRule)
		{
			dict.put("rule.date", "checked");
			dateHandler.setArchiveRule((DateArchiveRule) (this.rule));
		}
		else
		{
			dict.put("rule.disabled", "checked");
		}

		// Clearing the field lets the next init start without a leftover rule, so its lookups run
		// again.
		this.rule = null;
	}

	/**
	 * Date rule page and parser. cal holds the date shown as the default, and getDate reuses it as
	 * the base it overwrites with request fields.
	 */
	class DateHandler extends AdmHandler 
	{
		Calendar cal;

		public DateHandler()
		{
			super();
		}

		public void process(HttpServletRequest request,
				HttpServletResponse response) 
		{
			// When no stored rule date has been set, the page defaults to the current time.
			if (cal == null) 
			{
				cal = new GregorianCalendar();
				cal.setTime(new java.util.Date());
			}

			int year = cal.get(Calendar.YEAR);
			// The year list covers 30 years from cal's year: year Y gives Y through Y+29.
			String[] years = new String[30];

			for (int i = 0; i < years.length; i++) 
			{
				years[i] = "" + (year + i);
			}

			ArchiveRuleHandler.this.dict.put("rule.year", years);
			ArchiveRuleHandler.this.dict.put("rule.month", monstrs1);
			ArchiveRuleHandler.this.dict.put("rule.date", domstrs1);
			ArchiveRuleHandler.this.dict.put("ruleYear", String.valueOf(cal.get(Calendar.YEAR)));
			// Calendar.MONTH is zero-based, so one is added to line up with the 1 to 12 values in
			// monstrs1.
			ArchiveRuleHandler.this.dict.put("ruleMonth", String.valueOf(cal.get(Calendar.MONTH) + 1));
			ArchiveRuleHandler.this.dict.put("ruleDate", String.valueOf(cal.get(Calendar.DATE)));
			ArchiveRuleHandler.this.dict.put("ruleHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
			ArchiveRuleHandler.this.dict.put("ruleMinute", String.valueOf(cal.get(Calendar.MINUTE)));
			ArchiveRuleHandler.this.dict.put("ruleSecond", String.valueOf(cal.get(Calendar.SECOND)));

			try 
			{
				showPage("/fendato/sree/adm/markup/archive_rule_date.html",
						response, ArchiveRuleHandler.this.dict);
			}
			catch (Exception ex) 
			{
				SreeLog.print(ex);
				ArchiveRuleHandler.this.errorMsg = ex.toString();
			}
		}

		public void setDate(java.util.Date date) 
		{
			cal = new GregorianCalendar();
			cal.setTime(date);
			ArchiveRuleHandler.this.dict.put("rule.year.def", "" + cal.get(Calendar.YEAR));
			// rule.month.def keeps the zero-based Calendar month, whereas ruleMonth in process is
			// one-based.
			ArchiveRuleHandler.this.dict.put("rule.month.def", "" + cal.get(Calendar.MONTH));
			ArchiveRuleHandler.this.dict.put("rule.date.def", "" + cal.get(Calendar.DATE));
		}

		public java.util.Date getDate(HttpServletRequest request) 
		{
			// Each field falls back to the value already in cal when its parameter is absent, so
			// cal must first be set by setDate or process. Non-numeric text throws
			// NumberFormatException.
			String year = request.getParameter("rule_year");
			int year1 = year == null ? cal.get(Calendar.YEAR) : new Integer(
					year).intValue();
			// Years below 1000 are taken as offsets from 1900; for example, 99 becomes 1999.
			if (year1 < 1000) 
			{
				year1 += 1900;
			}

			String month = request.getParameter("rule_month");
			// Request months run from 1 to 12 and are shifted to Calendar's 0 to 11; for example,
			// 3 becomes 2.
			int month1 = month == null ? cal.get(Calendar.MONTH) : new Integer(
					month).intValue() - 1;

			String date = request.getParameter("rule_date");
			int date1 = date == null ? cal.get(Calendar.DATE) : new Integer(
					date).intValue();

			String hour = request.getParameter("rule_hour");
			int hour1 = hour == null ? cal.get(Calendar.HOUR_OF_DAY)
					: new Integer(hour).intValue();

			String minute = request.getParameter("rule_min");
			int minute1 = minute == null ? cal.get(Calendar.MINUTE)
					: new Integer(minute).intValue();

			String second = request.getParameter("rule_sec");
			int second1 = second == null ? cal.get(Calendar.SECOND)
					: new Integer(second).intValue();

			// GregorianCalendar is lenient by default, so out-of-range values roll over; for
			// example, day 31 in a 30-day month moves to the next month's first day.
			cal.set(Calendar.YEAR, year1);
			cal.set(Calendar.MONTH, month1);
			cal.set(Calendar.DATE, date1);
			cal.set(Calendar.HOUR_OF_DAY, hour1);
			cal.set(Calendar.MINUTE, minute1);
			cal.set(Calendar.SECOND, second1);
			// cal keeps the parsed time, so the next process call shows this date.
			return cal.getTime();
		}

		public ArchiveRule getArchiveRule(HttpServletRequest request)
		{
			return new DateArchiveRule(getDate(request));
		}

		public void setArchiveRule(DateArchiveRule rule) 
		{
			setDate(rule.getDate());
		}
	}

	/**
	 * Age rule page and parser. rYear, rMonth and rDay hold the last loaded age, and process shows
	 * them as the page defaults.
	 */
	class AgeHandler extends AdmHandler 
	{
		public AgeHandler()
		{
			super();
		}

		public void process(HttpServletRequest request,
				HttpServletResponse response)
		{
			try
			{
				// With no age rule loaded, the defaults shown are 2000 years, 1 month and 1 day.
				ArchiveRuleHandler.this.dict.put("ruleYear", String.valueOf(rYear));
				ArchiveRuleHandler.this.dict.put("ruleMonth", String.valueOf(rMonth));
				ArchiveRuleHandler.this.dict.put("ruleDate", String.valueOf(rDay));
				ArchiveRuleHandler.this.dict.put("rule.month", monstrs);
				ArchiveRuleHandler.this.dict.put("rule.date", domstrs);
				showPage("/fendato/sree/adm/markup/archive_rule_age.html", response, ArchiveRuleHandler.this.dict);
			}
			catch (Exception ex)
			{
				SreeLog.print(ex);
				ArchiveRuleHandler.this.errorMsg = ex.toString();
			}
		}

		public ArchiveRule getArchiveRule(HttpServletRequest request) 
		{
			return new AgeArchiveRule(getYears(request), getMonths(request),
					getDays(request));
		}

		public void setArchiveRule(AgeArchiveRule rule) {
			// rule.year is a single string here, whereas DateHandler stores a year array under the
			// same key; whichever writes last is what the page gets.
			ArchiveRuleHandler.this.dict.put("rule.year", "" + rule.getYears());
			ArchiveRuleHandler.this.dict.put("rule.month.def", "" + rule.getMonths());
			ArchiveRuleHandler.this.dict.put("rule.date.def", "" + rule.getDays());
			rYear = rule.getYears();
			rMonth = rule.getMonths();
			rDay = rule.getDays();
		}

		public int getYears(HttpServletRequest request) 
		{
			// A missing or blank year counts as 0. getMonths and getDays treat only a missing
			// parameter as 0, so a blank value there throws NumberFormatException.
			String year = request.getParameter("rule_year");

			if (year == null) 
			{
				year = "0";
			}
			else 
			{
				year = year.trim();
				if (year.length() <= 0)
				{
					year = "0";
				}
			}

			return new Integer(year).intValue();
		}

		public int getMonths(HttpServletRequest request) 
		{
			String month = request.getParameter("rule_month");

			if (month == null)
			{
				month = "0";
			}

			return new Integer(month).intValue();
		}

		public int getDays(HttpServletRequest request) {
			String date = request.getParameter("rule_date");

			if (date == null)
			{
				date = "0";
			}

			return new Integer(date).intValue();
		}

		int rYear = 2000;
		int rMonth = 1;
		int rDay = 1;
	}

	/**
	 * Version rule page and parser, which reads the number of versions to keep from rule_version.
	 */
	class VersionHandler extends AdmHandler 
	{
		HttpServletRequest req;

		public VersionHandler() 
		{
			super();
		}

		public void process(HttpServletRequest request,
				HttpServletResponse response) 
		{
			try 
			{
				showPage("/fendato/sree/adm/markup/archive_rule_version.html",
						response, ArchiveRuleHandler.this.dict);
			}
			catch (Exception ex) 
			{
				SreeLog.print(ex);
				ArchiveRuleHandler.this.errorMsg = ex.toString();
			}
		}

		public ArchiveRule getArchiveRule(HttpServletRequest request) 
		{
			return new VersionArchiveRule(getVersions(request));
		}

		public void setArchiveRule(VersionArchiveRule rule) 
		{
			// The saved count is stored under rule_version, the same name that getVersions reads
			// back.
			ArchiveRuleHandler.this.dict.put("rule_version", "" + rule.getVersions());
		}

		public int getVersions(HttpServletRequest request) 
		{
			String ver = request.getParameter("rule_version");
			// A missing count defaults to 1; surrounding spaces are trimmed, but non-numeric text
			// throws NumberFormatException.
			ver = ver == null ? "1" : ver.trim();
			return new Integer(ver).intValue();
		}
	}
}
