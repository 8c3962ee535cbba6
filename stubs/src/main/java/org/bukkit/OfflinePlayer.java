// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit;

import java.util.UUID;

/**
 * A player known by name, whether or not they are online.
 */
public interface OfflinePlayer {
	String getName();

	UUID getUniqueId();

	boolean hasPlayedBefore();
}
