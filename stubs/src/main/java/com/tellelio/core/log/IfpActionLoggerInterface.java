package com.tellelio.core.log;

import com.tellelio.core.context.IContext;
import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform's action logger: called after each flow step that has log settings,
 * with the error the step ended with, if any.
 */
public interface IfpActionLoggerInterface {

	void log(IContext context, IfpActionLogInfo logInfo) throws BaseException;

	void log(IContext context, IfpActionLogInfo logInfo, Throwable t) throws BaseException;
}
