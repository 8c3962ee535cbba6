package org.torneria.referme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ReferME 1.2 on the stand-in server, run in target/ with the plug-in's classes, as an owner and
 * players would use it.
 */
class ReferMETest {
	Server server;

	@BeforeEach
	void start() throws Exception {
		File plugins = new File("plugins");
		if (plugins.exists()) {
			try (Stream<java.nio.file.Path> files = Files.walk(plugins.toPath())) {
				files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		server = new Server(new File("classes"), new PrintStream(OutputStream.nullOutputStream()));
	}

	/** What the player received, since the last call for anyone. */
	List<String> said(String name) {
		List<String> said = server.lines.stream().filter(l -> l.startsWith("[" + name + "] ")).map(l -> l.substring(name.length() + 3)).collect(Collectors.toList());
		server.lines.clear();
		return said;
	}

	@Test
	void firstJoinShowsTheWelcomeBoxSixtyTicksLater() {
		assertTrue(server.lines.contains("ReferME has been enabled!"));
		server.console("join Newbie 127.0.0.2");
		server.console("tick 59");
		assertEquals(List.of(), said("Newbie"));
		server.console("tick 1");
		List<String> box = said("Newbie");
		assertTrue(box.contains("*         Welcome to the server!"));
		assertTrue(box.contains("*                 [Yes]  (click: clearchatonqqq2) [No](click: clearchatonqqq)"));
	}
}
