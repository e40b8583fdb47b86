// Stand-in for the Bukkit server API: an online player, with the permissions that it holds.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	public Player(String name, String... permissions) {
		super(name, permissions);
	}
}
