// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Base of a plug-in's main class. The server is set before the object is built, so getServer()
 * and getConfig() work in field initialisers.
 */
public class JavaPlugin implements CommandExecutor {
	private final Server server = Bukkit.getServer();
	private final File configFile = new File("plugins/" + server.pluginName + "/config.yml");
	private YamlConfiguration config;

	public void onEnable() {
	}

	public void onDisable() {
	}

	/** Commands whose executor was never set come here. */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return server.getLogger();
	}

	public PluginCommand getCommand(String name) {
		return server.commands.get(name.toLowerCase());
	}

	/** plugins/NAME/config.yml, with the jar's config.yml as its defaults. */
	public YamlConfiguration getConfig() {
		if (config == null) {
			config = YamlConfiguration.loadConfiguration(configFile);
			try (Reader defaults = new InputStreamReader(((URLClassLoader) getClass().getClassLoader()).findResource("config.yml").openStream(), StandardCharsets.UTF_8)) {
				config.setDefaults(YamlConfiguration.loadConfiguration(defaults));
			} catch (IOException e) {
				getLogger().severe("Could not read the jar's config.yml: " + e);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			getLogger().severe("Could not save " + configFile + ": " + e);
		}
	}
}
