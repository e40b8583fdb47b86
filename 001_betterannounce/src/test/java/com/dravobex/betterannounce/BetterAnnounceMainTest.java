/*
 * Tests the announcement plugin against the stub server. Each test writes a config.yml under
 * plugins/BetterAnnounce, builds and enables a fresh plugin, then polls the players' and console's
 * received lists while the plugin's timer broadcasts. setUp installs a new Server in the static
 * Bukkit holder and resets the static announceIndex, and tearDown disables the plugin so its timer
 * stops. Several tests rewrite the file while the plugin runs and expect later announcements to
 * follow it. Others call onCommand directly to check the info, help and reload replies.
 */
package com.dravobex.betterannounce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BetterAnnounceMainTest {
	/**
	 * Relative to the working directory; it is the file the stub JavaPlugin reads for a plugin
	 * named BetterAnnounce.
	 */
	private static final Path CONFIG = Path.of("plugins/BetterAnnounce/config.yml");
	private static final String[] RELOAD = { "reload" };
	/**
	 * Each player holds a single receive permission, so the group tests can check that a group's
	 * lines reach only the holder of that group's permission.
	 */
	private final Player vip = new Player("vip", "betterannounce.receive.vip");
	private final Player staff = new Player("staff", "betterannounce.receive.staff");
	private final Server server = new Server(vip, staff);
	private BetterAnnounceMain plugin;

	@Before
	public void setUp() throws Exception {
		Bukkit.setServer(server);
		// announceIndex is static, so it would carry over between tests; resetting it makes every
		// test start at the first announcement.
		BetterAnnounceMain.announceIndex = 0;
		Files.createDirectories(CONFIG.getParent());
		// With no file left, enable(null) checks that the plugin writes its default config.
		Files.deleteIfExists(CONFIG);
	}

	@After
	public void tearDown() {
		// Every test calls enable first, so plugin is set here; disabling it keeps its timer from
		// sending into the next test's players.
		plugin.onDisable();
	}

	private void enable(String config) throws Exception {
		if (config != null) {
			Files.writeString(CONFIG, config);
		}
		plugin = new BetterAnnounceMain();
		plugin.onEnable();
	}

	/** Waits up to 8 seconds for count messages, and returns the first count of them. */
	static List<String> await(List<String> received, int count) throws InterruptedException {
		// Polls 160 times at 50 ms, which is 8 seconds; if fewer than count arrive, the subList
		// call below throws IndexOutOfBoundsException.
		for (int i = 0; i < 160 && received.size() < count; i++) {
			Thread.sleep(50);
		}
		return received.subList(0, count);
	}

	@Test
	public void enableWritesTheDefaultConfigAndKeepsAnEditedOne() throws Exception {
		enable(null);
		// The written default must equal, byte for byte, the config.yml resource on the test
		// classpath.
		assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(CONFIG));
		plugin.onDisable();
		enable("announce-interval: 5\n");
		// The second plugin finds an existing file and leaves it as written, so the default is
		// written only when no file exists.
		assertEquals("announce-interval: 5\n", Files.readString(CONFIG));
	}

	@Test
	public void announcesInOrderAndWraps() throws Exception {
		enable("announce-interval: 1\nannounce-prefix: '&3[A]'\nannouncements: ['&aone', '&ltwo']\n");
		assertEquals(List.of("\u00a73[A] \u00a7aone", "\u00a73[A] \u00a7ltwo", "\u00a73[A] \u00a7aone"), await(vip.received, 3));
		// The console receives the same three messages, so each announcement goes to the console
		// as well as to the players.
		assertEquals(vip.received.subList(0, 3), await(server.console.received, 3));
		Files.writeString(CONFIG, "announce-interval: 1\nannouncements: [alone]\n");
		int sent = vip.received.size();
		// The file is rewritten without a reload. The message at index sent may still come from
		// the old list, so the check uses the one after it. That message is "alone" with no prefix
		// or space, because the new file has no prefix key.
		assertEquals("alone", await(vip.received, sent + 2).get(sent + 1));
	}

	@Test
	public void announcesAtRandom() throws Exception {
		enable("announce-interval: 1\nrandom-order: true\nannouncements: [a, b, c]\n");
		// Only membership is checked, since the order is random.
		assertTrue(List.of("a", "b", "c").containsAll(await(vip.received, 2)));
	}

	@Test
	public void groupsInOrderEachSendTheirOwnLinesToTheirOwnHolders() throws Exception {
		enable("announce-interval: 1\ngroup-announce: true\nannouncements:\n  vip: [v1, v2]\n  staff: [s1, s2, s3]\n");
		// vip wraps after its two lines while staff goes on to s3, so each group's list wraps at
		// its own size.
		assertEquals(List.of("v1", "v2", "v1"), await(vip.received, 3));
		assertEquals(List.of("s1", "s2", "s3"), await(staff.received, 3));
	}

	@Test
	public void groupsAtRandomEachSendFromTheirOwnList() throws Exception {
		enable("announce-interval: 1\nrandom-order: true\ngroup-announce: true\nannouncements:\n  vip: [v1, v2]\n  staff: [s1, s2]\n");
		assertTrue(List.of("v1", "v2").containsAll(await(vip.received, 2)));
		assertTrue(List.of("s1", "s2").containsAll(await(staff.received, 2)));
	}

	@Test
	public void announcesOnlyWithTheMinimumOfPlayersOnline() throws Exception {
		enable("announce-interval: 1\nminimum-players-required: 3\nannouncements: [a]\n");
		// Two and a half seconds span about two one-second intervals. An empty console list means
		// nothing was broadcast while only two of the three required players were online.
		Thread.sleep(2500);
		assertEquals(List.of(), server.console.received);
		Files.writeString(CONFIG, "announce-interval: 1\nminimum-players-required: 2\nannouncements: [a]\n");
		// With the minimum equal to the two online players, announcing starts, so the count is
		// compared as "at least".
		assertEquals(List.of("a"), await(vip.received, 1));
	}

	@Test
	public void commandShowsTheInfoLines() throws Exception {
		enable(null);
		CommandSender sender = new CommandSender("op");
		assertTrue(plugin.onCommand(sender, new Command("betterannounce"), "betterannounce", new String[0]));
		assertTrue(plugin.onCommand(sender, new Command("betterannounce"), "ba", new String[] { "help" }));
		List<String> info = List.of("\u00a7aBetterAnnounce v0.0.7 by exampledev", "\u00a7ahttp://plugin-page.example/");
		// The bare command and the "ba" label with "help" each print the same two green lines, and
		// the sender needs no permission for them.
		assertEquals(List.of(info.get(0), info.get(1), info.get(0), info.get(1)), sender.received);
	}

	@Test
	public void reloadNeedsThePermissionAndRestartsTheTimer() throws Exception {
		enable("announce-interval: 1\nannouncements: [old]\n");
		CommandSender refused = new CommandSender("bob");
		assertFalse(plugin.onCommand(refused, new Command("betterannounce"), "ba", RELOAD));
		// Without betterannounce.reload, onCommand returns false and the sender gets only the red
		// refusal.
		assertEquals(List.of("\u00a7cI'm sorry, you don't have permission!"), refused.received);
		Files.writeString(CONFIG, "announce-interval: 1\nannouncements: [new]\n");
		CommandSender sender = new CommandSender("op", "betterannounce.reload");
		assertTrue(plugin.onCommand(sender, new Command("betterannounce"), "ba", RELOAD));
		assertEquals(List.of("\u00a73[STL] \u00a7aReloading, please wait.", "\u00a73[STL] \u00a7aReload complete!"), sender.received);
		// The reload runs before the first one-second tick, so vip's first message being "new"
		// shows that the reload took the new list.
		assertEquals(List.of("new"), await(vip.received, 1));
	}

	@Test
	public void disableStopsTheAnnouncements() throws Exception {
		enable("announce-interval: 1\nannouncements: [a]\n");
		await(vip.received, 1);
		plugin.onDisable();
		// This waits longer than one interval, so any tick still pending after onDisable would add
		// a second message.
		Thread.sleep(1500);
		assertEquals(List.of("a"), vip.received);
	}

	@Test
	public void emptyListLogsTheErrorAndSendsNothing() throws Exception {
		Logger logger = Logger.getLogger("BetterAnnounce");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The handler attaches to the logger named BetterAnnounce, which the stub getLogger
		// returns for this plugin.
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		logger.addHandler(handler);
		enable("announce-interval: 1\nannouncements: []\n");
		Thread.sleep(2500);
		logger.removeHandler(handler);
		// StreamHandler buffers its output, so it must be flushed before log is read.
		handler.flush();
		assertTrue(log.toString().contains("SEVERE: Oh no! Something went wrong!"));
		assertEquals(List.of(), server.console.received);
	}
}
