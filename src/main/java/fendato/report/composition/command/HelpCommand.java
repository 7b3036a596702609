package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;

/**
 * Command tells the viewer to show help.
 */
public class HelpCommand extends AssetCommand {
	/**
	 * bitmap: show the regular issue list.
	 */
	public static final int NORMAL_ISSUE    = 0x01;
	/**
	 * bitmap: show the exception issue list.
	 */
	public static final int EXCEPTION_ISSUE = 0x02;
	/**
	 * bitmap: show the invalid operation issue list.
	 */
	public static final int INVALID_OPERATION_ISSUE = 0x04;
	/**
	 * bitmap: show all issues.
	 */
	public static final int ALL_ISSUES = NORMAL_ISSUE | EXCEPTION_ISSUE |
		INVALID_OPERATION_ISSUE;

	public HelpCommand() {
		this("");
	}

	/**
	 * Constructor.
	 * @param keywords key words on the current page.
	 */
	public HelpCommand(String keywords) {
		// Defaults to every issue list; the no-arg constructor also uses empty keywords.
		this(keywords, ALL_ISSUES);
	}

	/**
	 * Constructor.
	 * @param keywords key words on the current page.
	 * @param type bitmap: NORMAL_ISSUE, EXCEPTION_ISSUE
	 */
	public HelpCommand(String keywords, int type) {
		// Help is forced unless the caller passes force as false.
		this(keywords, type, true);
	}

	/**
	 * Constructor.
	 * @param keywords key words on the current page.
	 * @param type bitmap: NORMAL_ISSUE, EXCEPTION_ISSUE, INVALID_OPERATION_ISSUE.
	 * @param force force to show help.
	 */
	public HelpCommand(String keywords, int type, boolean force) {
		put("keywords", keywords);
		// Type is a bit mask stored as a string; for example, NORMAL_ISSUE |
		// INVALID_OPERATION_ISSUE stores "5".
		put("type", type + "");
		put("force", force + "");
	}

	public boolean isInstruction() {
		return false;
	}
}
