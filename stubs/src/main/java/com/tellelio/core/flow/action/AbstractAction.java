package com.tellelio.core.flow.action;

/**
 * Stand-in for the platform's action base. Configuration values that list several names separate
 * them with "||".
 */
public abstract class AbstractAction implements IAction {

	public String getFieldSeperator() {
		return "||";
	}

	public String getFieldSeperatorRegex() {
		return "\\|\\|";
	}
}
