package com.tellelio.core.flow.service;

import com.tellelio.core.flow.logic.BusinessLogic;

/**
 * Stand-in for the platform's remote flow service: it hands out the business logic it provides.
 */
public interface FlowService {

	BusinessLogic getBusinessLogic();
}
