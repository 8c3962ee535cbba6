// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<Listener> listeners = new ArrayList<>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/** Host part: calls every @EventHandler method whose parameter takes this event. */
	public void callEvent(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + method, e);
					}
				}
			}
		}
	}
}
