package com.tellelio.gateway.service;

/**
 * Stand-in for the platform gateway's TCP service: a gateway service whose connectors talk TCP.
 */
public class TcpService1 extends AbstractService {
}
