/*
 * Integration test that boots the Spring application once with an embedded Hazelcast member on
 * port 5801, then connects real Hazelcast clients that offer task maps to "aivtasksqueue" and
 * checks where each task ends up: in map "map" (one entry per client UUID, holding "taskcount" and
 * "taskList"), still queued, or in "aivtemptasksqueue". The context and member are static and
 * shared by every test. Clients are per test and shut down after each one. The test that closes
 * the context is ordered last because the others need the member running.
 */
package com.galbelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program once, on port 5801, and plays its clients with HazelcastClient.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {
	static final Path LOG = Path.of("target/test-logs/aivserver.log");
	static ConfigurableApplicationContext context;
	static HazelcastInstance member;
	/**
	 * Every client made by client() lands here so disconnectClients can shut it down after the
	 * test.
	 */
	final List<HazelcastInstance> clients = new ArrayList<>();

	@BeforeAll
	static void start() {
		// Going by the assertions below, totalTasks=2 caps the tasks held per client and
		// queuesize=3 caps how many tasks can wait in "aivtasksqueue".
		context = SpringApplication.run(Application.class, "--port=5801", "--totalTasks=2", "--queuesize=3",
				"--logPath=" + LOG);
		member = context.getBean(HazelcastInstance.class);
	}

	@AfterEach
	void disconnectClients() {
		// Once closingTheContextStopsTheMember has run, the member is gone and cleanup must be
		// skipped.
		if (!context.isActive())
			return;
		queue().clear();
		clients.forEach(HazelcastInstance::shutdown);
		// Waiting for the map to empty lets the member finish handling the disconnects; the queues
		// are then cleared again so the next test starts empty.
		await(() -> member.getClientService().getConnectedClients().isEmpty() && map().isEmpty());
		queue().clear();
		member.getQueue("aivtemptasksqueue").clear();
	}

	@Test
	void startsTheConfiguredMember() {
		assertEquals("aivcluster", member.getConfig().getClusterName());
		assertEquals(5801, member.getCluster().getLocalMember().getAddress().getPort());
	}

	@Test
	void assignsTasksToTheClientWithFewestBelowTheLimit() {
		HazelcastInstance a = client(), b = client();
		// Each client starts at zero, so the two offers end up as one task per client.
		offer(a, 1, 1);
		await(() -> held() == 1);
		offer(a, 2, 1);
		await(() -> held() == 2);
		assertEquals(1, count(a));
		assertEquals(1, count(b));

		offer(b, 1, 1); // already held: stays queued
		offer(b, 3, 1);
		offer(b, 4, 1);
		await(() -> held() == 4);
		offer(b, 5, 1); // every client at totalTasks: stays queued
		HazelcastInstance c = client();
		offer(c, 6, 1);
		await(() -> count(c) == 1);

		// HashMap equality means the queued entries must still hold only their two keys, in offer
		// order.
		assertEquals(List.of(task(1, 1), task(5, 1)), new ArrayList<>(queue()));
		assertEquals(2, count(a));
		assertEquals(2, count(b));
		map().values().forEach(e -> tasks(e).forEach(t -> assertEquals("Scheduled", t.get("status"))));
	}

	@Test
	void refusesOffersPastQueueSize() {
		HazelcastInstance a = client();
		offer(a, 1, 1);
		offer(a, 2, 1);
		// One client at its cap of 2 leaves three queue slots for tasks 3 to 5, so the sixth offer
		// returns false.
		await(() -> held() == 2);
		offer(a, 3, 1);
		offer(a, 4, 1);
		offer(a, 5, 1);
		assertFalse(a.getQueue("aivtasksqueue").offer(task(6, 1)));
	}

	@Test
	void requeuesTheTasksOfADisconnectedClient() {
		HazelcastInstance a = client(), b = client();
		offer(a, 1, 1);
		offer(a, 2, 1);
		await(() -> held() == 2);
		a.shutdown();
		// a's entry is removed and both of its tasks move to b, the only client left.
		await(() -> map().size() == 1 && count(b) == 2);

		b.shutdown();
		IQueue<Map<String, Object>> temp = member.getQueue("aivtemptasksqueue");
		// With no client left, both tasks go to the temp queue marked "NOT ASSIGNED" instead of
		// back to the main queue.
		await(() -> map().isEmpty() && temp.size() == 2);
		assertTrue(queue().isEmpty());
		Map<String, Object> first = task(1, 1), second = task(2, 1);
		first.put("status", "NOT ASSIGNED");
		second.put("status", "NOT ASSIGNED");
		assertTrue(temp.containsAll(List.of(first, second)));
	}

	@Test
	void writesTheListenerLinesToTheLogFile() {
		offer(client(), 9, 9);
		// read returns "" until the log file exists, so the wait keeps polling instead of failing.
		await(() -> read(LOG).contains("Given for Executing Executing: 9-9"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void closingTheContextStopsTheMember() {
		context.close();
		assertFalse(member.getLifecycleService().isRunning());
	}

	HazelcastInstance client() {
		ClientConfig config = new ClientConfig();
		config.setClusterName("aivcluster");
		config.getNetworkConfig().addAddress("127.0.0.1:5801");
		HazelcastInstance client = HazelcastClient.newHazelcastClient(config);
		clients.add(client);
		return client;
	}

	static Map<String, Object> task(int timeschedulerid, int recurid) {
		Map<String, Object> task = new HashMap<>();
		task.put("timeschedulerid", timeschedulerid);
		task.put("recurid", recurid);
		return task;
	}

	static void offer(HazelcastInstance client, int timeschedulerid, int recurid) {
		assertTrue(client.getQueue("aivtasksqueue").offer(task(timeschedulerid, recurid)));
	}

	static IQueue<Map<String, Object>> queue() {
		return member.getQueue("aivtasksqueue");
	}

	static IMap<String, Map<String, Object>> map() {
		return member.getMap("map");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> tasks(Map<String, Object> entry) {
		return (List<Map<String, Object>>) entry.get("taskList");
	}

	static int count(HazelcastInstance client) {
		// Map keys are client UUID strings; a client with no entry counts as 0.
		Map<String, Object> entry = map().get(client.getLocalEndpoint().getUuid().toString());
		return entry == null ? 0 : (int) entry.get("taskcount");
	}

	static int held() {
		// Sums taskcount over all entries; the cast assumes Integer values.
		return map().values().stream().mapToInt(e -> (int) e.get("taskcount")).sum();
	}

	static String read(Path path) {
		try {
			return Files.readString(path);
		} catch (Exception e) {
			return "";
		}
	}

	static void await(BooleanSupplier condition) {
		// Polls every 50 ms and fails with "timed out" after 10 seconds.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
