/*
 * Runs /referme with exactly one subcommand: stats, version, reload, new, confirm or help; any
 * other argument count or name gets a usage line. Each call first reloads rewarded.yml and
 * userdata.yml from disk so it sees what the join listener saved. "new" shows the first-join
 * welcome prompt, whose buttons the chat listener handles. "confirm" credits a referrer: it queues
 * them in rewarded.yml's Pending list for payment on their next join, lists the confirming player
 * under Users, marks that player as referred and runs the reward commands for them at once.
 */
package org.torneria.referme.commands;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.torneria.referme.Main;

/**
 * Executor for /referme. Fields are copied at construction, so Main.main must already be set, and
 * rewardHours keeps the value it had then.
 */
public class ReferME implements CommandExecutor {
	
	//plugin instance
	Main instance = Main.main;
	
	//other openers to classes
	File rewarded_data = Main.rewarded_data;
	/**
	 * Reloaded from rewarded.yml on each command, as PlayerEvents does.
	 */
	YamlConfiguration r_yml = Main.r_yml;
	
	//player yml (storing IPs, usernames, etc.)
	File player_data = Main.player_data;
	YamlConfiguration player_yml = Main.player_yml;
	
	String version = Main.version;
	
	int rewardHours = instance.rewardHours;

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Replaces the copies taken from Main at construction, so each command works on the files'
		// current contents.
		r_yml = YamlConfiguration.loadConfiguration(rewarded_data);
		player_yml = YamlConfiguration.loadConfiguration(player_data);
		
		if (label.equalsIgnoreCase("referme"))//If the player typed /referme then do the following...
		{
			//--------ANALYZER-----
			if(!(sender instanceof Player)) //if sender is NOT A PLAYER
			{
				// Any sender that is not a Player, such as the console, stops here and nothing
				// else runs.
				sender.sendMessage("Sorry, ALL ReferME commands can only be used by players.");
			} else { 
			//--------PLAYER EXECUTION
				Player player = (Player)sender;
				String uuid = player.getUniqueId().toString();
				// Every subcommand needs one of these four permissions; stats, version, reload and
				// new then check their own node as well.
				if(!(player.hasPermission("referme.*") || player.hasPermission("referme.referme")|| (player.hasPermission("referme.referme.*")|| (player.hasPermission("*")))))
				{
					player.sendMessage(Main.NoPermission);
					
				} else if (args.length == 1)
				{
				//------------ END HEADER -----------------
				if (args[0].equalsIgnoreCase("stats"))
					{
						if(!(player.hasPermission("referme.*") || (player.hasPermission("referme.referme.*") || ((player.hasPermission("referme.referme.stats") || (player.hasPermission("*")))))))
						{
							player.sendMessage(Main.NoPermission);
						} else {
							String who = player_yml.getString(uuid + ".refby");
							String amount = player_yml.getString(uuid + ".referrals");
							
							// Missing entries, as for a player with no userdata record, fall back
							// to the same defaults the join listener writes.
							if(who == null)
							{
								who = "No one";
							}
							
							if(amount == null)
							{
								amount = "0";
							}
							
							String referable = null;
							
							// Referable is the inverse of the referred flag; getBoolean yields
							// false for a missing key, so a player without a record shows as
							// referable.
							if(player_yml.getBoolean(uuid + ".referred"))
							{
								referable = "false";
							}else{
								referable = "true";
							}
							
							player.sendMessage(ChatColor.GOLD + "*********** " + ChatColor.YELLOW + "" + ChatColor.BOLD + "REFERME STATISTICS" + ChatColor.GOLD + " ***********");
							player.sendMessage(ChatColor.GOLD + "Refferals: " + ChatColor.GREEN + amount);
							player.sendMessage(ChatColor.GOLD + "Refferable: " + ChatColor.GREEN +referable);
							player.sendMessage(ChatColor.GOLD + "Refferal by: " + ChatColor.GREEN + who);
						}
						
					}else{
						if(args[0].equalsIgnoreCase("version"))
						{
							if(!(player.hasPermission("referme.*") || (player.hasPermission("referme.referme.*") || ((player.hasPermission("referme.referme.version") || (player.hasPermission("*")))))))
							{
								player.sendMessage(Main.NoPermission);
							} else {
								player.sendMessage(ChatColor.GOLD + "You're using ReferME version " + ChatColor.GREEN + version + ChatColor.GOLD + " by PluginAuthor.");
							}
							
						}else if (args[0].equalsIgnoreCase("reload"))
						{
							if(!(player.hasPermission("referme.*") || (player.hasPermission("referme.referme.*") || ((player.hasPermission("referme.referme.reload") || (player.hasPermission("*")))))))
							{
								player.sendMessage(Main.NoPermission);
							} else {
								player.sendMessage(ChatColor.RED + "Sorry, there is currently no way to do this right now. Please use /rl instead.");
							}
						} else {
								if (args[0].equalsIgnoreCase("new"))
								{
									if(!(player.hasPermission("referme.*") || (player.hasPermission("referme.referme.*") || ((player.hasPermission("referme.referme.new") || (player.hasPermission("*")))))))
									{
										player.sendMessage(Main.NoPermission);
									} else {
										// Not saved here; the join listener has already
										// saved it to userdata.yml.
										player_yml.set(player.getUniqueId().toString() + ".theip", player.getAddress().getHostName());
										
										// Read before scheduling so the task below uses the text
										// as it was when the command ran, with & colour codes
										// translated.
										String Welcome = ChatColor.translateAlternateColorCodes('&', (instance.getConfig().getString("WM")));
										
										//show the welcome prompt with clickable yes/no after 60 ticks
										Bukkit.getScheduler().scheduleSyncDelayedTask(instance, new Runnable(){
											
											// Runs 60 ticks later, about three seconds at the
											// normal rate of 20 ticks per second.
											@Override
											public void run()
											{
												TextComponent q = new TextComponent("*                 ");
												q.setColor(net.md_5.bungee.api.ChatColor.GOLD);
												TextComponent yes = new TextComponent("[Yes]  ");
												TextComponent no = new TextComponent(" [No]");
												yes.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
												no.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
												// Clicking sends these tokens, which the chat
												// listener cancels: No only clears the chat, while
												// Yes clears it and shows the /referral usage.
												no.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "clearchatonqqq"));
												yes.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "clearchatonqqq2"));
												q.addExtra(yes);
												q.addExtra(no);
												player.sendMessage(ChatColor.GOLD + "*******************************************");
												player.sendMessage(ChatColor.GOLD + "*         " + Welcome);
												player.sendMessage(ChatColor.GOLD + "*                                         ");
												
												player.sendMessage(ChatColor.GOLD + "*        Did someone bring you here?      ");
												player.sendMessage(ChatColor.GOLD + "*                                         ");
												player.spigot().sendMessage(q);
												player.sendMessage(ChatColor.GOLD + "*                                         ");
												player.sendMessage(ChatColor.GOLD + "*                                         ");
												player.sendMessage(ChatColor.GOLD + "*******************************************");
												
											}
										}, 60L);
										
									}
								} else if(args[0].equalsIgnoreCase("confirm")) {
									
									// The confirming player's UUID, used as the key in both
									// userdata.yml and rewarded.yml.
									String refp = player.getUniqueId().toString(); //player rewarded
									List<String> rewards = instance.getConfig().getStringList("Reward commands");

									// rewarded.yml maps the confirming player's UUID to the name
									// of the player they mean to credit; with no such entry the
									// command ends with the never-joined message.
									String ofname = r_yml.getString(player.getUniqueId().toString());
									// A player can credit someone only once; this flag is set
									// further down on success.
									if(player_yml.getBoolean(refp + ".referred"))
									{
										player.sendMessage(ChatColor.RED + "You have already credited someone for bringing you to the server!");
									} else if(ofname != null)
									{
										// Looks the player up by the stored name; hasPlayedBefore
										// then requires that name to have joined this server.
										OfflinePlayer of = Bukkit.getOfflinePlayer(ofname);
										if ((of != null && of.hasPlayedBefore()))
										{
											String ofuuid = of.getUniqueId().toString();
											
											String refby_ = player_yml.getString(ofuuid + ".refbyuuid");
											// theip is written when the referrer joins; without it
											// the same-address check cannot run.
											if(player_yml.getString(ofuuid + ".theip") == null)
											{
												player.sendMessage(ChatColor.RED + "There was a problem getting the person you are trying to credit's IP. Please get them online instead and/or relog.");
											} else {
												// Compares the host names as text; a match means
												// both accounts connected from the same address.
												if (player.getAddress().getHostName().equals(player_yml.getString(ofuuid + ".theip")))
												{
													player.sendMessage(ChatColor.RED + "Sorry, you are not allowed to credit people with the same IP as yours.");
												} else {
													if(refby_ == null)
													{
														refby_ = "";
													}
													
													// Blocks mutual credit: if the target was referred
													// by this player, crediting them back is refused.
													// The null was turned into an empty string so equals
													// can run.
													if(refby_.equals(player.getUniqueId().toString()))
													{
														player.sendMessage(ChatColor.RED + "The player you are trying to credit already gave you credit for bringing them to the server!");
													} else {
														
														if (r_yml.getStringList("Pending") == null)
														{
														List<String> penlist = Arrays.asList();
														r_yml.set("Pending", penlist);
														}
														
														
														
														// Queues the referrer's UUID; the join listener pays
														// each queued entry when that player next logs in.
														List<String> pen = r_yml.getStringList("Pending");
														pen.add(of.getUniqueId().toString());
														r_yml.set("Pending", pen);
														// Listing this player under Users starts their
														// hourly rewards.
														List<String> rp = r_yml.getStringList("Users");
														rp.add(refp);
														r_yml.set("Users", rp);
														// Setting referred here is what makes the check
														// above refuse a second confirm.
														player_yml.set(refp +".referred", true);
														// refby stores the name shown by stats, refbyuuid
														// the UUID used for the mutual-credit check.
														player_yml.set(refp + ".refby", of.getName().toString());
														player_yml.set(refp + ".refbyuuid", of.getUniqueId().toString());
														
														
														// The confirming player is rewarded now, with the
														// same {player} substitution the join listener uses.
														for (String cmd: rewards)
														{
															String p1 = player.getName();
															
															if(cmd.contains("{player}"))
															{
																cmd = cmd.replaceAll("\\{player\\}", p1);
															}
															Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
														}
														
														
														
														// Uses the construction-time copy of rewardHours;
														// for example, 5 prints "For the next 5 hour(s)".
														player.sendMessage(ChatColor.GOLD + String.format("For the next %d hour(s) you're on, you and the player that brought you here will recieve a recurring reward!", rewardHours));
														player.sendMessage(ChatColor.GOLD + "You have been rewarded!");
														player.sendMessage(ChatColor.GREEN + of.getName().toString() + ChatColor.GOLD + " has been added to the pending list. The next time he/she comes on they will be rewarded!");
														
														// Setting the key to null deletes it, so the same
														// credit request cannot be confirmed again.
														r_yml.set(player.getUniqueId().toString(), null);
														
														// The two files are saved separately; a failure on
														// the first only logs, and the second save still
														// runs.
														try {
															player_yml.save(player_data);
														} catch (IOException e) {
															Bukkit.getServer().getLogger().severe("USERDATA FAILED TO SAVE. Please report this to the plugin creator A.S.A.P");
														}
														try {
															r_yml.save(rewarded_data);
														} catch (IOException e) {
															Bukkit.getServer().getLogger().severe("PLAYER LIST WILL NOT SAVE IN MAIN CLASS D:");
														}
													}
												}
											}
										}
									} else {
										player.sendMessage(ChatColor.GOLD + "Sorry, it seems that the player you are trying to credit has never joined before!");
									}
									
								}else if(args[0].equalsIgnoreCase("help"))
								{
									// Only the header depends on the help permission; the command
									// lines below go to any player who passed the outer check.
									if(player.hasPermission("referme.*") || (player.hasPermission("referme.referme.*") || ((player.hasPermission("referme.referme.help")|| (player.hasPermission("*"))))))
									{
									player.sendMessage(ChatColor.GOLD + "*********** " + ChatColor.YELLOW + "" + ChatColor.BOLD + "REFERME HELP" + ChatColor.GOLD + " ***********");
									}
									player.sendMessage(ChatColor.GOLD + "/referral" + ChatColor.YELLOW + " > credit a player for bringing you to the server");
									player.sendMessage(ChatColor.GOLD + "/referme stats" + ChatColor.YELLOW + " > shows your referral statistics");
									player.sendMessage(ChatColor.GOLD + "/referme reload" + ChatColor.YELLOW + " > reloads the plugin(CURRENTLY UNAVAILABLE)");
					                player.sendMessage(ChatColor.GOLD + "/referme version" + ChatColor.YELLOW + " > shows the plugins version");                
								}else{
								//my usage statements
								player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referme help " + ChatColor.GOLD + "-> lists usable commands from the ReferME plugin");
								}
						}
					}
				}else{
				//usage statement
				player.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.YELLOW + "/referme help " + ChatColor.GOLD + "-> lists usable commands from the ReferME plugin");
				}
			}
		}
		// Always true, so Bukkit prints no usage text after the command's own messages.
		return true;
	}
}
