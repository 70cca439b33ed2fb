/*
 * Holds the Elasticsearch connection settings. check says whether the address and cluster name are
 * set and the timeout is positive. buildAddress turns the comma-separated address list into
 * transport addresses.
 */
package com.nornezo.tool.es;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.transport.TransportAddress;

/**
 * es.properties: es.address "host:port[,host:port]", es.clusterName, es.timeout (ms).
 */
@Data
public class EsConfig {

	String address;
	String clusterName;
	long timeout = 3000;

	public boolean check() {
		return StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(clusterName) && timeout > 0;
	}

	public TransportAddress[] buildAddress() throws UnknownHostException {
		List<String> hosts = EsTool.split(address, ',');
		TransportAddress[] addresses = new TransportAddress[hosts.size()];
		for (int i = 0; i < hosts.size(); i++) {
			List<String> hostPort = EsTool.split(hosts.get(i), ':');
			addresses[i] = new InetSocketTransportAddress(InetAddress.getByName(hostPort.get(0)),
					Integer.parseInt(hostPort.get(1)));
		}
		return addresses;
	}
}
