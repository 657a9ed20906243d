package com.tellelio.core.util;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stand-in for the platform's transaction helper: a TransactionTemplate with Spring's propagation
 * and isolation codes.
 */
public class TransactionTemplateUtils {

	public static TransactionTemplate getTransactionTemplate(PlatformTransactionManager transactionManager,
			int propagation, int isolation) {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setPropagationBehavior(propagation);
		template.setIsolationLevel(isolation);
		return template;
	}
}
