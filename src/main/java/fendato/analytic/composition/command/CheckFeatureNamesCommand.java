package fendato.analytic.composition.command;

import fendato.report.composition.command.DataCommand;
import fendato.uql.viewsheet.VSCube;
import fendato.util.ItemList;

/**
 * CheckFeatureNamesCommand carries the layers, source data, mapped data,
 * auto data and cube used to check map feature names.
 */
public class CheckFeatureNamesCommand extends ViewsheetCommand implements DataCommand {
	/**
	 * Constructor.
	 */
	public CheckFeatureNamesCommand() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param layers		List of layers
	 * @param sourceData		List of source data
	 * @param mappedData		List of mapped data
	 * @param autoData		List of auto data
	 * @param cube		the cube
	 * @param assemblyName		layer id, only set if not null
	 */
	public CheckFeatureNamesCommand(final ItemList layers, 
			final ItemList sourceData, 
			final ItemList mappedData, 
			final ItemList autoData,
			final VSCube cube,
			final String assemblyName) {
		this();
		
		put("layers", layers);
		put("sourceData", sourceData);
		put("mappedData", mappedData);
		put("autodData", autoData);
		put("cube", cube);
		
		// Only set if not null
		if (assemblyName != null) {
			put("layerId", assemblyName);
		}
	}

	/**
	 * Gets the data.
	 * 
	 * @return	Object	always null.
	 */
	public Object getData() {
		return null;
	}

}
