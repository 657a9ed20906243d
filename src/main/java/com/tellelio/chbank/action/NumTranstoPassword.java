/*
 * Action holding an autowired SysPinTransUtil; execute returns 0 without reading the context or
 * configuration.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.SysPinTransUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

public class NumTranstoPassword extends AbstractAction {

    /**
     * Spring fills this field only when the instance is a Spring-managed bean.
     */
    @Autowired
    private SysPinTransUtil sysPinTransUtil;

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        return 0;
    }
}
