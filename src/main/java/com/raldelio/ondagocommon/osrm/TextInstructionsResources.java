package com.raldelio.ondagocommon.osrm;

import com.raldelio.ondagocommon.json.JSONMap;

/**
 * Provides the instruction dictionaries used for text translation of instructions.
 *
 * This interface must be implemented to supply the expected data for each supported locale.
 *
 */
public interface TextInstructionsResources {
	
	/**
	 * Returns an instructions dictionary for the `EN` locale.
	 *
	 * @return a map with the instructions dictionary.
	 */
	public JSONMap en();
	
	/**
	 * Returns an instructions dictionary for the `FR` locale.
	 *
	 * @return a map with the instructions dictionary.
	 */
	public JSONMap fr();
}
