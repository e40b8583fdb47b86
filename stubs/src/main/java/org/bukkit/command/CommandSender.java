// Stand-in for the Bukkit server API: whoever runs a command or receives a message.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bukkit's CommandSender is an interface; this one is a class.
 */
public class CommandSender {
	private final String name;
	private final List<String> permissions;
	/** Every message this sender was sent, in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	/** A null name is the console, which holds every permission. */
	public CommandSender(String name, String... permissions) {
		this.name = name;
		this.permissions = Arrays.asList(permissions);
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		received.add(message);
		System.out.println(name == null ? message : "[" + name + "] " + message);
	}

	public boolean hasPermission(String permission) {
		return name == null || permissions.contains(permission);
	}
}
