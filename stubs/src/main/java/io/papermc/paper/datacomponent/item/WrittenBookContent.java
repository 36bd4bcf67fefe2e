// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import net.kyori.adventure.text.ComponentLike;

/** The content of a written book: title, author and pages. */
public interface WrittenBookContent {
	static Builder writtenBookContent(String title, String author) {
		return new Libro(title, author);
	}

	/** Builds the content of a written book. */
	interface Builder extends DataComponentBuilder<WrittenBookContent> {
		Builder addPages(List<? extends ComponentLike> pages);
	}
}

/** Builder and value in one: build() hands back a copy. */
final class Libro implements WrittenBookContent, WrittenBookContent.Builder {
	private final String title;
	private final String author;
	private final List<ComponentLike> pages = new ArrayList<>();

	Libro(String title, String author) {
		this.title = title;
		this.author = author;
	}

	@Override
	public Builder addPages(List<? extends ComponentLike> pages) {
		this.pages.addAll(pages);
		return this;
	}

	@Override
	public WrittenBookContent build() {
		Libro copia = new Libro(title, author);
		copia.pages.addAll(pages);
		return copia;
	}

	@Override
	public String toString() {
		return "WrittenBookContent[title=" + title + ", author=" + author + ", pages=" + pages.size() + "]";
	}
}
