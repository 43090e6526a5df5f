/*
 * This is the queue store that aivtasksqueue is configured with. Its write callbacks do nothing
 * and its load callbacks return null, so queue items are neither written out nor read back through
 * it.
 */
package com.galbelia.events;

import com.hazelcast.collection.QueueStore;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AivQueueStore implements QueueStore<Map<String, Object>>{

	@Override
	public void store(Long key, Map<String, Object> value) {
		
	}

	@Override
	public void storeAll(Map<Long, Map<String, Object>> map) {
		
	}

	@Override
	public void delete(Long key) {
		
	}

	@Override
	public void deleteAll(Collection<Long> keys) {
		
	}

	@Override
	public Map<String, Object> load(Long key) {
		return null;
	}

	@Override
	public Map<Long, Map<String, Object>> loadAll(Collection<Long> keys) {
		return null;
	}

	@Override
	public Set<Long> loadAllKeys() {
		return null;
	}

	

}
