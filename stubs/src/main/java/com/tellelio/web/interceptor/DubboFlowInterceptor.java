package com.tellelio.web.interceptor;

/**
 * Stand-in for the platform's interceptor that hands a request to a remote flow; here remote flows
 * run through the business logic interceptor like local ones.
 */
public class DubboFlowInterceptor extends BlogicInterceptor {
}
