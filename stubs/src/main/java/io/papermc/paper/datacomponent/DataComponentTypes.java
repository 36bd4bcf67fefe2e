// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.WrittenBookContent;

import org.bukkit.NamespacedKey;

/** The data component kinds the code uses. */
public final class DataComponentTypes {
	public static final DataComponentType.Valued<WrittenBookContent> WRITTEN_BOOK_CONTENT = valued("written_book_content");

	private DataComponentTypes() {
	}

	private static <T> DataComponentType.Valued<T> valued(String key) {
		return new Tipo<>(NamespacedKey.minecraft(key));
	}

	/** A valued kind by its key. */
	private static final class Tipo<T> implements DataComponentType.Valued<T> {
		private final NamespacedKey key;

		Tipo(NamespacedKey key) {
			this.key = key;
		}

		@Override
		public NamespacedKey getKey() {
			return key;
		}

		@Override
		public String toString() {
			return key.toString();
		}
	}
}
