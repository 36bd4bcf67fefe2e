/*
 * Saves a signed book as a divinity's bible, stored as legacy-formatted strings for its pages,
 * title and author. Reading and copying rebuild Components from those strings. apri and copia show
 * bible.none until consacra has stored at least one page. copia limits non-op members to one copy
 * per day through the member's giornoCopia.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * La bibbia di una divinita': si consacra da un libro scritto in mano,
 * si legge e se ne danno copie agli affiliati.
 */
public final class Bibbia {

  private Bibbia() { }

  /**
   * Uses § codes and the repeated-x hex format, so stored pages keep their colours when serialized
   * and deserialized.
   */
  private static final LegacyComponentSerializer LEGACY =
      LegacyComponentSerializer.builder().character('§').hexColors()
          .useUnusualXRepeatedCharacterHexFormat().build();

  /** Consacra il libro scritto in mano come bibbia della divinita'. */
  static void consacra(Dio plugin, Player giocatore, Modello.Divinita g) {
    ItemStack oggetto = giocatore.getInventory().getItemInMainHand();
    // The book must be a written book with BookMeta and at least one page; otherwise nothing is
    // stored and the player is told to hold a signed book.
    if (oggetto.getType() != Material.WRITTEN_BOOK
        || !(oggetto.getItemMeta() instanceof BookMeta meta)
        || meta.pages().isEmpty()) {
      plugin.erroreT(giocatore, "bible.hold-signed-book",
          "god", g.nome);
      return;
    }
    // Clears the old pages first, so a shorter new book leaves none of the previous pages behind.
    g.bibbia.clear();
    for (Component pagina : meta.pages()) g.bibbia.add(LEGACY.serialize(pagina));
    // A missing title falls back to the localized default, and a missing author falls back to the
    // player's name.
    g.bibbiaTitolo = meta.title() == null
        ? Lang.t(giocatore, "bible.default-title") : LEGACY.serialize(meta.title());
    g.bibbiaAutore = meta.author() == null
        ? giocatore.getName() : LEGACY.serialize(meta.author());
    plugin.segna(g);
    plugin.alCulto(g, Lang.t(null, "bible.consecrated",
        "player", giocatore.getName(), "god", g.nome, "title", g.bibbiaTitolo));
  }

  /** Mostra la bibbia della divinita'. */
  static void apri(Dio plugin, Player giocatore, Modello.Divinita g) {
    if (g.bibbia.isEmpty()) {
      plugin.msgT(giocatore, "bible.none", "god", g.nome);
      return;
    }
    giocatore.openBook(Book.book(LEGACY.deserialize(g.bibbiaTitolo),
        LEGACY.deserialize(g.bibbiaAutore), pagine(g)));
  }

  /** Da' agli affiliati una copia del libro della divinita', una volta al giorno. */
  static void copia(Dio plugin, Player giocatore, Modello.Divinita g, Modello.Membro m) {
    if (g.bibbia.isEmpty()) {
      plugin.msgT(giocatore, "bible.none", "god", g.nome);
      return;
    }
    long oggi = plugin.oggi();
    // Ops skip the daily limit. Everyone else is refused when giornoCopia already equals
    // plugin.oggi().
    if (!plugin.op(giocatore) && m.giornoCopia == oggi) {
      plugin.erroreT(giocatore, "bible.already-copied");
      return;
    }
    // A negative firstEmpty means there is no free slot, so the book is never built.
    if (giocatore.getInventory().firstEmpty() < 0) {
      plugin.erroreT(giocatore, "bible.inventory-full");
      return;
    }
    ItemStack copia = new ItemStack(Material.WRITTEN_BOOK);
    BookMeta meta = (BookMeta) copia.getItemMeta();
    meta.title(LEGACY.deserialize(g.bibbiaTitolo));
    meta.author(LEGACY.deserialize(g.bibbiaAutore));
    meta.pages(pagine(g));
    /* copia di una copia: il libro dato non si puo' ricopiare */
    meta.setGeneration(BookMeta.Generation.COPY_OF_COPY);
    copia.setItemMeta(meta);
    giocatore.getInventory().addItem(copia);
    // The day is recorded only after the book has been added to the inventory.
    m.giornoCopia = oggi;
    plugin.segna(g);
    plugin.msgT(giocatore, "bible.copy-given", "god", g.nome);
  }

  /**
   * Builds a new list of Components from the stored strings on every call.
   */
  private static List<Component> pagine(Modello.Divinita g) {
    List<Component> pagine = new ArrayList<>();
    for (String p : g.bibbia) pagine.add(LEGACY.deserialize(p));
    return pagine;
  }
}
