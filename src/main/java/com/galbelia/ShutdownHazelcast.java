/*
 * When Spring closes the context, the @PreDestroy callback shuts down the injected Hazelcast
 * member.
 */
package com.galbelia;

import com.hazelcast.core.HazelcastInstance;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShutdownHazelcast {
	@Autowired
	private HazelcastInstance hazelcastInstance;

    @PreDestroy
    public void destroy()
    {
    	hazelcastInstance.shutdown();       
    
    } 	
}
