/*
 * Declares a flow action holding two Spring-autowired utility beans whose execute returns 0
 * without reading or changing the context or data map.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.util.RSAEncryptUtils;
import com.tellelio.chbank.util.SysPinTransUtil;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

public class DecryEnter2BankPassword extends AbstractAction {
    @Autowired
    private   SysPinTransUtil sysPinTransUtil;
    @Autowired
    private   RSAEncryptUtils rsaEncryptUtils;


    @Override
    public int execute(BlogicContext context, DataMap confMap)
            throws BaseException {
        return 0;
    }
}
