/*
 * Handles /referral and /ref, letting a player in their first "Expire time" minutes of play name
 * who brought them to the server. If that player is online, has a different host name, and was not
 * themselves referred by the sender, the referrer's count goes up and the sender is marked as
 * referred. Each "Reward commands" entry then runs from the console once per player, and the
 * sender's UUID is added to the "Users" list that Check walks. If the named player is offline, a
 * clickable Yes/No prompt is sent instead. Both YAML files are reloaded on every call through
 * Main's static fields and saved after changes.
 */
package org.torneria.referme.commands;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.torneria.referme.Main;

public class Referral implements CommandExecutor{
	
	/**
	 * Read from Main's static field when the executor is built; if it is null at that moment,
	 * every player call passes the checks below and then does nothing.
	 */
	public Main instance = Main.main;
	
	/**
	 * Covers the by-name getOfflinePlayer lookup below.
	 */
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Reloaded so a save keeps what the join listener and the hourly check wrote.
		Main.r_yml = YamlConfiguration.loadConfiguration(Main.rewarded_data);
		Main.player_yml = YamlConfiguration.loadConfiguration(Main.player_data);

		if (label.equalsIgnoreCase("referral") || label.equalsIgnoreCase("ref")){
			// Console and other non-player senders only get this message.
			if (!(sender instanceof Player)) {
				sender.sendMessage("Sorry, ALL ReferME commands can only be used by players.");
			} else {

				if (!(instance == null)){
					
					Player player = (Player) sender;
					// Any one of the three permissions is enough.
					if (!player.hasPermission("referme.*") && !player.hasPermission("referme.referral") && !player.hasPermission("*")){
						player.sendMessage(Main.NoPermission);
					} else {
						
						// Play time goes from ticks to seconds (/20) to minutes (/60), with
						// integer division, so "Expire time" is compared in minutes; 72,000 ticks
						// gives 3,600 s, which is 60 minutes.
						long time = ((player.getStatistic(Statistic.PLAY_ONE_TICK))/20)/60;
						String refp = player.getUniqueId().toString();
						final int extime = instance.getConfig().getInt("Expire time");
						final List<String> rewards = instance.getConfig().getStringList("Reward commands");
							
						//User Command
						if (args.length == 1) {
							// Both conditions must hold; with "Expire time" at 30, a player at
							// exactly 30 minutes is refused.
							if ( (!Main.player_yml.getBoolean(refp + ".referred")) && (time < extime) ) {
								Player target = Bukkit.getPlayerExact(args[0]);
								// Reference comparison: getPlayerExact returns the same online
								// Player object when the sender names themselves.
								if (!(target == player)){
									if (target == null){
										
										// Target is not online: ask for confirmation and remember the offline player
										TextComponent q = new TextComponent("");
										q.setColor(ChatColor.GOLD);
										final TextComponent yes = new TextComponent("[Yes]  ");
										final TextComponent no = new TextComponent(" [No]");
										yes.setColor(ChatColor.YELLOW);
										no.setColor(ChatColor.YELLOW);
										
										no.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "clearchatonqqq3"));
										// Clicking Yes makes the player run "/referme confirm".
										yes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/referme confirm"));
										
										q.addExtra(yes);
										q.addExtra(no);
										
										player.sendMessage(ChatColor.GOLD + "Are you sure you want to credit " + ChatColor.GREEN + args[0].toString() + ChatColor.GOLD + " for bringing you to the server?");
										
										player.spigot().sendMessage(q);
										
										OfflinePlayer rof = Bukkit.getOfflinePlayer(args[0].toString());
										
										// Only names that have joined before are stored, so an
										// unknown name still gets the prompt but leaves no record.
										if (!(rof == null) && rof.hasPlayedBefore()){
											
											// Keyed by the bare UUID and saved to Main.rewarded_data only; the
											// player records are kept in Main.player_yml.
											Main.r_yml.set(player.getUniqueId().toString(), rof.getName().toString());
											try {
												Main.r_yml.save(Main.rewarded_data);
											} catch (IOException e){
												e.printStackTrace();
											}
										}
										
										
									} else if (!target.getAddress().getHostName().equals(player.getAddress().getHostName())) {
										// Reached only when the two host names differ; the sender
										// is credited against the target's UUID.
										String user = target.getUniqueId().toString();
										String refby_ = Main.player_yml.getString(user + ".refbyuuid");
										if (refp == null){refp = "";};
										if (refby_ == null){refby_ = "";};
										// Stops crediting a player who already credited the
										// sender, for example when A credits B and B then tries to
										// credit A; nulls became "" so equals never fails.
										if (!(refby_.equals(refp))){
											
											// getInt returns 0 for a missing key, so a first
											// referral stores 1.
											int prevrefnum = Main.player_yml.getInt(user + ".referrals");
											Main.player_yml.set(user + ".referrals", prevrefnum + 1);
											Main.player_yml.set(refp + ".referred", true);
											
											// cmd is built for the sender and cmd2 for the target;
											// without "{player}", both are the same text and the
											// command runs twice.
											for (String cmd:rewards){

												String cmd2 = cmd;
												if (cmd.contains("{player}")){
													cmd = cmd.replaceAll("\\{player\\}", player.getName());
													cmd2 = cmd2.replaceAll("\\{player\\}", target.getName());
												}
												
												Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
												Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd2);
											}
											
											// Check reads ".refby" to name the second recipient of
											// each hourly command.
											Main.player_yml.set(refp + ".refby", target.getName());
											Main.player_yml.set(refp + ".refbyuuid", user);
											
											// Appending the sender here is what makes Check start
											// recurring rewards for this pair.
											if (!(Main.r_yml.getStringList("Users") == null)){
												List<String> rp = Main.r_yml.getStringList("Users");
												rp.add(refp);
												Main.r_yml.set("Users", rp);
											} else {
												final List<String> newlist = Arrays.asList(refp);
												Main.r_yml.set("Users", newlist);
											}
											
											player.sendMessage(ChatColor.GOLD + "You have given "+ChatColor.GREEN+target.getName()+ChatColor.GOLD+" credit for bringing you to the server.");
											player.sendMessage(ChatColor.GOLD+""+ChatColor.BOLD+"You have been rewarded!");
											target.sendMessage(ChatColor.GOLD+"Congradulations, you have been rewarded for bringing "+ChatColor.YELLOW+player.getName()+ChatColor.GOLD+" to the server");
											player.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) you're on, you and the player that brought you here will recieve a recurring reward!", instance.rewardHours));
											target.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) the player you referred is on, you will both receive a recurring reward!", instance.rewardHours));
											// The reward commands have already run when these
											// saves happen, so a failed save is only logged and
											// undoes nothing.
											try {
												Main.player_yml.save(Main.player_data);
											} catch (IOException e){
												Bukkit.getServer().getLogger().severe("USERDATA FAILED TO SAVE. Please report this to the plugin creator A.S.A.P");
											}
											try {
												Main.r_yml.save(Main.rewarded_data);
											} catch (IOException e){
												Bukkit.getServer().getLogger().severe("PLAYER LIST WILL NOT SAVE IN MAIN CLASS D:");
											}
										
										} else {
											player.sendMessage(ChatColor.RED + "The player you are trying to credit already gave you credit for bringing them to the server!");
										}
										
									} else {
										player.sendMessage(ChatColor.RED + "Sorry, you are not allowed to credit people with the same IP as yours.");
									}
								} else {
									player.sendMessage(ChatColor.RED + "Sorry, you cannot credit yourself for your own presence!");
								}
								
							} else {
								player.sendMessage(ChatColor.RED + "Sorry, it seems that you have already been referred or your time to get referred has expired. Please contact an Admin if you think this is an error.");
							}
						} else {
							player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referral [player] " + ChatColor.GOLD + "-> reward yourself and the player that brought you to the server");
						}
					}
				}
			}
		}
		
		// Returning true in every case means Bukkit never prints the command's registered usage
		// text.
		return true;
	}
	
}
