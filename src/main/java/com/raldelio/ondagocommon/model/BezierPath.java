/*
 * Wraps an ordered list of path commands, either parsed from a path string by BezierPathUtils
 * using a NumberFactory, or taken from a given list whose reference is kept as is.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.List;

public class BezierPath {

	private List<BezierPathCommand> commands;
	
	public BezierPath(String pathString, NumberFactory numberFactory){
		this.commands = BezierPathUtils.createPathFromString(pathString, numberFactory);
	}
	
	public List<BezierPathCommand> getCommands() {
		return commands;
	}
	
	public BezierPath(List<BezierPathCommand> commands){
		this.commands = commands;
	}
}
