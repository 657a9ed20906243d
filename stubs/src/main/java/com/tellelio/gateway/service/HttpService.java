package com.tellelio.gateway.service;

/**
 * Stand-in for the platform gateway's HTTP service: a gateway service whose connectors talk HTTP.
 */
public class HttpService extends AbstractService {
}
