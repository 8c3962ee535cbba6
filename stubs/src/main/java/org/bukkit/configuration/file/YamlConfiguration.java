// Stand-in for the Minecraft server's API (org.bukkit): only the members the ReferME plug-ins call.
// All YAML work is handed to org.bspfsystems:yamlconfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class YamlConfiguration {
	private final org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml;

	private YamlConfiguration(org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml) {
		this.yaml = yaml;
	}

	/** A missing file loads as an empty configuration. */
	public static YamlConfiguration loadConfiguration(File file) {
		return new YamlConfiguration(file.exists() ? org.bspfsystems.yamlconfiguration.file.YamlConfiguration.loadConfiguration(file)
				: new org.bspfsystems.yamlconfiguration.file.YamlConfiguration());
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		return new YamlConfiguration(org.bspfsystems.yamlconfiguration.file.YamlConfiguration.loadConfiguration(reader));
	}

	public void setDefaults(YamlConfiguration defaults) {
		yaml.setDefaults(defaults.yaml);
	}

	public Options options() {
		return new Options();
	}

	public Object get(String path) {
		return yaml.get(path);
	}

	public String getString(String path) {
		return yaml.getString(path);
	}

	public int getInt(String path) {
		return yaml.getInt(path);
	}

	public boolean getBoolean(String path) {
		return yaml.getBoolean(path);
	}

	public List<String> getStringList(String path) {
		return yaml.getStringList(path);
	}

	public boolean contains(String path) {
		return yaml.contains(path);
	}

	public void set(String path, Object value) {
		yaml.set(path, value);
	}

	/** Writes the configuration, making the folder it goes in. */
	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		yaml.save(file);
	}

	public class Options {
		/** With true, saving also writes the defaults that are not set. */
		public Options copyDefaults(boolean value) {
			yaml.getOptions().setCopyDefaults(value);
			return this;
		}
	}
}
