/*
 * Broadcasts configured chat announcements on a repeating timer while the plugin is enabled. On
 * enable, the default config.yml is copied out of the plugin jar if it is absent, the config is
 * reloaded and a single-thread scheduler is started. Each tick rereads the config, compares the
 * online player count with the minimum, and picks an announcement at random or in sequence, adding
 * the prefix and translating & colour codes. The static indices carry the last pick between ticks,
 * and disabling stops the scheduler.
 */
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
import org.bukkit.plugin.java.JavaPlugin;

public class BetterAnnounceMain extends JavaPlugin {
    /**
     * Next position in sequential mode, reset to 0 once it reaches the list size; with 3
     * announcements it runs 0, 1, 2, then 0 again.
     */
    protected static int announceIndex = 0;
    /**
     * Index of the last random broadcast; it starts at 0, so the first random pick of index 0 is
     * also rerolled.
     */
    protected static int lastAnnounce = 0;
    /**
     * Announcement ticks run on this scheduler's own thread, not on the server main thread.
     */
    ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();

    // Copies the bundled default file into the plugin directory if it doesn't exist yet
    private File loadFile(String fileName) {
		File BasicDirectory = new File("plugins/BetterAnnounce/");
		if(!BasicDirectory.exists()) {
			BasicDirectory.mkdir();
			this.getLogger().info("Plugin directory created!");
		}

		File config = new File("plugins/BetterAnnounce/" + fileName);
		
		if(!config.exists()) {
			this.getLogger().info("Config not found, generating new \"" + fileName + "\"");
			try (InputStream defaultFile = this.getClass().getClassLoader().getResourceAsStream(fileName);
					BufferedWriter out = new BufferedWriter(new FileWriter("plugins/BetterAnnounce/" + fileName))) {
				// Copies the resource one byte at a time while the stream reports bytes available,
				// writing each value as a single char.
				while(defaultFile.available() > 0) {
					out.write(defaultFile.read());
				}
				return config;
			} catch(Exception e) {
				this.getLogger().info("Something went wrong!: " + e.getMessage());
			}
		}
		return config;
	}

    @Override
    public void onEnable() {
        loadFile("config.yml");
    	reloadConfig();
        startTimer();
        getLogger().info("Successfully enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Successfully disabled!");
       ex.shutdownNow();
    }

    public void startTimer(){
    	// Read only once here, so a changed interval applies after a restart; a missing key gives
    	// 0, and scheduleAtFixedRate throws for a period of zero or less.
    	long time = getConfig().getInt("announce-interval");
    	Runnable runnable = new Runnable() {
    		public void run() {
    		  // Rereading on every tick lets edits to the list, prefix and thresholds apply
    		  // without a restart.
    		  reloadConfig();
    		  int minimumPlayers = getConfig().getInt("minimum-players-required");
    		  if(Bukkit.getOnlinePlayers().length >= minimumPlayers)
    		  {
    			  if(getConfig().getBoolean("random-order")){
    				  try {
    					  Random random = new Random();
    					  List<String> announcements = getConfig().getStringList("announcements");
    					  String announceprefix = getConfig().getString("announce-prefix");
    					  // nextInt throws on an empty list; the catch below logs it and the tick
    					  // is skipped.
    					  int index = random.nextInt(announcements.size());
    					  String announcement = announcements.get(index);
    					  // Reroll up to twice to avoid repeating the previous announcement
    					  if(index == lastAnnounce){
    						  index = random.nextInt(announcements.size());
    						  announcement = announcements.get(index);
    						  if(index == lastAnnounce){
    							  index = random.nextInt(announcements.size());
    							  announcement = announcements.get(index);
    						  }
    					  }
    					  // After nextInt, index is always below size, so this reset never fires
    					  // here.
    					  if(index >= announcements.size()) index = 0;
    					  Bukkit.getServer().broadcastMessage((announceprefix != null ? colorizeText(announceprefix) + " " : "") + colorizeText(announcement));
    					  lastAnnounce = index;
    				  } catch(Exception e){
						  getLogger().severe("Oh no! Something went wrong! Please make a ticket at http://plugin-support.example/tickets/");
					  }
    			  } else {
    				  try {
    					    List<String> announcements = getConfig().getStringList("announcements");
							String announceprefix = getConfig().getString("announce-prefix");
    						// Also covers a list that shrank on reload below the stored position.
    						if(announceIndex >= announcements.size()) announceIndex = 0;
							String announcement = announcements.get(announceIndex);
							Bukkit.getServer().broadcastMessage((announceprefix != null ? colorizeText(announceprefix) + " " : "") + colorizeText(announcement));
							announceIndex++;
					  } catch(Exception e){
						  getLogger().severe("Oh no! Something went wrong! Please make a ticket at http://plugin-support.example/tickets/");
					  }
    			  }
    		  }
    		}
    	};
    	// The first broadcast comes 2 seconds after enabling, then one every interval seconds.
    	ex.scheduleAtFixedRate(runnable, 2, time, TimeUnit.SECONDS);
    }

    public String colorizeText(String string) {
		return ChatColor.translateAlternateColorCodes('&', string);
    }
}
