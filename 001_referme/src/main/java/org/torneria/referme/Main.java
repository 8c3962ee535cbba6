/*
 * Runs a referral scheme: a new player credits whoever brought them, both get the configured
 * reward commands, and the pair then get hourly rewards while the new player is online, for Reward
 * hours hours. State lives in two YAML files: userdata.yml holds per-UUID records, and
 * rewarded.yml holds the Users list read by the hourly task, the Pending list of referrers paid at
 * their next join, and names awaiting /referme confirm. /referral credits an online player at
 * once, while an offline name is stored and finished by /referme confirm. onCommand reloads both
 * files before acting, so it sees what the join listener and the hourly task saved.
 */
package org.torneria.referme;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ClickEvent.Action;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	PluginManager pm = this.getServer().getPluginManager();
	String gp;
    @Override
    public void onEnable(){
          getLogger().info("ReferME has been enabled!");
          this.pm.registerEvents(new PlayerEvents(), this);
          // copyDefaults with saveConfig writes config.yml with any keys it lacks filled from the
          // defaults packaged with the plugin, so keys such as Reward hours and Hourly commands
          // can be read later.
          this.getConfig().options().copyDefaults(true);
          this.saveConfig();
          // Hands out the hourly rewards to online referred players
          this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// Both files are loaded fresh on each run, so changes saved by commands and
					// the join listener since the last run are picked up.
					File file = new File("plugins/ReferME/rewarded.yml");
					File userdata = new File("plugins/ReferME/userdata.yml");
					if(!file.exists()){
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(!userdata.exists()){
						try {
							userdata.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					YamlConfiguration file_yml = YamlConfiguration.loadConfiguration(file);
					YamlConfiguration userdata_yml = YamlConfiguration.loadConfiguration(userdata);
					if(file_yml.getStringList("Users") == null){
						List<String> newlist = Arrays.asList();
						file_yml.set("Users", newlist);
					}
					// Users holds UUID strings of referred players still owed hourly rewards; an
					// iterator is used so a finished player can be removed while walking the list.
					List<String> rewarders = file_yml.getStringList("Users");
					Iterator<String> itr = rewarders.iterator();
					while(itr.hasNext()){
						String user = itr.next();
						// Only players online right now are paid; an offline UUID stays in Users
						// and its tr count does not move, so hours count only while the referred
						// player is on.
						for(Player player1 : Bukkit.getOnlinePlayers()){
							if(player1.getUniqueId().toString().equalsIgnoreCase(user)){
								// refby holds the referrer's name as written by /referral or
								// /referme confirm, so the second copy of each command gets
								// {player} filled with that name. Both copies run as the console.
								String other = userdata_yml.getString(user+".refby");
								List<String> rewards = getConfig().getStringList("Hourly commands");
								int maxhours = getConfig().getInt("Reward hours");
								for(String cmd : rewards){
									String p1 = player1.getName();
									String p2 = other;
									String cmd2 = cmd;
									if(cmd.contains("{player}")){
										cmd = cmd.replaceAll("\\{player\\}", p1);
										cmd2 = cmd2.replaceAll("\\{player\\}", p2);
									}
									Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
									Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd2);
								}
								// tr counts paid hours; getInt gives 0 when the key is missing.
								int hoursPlayed = userdata_yml.getInt(user+".tr");
								userdata_yml.set(user+".tr", hoursPlayed + 1);
								try {
									userdata_yml.save(userdata);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The check is made after the increment. With "Reward hours" = 3
								// the player is paid at tr 0, 1 and 2, then removed when tr
								// becomes 3.
								if(hoursPlayed + 1 >= maxhours){
									itr.remove();
								}
							}
						}
					}
					// The list, minus any removed players, is written back once after all users
					// are handled.
					file_yml.set("Users", rewarders);
					try {
						file_yml.save(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        	  
          }, 100, 72000L);
    }
    public void onDisable(){
          getLogger().info("ReferME has been disabled!");
    }
	/**
	 * These fields are reloaded from the files at the start of each command, so saving them keeps
	 * what the join listener and the hourly task wrote.
	 */
	File rewarded_data = new File("plugins/ReferME/rewarded.yml");
	YamlConfiguration r_yml = YamlConfiguration.loadConfiguration(rewarded_data);
	File player_data = new File("plugins/ReferME/userdata.yml");
	YamlConfiguration player_yml = YamlConfiguration.loadConfiguration(player_data);
	String version = "1.2";
	/**
	 * Read once when the plugin object is created and used only in the reward messages; the hourly
	 * task reads Reward hours again on each run.
	 */
	int rewardHours = (int) getConfig().get("Reward hours");
    @SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
    	r_yml = YamlConfiguration.loadConfiguration(rewarded_data);
    	player_yml = YamlConfiguration.loadConfiguration(player_data);
    	if(label.equalsIgnoreCase("referral") || label.equalsIgnoreCase("ref")){
    		if(!(sender instanceof Player)){
    			sender.sendMessage("Sorry, ALL ReferME commands can only be used by players.");
    		}else{
    			Player player = (Player) sender;
    			// PLAY_ONE_TICK counts ticks played; dividing by 20 gives seconds and by 60 gives
    			// minutes, so 72000 ticks is 60 minutes. Expire time is compared in these minutes.
    			long time = player.getStatistic(Statistic.PLAY_ONE_TICK)/20/60;
    			String refp = player.getUniqueId().toString();
    			int extime = getConfig().getInt("Expire time");
    			List<String> rewards = getConfig().getStringList("Reward commands");
    			if(args.length == 1){
    				// A player can be credited only once and only before their play time reaches
    				// Expire time; the referred flag is set in both crediting paths.
    				if(player_yml.getBoolean(refp + ".referred") || time >= extime){
    					player.sendMessage(ChatColor.RED + "Sorry, it seems that you have already been referred or your time to get referred has expired. Please contact an Admin if you think this is an error.");
    				}else{
        				@SuppressWarnings("deprecation")
        				Player target = Bukkit.getPlayerExact(args[0]);
        				// getPlayerExact returns the online Player object, so comparing references
        				// catches a player naming themselves.
        				if(target == player){
        					player.sendMessage(ChatColor.RED + "Sorry, you cannot credit yourself for your own presence!");
        				}else{
        					// With no online player of that exact name the offline path starts:
        					// the player is asked to confirm, [Yes] runs /referme confirm and [No]
        					// sends text the chat listener in PlayerEvents catches to clear the
        					// chat and report the request cancelled.
        					if(target == null){
        						TextComponent q = new TextComponent("");
        						q.setColor(ChatColor.GOLD);
        						TextComponent yes = new TextComponent("[Yes]  ");
        						TextComponent no = new TextComponent(" [No]");
        						yes.setColor(ChatColor.YELLOW);
        						no.setColor(ChatColor.YELLOW);
        						no.setClickEvent(new ClickEvent(Action.RUN_COMMAND, "clearchatonqqq3"));
        						yes.setClickEvent(new ClickEvent(Action.RUN_COMMAND, "/referme confirm"));
        						q.addExtra(yes);
        						q.addExtra(no);
        						player.sendMessage(ChatColor.GOLD + "Are you sure you want to credit " + ChatColor.GREEN + args[0].toString() + ChatColor.GOLD + " for bringing you to the server?");
        						player.spigot().sendMessage(q);
        						OfflinePlayer rof = Bukkit.getOfflinePlayer(args[0].toString());
        						// The name is stored under the referring player's UUID only for
        						// someone who has joined before; /referme confirm reads it back
        						// and reports an unknown player when it is missing.
        						if(rof != null && rof.hasPlayedBefore()){
        							r_yml.set(player.getUniqueId().toString(), rof.getName().toString());
        							try {
    									r_yml.save(this.rewarded_data);
    								} catch (IOException e) {
    									e.printStackTrace();
    								}
        						}
        					}else{
	        					// Players sharing a host name cannot credit each other; both are
	        					// taken from the live connections.
	        					if(target.getAddress().getHostName().equals(player.getAddress().getHostName())){
	        						player.sendMessage(ChatColor.RED + "Sorry, you are not allowed to credit people with the same IP as yours.");
	        					}else{
	        						String user = target.getUniqueId().toString();
	        						// The target's refbyuuid is who credited the target. If it
	        						// equals this player's UUID, the target was brought in by this
	        						// player, so crediting back is refused below.
	        						String refby_ = player_yml.getString(user + ".refbyuuid");
	        						if(refp == null){
	        							refp = "";
	        						}
	        						if (refby_ == null) {
	        							refby_ = "";
	        						}
	        						if(!refby_.equals(refp)){
	        							// Crediting raises the target's referral count and marks
	        							// this player referred before rewards run; nothing reaches
	        							// disk until both files are saved at the end.
	        							int prevrefnum = player_yml.getInt(user + ".referrals");
	        							player_yml.set(user + ".referrals", prevrefnum+1);
	        							player_yml.set(refp + ".referred", true);
	        							for(String cmd : rewards){
	        								String p1 = player.getName();
	        								String p2 = target.getName();
	        								// Each reward command runs twice as the console, with
	        								// {player} filled first by this player's name and then
	        								// by the target's.
	        								String cmd2 = cmd;
	        								if(cmd.contains("{player}")){
	        									cmd = cmd.replaceAll("\\{player\\}", p1);
	        									cmd2 = cmd2.replaceAll("\\{player\\}", p2);
	        								}
	        								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
	        								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd2);
	        							}
	       								player_yml.set(refp + ".refby", target.getName());
	        							player_yml.set(refp + ".refbyuuid", user);
	        							// Adding this player's UUID to Users enrolls the pair in
	        							// the hourly task from onEnable, which pays them until tr
	        							// reaches Reward hours.
	        							if(r_yml.getStringList("Users") != null){
	        								List<String> rp = r_yml.getStringList("Users");
	        								rp.add(refp);
	        								r_yml.set("Users", rp);
	        							}else{
	            							List<String> newlist = Arrays.asList(refp);
	            							r_yml.set("Users", newlist);
	        							}
	         							player.sendMessage(ChatColor.GOLD + "You have given " + ChatColor.GREEN + target.getName() + ChatColor.GOLD + " credit for bringing you to the server.");
	        							player.sendMessage(ChatColor.GOLD+""+ChatColor.BOLD + "You have been rewarded!");
	        							target.sendMessage(ChatColor.GOLD + "Congradulations, you have been rewarded for bringing " + ChatColor.YELLOW + player.getName() + ChatColor.GOLD + " to the server");
	        							player.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) you're on, you and the player that brought you here will recieve a recurring reward!", rewardHours));
	        							target.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) the player you referred is on, you will both receive a recurring reward!", rewardHours));
	            						try {
	        								player_yml.save(player_data);
	        							} catch (IOException e) {
	        								Bukkit.getServer().getLogger().severe("USERDATA FAILED TO SAVE. Please report this to the plugin creator A.S.A.P");
	        							}
	        							try {
	        								r_yml.save(this.rewarded_data);
	        							} catch (IOException e) {
	        								Bukkit.getServer().getLogger().severe("PLAYER LIST WILL NOT SAVE IN MAIN CLASS D:");
	        							}
	        						}else{
	        							player.sendMessage(ChatColor.RED + "The player you are trying to credit already gave you credit for bringing them to the server!");
	        						}
	        					}
        					}
        				}
    				}
    			}else{
    				player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referral [player] " + ChatColor.GOLD + "-> reward yourself and the player that brought you to the server");
    			}
    		}
    		// Returning true tells Bukkit the command was handled, so it sends no usage text.
    		return true;
    	}else if(label.equalsIgnoreCase("referme")){
    		if(!(sender instanceof Player)){
    			sender.sendMessage("Sorry, ALL ReferME commands can only be used by players.");
    		}else{
    			Player player = (Player) sender;
    			String uuid = player.getUniqueId().toString();
    			if(args.length == 1){
	    			if(args[0].equalsIgnoreCase("stats")){
	    				// Reads the player's own record: who credited them, how many they have
	    				// credited, and whether they can still be credited. Referable is the
	    				// inverse of the referred flag; Expire time is not checked here.
	    				String who = player_yml.getString(uuid + ".refby");
	    				String amount = player_yml.getString(uuid + ".referrals");
	    				if(who == null){
	    					who = "No one";
	    				}
	    				if(amount == null){
	    					amount = "0";
	    				}
	    				String referable;
	    				if(player_yml.getBoolean(uuid + ".referred")){
	    					referable = "false";
	    				}else{
	    					referable = "true";
	    				}
	    				player.sendMessage(ChatColor.GOLD + "*********** " + ChatColor.YELLOW + ""+ChatColor.BOLD + "REFERME STATISTICS" + ChatColor.GOLD + " ***********");
	    				player.sendMessage(ChatColor.GOLD + "Refferals: " + ChatColor.GREEN + amount);
	    				player.sendMessage(ChatColor.GOLD + "Refferable: " + ChatColor.GREEN + referable);
	    				player.sendMessage(ChatColor.GOLD + "Refferal by: " + ChatColor.GREEN + who);
	    			}else if(args[0].equalsIgnoreCase("version")){
	    				player.sendMessage(ChatColor.GOLD + "You're using ReferME version " + ChatColor.GREEN + version + ChatColor.GOLD + " by Mapleworth.");
	    			}else if(args[0].equalsIgnoreCase("reload")){
	    				player.sendMessage(ChatColor.RED + "Sorry, there is currently no way to do this right now. Please use /rl instead.");
	    			}else if(args[0].equalsIgnoreCase("new")){
	    				// The IP is set on the loaded copy only. The join listener has already
	    				// saved it to userdata.yml.
	    				player_yml.set(player.getUniqueId().toString()+".theip", player.getAddress().getHostName());
	    				// WM is the welcome text from config, with & colour codes turned into chat
	    				// colours.
	    				final String Welcome = ChatColor.translateAlternateColorCodes('&',getConfig().getString("WM"));
	    				// The box is sent 60 ticks (3 s) later; new is dispatched by the join
	    				// listener on a player's first join.
	    				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {

							@Override
							public void run() {
								TextComponent q = new TextComponent("*                 ");
								q.setColor(ChatColor.GOLD);
								TextComponent yes = new TextComponent("[Yes]  ");
								TextComponent no = new TextComponent(" [No]");
								yes.setColor(ChatColor.YELLOW);
								no.setColor(ChatColor.YELLOW);
								// Neither value starts with a slash; both are marker texts the
								// chat listener in PlayerEvents matches, [No] only clearing the
								// chat and [Yes] clearing it and showing the /referral usage.
								no.setClickEvent(new ClickEvent(Action.RUN_COMMAND, "clearchatonqqq"));
								yes.setClickEvent(new ClickEvent(Action.RUN_COMMAND, "clearchatonqqq2"));
								q.addExtra(yes);
								q.addExtra(no);
								player.sendMessage(ChatColor.GOLD+"*******************************************");
								player.sendMessage(ChatColor.GOLD+"*         " + Welcome);
								player.sendMessage(ChatColor.GOLD+"*                                         ");
								player.sendMessage(ChatColor.GOLD+"*        Did someone bring you here?      ");
								player.sendMessage(ChatColor.GOLD+"*                                         ");
								player.spigot().sendMessage(q);
								player.sendMessage(ChatColor.GOLD+"*                                         ");
								player.sendMessage(ChatColor.GOLD+"*                                         ");
								player.sendMessage(ChatColor.GOLD+"*******************************************");
							}
	    					
	    				}, 60);
	    				
	    			}else if(args[0].equalsIgnoreCase("confirm")){
	    				String refp = player.getUniqueId().toString();
	    				List<String> rewards = getConfig().getStringList("Reward commands");
	    				// The name comes from the /referral offline path, keyed by this player's
	    				// UUID; confirm without a prior /referral stops here.
	    				String ofname = r_yml.getString(player.getUniqueId().toString());
	    				if(ofname == null){
	    					player.sendMessage(ChatColor.GOLD + "Sorry, it seems that the player you are trying to credit has never joined before!");
	    					return true;
	    				}
	    				@SuppressWarnings("deprecation")
						OfflinePlayer of = Bukkit.getOfflinePlayer(ofname);
	    				// Returning false makes Bukkit send the command's usage text.
	    				if(of == null || !of.hasPlayedBefore()){
	    					return false;
	    				}
	    				String ofuuid = of.getUniqueId().toString();
	    				String refby_ = player_yml.getString(ofuuid + ".refbyuuid");
						// The referrer is offline, so the IP check uses the theip saved for them
						// at their last join.
						if(player_yml.getString(ofuuid+".theip") == null){
							player.sendMessage(ChatColor.RED+"There was a problem getting the person you are trying to credit's IP. Please get them online instead and/or relog.");
						}else{
							if(player.getAddress().getHostName().equals(player_yml.getString(ofuuid+".theip"))){
								player.sendMessage(ChatColor.RED + "Sorry, you are not allowed to credit people with the same IP as yours.");
							}else{
								if (refby_ == null) {
	    							refby_ = "";
	    						}
	    						// Same mutual-credit check as /referral, made against the offline
	    						// referrer's refbyuuid.
	    						if(!refby_.equals(player.getUniqueId().toString())){
	    							if(r_yml.getStringList("Pending") == null){
	    								List<String> penlist = Arrays.asList();
	    								r_yml.set("Pending", penlist);
	    							}
	    							// Pending holds referrers owed a reward; the join listener
	    							// pays and removes them when they next join.
	    							List<String> pen = r_yml.getStringList("Pending");
	    							pen.add(of.getUniqueId().toString());
	    							r_yml.set("Pending", pen);
		    						player_yml.set(refp + ".referred", true);
		    						player_yml.set(refp + ".refby", of.getName().toString());
		    						player_yml.set(refp + ".refbyuuid", of.getUniqueId().toString());
		    						// Only the confirming player is rewarded now. Adding them to
		    						// Users starts their hourly rewards.
		    						List<String> rp = r_yml.getStringList("Users");
		    						rp.add(refp);
		    						r_yml.set("Users", rp);
		    						for(String cmd : rewards){
		    							String p1 = player.getName();
		    							if(cmd.contains("{player}")){
		    								cmd = cmd.replaceAll("\\{player\\}", p1);
		    							}
		    							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
		    						}
		    						player.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) you're on, you and the player that brought you here will recieve a recurring reward!", this.rewardHours));
		    						player.sendMessage(ChatColor.GOLD + "You have been rewarded!");
		    						player.sendMessage(ChatColor.GREEN + of.getName().toString() + ChatColor.GOLD + " has been added to the pending list. The next time he/she comes on they will be rewarded!");
		    						// Setting the key to null removes it, so a second confirm
		    						// finds no stored name and stops at the check above.
		    						r_yml.set(player.getUniqueId().toString(), null);
		    						try {
										player_yml.save(player_data);
									} catch (IOException e1) {
										Bukkit.getServer().getLogger().severe("USERDATA FAILED TO SAVE. Please report this to the plugin creator A.S.A.P");
									}
		    						try {
										r_yml.save(this.rewarded_data);
									} catch (IOException e1) {
										Bukkit.getServer().getLogger().severe("PLAYER LIST WILL NOT SAVE IN MAIN CLASS D:");
									}
	    						}else{
	    							player.sendMessage(ChatColor.RED + "The player you are trying to credit already gave you credit for bringing them to the server!");
	    						}
							}
						}
	    			
	    			}else{
	    				player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referme [stats,version,reload] " + ChatColor.GOLD + "-> runs a ReferME command.");
	    			}
    			}else{
    				player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referme [stats,version,reload] " + ChatColor.GOLD + "-> runs a ReferME command.");
    			}
    		}
    		return true;
    	}
    	// Any other label is not handled here, and returning false lets Bukkit show its usage
    	// text.
    	return false;
    }

}
