// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.plugin.configuration;

/** What a plug-in's description says about it. */
public interface PluginMeta {
	String getName();

	String getVersion();
}
