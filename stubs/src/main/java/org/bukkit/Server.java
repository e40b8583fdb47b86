// Stand-in for the Bukkit server: it delivers broadcasts to the players that it was given and, run
// as a program, loads the plugin jars in plugins/, enables them and hands typed commands to them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	/** A command that a plugin declares in its plugin.yml. */
	private record Declared(JavaPlugin plugin, Command command, String usage) {
	}

	private final Player[] players;
	/** The console, which holds every permission; it prints what it is sent on stdout. */
	public final CommandSender console = new CommandSender(null);

	public Server(Player... players) {
		this.players = players;
	}

	public Player[] getOnlinePlayers() {
		return players;
	}

	public void broadcastMessage(String message) {
		broadcast(message, null);
	}

	/** Sends message to the console and to the players holding permission; a null permission reaches all. */
	public void broadcast(String message, String permission) {
		for (Player player : players) {
			if (permission == null || player.hasPermission(permission)) {
				player.sendMessage(message);
			}
		}
		console.sendMessage(message);
	}

	/** Usage: java -jar server.jar [name[:permission,...]]... in a folder whose plugins/ holds the plugin jars. */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
		Player[] players = new Player[args.length];
		for (int i = 0; i < args.length; i++) {
			String[] player = args[i].split(":", 2);
			players[i] = new Player(player[0], player.length > 1 ? player[1].split(",") : new String[0]);
		}
		Server server = new Server(players);
		Bukkit.setServer(server);
		List<JavaPlugin> plugins = new ArrayList<>();
		Map<String, Declared> commands = new HashMap<>();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			try {
				ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
				Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
				JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
				plugins.add(plugin);
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).entrySet()) {
					Map<String, Object> options = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : Map.of();
					Declared declared = new Declared(plugin, new Command(entry.getKey().toString()), (String) options.get("usage"));
					commands.put(declared.command.getName().toLowerCase(), declared);
					for (Object alias : (List<?>) options.getOrDefault("aliases", List.of())) {
						commands.put(alias.toString().toLowerCase(), declared);
					}
				}
				plugin.onEnable();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop");) {
			CommandSender sender = server.console;
			for (Player player : players) {
				if (line.startsWith(player.getName() + ":")) {
					sender = player;
					line = line.substring(player.getName().length() + 1);
				}
			}
			String[] words = line.trim().split("\\s+");
			String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
			Declared command = commands.get(label.toLowerCase());
			if (command == null) {
				if (!label.isEmpty()) {
					sender.sendMessage("Unknown command");
				}
			} else if (!command.plugin.onCommand(sender, command.command, label, Arrays.copyOfRange(words, 1, words.length)) && command.usage != null) {
				sender.sendMessage(command.usage.replace("<command>", label));
			}
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
		System.exit(0);
	}
}
