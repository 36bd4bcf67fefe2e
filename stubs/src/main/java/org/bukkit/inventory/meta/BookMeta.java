// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

/** A written book's meta; in Paper it is also an adventure Book. */
public interface BookMeta extends ItemMeta, Book {
	@Override
	Component title();

	@Override
	BookMeta title(Component title);

	@Override
	Component author();

	@Override
	BookMeta author(Component author);

	@Override
	List<Component> pages();

	@Override
	BookMeta pages(List<Component> pages);

	void setGeneration(Generation generation);

	@Override
	BookMeta clone();

	/** Original or copy. */
	enum Generation {
		ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED
	}
}
