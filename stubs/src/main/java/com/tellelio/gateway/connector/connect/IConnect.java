package com.tellelio.gateway.connector.connect;

/**
 * Stand-in for the platform gateway's connection: one exchange with a back end, and whether a
 * pool has lent it out.
 */
public interface IConnect {

	Object sendAndReceive(Object message) throws Exception;

	boolean isInUse();

	void setInUse(boolean inUse);
}
