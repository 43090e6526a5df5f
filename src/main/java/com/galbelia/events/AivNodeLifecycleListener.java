/*
 * Reacts to a client leaving by returning that client's tasks to the work queues. The client's
 * entry in the "map" IMap, keyed by its UUID, is removed. Its tasks are marked NOT ASSIGNED and
 * added back to aivtasksqueue unless a task with the same timeschedulerid and recurid is already
 * queued. When no client entries remain, the queue's contents move into aivtemptasksqueue and
 * aivtasksqueue is cleared. All of this runs under AivServer.lock.
 */
package com.galbelia.events;

import com.galbelia.AivServer;
import com.galbelia.LogFile;
import com.hazelcast.client.Client;
import com.hazelcast.client.ClientListener;
import com.hazelcast.collection.IQueue;
import com.hazelcast.map.IMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class AivNodeLifecycleListener implements ClientListener{

	/**
	 * No entry is made on connect; QueueListener adds one for each connected client that lacks it
	 * when a task arrives.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void clientConnected(Client client) {

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void clientDisconnected(Client client) {
		
		try {
			
			// nextInt(1901)+100 waits between 100 and 2000 ms before the lock is taken.
			Thread.sleep((new Random().nextInt(1901)+100));//jitter
			AivServer.lock.lock();
		
			IMap<String,Object> maps = AivServer.hazelCastInstance.getMap("map");
			
			Map<String, Object> m = ((Map<String, Object>) maps.get(client.getUuid().toString()));
		
			if (m != null && ((List<Map<String, Object>>) m.get("taskList")).size() > 0) {

				List<Map<String, Object>> l = (List<Map<String, Object>>) m.get("taskList");

				l.stream().forEach(m1->m1.put("status","NOT ASSIGNED"));
				
				maps.remove(client.getUuid().toString());
				
				// Other entries remain, so each re-added task raises itemAdded in QueueListener,
				// which assigns it again.
				if(maps.keySet().size()>0) {
					
				IQueue<Map<String,Object>> queue = AivServer.hazelCastInstance.getQueue("aivtasksqueue");
						
						// A task is skipped if a queued task has both its timeschedulerid and
						// its recurid.
						l.stream()
						.filter(f->queue.stream().allMatch(d -> !(Objects.equals(d.get("timeschedulerid"), f.get("timeschedulerid")) && Objects.equals(d.get("recurid"), f.get("recurid")))))
						.forEach(k -> queue.add(k));
						
				    queue.stream().forEach(System.out::print);
				
				}
				else if(maps.keySet().size() == 0) {
					
					IQueue<Map<String,Object>> queue = AivServer.hazelCastInstance.<Map<String,Object>>getQueue("aivtasksqueue");
					l
					.stream()
					.filter(f->queue.stream().allMatch(d -> !(Objects.equals(d.get("timeschedulerid"), f.get("timeschedulerid")) && Objects.equals(d.get("recurid"), f.get("recurid")))))
					.forEach(k -> queue.add(k));
					
					
					// With no client entries left, each queued task not already parked is copied
					// to aivtemptasksqueue before aivtasksqueue is cleared.
					IQueue<Map<String,Object>> temporaryqueue = AivServer.hazelCastInstance.getQueue("aivtemptasksqueue");
							
					queue.stream().filter(f->temporaryqueue.stream().allMatch(d -> !(Objects.equals(d.get("timeschedulerid"), f.get("timeschedulerid")) && Objects.equals(d.get("recurid"), f.get("recurid"))))).forEach(k -> temporaryqueue.add(k));
					
					queue.clear();
					
					 queue.stream().forEach(System.out::print);
					 temporaryqueue.stream().forEach(System.out::print);
					
				}
			} else if (m != null && ((List<Map<String, Object>>) m.get("taskList")).size() == 0) {

				maps.remove(client.getUuid().toString());
			
			}

			Collection<Client> connectedClients = AivServer.hazelCastInstance.getClientService().getConnectedClients();
		
			for(Client connectedClient : connectedClients) {
				
				LogFile.logEntry(("Disconnected After:"+connectedClient.getUuid().toString()), null, "INFO");
			}
			

		} catch (Exception ex) {
			LogFile.logEntry(null, ex, "ERROR");
		} finally {
			// The check is needed because an interruption during the sleep reaches here before the
			// lock is taken.
			if (AivServer.lock.isHeldByCurrentThread())
				AivServer.lock.unlock();
		}
	}
	}
