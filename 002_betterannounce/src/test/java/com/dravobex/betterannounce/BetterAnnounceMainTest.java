/*
 * Checks the plugin's timed announcements against the stub server with two players who hold no
 * permissions. enable prepends a one-second interval and the '&3[A]' prefix to each config it
 * writes, then builds and enables a fresh plugin. Tests poll alice's and the console's received
 * lists with await, and some rewrite config.yml mid-run to check that later messages follow the
 * new file. setUp resets the shared static state, and tearDown disables the plugin so its timer
 * stops.
 */
package com.dravobex.betterannounce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BetterAnnounceMainTest {
	private static final Path CONFIG = Path.of("plugins/BetterAnnounce/config.yml");
	private final Player alice = new Player("alice");
	/**
	 * With two players online, a minimum of 3 blocks announcements and a minimum of 2 allows them.
	 */
	private final Server server = new Server(alice, new Player("bob"));
	private BetterAnnounceMain plugin;

	@Before
	public void setUp() throws Exception {
		Bukkit.setServer(server);
		BetterAnnounceMain.announceIndex = 0;
		Files.createDirectories(CONFIG.getParent());
		Files.deleteIfExists(CONFIG);
	}

	@After
	public void tearDown() {
		plugin.onDisable();
	}

	private void enable(String config) throws Exception {
		if (config != null) {
			Files.writeString(CONFIG, "announce-interval: 1\nannounce-prefix: '&3[A]'\n" + config);
		}
		plugin = new BetterAnnounceMain();
		plugin.onEnable();
	}

	/** Waits up to 8 seconds for count messages, and returns the first count of them. */
	static List<String> await(List<String> received, int count) throws InterruptedException {
		for (int i = 0; i < 160 && received.size() < count; i++) {
			Thread.sleep(50);
		}
		return received.subList(0, count);
	}

	@Test
	public void enableWritesTheDefaultConfig() throws Exception {
		enable(null);
		assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(CONFIG));
	}

	@Test
	public void announcesInOrderAndWraps() throws Exception {
		enable("announcements: ['&aone', two]\n");
		// "two" has no colour code, so only the prefix and a space precede it.
		assertEquals(List.of("\u00a73[A] \u00a7aone", "\u00a73[A] two", "\u00a73[A] \u00a7aone"), await(alice.received, 3));
		assertEquals(alice.received.subList(0, 3), await(server.console.received, 3));
		Files.writeString(CONFIG, "announce-interval: 1\nannouncements: [a]\n");
		// Three messages have been seen and the fourth may predate the re-read, so the fifth is
		// checked; it is "a" because the new file has no prefix.
		assertEquals("a", await(alice.received, 5).get(4));
	}

	@Test
	public void announcesAtRandom() throws Exception {
		enable("random-order: true\nannouncements: [a, b, c]\n");
		assertTrue(List.of("\u00a73[A] a", "\u00a73[A] b", "\u00a73[A] c").containsAll(await(alice.received, 2)));
		Files.writeString(CONFIG, "announce-interval: 1\nrandom-order: true\nannouncements: [a]\n");
		// The third message may still come from the old three-line list, so the fourth must be
		// "a", the only line left.
		assertEquals("a", await(alice.received, 4).get(3));
	}

	@Test
	public void announcesOnlyWithTheMinimumOfPlayersOnline() throws Exception {
		enable("minimum-players-required: 3\nannouncements: [a]\n");
		Thread.sleep(2500);
		assertEquals(List.of(), server.console.received);
		Files.writeString(CONFIG, "announce-interval: 1\nannounce-prefix: P\nminimum-players-required: 2\nannouncements: [a]\n");
		// A prefix without colour codes is kept as written, giving "P a".
		assertEquals(List.of("P a"), await(alice.received, 1));
	}

	@Test
	public void disableStopsTheAnnouncements() throws Exception {
		enable("announcements: [a]\n");
		await(alice.received, 1);
		plugin.onDisable();
		Thread.sleep(1500);
		// The single message sent before onDisable keeps its prefix, and no later one arrives.
		assertEquals(List.of("\u00a73[A] a"), alice.received);
	}
}
