package com.fairy.ucenter.provide;

import java.util.Map;

/**
 * Stand-in for the user-center SDK's remote service interface: one call, a request map in, a
 * reply map out.
 */
public interface FairyUSCRemoteService {

	Map<String, Object> execute(Map<String, Object> param);
}
