/*
 * Asset command that wraps an array of bookmark names in an ItemList stored under "bookmarks", and
 * getData returns that list.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

import java.util.Arrays;

public class GetBookmarksCommand extends AssetCommand implements DataCommand {
	/**
	 * Constructor.
	 */
	public GetBookmarksCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetBookmarksCommand(String[] bookmarks) {
		this();
		ItemList list = new ItemList("bookmarks");
		// Arrays.asList throws NullPointerException on a null array, so the array must be
		// non-null; an empty array gives an empty list.
		list.addAllItems(Arrays.asList(bookmarks));
		put("bookmarks", list);
	}

	/**
	 * Get the data.
	 */
	public Object getData() {
		return get("bookmarks");
	}
}
