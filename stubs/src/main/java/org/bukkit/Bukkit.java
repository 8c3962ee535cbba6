// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the running server, as the plug-ins use it.
 */
public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	static void setServer(Server running) {
		server = running;
	}

	public static Server getServer() {
		return server;
	}

	public static Collection<? extends Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static Player getPlayerExact(String name) {
		return server.getPlayerExact(name);
	}

	public static OfflinePlayer getOfflinePlayer(String name) {
		return server.getOfflinePlayer(name);
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
}
