package org.torneria.referme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ReferME 1.2.2 on the stand-in server, run in target/ with the plug-in's classes, as an owner and
 * players would use it.
 */
class ReferMETest {
	/**
	 * Whole-string matches: a change to any message's text, including its spelling, breaks the
	 * assertion.
	 */
	static final String REFUSED = "Sorry, it seems that you have already been referred or your time to get referred has expired. Please contact an Admin if you think this is an error.";
	static final String SAME_IP = "Sorry, you are not allowed to credit people with the same IP as yours.";
	static final String MUTUAL = "The player you are trying to credit already gave you credit for bringing them to the server!";
	/**
	 * Answer to a confirm once the player already has a referrer.
	 */
	static final String ALREADY = "You have already credited someone for bringing you to the server!";
	static final String NEVER_JOINED = "Sorry, it seems that the player you are trying to credit has never joined before!";
	/**
	 * A new instance per test, loaded by a fresh class loader, so nothing static or online
	 * survives from the previous test.
	 */
	Server server;

	@BeforeEach
	void start() throws Exception {
		// Relative to the working directory; removing it drops any saved config and player data,
		// so the plug-in writes defaults again on enable.
		File plugins = new File("plugins");
		if (plugins.exists()) {
			try (Stream<Path> files = Files.walk(plugins.toPath())) {
				// Reverse ordering deletes files before the directories holding them, since
				// File.delete refuses non-empty directories.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Enabling happens inside the constructor; the printed copy goes nowhere but every line
		// still lands in server.lines.
		server = new Server(new File("classes"), new PrintStream(OutputStream.nullOutputStream()));
	}

	/** Types the console lines, keeping only what they print. */
	void run(String... lines) {
		// Without this clear, the positions asserted through said() would include output from
		// earlier runs.
		server.lines.clear();
		for (String line : lines) {
			server.console(line);
		}
	}

	/** What the player (or "console" for the commands it ran) got from the last run. */
	List<String> said(String name) {
		// Selects lines starting with "[name] " and cuts name.length() + 3 characters; for
		// "console" that yields the commands the plug-in dispatched but the stub does not own,
		// such as "give Newbie diamond 1".
		return server.lines.stream().filter(l -> l.startsWith("[" + name + "] ")).map(l -> l.substring(name.length() + 3)).collect(Collectors.toList());
	}

	YamlConfiguration yml(String file) {
		// A new load on every call, so each assertion sees the file as last saved.
		return YamlConfiguration.loadConfiguration(new File("plugins/ReferME/" + file));
	}

	String uuid(String name) {
		// The stub creates an unknown name on demand, so ids are stable across calls and exist
		// even for names that never joined.
		return server.getOfflinePlayer(name).getUniqueId().toString();
	}

	void credit() {
		// Both players online on different addresses: the direct path, with rewards paid at once
		// and no confirm.
		run("join Oldie 127.0.0.3", "join Newbie 127.0.0.2", "chat Newbie /referral Oldie");
	}

	@Test
	void enablesWithDefaultConfigAndDisables() {
		// Checked before any run(), while lines still contain the enable output from setup.
		assertTrue(server.lines.contains("ReferME has been enabled!"));
		assertEquals(3, yml("config.yml").getInt("Reward hours"));
		assertEquals(List.of("give {player} diamond 1"), yml("config.yml").getStringList("Reward commands"));
		server.lines.clear();
		// stop() only calls onDisable, whose output is the sole line left after the manual clear.
		server.stop();
		assertEquals(List.of("ReferME has been disabled!"), server.lines);
	}

	@Test
	void firstJoinRecordsThePlayerAndShowsTheWelcomeBox() {
		// 59 ticks after the first join nothing is shown, though the data record below is written
		// at join time.
		run("join Newbie 127.0.0.2", "tick 59");
		assertEquals(List.of(), said("Newbie"));
		YamlConfiguration data = yml("userdata.yml");
		String id = uuid("Newbie");
		assertEquals(0, data.getInt(id + ".referrals"));
		assertFalse(data.getBoolean(id + ".referred"));
		assertEquals("No one", data.getString(id + ".refby"));
		assertEquals("No one", data.getString(id + ".refbyuuid"));
		assertEquals("127.0.0.2", data.getString(id + ".theip"));
		assertEquals(0, data.getInt(id + ".tr"));
		// One more tick, the 60th, brings the welcome box.
		run("tick 1");
		assertTrue(said("Newbie").containsAll(List.of("*         Welcome to the server!", "*        Did someone bring you here?      ",
				"*                 [Yes]  (click: clearchatonqqq2) [No](click: clearchatonqqq)")));
		// Rejoining shows no box again, but theip is overwritten with the new address.
		run("quit Newbie", "join Newbie 127.0.0.9", "tick 60");
		assertEquals(List.of(), said("Newbie"));
		assertEquals("127.0.0.9", yml("userdata.yml").getString(id + ".theip"));
	}

	@Test
	void buttonsClearTheScreenAndStayOutOfChat() {
		run("join Oldie 127.0.0.3", "join Newbie 127.0.0.2", "chat Newbie clearchatonqqq2");
		assertEquals(27, said("Newbie").size());
		assertTrue(said("Newbie").get(26).startsWith("Usage: /referral [player]"));
		// No prints the 26 filler lines alone.
		run("chat Newbie clearchatonqqq");
		assertEquals(26, said("Newbie").size());
		assertTrue(said("Newbie").stream().allMatch(String::isBlank));
		// Cancel prints its message after the same filler; Oldie receiving nothing shows these
		// texts are kept out of chat.
		run("chat Newbie clearchatonqqq3");
		assertEquals("Your referral request has been cancelled", said("Newbie").get(26));
		assertEquals(List.of(), said("Oldie"));
		// Plain text is broadcast to all online players, the speaker too.
		run("chat Newbie hello");
		assertEquals(List.of("<Newbie> hello"), said("Oldie"));
		assertEquals(List.of("<Newbie> hello"), said("Newbie"));
	}

	@Test
	void referralRewardsBothPlayers() {
		credit();
		// Commands run for the referred player first, then for the referrer.
		assertEquals(List.of("give Newbie diamond 1", "give Oldie diamond 1"), said("console"));
		assertEquals(List.of("You have given Oldie credit for bringing you to the server.", "You have been rewarded!",
				"For the next 3 hour(s) you're on, you and the player that brought you here will recieve a recurring reward!"), said("Newbie"));
		assertEquals(List.of("Congradulations, you have been rewarded for bringing Newbie to the server",
				"For the next 3 hour(s) the player you referred is on, you will both receive a recurring reward!"), said("Oldie"));
		YamlConfiguration data = yml("userdata.yml");
		assertEquals(1, data.getInt(uuid("Oldie") + ".referrals"));
		assertTrue(data.getBoolean(uuid("Newbie") + ".referred"));
		assertEquals("Oldie", data.getString(uuid("Newbie") + ".refby"));
		assertEquals(uuid("Oldie"), data.getString(uuid("Newbie") + ".refbyuuid"));
		// Players in Users still collect the recurring reward.
		assertEquals(List.of(uuid("Newbie")), yml("rewarded.yml").getStringList("Users"));
	}

	@Test
	void referralRefusals() {
		// As the console, the refusal is printed without a "[name]" prefix.
		run("referral Oldie");
		assertEquals(List.of("Sorry, ALL ReferME commands can only be used by players."), server.lines);
		// Twin shares Newbie's address, and the "/ref" alias without an argument gives usage.
		run("join Oldie 127.0.0.3", "join Newbie 127.0.0.2", "join Twin 127.0.0.2", "chat Newbie /ref");
		assertTrue(said("Newbie").get(0).startsWith("Usage: /referral [player]"));
		run("chat Newbie /referral Newbie");
		assertEquals(List.of("Sorry, you cannot credit yourself for your own presence!"), said("Newbie"));
		run("chat Newbie /referral Twin");
		assertEquals(List.of(SAME_IP), said("Newbie"));
		// The alias credit sends three lines, so the second attempt's refusal sits at index 3.
		run("chat Newbie /ref Oldie", "chat Newbie /referral Twin");
		assertEquals(REFUSED, said("Newbie").get(3));
		// Oldie cannot credit the player who credited him, and nothing is dispatched.
		run("chat Oldie /referral Newbie");
		assertEquals(List.of(MUTUAL), said("Oldie"));
		assertEquals(List.of(), said("console"));
		// 72000 ticks online close Late's referral window; lines from the wait precede the
		// refusal.
		run("join Late 127.0.0.5", "tick 72000", "chat Late /referral Oldie");
		assertEquals(REFUSED, said("Late").get(9));
	}

	@Test
	void offlineReferrerIsAskedAboutAndStored() {
		// An offline referrer who has played triggers a confirmation prompt.
		run("join Gone 127.0.0.4", "quit Gone", "join Newbie 127.0.0.2", "chat Newbie /referral Gone");
		assertEquals(List.of("Are you sure you want to credit Gone for bringing you to the server?",
				"[Yes]  (click: /referme confirm) [No](click: clearchatonqqq3)"), said("Newbie"));
		// The choice is kept in rewarded.yml, keyed by the referred player's uuid, holding the
		// referrer's name.
		assertEquals("Gone", yml("rewarded.yml").getString(uuid("Newbie")));
	}

	@Test
	void confirmCreditsTheOfflineReferrerAndPaysHimOnJoin() {
		// Confirm pays the online player right away and queues the offline referrer in Pending.
		run("join Gone 127.0.0.4", "quit Gone", "join Newbie 127.0.0.2", "chat Newbie /referral Gone", "chat Newbie /referme confirm");
		assertEquals(List.of("give Newbie diamond 1"), said("console"));
		assertTrue(said("Newbie").contains("Gone has been added to the pending list. The next time he/she comes on they will be rewarded!"));
		assertEquals(List.of(uuid("Gone")), yml("rewarded.yml").getStringList("Pending"));
		// The stored choice is cleared after use.
		assertNull(yml("rewarded.yml").getString(uuid("Newbie")));
		assertEquals(List.of(uuid("Newbie")), yml("rewarded.yml").getStringList("Users"));
		assertTrue(yml("userdata.yml").getBoolean(uuid("Newbie") + ".referred"));
		assertEquals("Gone", yml("userdata.yml").getString(uuid("Newbie") + ".refby"));
		// The second confirm is refused because Newbie already has a referrer.
		run("chat Newbie /referme confirm");
		assertEquals(List.of(ALREADY), said("Newbie"));
		// The queued referrer is paid on joining and removed from Pending.
		run("join Gone 127.0.0.4");
		assertEquals(List.of("give Gone diamond 1"), said("console"));
		assertEquals(List.of("Congradulations, you have been rewarded for bringing someone to the server"), said("Gone"));
		assertEquals(List.of(), yml("rewarded.yml").getStringList("Pending"));
		// A later confirm does not bring back the paid entry.
		run("quit Gone", "join Third 127.0.0.6", "chat Third /referral Gone", "chat Third /referme confirm");
		assertEquals(List.of(uuid("Gone")), yml("rewarded.yml").getStringList("Pending"));
	}

	@Test
	void confirmRefusals() {
		// Nobody never joined; the refusal follows the two prompt lines.
		run("join Newbie 127.0.0.2", "chat Newbie /referral Nobody", "chat Newbie /referme confirm");
		assertEquals(NEVER_JOINED, said("Newbie").get(2));
		// Twin joins from Gone's address, so the confirm is refused.
		run("join Gone 127.0.0.4", "quit Gone", "join Twin 127.0.0.4", "chat Twin /referral Gone", "chat Twin /referme confirm");
		assertEquals(SAME_IP, said("Twin").get(2));
		// Gone credits the online Newbie, sending Newbie two lines; the two prompt lines follow,
		// so the mutual refusal is at index 4.
		run("join Gone 127.0.0.4", "chat Gone /referral Newbie", "quit Gone", "chat Newbie /referral Gone", "chat Newbie /referme confirm");
		assertEquals(MUTUAL, said("Newbie").get(4));
		// The Gone prompt sends two lines and the direct credit of Oldie three more, so the
		// confirm's refusal is at index 5, and only Oldie's credit dispatched rewards.
		run("join Oldie 127.0.0.3", "chat Newbie /referral Gone", "chat Newbie /referral Oldie", "chat Newbie /referme confirm");
		assertEquals(ALREADY, said("Newbie").get(5));
		assertEquals(List.of("give Newbie diamond 1", "give Oldie diamond 1"), said("console"));
	}

	@Test
	void hourlyRewardsPayOnlineReferredPlayersUntilRewardHoursPass() {
		credit();
		run("tick 99");
		assertEquals(List.of(), said("console"));
		run("tick 1");
		assertEquals(List.of("give Newbie emerald 1", "give Oldie emerald 1"), said("console"));
		assertEquals(1, yml("userdata.yml").getInt(uuid("Newbie") + ".tr"));
		run("quit Newbie", "tick 72000");
		assertEquals(List.of(), said("console"));
		assertEquals(List.of(uuid("Newbie")), yml("rewarded.yml").getStringList("Users"));
		// 216000 ticks, three times 72000, pay twice more, reaching tr 3 (the Reward hours value),
		// after which Newbie is dropped from Users and later ticks pay nothing.
		run("join Newbie 127.0.0.2", "tick 216000");
		assertEquals(4, said("console").size());
		assertEquals(3, yml("userdata.yml").getInt(uuid("Newbie") + ".tr"));
		assertEquals(List.of(), yml("rewarded.yml").getStringList("Users"));
		run("tick 72000");
		assertEquals(List.of(), said("console"));
		// A later referral keeps what the hourly task saved.
		run("join Third 127.0.0.6", "chat Third /referral Oldie");
		assertEquals(List.of(uuid("Third")), yml("rewarded.yml").getStringList("Users"));
		assertEquals(3, yml("userdata.yml").getInt(uuid("Newbie") + ".tr"));
	}

	@Test
	void statsShowTheCredit() {
		credit();
		run("chat Newbie /referme stats", "chat Oldie /referme stats");
		// Refferable is false for Newbie, who is already credited, and true for Oldie.
		assertEquals(List.of("*********** REFERME STATISTICS ***********", "Refferals: 0", "Refferable: false", "Refferal by: Oldie"), said("Newbie"));
		assertEquals(List.of("*********** REFERME STATISTICS ***********", "Refferals: 1", "Refferable: true", "Refferal by: No one"), said("Oldie"));
	}

	@Test
	void versionAndUsage() {
		// A bare /referme and an unknown subcommand give the same usage line.
		run("join Newbie 127.0.0.2", "chat Newbie /referme version", "chat Newbie /referme", "chat Newbie /referme what");
		String usage = "Usage: /referme help -> lists usable commands from the ReferME plugin";
		assertEquals(List.of("You're using ReferME version 1.2.2 by PluginAuthor.", usage, usage), said("Newbie"));
	}

	/**
	 * Reload is refused until the console's op line sets Newbie's op flag, then gives its
	 * unavailable message.
	 */
	@Test
	void reloadIsForOperators() {
		run("join Newbie 127.0.0.2", "chat Newbie /referme reload");
		assertEquals(List.of("You don't have permission to do that!"), said("Newbie"));
		run("op Newbie", "chat Newbie /referme reload");
		assertEquals(List.of("Sorry, there is currently no way to do this right now. Please use /rl instead."), said("Newbie"));
	}

	@Test
	void helpListsTheCommands() {
		// Help lists one line per command under a header.
		run("join Newbie 127.0.0.2", "chat Newbie /referme help");
		assertEquals(List.of("*********** REFERME HELP ***********", "/referral > credit a player for bringing you to the server",
				"/referme stats > shows your referral statistics", "/referme reload > reloads the plugin(CURRENTLY UNAVAILABLE)",
				"/referme version > shows the plugins version"), said("Newbie"));
	}
}
