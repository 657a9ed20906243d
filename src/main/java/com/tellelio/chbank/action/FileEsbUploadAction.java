/*
 * Returns 0 from execute without reading the context or the config, so running this action leaves
 * the data map unchanged.
 */
package com.tellelio.chbank.action;

import com.tellelio.chbank.fastdfs.service.StorageClientBasic;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;

public class FileEsbUploadAction extends AbstractAction {
    @Autowired
    private StorageClientBasic storageClientBasic;

    private String path = "/home/netbank/hxFile/";

    @Override
    public int execute(BlogicContext context, DataMap confMap) throws BaseException {
        return 0;

    }

}
