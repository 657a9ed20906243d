package com.tellelio.core.flow.logic;

/**
 * Stand-in for the platform's logic: an id and the flow it runs.
 */
public interface ILogic {

	String getId();

	Flow getFlow();
}
