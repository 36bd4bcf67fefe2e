// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Something that carries metadata values, one per plug-in and key. */
public interface Metadatable {
	void setMetadata(String metadataKey, MetadataValue newMetadataValue);

	List<MetadataValue> getMetadata(String metadataKey);

	boolean hasMetadata(String metadataKey);

	void removeMetadata(String metadataKey, Plugin owningPlugin);
}
