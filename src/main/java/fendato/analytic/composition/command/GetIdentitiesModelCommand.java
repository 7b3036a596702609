/*
 * Asset command that wraps identity nodes in an ItemList named "identities" but stores it under
 * the "list" key, which is the key getData reads back.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.uql.util.IdentityNode;
import fendato.util.ItemList;

public class GetIdentitiesModelCommand extends AssetCommand
	implements DataCommand
{
	/**
	 * Constructor.
	 */
	public GetIdentitiesModelCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetIdentitiesModelCommand(IdentityNode[] nodes) {
		this();
		ItemList list = new ItemList("identities");
		
		// The nodes array must be non-null; an empty array gives an empty list.
		for(int i = 0; i < nodes.length; i++) {
			list.addItem(nodes[i]);
		}
	
		put("list", list);
	}

	/**
	 * Gets the data.
	 */
	public Object getData() {
		return get("list");
	}
}
