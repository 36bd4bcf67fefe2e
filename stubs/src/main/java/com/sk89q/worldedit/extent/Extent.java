// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldedit.extent;

/** Something that holds blocks, such as a world. */
public interface Extent {
}
