package org.torneria.referme;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.torneria.referme.commands.ReferME;
import org.torneria.referme.commands.Referral;
import org.torneria.referme.util.Check;

public class Main extends JavaPlugin{

	PluginManager pm = getServer().getPluginManager();
	public static Main main; 
	
	//----- ENABLE ---------------
	public void onEnable() 
	{
		// Set before the command executors are built, because ReferME reads Main.main and its rewardHours
		// in field initialisers and would otherwise see null.
		main = this;
		
		//------ON ENABLE-----------
		
		Bukkit.getConsoleSender().sendMessage(ChatColor.GOLD + "ReferME has been enabled!");
		
		//------ON ENABLE-----------
		
		//----- register events -----
		//Execute Class : PlayerEvents
		pm.registerEvents(new PlayerEvents(), this);
		
		// Together with saveConfig below, this copies the default keys into config.yml on disk.
		getConfig().options().copyDefaults(true);
		
		//------ COMMANDS ----------
		getCommand("Referral").setExecutor(new Referral());
		getCommand("ReferME").setExecutor(new ReferME());
		
		//-------- SAVE CONFIG
		saveConfig();
		
		//this creates a scheduler to run every hour (72000 ticks)
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			
				@Override
				public void run() {
					// The first run comes 100 ticks (5 s at 20 ticks per second) after enable,
					// then every 72000 ticks. A new Check is made for each run.
					new Check().CheckPlayers();
				}
		}, 100L, 72000L);
	}
	
	//------DISABLE----
	
	public void onDisable() 
	{
		Bukkit.getConsoleSender().sendMessage(ChatColor.GOLD + "ReferME has been disabled!");
	}
	
	//this file holds the pending list of players who brought someone to the server.
	//WHEN THE REWARDED PLAYER (THE PLAYER THAT BROUGHT SOMEONE) GETS ON, THEY RECIEVE THEIR REWARD... (ADDED ON JOIN), even if they were offline when they were credited.
	
	public static File rewarded_data = new File("plugins/ReferME/rewarded.yml");
	public static YamlConfiguration r_yml = YamlConfiguration.loadConfiguration(rewarded_data);
	
	//player data
	//ref by, refferals, referred state, ip.
	public static File player_data = new File("plugins/ReferME/userdata.yml");
	public static YamlConfiguration player_yml = YamlConfiguration.loadConfiguration(player_data);
	
	public static String version = "1.2.2";
	
	/**
	 * Evaluated when the plugin object is constructed. The cast needs an integer under "Reward
	 * hours".
	 */
	public int rewardHours = (int) getConfig().get("Reward hours");

	public static String NoPermission = ChatColor.translateAlternateColorCodes('&', "&6&lYou don't have permission to do that!");
}
