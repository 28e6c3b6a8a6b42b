/*
 * Holds one game's servers in order in list and by name in map; a repeated name overwrites map but
 * appears twice in list.
 */
package com.xy.server.billing.notify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerConfigList {
	public String name, filter;
	public List<ServerConfig> list = new ArrayList<ServerConfig>();
	public Map<String, ServerConfig> map = new HashMap<String, ServerConfig>();

	public void addServer(ServerConfig server) {
		list.add(server);
		map.put(server.name, server);
	}

	public ServerConfig find(String name) {
		return map.get(name);
	}
}
