// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent {
	private final Player player;

	public PlayerJoinEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
