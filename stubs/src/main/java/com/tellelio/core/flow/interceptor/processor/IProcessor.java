package com.tellelio.core.flow.interceptor.processor;

import com.tellelio.core.context.Context;
import com.tellelio.core.exception.BaseException;

/**
 * Stand-in for the platform's logic processor: the flow engine runs its before-processors ahead
 * of a business logic and its after-processors once it has ended.
 */
public interface IProcessor {

	void process(Context context) throws BaseException;
}
