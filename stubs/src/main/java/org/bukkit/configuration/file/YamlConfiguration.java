// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML, read and written with SnakeYAML. Sections are mappings; comments above
 * and beside keys, and those at the top and bottom of the text, are kept across load and save.
 */
public class YamlConfiguration extends FileConfiguration {
	/** SnakeYAML's constructor, opened up to build single nodes. */
	private static final class Costruttore extends SafeConstructor {
		Costruttore(LoaderOptions opzioni) {
			super(opzioni);
		}

		Object costruisci(Node nodo) {
			return constructObject(nodo);
		}

		void appiattisci(MappingNode nodo) {
			flattenMapping(nodo);
		}
	}

	/** The key that names the class of a serialized object. */
	private static final String CLASSE = "==";

	private final DumperOptions dumperOptions = new DumperOptions();
	private final LoaderOptions loaderOptions = new LoaderOptions();
	private final Representer representer;
	private final Yaml yaml;
	private List<String> testa = List.of();
	private List<String> piede = List.of();

	public YamlConfiguration() {
		dumperOptions.setIndent(2);
		dumperOptions.setWidth(80);
		dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		dumperOptions.setProcessComments(true);
		loaderOptions.setProcessComments(true);
		loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
		loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
		loaderOptions.setNestingDepthLimit(100);
		representer = new Representer(dumperOptions) {
			{
				// an ItemStack is written as a mapping tagged by "==", as Bukkit does
				representers.put(ItemStack.class, o -> {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put(CLASSE, ItemStack.class.getName());
					m.putAll(((ItemStack) o).serialize());
					return representMapping(Tag.MAP, m, DumperOptions.FlowStyle.BLOCK);
				});
			}
		};
		yaml = new Yaml(new SafeConstructor(loaderOptions), representer, dumperOptions, loaderOptions);
	}

	@Override
	public String saveToString() {
		MappingNode node = nodi(this);
		node.setBlockComments(righe(testa, CommentType.BLOCK));
		node.setEndComments(righe(piede, CommentType.BLOCK));
		if (node.getValue().isEmpty()) {
			if (testa.isEmpty() && piede.isEmpty()) return "";
			node.setFlowStyle(DumperOptions.FlowStyle.FLOW);
		}
		StringWriter writer = new StringWriter();
		yaml.serialize(node, writer);
		return writer.toString();
	}

	/** Replaces the values with the text's; InvalidConfigurationException if it is not YAML or not a mapping. */
	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException {
		if (contents == null) throw new IllegalArgumentException("Contents cannot be null");
		if (contents.startsWith("\uFEFF")) contents = contents.substring(1);
		Node radice;
		try (Reader reader = new StringReader(contents)) {
			radice = yaml.compose(reader);
		} catch (YAMLException | IOException e) {
			throw new InvalidConfigurationException(e);
		}
		if (radice != null && !(radice instanceof MappingNode))
			throw new InvalidConfigurationException("Top level is not a Map.");
		for (String k : getKeys(false)) set(k, null);
		testa = List.of();
		piede = List.of();
		if (radice == null) return;
		MappingNode mappa = (MappingNode) radice;
		testa = testi(mappa.getBlockComments());
		// Comments above the first key up to its last blank line are the header, as in the real API.
		if (testa.isEmpty() && !mappa.getValue().isEmpty()) {
			Node primo = mappa.getValue().get(0).getKeyNode();
			List<CommentLine> sopra = primo.getBlockComments();
			int vuota = -1;
			for (int i = 0; sopra != null && i < sopra.size(); i++)
				if (sopra.get(i).getCommentType() == CommentType.BLANK_LINE) vuota = i;
			if (vuota >= 0) {
				testa = testi(sopra.subList(0, vuota + 1));
				primo.setBlockComments(new ArrayList<>(sopra.subList(vuota + 1, sopra.size())));
			}
		}
		piede = testi(mappa.getEndComments());
		try {
			leggi(mappa, this, new Costruttore(loaderOptions));
		} catch (YAMLException | ClassCastException e) {
			throw new InvalidConfigurationException(e);
		}
	}

	private static void leggi(MappingNode input, ConfigurationSection section, Costruttore costruttore) {
		costruttore.appiattisci(input);
		for (NodeTuple t : input.getValue()) {
			Node chiave = t.getKeyNode();
			Node valore = t.getValueNode();
			while (valore instanceof AnchorNode) valore = ((AnchorNode) valore).getRealNode();
			String k = String.valueOf(costruttore.costruisci(chiave));
			Object oggetto = valore instanceof MappingNode m && !serializzato(m, costruttore) ? null
					: oggetto(costruttore.costruisci(valore));
			if (oggetto == null && valore instanceof MappingNode) leggi((MappingNode) valore, section.createSection(k), costruttore);
			else section.set(k, oggetto);
			section.setComments(k, testi(chiave.getBlockComments()));
			boolean blocco = valore instanceof MappingNode || valore instanceof SequenceNode;
			section.setInlineComments(k, testi((blocco ? chiave : valore).getInLineComments()));
		}
	}

	/** A mapping with the "==" key: a serialized object. */
	private static boolean serializzato(MappingNode nodo, Costruttore costruttore) {
		for (NodeTuple t : nodo.getValue())
			if (CLASSE.equals(costruttore.costruisci(t.getKeyNode()))) return true;
		return false;
	}

	/** The value with the ItemStacks serialized in it (also inside lists) made again. */
	@SuppressWarnings("unchecked")
	private static Object oggetto(Object valore) {
		if (valore instanceof List<?> l) {
			List<Object> out = new ArrayList<>();
			for (Object o : l) out.add(oggetto(o));
			return out;
		}
		if (valore instanceof Map<?, ?> m && ItemStack.class.getName().equals(m.get(CLASSE)))
			return ItemStack.deserialize((Map<String, Object>) m);
		return valore;
	}

	private MappingNode nodi(ConfigurationSection section) {
		List<NodeTuple> tuple = new ArrayList<>();
		for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
			String k = e.getKey();
			Node chiave = representer.represent(k);
			Node valore = e.getValue() instanceof ConfigurationSection
					? nodi((ConfigurationSection) e.getValue()) : representer.represent(e.getValue());
			chiave.setBlockComments(righe(section.getComments(k), CommentType.BLOCK));
			boolean blocco = valore instanceof MappingNode || valore instanceof SequenceNode;
			(blocco ? chiave : valore).setInLineComments(righe(section.getInlineComments(k), CommentType.IN_LINE));
			tuple.add(new NodeTuple(chiave, valore));
		}
		return new MappingNode(Tag.MAP, tuple, DumperOptions.FlowStyle.BLOCK);
	}

	/** SnakeYAML's comment lines as texts: a blank line is null, the space after '#' goes. */
	private static List<String> testi(List<CommentLine> righe) {
		if (righe == null || righe.isEmpty()) return List.of();
		List<String> out = new ArrayList<>();
		for (CommentLine r : righe) {
			if (r.getCommentType() == CommentType.BLANK_LINE) out.add(null);
			else out.add(r.getValue().startsWith(" ") ? r.getValue().substring(1) : r.getValue());
		}
		return out;
	}

	private static List<CommentLine> righe(List<String> testi, CommentType tipo) {
		List<CommentLine> out = new ArrayList<>();
		for (String t : testi) {
			if (t == null) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
			else out.add(new CommentLine(null, null, t.isEmpty() ? t : " " + t, tipo));
		}
		return out;
	}

	/** The file's configuration; empty (with the error logged) if it cannot be read. */
	public static YamlConfiguration loadConfiguration(File file) {
		if (file == null) throw new IllegalArgumentException("File cannot be null");
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file);
		} catch (FileNotFoundException ignorato) {
			// Un file che manca da' una configurazione vuota.
		} catch (IOException | InvalidConfigurationException ex) {
			Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, ex);
		}
		return config;
	}

	/** The reader's configuration; empty (with the error logged) if it cannot be read. */
	public static YamlConfiguration loadConfiguration(Reader reader) {
		if (reader == null) throw new IllegalArgumentException("Stream cannot be null");
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(reader);
		} catch (IOException | InvalidConfigurationException ex) {
			Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", ex);
		}
		return config;
	}
}
