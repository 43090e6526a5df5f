/*
 * Builds and starts the Hazelcast member when Spring asks for the HazelcastInstance bean. Ports,
 * interface, queue size, cluster and instance names and the per-client task cap all come from
 * application properties. The started member goes into AivServer.hazelCastInstance, which the
 * listeners read, and is also returned as the bean that ShutdownHazelcast shuts down. After start
 * it registers AivNodeLifecycleListener for client disconnects and QueueListener for items added
 * to aivtasksqueue, then obtains the other queues and the task map.
 */
package com.galbelia;

import com.galbelia.events.AivNodeLifecycleListener;
import com.galbelia.events.AivQueueStore;
import com.galbelia.events.QueueListener;
import com.hazelcast.collection.IQueue;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.QueueConfig;
import com.hazelcast.config.QueueStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.MapPartitionLostEvent;
import com.hazelcast.map.listener.MapPartitionLostListener;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class HazelcastConfiguration {

	@Autowired 
	Environment environment;
	@Value("${ip}")
	private String ip;

	@Value("${totalTasks}")
	public int totalTasks;

	@Value("${port}")
	public int port;

	@Value("${portcount}")
	public int portcount;

	@Value("${queuesize}")
	public int queuesize;
	
	@Value("${clustername}")
	private String clustername;

	@Value("${instancename}")
	private String instancename;
	
	
	@Value("${logLevel}")
	private String logLevel;

	@Value("${logPath}")
	private String logPath;
	
	@Value("${logFileSize}")
	private String logFileSize;

	/**
	 * Logging is set up first so that a failure while starting the member can be written to the
	 * log file.
	 */
	@Bean
	public HazelcastInstance hazelcastInstance() {
		// configured is set only after a successful setup, so a second call does not attach another
		// file appender.
		if(LogFile.configured==false)
		LogFile.configure(logLevel,logPath,logFileSize);
		
		try {
			// The cap is copied into the shared static because QueueListener is created with new,
			// not by Spring, and reads the per-client cap from there.
			AivServer.totalTasks = totalTasks;

			Config config = new Config();
			// With auto-increment the member tries portcount ports from port upward; for example,
			// port 5701 and portcount 3 give 5701, 5702 and 5703.
			config.getNetworkConfig().setPort(port).setPortAutoIncrement(true)
					.setPortCount(portcount);

			config.getNetworkConfig().setReuseAddress(true);
			// Discovery uses only TCP/IP: multicast is off, the member binds to the interface ip,
			// and ip is its sole join member.
			config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
			config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface(ip);
			JoinConfig join = config.getNetworkConfig().getJoin();
			join.getTcpIpConfig().addMember(ip);
			join.getTcpIpConfig().setEnabled(true);

			QueueStoreConfig queueStoreConfig = new QueueStoreConfig()
					.setClassName(AivQueueStore.class.getName());

			QueueConfig aivtasksqueue = new QueueConfig().setName("aivtasksqueue");

			// queuesize caps how many tasks aivtasksqueue holds at once.
			aivtasksqueue.setMaxSize(queuesize);
			aivtasksqueue.setQueueStoreConfig(queueStoreConfig);

			config.addQueueConfig(aivtasksqueue);

			config.setClusterName(clustername);
			config.setInstanceName(instancename);
			// This map config applies to the map named after the cluster; the map named "map" that
			// holds client entries takes defaults unless the two names match.
			MapConfig mapConfig = new MapConfig();
			mapConfig.setName(clustername);
			config.addMapConfig(mapConfig);

			AivServer.hazelCastInstance = Hazelcast.newHazelcastInstance(config);
			AivServer.hazelCastInstance.getClientService()
					.addClientListener(new AivNodeLifecycleListener());

			IQueue<Map<String,Object>> tasksQueue = AivServer.hazelCastInstance
					.<Map<String,Object>>getQueue("aivtasksqueue");
			// includeValue true puts the task map itself into each ItemEvent, which itemAdded
			// reads.
			tasksQueue.addItemListener(new QueueListener(), true);
			// Getting the queue proxies here creates them before any client or listener asks for
			// them.
			AivServer.hazelCastInstance.getQueue("aivtemptasksqueue");
			IMap<String, Object> maps = AivServer.hazelCastInstance.getMap("map");
			maps.addPartitionLostListener(new MapPartitionLostListener() {

				@Override
				public void partitionLost(MapPartitionLostEvent event) {
					// A lost partition is only printed to standard output; no entries are rebuilt.
					System.out.println(event);

				}
			});
			AivServer.hazelCastInstance.getQueue("deletemap");
			
			return AivServer.hazelCastInstance;

		} catch (Exception ex) {
			// On failure the exception is logged and rethrown, so the start stops with its cause.
			LogFile.logEntry(null, ex, "ERROR");
			throw new IllegalStateException(ex);
		} 
	}

	

}
