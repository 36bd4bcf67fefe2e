// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemoryConfiguration {
	public FileConfiguration() {
	}

	public FileConfiguration(Configuration defaults) {
		super(defaults);
	}

	/** Writes saveToString() to the file, creating its folders. */
	public void save(File file) throws IOException {
		if (file == null) throw new IllegalArgumentException("File cannot be null");
		File cartella = file.getAbsoluteFile().getParentFile();
		if (cartella != null) Files.createDirectories(cartella.toPath());
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	public abstract String saveToString();

	public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
		if (file == null) throw new IllegalArgumentException("File cannot be null");
		if (!file.isFile()) throw new FileNotFoundException(file.getPath());
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	public void load(Reader reader) throws IOException, InvalidConfigurationException {
		StringWriter testo = new StringWriter();
		try (Reader in = reader) {
			in.transferTo(testo);
		}
		loadFromString(testo.toString());
	}

	/** Replaces the values with those of the text. */
	public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
