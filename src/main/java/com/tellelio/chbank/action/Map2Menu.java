/*
 * Action whose execute ignores its context and configuration and returns 0, leaving the data map
 * unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

public class Map2Menu extends AbstractAction {

    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        return 0;
    }
}
