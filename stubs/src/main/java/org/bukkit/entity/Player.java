// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

/**
 * A player of the stand-in server. The server keeps one object per name, online or not; what it
 * receives is printed by the server with the player's name in front.
 */
public class Player implements OfflinePlayer, CommandSender {
	private final Server server;
	private final String name;
	private final UUID uuid;
	/** Host state, set by the server. */
	public boolean online, played, op;
	public InetSocketAddress address;
	public int ticksPlayed;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
		// The UUID an offline-mode server gives a name.
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public UUID getUniqueId() {
		return uuid;
	}

	@Override
	public boolean hasPlayedBefore() {
		return played;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public int getStatistic(Statistic statistic) {
		return ticksPlayed;
	}

	/** Follows plugin.yml's defaults; a node it does not declare is for operators only. */
	public boolean hasPermission(String node) {
		String def = server.permissionDefaults.get(node);
		if ("true".equals(def)) {
			return true;
		}
		if ("false".equals(def)) {
			return false;
		}
		return "not op".equals(def) ? !op : op;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[" + name + "] " + message);
	}

	public Spigot spigot() {
		return new Spigot();
	}

	public class Spigot {
		/** Prints the text, and after each clickable part the text that a click sends. */
		public void sendMessage(BaseComponent component) {
			StringBuilder line = new StringBuilder();
			render(component, line);
			Player.this.sendMessage(line.toString());
		}

		private void render(BaseComponent component, StringBuilder line) {
			if (component instanceof TextComponent) {
				line.append(((TextComponent) component).getText());
			}
			if (component.getClickEvent() != null) {
				line.append("(click: ").append(component.getClickEvent().getValue()).append(")");
			}
			if (component.getExtra() != null) {
				for (BaseComponent extra : component.getExtra()) {
					render(extra, line);
				}
			}
		}
	}
}
