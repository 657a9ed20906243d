package com.tellelio.core.flow.action.jdbc;

import com.tellelio.core.flow.action.AbstractAction;

/**
 * Stand-in for the platform's base of actions that work on a database.
 */
public abstract class AbstractJDBCAction extends AbstractAction {
}
