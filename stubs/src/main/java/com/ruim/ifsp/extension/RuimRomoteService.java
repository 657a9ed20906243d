package com.ruim.ifsp.extension;

import java.util.Map;

/**
 * Stand-in for the payment platform SDK's remote service interface: one call, a request map in, a
 * reply map out.
 */
public interface RuimRomoteService {

	Map<String, Object> execute(Map<String, Object> param);
}
