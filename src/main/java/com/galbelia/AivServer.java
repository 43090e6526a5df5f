package com.galbelia;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Static fields filled by HazelcastConfiguration at startup and read by the listeners.
 */
public class AivServer {
	  public static HazelcastInstance hazelCastInstance = null; 
	  public static int totalTasks = 0;
	  // Held while a listener reads and updates "map" and the queues, so an assignment and a
	  // disconnect never interleave.
	  public static final ReentrantLock lock = new ReentrantLock();
	 
	}
