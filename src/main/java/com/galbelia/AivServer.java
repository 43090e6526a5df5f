package com.galbelia;

import com.hazelcast.core.HazelcastInstance;

/**
 * Static fields filled by HazelcastConfiguration at startup and read by the listeners.
 */
public class AivServer {
	  public static HazelcastInstance hazelCastInstance = null; 
	  public static int totalTasks = 0;
	 
	}
