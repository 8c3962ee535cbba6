/*
 * Listens for chat and join events for the referral system. Chat messages carrying the tokens that
 * the welcome prompt's buttons send are swallowed after the chat is pushed out of view. On join,
 * it makes sure the three data files exist and pays out any reward waiting for the joining player
 * in rewarded.yml's Pending list. It then either creates the player's entry in userdata.yml and
 * opens the welcome prompt through /referme new, or refreshes the stored address of a returning
 * player.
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

public class PlayerEvents implements Listener {
	
	/**
	 * Sends 26 lines of spaces so earlier chat scrolls out of the player's view; each prompt reply
	 * below calls it first.
	 */
	public void hugespace(Player sender)
	{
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

	//onplayer chat
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event)
	{
		Player sender = event.getPlayer();
		// The tokens come from the clickable buttons built by /referme new. Both longer tokens
		// contain "clearchatonqqq", so they must be tested first; moving the last branch up would
		// catch every token and skip the usage or cancel message.
		if(event.getMessage().contains("clearchatonqqq2"))
		{
			hugespace(sender);
			sender.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referral [player] " + ChatColor.GOLD + "-> reward yourself and the player that brought you to the server");
			// Cancelling the event keeps the token from being sent on as a chat message to other
			// players.
			event.setCancelled(true);
		}else if(event.getMessage().contains("clearchatonqqq3")){
			hugespace(sender);
			sender.sendMessage(ChatColor.GOLD + "Your referral request has been cancelled");
			event.setCancelled(true);
		}else if(event.getMessage().contains("clearchatonqqq"))
		{
			hugespace(sender);
			event.setCancelled(true);
		}
	}
	
	//------ON JOIN-----------------------------
	@EventHandler
	public void onPlayerJoin (PlayerJoinEvent event)
	{
		
		//initialize config
		//check if there's a file that contains the ips usernames and etc. If doesn't exist, create one.
		File player_data = new File("plugins/ReferME/userdata.yml");
		File config = new File("plugins/ReferME/config.yml");
		File rewarded_data = new File("plugins/ReferME/rewarded.yml");

		//-----CREATE FILES ---------
		if(!player_data.exists())
		{
			try {
				player_data.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("COULD NOT CREATE PLAYERDATA D:");
			}
		}
		
		// The break makes this body run exactly once, so it only creates rewarded.yml when it is
		// absent.
		do
		{
			if(!rewarded_data.exists())
			{
				try {
					rewarded_data.createNewFile();
				} catch (IOException e) {
					Bukkit.getServer().getLogger().severe("COULD NOT CREATE REWARD LIST D:");
				}
			}
			break;
		}while(true);
		
		if(!config.exists())
		{
			try {
				config.createNewFile();
			} catch (IOException e) {
				Bukkit.getServer().getLogger().severe("COULD NOT CREATE CONFIGURATION D:");
			}
		}
		
		//-----END CREATE FILES ------
		
		
		YamlConfiguration config_yml = YamlConfiguration.loadConfiguration(config);
		YamlConfiguration rewardYML = YamlConfiguration.loadConfiguration(rewarded_data);
		
		//if there is no pending player(s), create the section for update.
		do
		{
			if (rewardYML.getStringList("Pending") == null)
			{
				List<String> penlist = Arrays.asList();
				rewardYML.set("Pending", penlist);
			}
			break;
		}
		while(true);
		
		// Example: if Pending holds [A, B, A] and A joins, the rewards run twice, once per entry,
		// and the list ends as [B].
		List<String> list = rewardYML.getStringList("Pending");
		Iterator<String> itr = list.iterator();
		
		while(itr.hasNext())
		{
			String user = itr.next();
			// Reward commands are read from the config.yml just loaded from disk, not from the
			// plugin's cached config.
			List<String> rewards = config_yml.getStringList("Reward commands");
			
			if(user.equals(event.getPlayer().getUniqueId().toString()))
			{
				//the joining player is pending a reward for bringing someone; run the reward commands and take them off the list.
				for(String cmd: rewards)
				{
					String p1 = event.getPlayer().getName();
					if(cmd.contains("{player}"))
					{
						// The braces are escaped because replaceAll takes a regex; for player
						// Steve, "give {player} diamond 1" becomes "give Steve diamond 1".
						cmd = cmd.replaceAll("\\{player\\}", p1);
					}
					// Dispatched as the console, so the reward commands do not depend on the
					// player's own permissions.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
				}
				event.getPlayer().sendMessage(ChatColor.GOLD + "Congradulations, you have been rewarded for bringing someone to the server");
				// Removing through the iterator rather than the list lets entries be dropped
				// during the loop without a ConcurrentModificationException.
				itr.remove();
			}
			
		}

		// Writes the shortened list back so the saved file no longer holds the entries just paid.
		rewardYML.set("Pending", list);
		
		//SAVING
		
		try {
			rewardYML.save(rewarded_data);
		}catch(IOException error)
		{
			error.printStackTrace();
		}
		
		//PLAYER YML INITIALIZATION
		
		YamlConfiguration thedata = YamlConfiguration.loadConfiguration(player_data);
		//check if they're in already. if they're not, set their default entries. If they are, update their current ip.
		if (!(thedata.contains(event.getPlayer().getUniqueId().toString())))
		{
			// First-join defaults: no referrals, not yet referred, no referrer. theip holds the
			// host name that /referme confirm compares to refuse crediting someone from the same
			// address.
			thedata.set(event.getPlayer().getUniqueId().toString() + ".referrals", 0);
			thedata.set(event.getPlayer().getUniqueId().toString() + ".referred", false);
			thedata.set(event.getPlayer().getUniqueId().toString() + ".refby", "No one");
			thedata.set(event.getPlayer().getUniqueId().toString() + ".refbyuuid", "No one");
			thedata.set(event.getPlayer().getUniqueId().toString() + ".theip", event.getPlayer().getAddress().getHostName().toString());
			thedata.set(event.getPlayer().getUniqueId().toString() + ".tr", 0);
			
			//FILE SAVING
			try {
				// Saved before /referme new runs, because that command reloads userdata.yml from
				// disk when it starts.
				thedata.save(player_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dispatched as the player, so it goes through the /referme permission checks and
			// shows the welcome prompt.
			Bukkit.dispatchCommand(event.getPlayer(), "referme new");
		} else {
			//override. exists, player has played before.
			thedata.set(event.getPlayer().getUniqueId().toString() + ".theip", event.getPlayer().getAddress().getHostName());
			
			//FILE SAVING
			try {
				// For a returning player only the address changes; referral counts and referrer
				// fields keep their values.
				thedata.save(player_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
