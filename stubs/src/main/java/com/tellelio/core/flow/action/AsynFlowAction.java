package com.tellelio.core.flow.action;

/**
 * Stand-in for the platform's base of the action that runs a sub-flow on a pool thread; a
 * subclass supplies how.
 */
public abstract class AsynFlowAction extends AbstractAction {
}
