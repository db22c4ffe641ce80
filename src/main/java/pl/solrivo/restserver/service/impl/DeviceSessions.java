/*
 * Keeps a cluster-wide Hazelcast map from a device MAC to the server URL that holds that device's
 * session. add, get and remove lock the MAC's key around each map operation, while devices and
 * getUrls read the map without locking. initialize must run after setHazelcast.
 */
package pl.solrivo.restserver.service.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
public class DeviceSessions {
	private static Logger log = Logger.getLogger(DeviceSessions.class);
	
	private HazelcastInstance hazelcast;
	
	@Autowired
	@Required
	public void setHazelcast(HazelcastInstance hazelcast) {
		this.hazelcast = hazelcast;
	}
	
	private IMap<String, String> sessions;
	
	@PostConstruct
	public void initialize() {
		// Every member that asks for the map name deviceSessions sees the same shared data.
		sessions = hazelcast.getMap("deviceSessions");
	}
	
	public void add(String mac, String gdServerUrl) {
		log.trace("start add(mac=" + mac +", gdServerUrl=" + gdServerUrl + ")");
		sessions.lock(mac);
		sessions.put(mac, gdServerUrl);
		sessions.unlock(mac);
	}
	
	public String get(String mac) {
		log.trace("start get(mac=" + mac +")");
		sessions.lock(mac);
		String url = sessions.get(mac);
		sessions.unlock(mac);
		log.trace("exit get(mac=" + mac +"): " + url);
		return url;
	}
	
	public void remove(String mac) {
		sessions.lock(mac);
		sessions.remove(mac);
		sessions.unlock(mac);
	}
	
	public Set<String> devices() {
		return sessions.keySet();
	}
	
	/**
	 * The HashSet removes duplicates, so three devices spread over two servers give two URLs.
	 */
	public Set<String> getUrls() {
		return new HashSet<String>(sessions.values());
	}
}
