/*
 * Listens for chat and join events for the referral commands in Main. Chat messages holding the
 * marker texts sent by the clickable [Yes]/[No] buttons are cancelled and answered by pushing
 * older chat out of view, with a usage or cancel line where needed. On join it pays the player any
 * reward owed from Pending in rewarded.yml, then either creates their userdata.yml record and runs
 * /referme new for them, or refreshes their stored IP. Both files are loaded from disk on each
 * join and saved before the handler returns.
 */
package org.torneria.referme;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerEvents implements Listener{
	/**
	 * Sends 26 blank lines so earlier chat, including the welcome box, scrolls out of the visible
	 * chat.
	 */
	public void hugespace(Player sender){
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
		sender.sendMessage("                                              ");
	}
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event) {
		Player sender = event.getPlayer();
		// clearchatonqqq2 and clearchatonqqq3 both contain clearchatonqqq, so they must be tested
		// first; the plain marker only clears the chat. Cancelling keeps the marker from being
		// broadcast.
		if(event.getMessage().contains("clearchatonqqq2")){
			hugespace(sender);
			sender.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referral [player] " + ChatColor.GOLD + "-> reward yourself and the player that brought you to the server");
			event.setCancelled(true);
		}else if(event.getMessage().contains("clearchatonqqq3")){
			hugespace(sender);
			sender.sendMessage(ChatColor.GOLD + "Your referral request has been cancelled");
			event.setCancelled(true);
		}else if(event.getMessage().contains("clearchatonqqq")){
			hugespace(sender);
			event.setCancelled(true);
		}
	}
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event){
		File player_data = new File("plugins/ReferME/userdata.yml");
		// config.yml is read straight from disk here rather than through the plugin, so Reward
		// commands come from the saved file.
		File config = new File("plugins/ReferME/config.yml");
		File rewarded_data = new File("plugins/ReferME/rewarded.yml");
		if(!player_data.exists()){
			try {
				player_data.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("COULD NOT CREATE PLAYERDATA D:");
			}
		}
		if(!rewarded_data.exists()){
			try {
				rewarded_data.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("COULD NOT CREATE REWARD LIST D:");
			}
		}
		if(!config.exists()){
			try {
				config.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("COULD NOT CREATE CONFIGURATION D:");
			}
		}
		YamlConfiguration config_yml = YamlConfiguration.loadConfiguration(config);
		YamlConfiguration rewardYML = YamlConfiguration.loadConfiguration(rewarded_data);
		if(rewardYML.getStringList("Pending") == null){
			List<String> penlist = Arrays.asList();
			rewardYML.set("Pending", penlist);
		}
		// Every entry equal to the joining player's UUID is paid and removed, so a UUID added to
		// Pending twice is paid twice. Other entries stay for their own players.
		List<String> list = rewardYML.getStringList("Pending");
		Iterator<String> itr = list.iterator();
		while(itr.hasNext()){
			String user = itr.next();
			List<String> rewards = config_yml.getStringList("Reward commands");
			if(user.equals(event.getPlayer().getUniqueId().toString())){
				for(String cmd : rewards){
					String p1 = event.getPlayer().getName();
					if(cmd.contains("{player}")){
						cmd = cmd.replaceAll("\\{player\\}", p1);
					}
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
				}
				event.getPlayer().sendMessage(ChatColor.GOLD + "Congradulations, you have been rewarded for bringing someone to the server");
				itr.remove();
			}
		}
		// The trimmed list is saved back even when nothing matched.
		rewardYML.set("Pending", list);
		try {
			rewardYML.save(rewarded_data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		YamlConfiguration thedata = YamlConfiguration.loadConfiguration(player_data);
		// A player with no section in userdata.yml is new: defaults are written, with refby and
		// refbyuuid set to No one and tr to 0, and the file is saved before referme new runs,
		// since onCommand reloads userdata.yml.
		if(!thedata.contains(event.getPlayer().getUniqueId().toString())){
			thedata.set(event.getPlayer().getUniqueId().toString() + ".referrals", 0);
			thedata.set(event.getPlayer().getUniqueId().toString() + ".referred", false);
			thedata.set(event.getPlayer().getUniqueId().toString() + ".refby", "No one");
			thedata.set(event.getPlayer().getUniqueId().toString() + ".refbyuuid", "No one");
			thedata.set(event.getPlayer().getUniqueId().toString() + ".theip", event.getPlayer().getAddress().getHostName().toString());
			thedata.set(event.getPlayer().getUniqueId().toString() + ".tr", 0);
			try {
				thedata.save(player_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs as the player, so Main's referme branch accepts it as a player command and
			// shows the delayed welcome box.
			Bukkit.dispatchCommand(event.getPlayer(), "referme new");
		}else{
			// For known players only the IP is refreshed, which /referme confirm reads when this
			// player is credited while offline.
			thedata.set(event.getPlayer().getUniqueId().toString()+".theip", event.getPlayer().getAddress().getHostName());
			try {
				thedata.save(player_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
