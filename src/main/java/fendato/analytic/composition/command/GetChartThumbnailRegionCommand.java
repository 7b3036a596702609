/*
 * Asset command that carries a chart type, a thumbnail string and its regions, each under its own
 * key; getData returns only the thumbnail, so the type and regions are read as separate entries.
 */
package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.command.DataCommand;
import fendato.report.internal.Region;
import fendato.util.ItemList;

/**
 * GetChartThumbnailRegionCommand, get thumbnail regions.
 */
public class GetChartThumbnailRegionCommand extends AssetCommand
   implements DataCommand
{
	/**
	 * Constructor.
	 */
	public GetChartThumbnailRegionCommand() {
	}
	
	/**
	 * Constructor.
	 */
	public GetChartThumbnailRegionCommand(String type, String thumbnail, 
			Region[] regions) 
	{
		this();
		put("charttype", type);
		put("thumbnail", thumbnail);
		ItemList list = new ItemList("regions");
		
		// The regions array must be non-null; regions are added in array order, and an empty array
		// yields an empty "regions" list.
		for(int i = 0; i < regions.length; i++) {
			list.addItem(regions[i]);
		}
	
		put("regions", list);
	}

	/**
	 * Get the data.
	 */
	public Object getData() {
		return get("thumbnail");
	}
}
