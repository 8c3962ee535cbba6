/*
 * Runs one recurring reward pass. It creates rewarded.yml and userdata.yml under plugins/ReferME
 * if they are missing, loads both, and walks the "Users" list of referred players' UUIDs. For each
 * user who is online, every "Hourly commands" entry runs from the console for that player and for
 * the name stored at "<uuid>.refby". The "<uuid>.tr" counter then goes up by one, and the entry is
 * removed once the counter reaches "Reward hours". The pruned list is written back and
 * rewarded.yml is saved.
 */
package org.torneria.referme.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.torneria.referme.Main;

public class Check {

	public Main instance = Main.main;
	
	public void CheckPlayers(){

	    File file = new File("plugins/ReferME/rewarded.yml");
	    File userdata = new File("plugins/ReferME/userdata.yml");
	    
	    // A file created empty here loads as an empty configuration; a failed create is only
	    // printed.
	    if (!file.exists()) try {
	    	file.createNewFile();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	    if (!userdata.exists()) try {
	    	userdata.createNewFile();
	    } catch (IOException e) {
        	e.printStackTrace();
	    }
	    
	    @SuppressWarnings("deprecation")
		YamlConfiguration file_yml = YamlConfiguration.loadConfiguration(file);
		@SuppressWarnings("deprecation")
		YamlConfiguration userdata_yml = YamlConfiguration.loadConfiguration(userdata);
		
		if (file_yml.getStringList("Users") == null){
			List<String> newlist = Arrays.asList();
			file_yml.set("Users", newlist);
		}
		
	    List<String> rewarders = file_yml.getStringList("Users");
	   
	    // An explicit iterator is used so itr.remove can drop entries mid-walk; a for-each loop
	    // would throw ConcurrentModificationException.
	    for (Iterator <String> itr = rewarders.iterator(); itr.hasNext(); ) {
	    	final String user = itr.next();
	    		// Users who are not online are skipped, so their counter and list entry stay
	    		// unchanged until a pass finds them online.
	    		for (Player player1: Bukkit.getOnlinePlayers()){
	    			if ((player1.getUniqueId().toString()).equalsIgnoreCase(user)){
	    				final String other = userdata_yml.getString(user + ".refby");
	    				
	    				final List<String> rewards = instance.getConfig().getStringList("Hourly commands");
		    			final int maxhours = instance.getConfig().getInt("Reward hours");
	    				
		    			for (String cmd:rewards){
		    				
		    				String cmd2 = cmd;
		    				
		    				if (cmd.contains("{player}")){ 
			    				cmd = cmd.replaceAll("\\{player\\}", player1.getName());
			    				cmd2 = cmd2.replaceAll("\\{player\\}", other);
		    				}
		    					
		    				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
		    				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd2);

		    			}

	    				// A missing counter reads as 0, so the first pass stores 1; userdata is
	    				// saved on every match.
	    				int hoursPlayed = userdata_yml.getInt(user + ".tr");
		    			userdata_yml.set(user + ".tr", hoursPlayed + 1);
		    			
		    			try {
		    				userdata_yml.save(userdata);
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		    			
		    			// With "Reward hours" set to 5, the entry is dropped on the pass that
		    			// raises ".tr" to 5, after that pass's commands have run.
		    			if ((hoursPlayed + 1) >= maxhours){
		    				itr.remove();
		    			}
	    			}
	    		}
	    }
	    
	    // Writes back the list without the entries removed during this pass.
	    file_yml.set("Users", rewarders);

	    try {
            file_yml.save(file);
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	}
	
}
