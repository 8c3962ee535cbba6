// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit;

public enum Statistic {
	/** Ticks the player has been online. */
	PLAY_ONE_TICK
}
