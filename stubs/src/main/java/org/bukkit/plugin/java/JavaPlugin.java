// Stand-in for the Bukkit server API: the base class of a plugin, named by its bundled plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
	private final String name;
	private volatile FileConfiguration config;

	public JavaPlugin() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			name = (String) new Yaml().<Map<?, ?>>load(in).get("name");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	/**
	 * Unlike Bukkit, this stub sets no defaults from the bundled config.yml, so keys missing from
	 * the file read as 0, false or null.
	 */
	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = FileConfiguration.load(new File("plugins/" + name + "/config.yml"));
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
