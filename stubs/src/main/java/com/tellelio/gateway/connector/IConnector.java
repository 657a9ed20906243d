package com.tellelio.gateway.connector;

import java.util.Map;

/**
 * Stand-in for the platform gateway's connector: sends a formatted message to its back end and
 * answers the reply; the head map carries what the processors hand to it.
 */
public interface IConnector<T extends Map> {

	Object sendAndReceive(Object message, T headMap) throws Exception;
}
