/*
 * Starts Spring Boot, whose scan of this package picks up the Hazelcast configuration and the
 * shutdown hook.
 */
package com.galbelia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication

public class Application  {


	public static void main(String[] args) {
		
		SpringApplication.run(Application.class, args);
		
	}

	

	

	
}
