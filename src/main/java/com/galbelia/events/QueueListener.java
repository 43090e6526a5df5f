/*
 * Assigns each task added to aivtasksqueue to one connected client, tracked in the "map" IMap by
 * client UUID with a taskcount and a taskList. Under AivServer.lock, shared with the disconnect
 * listener, it first gives every connected client an entry. It skips the task if any client's list
 * already holds one with the same timeschedulerid and recurid. Otherwise it picks the client with
 * the lowest taskcount below AivServer.totalTasks, removes matching items from the queue and
 * records the task on that client.
 */
package com.galbelia.events;

import com.galbelia.AivServer;
import com.galbelia.LogFile;
import com.hazelcast.client.Client;
import com.hazelcast.collection.IQueue;
import com.hazelcast.collection.ItemEvent;
import com.hazelcast.collection.ItemListener;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class QueueListener implements ItemListener<Map<String, Object>> {
	
	
	@SuppressWarnings("unchecked")
	@Override	
	public void itemAdded(ItemEvent<Map<String,Object>> item)
	{
		AivServer.lock.lock();
		try {

           Map<String,Object> task = item.getItem();

           LogFile.logEntry("At Start Executing: " + task.get("timeschedulerid") + "-" + task.get("recurid"), null,"INFO");

			IMap<String,Object> maps = AivServer.hazelCastInstance.getMap("map");

			Collection<Client> connectedClients = AivServer.hazelCastInstance.getClientService().getConnectedClients();

			for (Client connectedClient : connectedClients) {

				if (!maps.containsKey(connectedClient.getUuid().toString())) {
                     Map<String, Object> m = new HashMap<String,Object>();
					 m.put("uniqueid", connectedClient.getUuid().toString());
					 m.put("taskcount", 0);
					 m.put("taskList", new ArrayList<Map<String, Object>>());
				
					 maps.put(connectedClient.getUuid().toString(), m);

				}
			}

			// The duplicate check compares timeschedulerid and recurid as int, so both must be
			// Integer values; any other type throws, and the task is only logged.
			boolean alreadyAssigned = maps.values().stream().anyMatch(u->(((List<Map<String,Object>>)((Map<String,Object>)u).get("taskList")).size()>0)?
					IntStream.range(0, (((List<Map<String,Object>>)((Map<String,Object>)u).get("taskList")).size())).anyMatch(g->((int)(((List<Map<String,Object>>)((Map<String,Object>)u).get("taskList")).get(g).get("timeschedulerid"))==(int)task.get("timeschedulerid") && (int)(((List<Map<String,Object>>)((Map<String,Object>)u).get("taskList")).get(g).get("recurid"))==(int)task.get("recurid"))):false);

			LogFile.logEntry("Is Exists:" + alreadyAssigned, null,"INFO");

			@SuppressWarnings("rawtypes")
			Optional leastLoaded = null;

			// With totalTasks 3, counts A=2, B=1 and C=3 exclude C and pick B. If every client is
			// at the cap, no client is chosen and the task stays queued.
			if (alreadyAssigned == false)
				leastLoaded = maps.values().stream().filter(entry -> (int)(((Map<String,Object>)entry).get("taskcount"))<AivServer.totalTasks )
						.min(Comparator.comparing(m1 -> (int)((Map<String,Object>)m1).get("taskcount")));
			Map<String, Object> m = (leastLoaded != null && leastLoaded.isPresent() && leastLoaded.get()!=null) ? (Map<String, Object>) leastLoaded.get() : null;

			if (m != null) {
                LogFile.logEntry("At Add: " + maps.values() + " ---- " + m.get("uniqueid").toString(),null,"INFO");
				IQueue<Map<String,Object>> queue = AivServer.hazelCastInstance.getQueue("aivtasksqueue");
				List<Map> l = (List<Map>) m.get("taskList");
				// Every queued copy of this task, matched on both ids, is removed once it is
				// assigned.
				queue.stream().filter(v-> ((int)v.get("timeschedulerid")) == ((int)task.get("timeschedulerid")) && ((int)v.get("recurid")) == ((int)task.get("recurid")))
				.collect(Collectors.toSet()).forEach(queue::remove);

				LogFile.logEntry("Given for Executing Executing: " + task.get("timeschedulerid") + "-" + task.get("recurid"), null,"INFO");
				task.put("status", "Scheduled");
				l.add(task);
				m.put("taskList", l);
				m.put("taskcount", (int) m.get("taskcount") + 1);
				// The put writes the changed entry back, since edits to a value read from the IMap
				// are stored only through it.
				maps.put(m.get("uniqueid").toString(), m);

			}
		
		} catch (Exception ex) {
			LogFile.logEntry(null, ex,"ERROR");
		} finally {
			AivServer.lock.unlock();
		}

	}
	
	/**
	 * Removals trigger no action, including those made by itemAdded.
	 */
	@Override
	public void itemRemoved(ItemEvent<Map<String,Object>> item) {
		
	
        
		
	}
}
