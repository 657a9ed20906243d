package com.tellelio.core.context;

/**
 * Stand-in for the platform's context: what a request or a running logic carries.
 */
public interface IContext {

	Object getDataMap();
}
