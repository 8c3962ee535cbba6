// Stand-in for the Minecraft server: the members of its API that the ReferME plug-ins call, and the
// host's part that loads a plug-in jar, enables it and takes player and console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	/** Every line the server printed, colour codes stripped, in order. */
	public final List<String> lines = new ArrayList<>();
	/** plugin.yml's commands by name and alias, in lower case. */
	public final Map<String, PluginCommand> commands = new HashMap<>();
	/** plugin.yml's permission nodes and their defaults (true, false, op, not op). */
	public final Map<String, String> permissionDefaults = new HashMap<>();
	public final String pluginName;
	private final PrintStream out;
	private final Map<String, Player> players = new HashMap<>();
	private final List<Player> online = new ArrayList<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Logger logger = Logger.getAnonymousLogger();
	private final CommandSender console = message -> print(message);
	private final JavaPlugin plugin;

	/**
	 * Loads the plug-in (a jar or a folder of classes) with a class loader that looks in it first,
	 * so each start has fresh static fields, then builds its main class and enables it.
	 */
	public Server(File pluginFile, PrintStream out) throws Exception {
		this.out = out;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		Bukkit.setServer(this);
		URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() }, Server.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null) {
						try {
							loaded = findClass(name);
						} catch (ClassNotFoundException e) {
							return super.loadClass(name, resolve);
						}
					}
					return loaded;
				}
			}
		};
		// Permission nodes hold dots, so paths here are separated by '/'.
		YamlConfiguration description = new YamlConfiguration();
		description.getOptions().setPathSeparator('/');
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		pluginName = description.getString("name");
		ConfigurationSection permissions = description.getConfigurationSection("permissions");
		if (permissions != null) {
			for (String node : permissions.getKeys(false)) {
				permissionDefaults.put(node, permissions.getString(node + "/default", "op"));
			}
		}
		plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
		ConfigurationSection declared = description.getConfigurationSection("commands");
		for (String name : declared.getKeys(false)) {
			PluginCommand command = new PluginCommand(name, plugin);
			commands.put(name.toLowerCase(), command);
			for (String alias : declared.getStringList(name + "/aliases")) {
				commands.put(alias.toLowerCase(), command);
			}
		}
		plugin.onEnable();
	}

	/** Starts the plug-in given as the first argument and reads console lines until stop. */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage: java -jar stubs.jar <plug-in jar>");
			return;
		}
		Server server = new Server(new File(args[0]), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				server.console(line.trim());
			} catch (RuntimeException e) {
				System.out.println("Could not run \"" + line + "\": " + e);
			}
		}
		server.stop();
	}

	/**
	 * One console line: join NAME ADDRESS, quit NAME, chat NAME TEXT, tick N, op NAME; any other
	 * line runs as a console command.
	 */
	public void console(String line) {
		String[] words = line.split(" ", 3);
		switch (words[0]) {
		case "join":
			join(words[1], words[2]);
			break;
		case "quit":
			quit(words[1]);
			break;
		case "chat":
			chat(words[1], words[2]);
			break;
		case "tick":
			tick(Long.parseLong(words[1]));
			break;
		case "op":
			player(words[1]).op = true;
			break;
		default:
			if (!line.isEmpty()) {
				dispatchCommand(console, line);
			}
		}
	}

	public Player join(String name, String address) {
		Player player = player(name);
		if (!player.online) {
			player.online = true;
			player.address = InetSocketAddress.createUnresolved(address, 25565);
			online.add(player);
			print(name + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
			player.played = true;
		}
		return player;
	}

	public void quit(String name) {
		Player player = player(name);
		player.online = false;
		online.remove(player);
		print(name + " left the game");
	}

	/** A line the player typed: "/" runs a command, anything else is chat. Clicking a button types its click text. */
	public void chat(String name, String text) {
		Player player = player(name);
		if (text.startsWith("/")) {
			dispatchCommand(player, text.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			for (Player receiver : new ArrayList<>(online)) {
				receiver.sendMessage("<" + name + "> " + text);
			}
		}
	}

	/** Advances the given number of ticks: online players' play time grows and due tasks run. */
	public void tick(long ticks) {
		for (long i = 0; i < ticks; i++) {
			for (Player player : online) {
				player.ticksPlayed++;
			}
			scheduler.tick();
		}
	}

	public void stop() {
		plugin.onDisable();
	}

	/** Prints a line with colour codes stripped. */
	public void print(String message) {
		String line = ChatColor.stripColor(message);
		lines.add(line);
		out.println(line);
	}

	private Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name));
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Logger getLogger() {
		return logger;
	}

	public List<Player> getOnlinePlayers() {
		return new ArrayList<>(online);
	}

	public Player getPlayerExact(String name) {
		Player player = players.get(name.toLowerCase());
		return player != null && player.online ? player : null;
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		return player(name);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/**
	 * Runs a command line as the sender. A command the plug-in owns goes to its executor with the
	 * label as typed; any other is printed as what the server runs.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null) {
			print("[" + (sender instanceof Player ? ((Player) sender).getName() : "console") + "] " + commandLine);
			return false;
		}
		boolean handled = command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		if (!handled) {
			// A false result sends the command's usage; plugin.yml gives none, so it is "/<name>".
			sender.sendMessage("/" + command.getName());
		}
		return handled;
	}
}
