package com.dravobex.betterannounce;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class BetterAnnounceMain extends JavaPlugin {
	/**
	 * Shared cursor for in-order announcing. It is static, so its value survives a reload within
	 * the same class loader. In group mode each group reads its line at this value modulo its size,
	 * and it advances once per tick.
	 */
	protected static int announceIndex = 0;
	protected static int lastAnnounce = 0;
	ScheduledExecutorService ex;
	
	public File loadFile(String fileName) {
		File BasicDirectory = new File("plugins/BetterAnnounce/");
		if(!BasicDirectory.exists()) {
			BasicDirectory.mkdir();
			getLogger().info("Plugin directory created!");
		}
		File config = new File("plugins/BetterAnnounce/" + fileName);
				
		if(!config.exists()) {
			// Copies the bundled default of the same name from the plugin jar. Only happens when
			// no file exists, so user edits are kept.
			getLogger().info("Config not found, generating new \"" + fileName + "\"");
			try (InputStream defaultFile = this.getClass().getClassLoader().getResourceAsStream(fileName);
					BufferedWriter out = new BufferedWriter(new FileWriter("plugins/BetterAnnounce/" + fileName))) {
		        // Byte-by-byte copy for as long as the stream reports data available.
		        while(defaultFile.available() > 0) {
		        	out.write(defaultFile.read());
		        }
			} catch (Exception e) {
				getLogger().info("Something went wrong!: " + e.getMessage());
			}
		}
		// Re-reads config.yml so getConfig sees a freshly written default.
		reloadConfig();
		return config;
	}
	
	public void onEnable(){
		//Load in the config.yml
		loadFile("config.yml");
		// loadFile already reloads, so the config is read twice on enable.
		reloadConfig();
		this.startTimer();
		this.getLogger().info("Successfully enabled!");
    }
	
	public void onDisable(){
		this.getLogger().info("Successfully disabled!");
		// Interrupts a run in progress and drops future runs. startTimer must run again before
		// announcing resumes.
		this.ex.shutdownNow();
    }
	
	public void onReload(CommandSender sender) {
		sender.sendMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.GREEN + "Reloading, please wait.");
		onDisable();
		// Waits for the old executor thread to finish before onEnable creates a new one, so two
		// timers never announce at once.
		while(!ex.isTerminated()){
		}
		onEnable();
		sender.sendMessage(ChatColor.DARK_AQUA + "[STL] " + ChatColor.GREEN + "Reload complete!");
	}
	
	public void startTimer() {
		this.ex = Executors.newSingleThreadScheduledExecutor();
		// A missing key reads as 0. scheduleAtFixedRate rejects a period of 0 or less with
		// IllegalArgumentException, so announce-interval must be a positive number of seconds.
		long time = this.getConfig().getInt("announce-interval");
		// The first run happens 2 seconds after enable, then every interval. The config is re-read
		// on every run, so edits take effect without a reload.
		this.ex.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				//Reload the config.yml
				reloadConfig();
				//Grab the group-announce value to check to make sure we actually do things
				boolean groupannounce = getConfig().getBoolean("group-announce");
				//Set the minimum players needed to announce
				int minimumPlayers = getConfig().getInt("minimum-players-required");
				//If there's enough players online
				if (Bukkit.getOnlinePlayers().length >= minimumPlayers) {
					//Check to see if the server owner wants the announcements done in order
					if (getConfig().getBoolean("random-order")) {
						//If they don't want it in order
						if(groupannounce) {
							//Announce via groups, and in random order
							randGAnnounce();
						} else {
							//Announce out of order without groups
							randAnnounce();
						}
					} else if (groupannounce){
						//Announce via groups in order
						GAnnounce();
					} else {
						//Announce in order
						Announce();
					}
				}
			}
        }, 2, time, TimeUnit.SECONDS);
	}
	
	public String colorizeText(String string) {
		// Turns '&' codes such as "&a" into chat colour codes. The prefix and the text are
		// coloured separately and joined with one space.
		return ChatColor.translateAlternateColorCodes('&', string);
	}
	
	public void randAnnounce() {
		try {
			Random random = new Random();
			List<String> announcements = this.getConfig().getStringList("announcements");
			String announceprefix = this.getConfig().getString("announce-prefix");
			// This local shadows the static announceIndex, so random mode never moves the in-order
			// cursor. nextInt throws on an empty list; the catch below then logs instead of
			// broadcasting.
			int announceIndex = random.nextInt(announcements.size());
			String announcement = announcements.get(announceIndex);
			//Pick another random value if the random value picked is exactly the same as the last one.
			if (announceIndex == lastAnnounce) {
				announceIndex = random.nextInt(announcements.size());
				announcement = announcements.get(announceIndex);
				//Verify that again, we don't want two announcements in a row!
				if (announceIndex == lastAnnounce) {
					announceIndex = random.nextInt(announcements.size());
					announcement = announcements.get(announceIndex);
				}
			}
			if (announceIndex >= announcements.size()) {
			    announceIndex = 0;
			}
			//Doing this formatting if there's an announcement prefix
			//note that announceprefix will be null unless 'announce-prefix' exists
			//in the config.yml
			if (announceprefix != null) {
				announceprefix.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				Bukkit.getServer().broadcastMessage(this.colorizeText(announceprefix) + " " + this.colorizeText(announcement));
			} else {
				announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				Bukkit.getServer().broadcastMessage(this.colorizeText(announcement));
			}
			// The next random pick compares against this value, and group mode writes the same
			// field. So the "no repeat" check is against whichever list announced last, not per
			// list.
			lastAnnounce = announceIndex;
		} catch (Exception e) {
			this.getLogger().severe("Oh no! Something went wrong! Please make a ticket at http://plugin-page.example/");
		}
	}
	
	public void Announce() {
		try {
			List<String> announcements = this.getConfig().getStringList("announcements");
			String announceprefix = this.getConfig().getString("announce-prefix");
			// Wrap before reading, so a list that shrank on reload restarts at 0. An empty list
			// still throws on get(0) and is caught below.
			if (announceIndex >= announcements.size()) {
			    announceIndex = 0;
			}
			String announcement = announcements.get(announceIndex);
			//Doing this formatting if there's an announcement prefix
			//note that announceprefix will be null unless 'announce-prefix' exists
			//in the config.yml
			if (announceprefix != null) {
				announceprefix.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				Bukkit.getServer().broadcastMessage(this.colorizeText(announceprefix) + " " + this.colorizeText(announcement));
			} else {
				announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
				Bukkit.getServer().broadcastMessage(this.colorizeText(announcement));
			}
			announceIndex++;
		} catch (Exception e) {
			this.getLogger().severe("Oh no! Something went wrong! Please make a ticket at http://plugin-page.example/");
		}
	}
	
	public void randGAnnounce() {
		// Deep keys include nested paths. Any key containing "announcements." counts as a group,
		// e.g. "announcements.vip".
		for(String s : this.getConfig().getKeys(true)) {
			if(s.contains("announcements.")) {
				try {
					Random random = new Random();
					List<String> announcements = this.getConfig().getStringList(s);
					// "announcements.vip" becomes "betterannounce.receive.vip". Only senders
					// holding that permission receive the broadcast.
					String permission = s.replace("announcements.", "betterannounce.receive.");
					String announceprefix = this.getConfig().getString("announce-prefix");
					int announceIndex = random.nextInt(announcements.size());
					String announcement = announcements.get(announceIndex);
					//Pick another random value if the random value picked is exactly the same as the last one.
					if (announceIndex == lastAnnounce) {
						announceIndex = random.nextInt(announcements.size());
						announcement = announcements.get(announceIndex);
						//Verify that again, we don't want two announcements in a row!
						if (announceIndex == lastAnnounce) {
							announceIndex = random.nextInt(announcements.size());
							announcement = announcements.get(announceIndex);
						}
					}
					if (announceIndex >= announcements.size()) {
					    announceIndex = 0;
					}
					//Doing this formatting if there's an announcement prefix
					//note that announceprefix will be null unless 'announce-prefix' exists
					//in the config.yml
					if (announceprefix != null) {
						announceprefix.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						Bukkit.getServer().broadcast(this.colorizeText(announceprefix) + " " + this.colorizeText(announcement), permission);
					} else {
						announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						Bukkit.getServer().broadcast(this.colorizeText(announcement), permission);
					}
					lastAnnounce = announceIndex;
				} catch (Exception e) {
					this.getLogger().severe("Oh no! Something went wrong! Please make a ticket at http://plugin-page.example/");
				}
			}
		}
	}
	
	public void GAnnounce() {
		for(String s : this.getConfig().getKeys(true)) {
			if(s.contains("announcements.")) {
				try {
					List<String> announcements = this.getConfig().getStringList(s);
					String permission = s.replace("announcements.", "betterannounce.receive.");
					String announceprefix = this.getConfig().getString("announce-prefix");
					String announcement = announcements.get(announceIndex % announcements.size());
					//Doing this formatting if there's an announcement prefix
					//note that announceprefix will be null unless 'announce-prefix' exists
					//in the config.yml
					if (announceprefix != null) {
						announceprefix.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						Bukkit.getServer().broadcast(this.colorizeText(announceprefix) + " " + this.colorizeText(announcement), permission);
					} else {
						announcement.replaceAll("(&([k-or]))", "\u00c2\u00a7$2");
						Bukkit.getServer().broadcast(this.colorizeText(announcement), permission);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		announceIndex++;
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (commandLabel.equalsIgnoreCase("betterannounce") || commandLabel.equalsIgnoreCase("ba")) {
			// Only "reload" as the first argument triggers a reload. Any other or no argument
			// shows the info lines and returns true.
			if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
				if (sender.hasPermission("betterannounce.reload")) {
					onReload(sender);
					return true;
				}
				sender.sendMessage(ChatColor.RED + "I'm sorry, you don't have permission!");
				// Returning false makes the server show the command's usage text as well.
				return false;
			}
			sender.sendMessage(ChatColor.GREEN + "BetterAnnounce v0.0.7 by exampledev");
			sender.sendMessage(ChatColor.GREEN + "http://plugin-page.example/");
			return true;
		}
		return false;
	}
}
