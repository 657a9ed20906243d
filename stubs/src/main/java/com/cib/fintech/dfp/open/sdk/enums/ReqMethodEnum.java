package com.cib.fintech.dfp.open.sdk.enums;

/**
 * Stand-in for the open platform SDK's request methods.
 */
public enum ReqMethodEnum {
	GET, POST
}
