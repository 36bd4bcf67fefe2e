package it.f66.dio;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.WrittenBookContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.bukkit.inventory.PlayerInventory;

/**
 * I miracoli.
 * <p>
 * Il devoto offre il materiale che ha in mano e ne riceve un altro della stessa famiglia, o di
 * un'altra famiglia se nessuna delle due è chiusa, pagando con la fede. Tra un miracolo e il
 * successivo c'è un'attesa; un dio compiaciuto o esaltato fa uno sconto.
 * <p>
 * Le famiglie e i loro materiali si leggono da {@code miracle.families} nel config.
 */
final class Miracoli implements Listener {
    /**
     * Six rows of nine slots.
     */
    private static final int GRANDEZZA = 54;
    /** Prima fila della griglia: offerta, fede e libro. */
    private static final int POSTO_OFFERTA = 0, POSTO_FEDE = 4, POSTO_LIBRO = 8;

    /** Una voce dei miracoli: materiale, pregio, fede e famiglia. */
    record Voce(Material materiale, int pregio, int fede, Famiglia famiglia) {}

    /** Un gruppo di materiali, mostrato come scheda nell'inventario dei miracoli. */
    static final class Famiglia {
        final String chiave;
        /** Icona della scheda. */
        final Material icona;
        /** Scheda nella prima fila anziché in fondo. */
        final boolean alta;
        /** Una famiglia chiusa scambia solo al suo interno. */
        final boolean chiusa;
        final List<Voce> voci = new ArrayList<>();
        /** Icone della scheda: chiusa in 0, aperta in 1. */
        final ItemStack[] scheda = new ItemStack[2];

        Famiglia(String chiave, Material icona, boolean alta, boolean chiusa) {
            this.chiave = chiave;
            this.icona = icona;
            this.alta = alta;
            this.chiusa = chiusa;
        }
    }

    /** Lo stato di un inventario dei miracoli: l'offerta e la famiglia mostrata. */
    private static final class Cassa implements InventoryHolder {
        final Voce offerta;
        /** Famiglia di cui si vedono le voci; si cambia cliccando su un'altra scheda. */
        Famiglia famiglia;
        Inventory inv;
        /* Ultimo clic accettato, per scartare i clic troppo ravvicinati. */
        long ultimoClic;
        /* Cosa c'è in ogni slot: voce da ottenere o scheda di famiglia. */
        final Voce[] voci = new Voce[GRANDEZZA];
        final Famiglia[] schede = new Famiglia[GRANDEZZA];

        Cassa(Voce offerta) { this.offerta = offerta; this.famiglia = offerta.famiglia; }

        @Override public Inventory getInventory() {
            return inv;
        }
    }

    /** Copia dell'inventario del giocatore su cui fare i conti senza toccarlo. */
    private static final class Tasca {
        /**
         * These are the 36 slots of the storage contents, meaning the hotbar plus the main
         * inventory.
         */
        static final int CASELLE = 36;
        final Material[] tipo = new Material[CASELLE];
        final int[] quanti = new int[CASELLE];
        private final ItemStack[] oggetti;
        /** 0: non ancora guardato, 1: senza meta, 2: con meta. */
        private final byte[] liscio = new byte[CASELLE];
        final int mano;

        Tasca(Player p) {
            PlayerInventory inv = p.getInventory();
            mano = inv.getHeldItemSlot();
            oggetti = inv.getStorageContents();
            for (int i = 0; i < CASELLE && i < oggetti.length; i++) {
                ItemStack a = oggetti[i];
                // Empty and air slots keep a null type and a count of 0. posto relies on that to
                // count them as free.
                if (a != null && !a.getType().isAir()) { tipo[i] = a.getType(); quanti[i] = a.getAmount(); }
            }
        }

        private boolean liscio(int i) {
            // hasItemMeta is checked lazily and cached, once per slot. It is only reached for
            // slots with a type, so oggetti[i] is never null here.
            if (liscio[i] == 0) liscio[i] = (byte) (oggetti[i].hasItemMeta() ? 2 : 1);
            return liscio[i] == 1;
        }

        int conta(Material materiale) {
            int n = 0;
            // Only stacks without meta are counted.
            for (int i = 0; i < CASELLE; i++) if (tipo[i] == materiale && liscio(i)) n += quanti[i];
            return n;
        }

        /** Posto libero per {@code ricevuto} dopo aver tolto {@code toglie} di {@code offerto}, prima dalla mano come fa togli. */
        int posto(Material offerto, int toglie, Material ricevuto) {
            int pila = ricevuto.getMaxStackSize();
            int dallaMano = tipo[mano] == offerto && liscio(mano) ? Math.min(toglie, quanti[mano]) : 0;
            int resto = toglie - dallaMano;
            int posto = 0;
            for (int i = 0; i < CASELLE; i++) {
                int tolti = 0;
                if (i == mano) {
                    tolti = dallaMano;
                } else if (tipo[i] == offerto && liscio(i)) {
                    tolti = Math.min(resto, quanti[i]);
                    resto -= tolti;
                }
                int rimasti = quanti[i] - tolti;
                // A slot that ends up empty, whether it was empty already or emptied by the
                // offering, holds a full stack of the received material. For example, with a stack
                // size of 64, a plain slot holding 10 of the received material adds 54.
                if (rimasti == 0) posto += pila;
                else if (tipo[i] == ricevuto && liscio(i)) posto += Math.max(0, pila - rimasti);
            }
            return posto;
        }
    }

    /** Slot della prima fila per le schede delle famiglie alte. */
    private static final int[] POSTI_ALTI = {1, 2, 3, 5, 6, 7};
    /** Le voci partono dallo slot 9, le schede basse dallo slot 36; al massimo 27 voci per famiglia. */
    private static final int PRIMA_VOCE = 9, PRIMA_SCHEDA = 36, VOCI_PER_SCHEDA = 27;
    /** Testi con i codici colore {@code &}. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /** Millisecondi minimi tra due clic accettati. */
    private static final long CLIC_MILLIS = 200;

    private final Dio plugin;
    private final Random random = new Random();
    private final Map<UUID, Long> ultimo = new HashMap<>(); // Ora dell'ultimo miracolo di ogni giocatore.

    private boolean acceso;
    private long attesaMillis;
    private int puntiPerFede, puntiMassimi, pileMassime, lottoRaro;
    private int scontoCompiaciuto, scontoEsaltato, annuncioDaFede, suggerimento;
    private List<Famiglia> famiglie = List.of();
    private Map<Material, Voce> voci = Map.of();
    /** Icona del libro, tenuta per non ricrearla a ogni disegno. */
    private ItemStack iconaLibro;

    Miracoli(Dio plugin) {
        this.plugin = plugin;
        carica();
        scalda();
    }

    void carica() {
        // Open inventories still hold Voce and Famiglia objects from the previous load. They are
        // closed before those objects are replaced.
        chiudi();
        FileConfiguration cfg = plugin.getConfig();
        acceso = cfg.getBoolean("miracle.enabled", true);
        // Multiplying by a long avoids int overflow. For example, 5 minutes gives 300000 ms. A
        // negative value becomes 0, which means no wait.
        attesaMillis = Math.max(0, cfg.getInt("miracle.wait-minutes", 5)) * 60_000L;
        puntiPerFede = Math.max(1, cfg.getInt("miracle.points-per-faith", 256));
        puntiMassimi = Math.max(1, cfg.getInt("miracle.max-points", 1024));
        pileMassime = Math.max(1, cfg.getInt("miracle.max-stacks", 4));
        lottoRaro = Math.max(1, cfg.getInt("miracle.rare-lot", 4));
        // Discounts and the hint chance are percentages, clamped to 0..100.
        scontoCompiaciuto = Math.max(0, Math.min(100, cfg.getInt("miracle.discount-pleased", 25)));
        scontoEsaltato = Math.max(0, Math.min(100, cfg.getInt("miracle.discount-exalted", 50)));
        annuncioDaFede = Math.max(0, cfg.getInt("miracle.announce-from-faith", 5));
        suggerimento = Math.max(0, Math.min(100, cfg.getInt("miracle.hint-chance", 10)));

        ConfigurationSection schede = cfg.getConfigurationSection("miracle.families");
        // The defaults are used when the section is missing or has no keys.
        if ((schede == null || schede.getKeys(false).isEmpty()) && cfg.getDefaults() != null) {
            // Senza famiglie nel config si usano quelle predefinite.
            schede = cfg.getDefaults().getConfigurationSection("miracle.families");
        }
        List<Famiglia> trovate = new ArrayList<>();
        Map<Material, Voce> mappa = new EnumMap<>(Material.class);
        int alte = 0, basse = 0;
        if (schede != null) for (String chiave : schede.getKeys(false)) {
            ConfigurationSection scheda = schede.getConfigurationSection(chiave);
            if (scheda == null) continue;
            Material icona = Material.matchMaterial(scheda.getString("icon", "CHEST"));
            // An unknown name, or a material that cannot be an item, falls back to a chest icon.
            Famiglia f = new Famiglia(chiave, icona != null && icona.isItem() ? icona : Material.CHEST,
                    scheda.getBoolean("top"), scheda.getBoolean("closed"));
            for (String riga : scheda.getStringList("items")) for (String t : Regole.colori(riga)) {
                Regole.VoceMiracolo v = Regole.voceMiracolo(t);
                if (v == null) {
                    plugin.getLogger().warning(Lang.t(null, "main.log-bad-item", "path", "miracle.families." + chiave, "value", t));
                    continue;
                }
                for (Material m : materiali(v.materiale())) aggiungi(f, mappa, m, v);
            }
            // A family with no visible items gets no tab and takes no tab slot.
            if (f.voci.isEmpty()) continue;
            // Sei posti per le schede alte nella prima fila, diciotto per le altre in fondo.
            boolean puo = f.alta ? alte++ < POSTI_ALTI.length : basse++ < GRANDEZZA - PRIMA_SCHEDA;
            if (!puo) { plugin.getLogger().warning(Lang.t(null, "miracle.log-no-room", "family", chiave)); continue; }
            trovate.add(f);
        }
        this.famiglie = trovate;
        this.voci = mappa;
        iconaLibro = null;
        int conta = 0;
        for (Famiglia f : trovate) conta += f.voci.size();
        plugin.getLogger().info(Lang.t(null, "miracle.log-loaded", "families", trovate.size(), "items", conta));
    }

    /** Il materiale col nome dato, o tutti quelli che corrispondono se il nome contiene {@code *}. */
    private static List<Material> materiali(String chiave) {
        List<Material> v = new ArrayList<>();
        if (!chiave.contains("*")) {
            Material m = Material.getMaterial(chiave);
            if (m != null && m.isItem()) v.add(m);
            return v;
        }
        // Pattern.quote wraps the key in \Q...\E, so swapping each * for \E.*\Q turns only the
        // stars into wildcards. For example, "*_LOG" becomes \Q\E.*\Q_LOG\E and matches OAK_LOG.
        // matches() needs the whole name to fit, and legacy materials are skipped.
        Pattern p = Pattern.compile(Pattern.quote(chiave).replace("*", "\\E.*\\Q"));
        for (Material m : Material.values())
            if (!m.isLegacy() && p.matcher(m.name()).matches() && m.isItem()) v.add(m);
        return v;
    }

    /** Registra il materiale nella mappa, se non c'è già, e lo aggiunge alle voci della famiglia. */
    private void aggiungi(Famiglia f, Map<Material, Voce> mappa, Material m, Regole.VoceMiracolo v) {
        // The first family that lists a material claims it. Later mentions, even in other
        // families, are ignored. The material goes into the map before the checks below, so it
        // stays offerable even when it is hidden or the family is full.
        if (mappa.containsKey(m)) return;
        Voce voce = new Voce(m, v.pregio(), v.fede(), f);
        mappa.put(m, voce);
        // Un materiale con un valore tra le offerte resta offribile ma non si mostra tra le voci.
        if (Regole.valoreBase(m.name(), plugin.offerteValori) > 0) return;
        if (f.voci.size() >= VOCI_PER_SCHEDA) {
            plugin.getLogger().warning(Lang.t(null, "miracle.log-family-full", "family", f.chiave, "item", m.name(), "max", VOCI_PER_SCHEDA));
            return;
        }
        f.voci.add(voce);
    }

    void comando(Player p) {
        // When miracles are disabled, the command answers as if it did not exist.
        if (!acceso) { plugin.erroreT(p, "main.unknown-command"); return; }
        ItemStack mano = p.getInventory().getItemInMainHand();
        if (mano.getType().isAir()) { libro(p); return; }
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        if (d == null || d.membro(p.getUniqueId()) == null) { plugin.erroreT(p, "favor.no-cult"); return; }
        // Un devoto in pausa non chiede miracoli.
        if (plugin.inPausa(p.getUniqueId())) return;

        // An item with meta never matches a material here, just as Tasca and togliDa skip stacks
        // with meta.
        var voce = mano.hasItemMeta() ? null : voci.get(mano.getType());
        boolean proibito = plugin.offerteOffensive.contains(mano.getType().name());
        if (voce == null || proibito) {
            p.sendMessage(testo(p, proibito ? "miracle.offensive" : "miracle.not-material", mano.getType(), null, true, "god", d.nome));
            // Per un materiale non valido si apre il libro con le famiglie.
            if (!proibito) libro(p);
            return;
        }

        if (!umoreBuono(d)) { plugin.erroreT(p, "miracle.mood", "god", d.nome); return; }
        Cassa c = new Cassa(voce);
        c.inv = Bukkit.createInventory(c, GRANDEZZA, Lang.c(p, "miracle.gui.title", "god", d.nome));
        disegna(p, c);
        p.openInventory(c.inv);
    }

    // --- Libro -------------------------------------------------------------------------------------------------------

    /** Apre il libro che spiega i miracoli. */
    void libro(Player p) {
        p.openBook(Book.book(Component.text(Lang.t(p, "miracle.book-title")), Component.text("Dio"), pagine(p)));
    }

    private List<Component> pagine(Player p) {
        List<String> maggiori = new ArrayList<>();
        List<String> minori = new ArrayList<>();
        for (Famiglia f : famiglie) (f.alta ? minori : maggiori).add(nome(p, f));
        List<Component> pagine = new ArrayList<>();
        for (String riga : Lang.righe(p, "miracle.book",
                "minutes", attesaMillis / 60_000L, "points", puntiPerFede, "stacks", pileMassime, "lot", lottoRaro,
                "pleased", scontoCompiaciuto, "exalted", scontoEsaltato, "families", String.join(", ", maggiori),
                "rare", String.join(", ", minori))) {
            for (String pagina : Libro.pagine(riga)) pagine.add(LEGACY.deserialize(pagina));
        }
        return pagine;
    }

    /**
     * Costruisce una volta libro, inventario, schede e icone senza mostrarli a nessuno.
     */
    private void scalda() {
        // This is a warm-up only. Any failure is swallowed, because each piece is built again when
        // it is first used.
        try {
            ItemStack libro = ItemType.WRITTEN_BOOK.createItemStack();
            libro.setData(DataComponentTypes.WRITTEN_BOOK_CONTENT,
                    WrittenBookContent.writtenBookContent("Dio", "Dio").addPages(pagine(null)));

            Inventory inv = Bukkit.createInventory(null, GRANDEZZA, Lang.c(null, "miracle.gui.title", "god", "Dio"));
            inv.setItem(POSTO_LIBRO, libro(null, true));
            int posto = PRIMA_VOCE;
            for (Famiglia f : famiglie) {
                scheda(null, f, false);
                if (posto < GRANDEZZA) inv.setItem(posto++, scheda(null, f, true));
            }
            inv.setItem(POSTO_OFFERTA, icona(Material.STONE, 64, null, false, List.of(
                    Lang.c(null, "miracle.gui.left", "n", 64, "cost", 64, "faith", 1),
                    Lang.c(null, "miracle.gui.right", "n", 256, "cost", 256, "faith", 4),
                    Lang.c(null, "miracle.gui.value", "value", 1))));
        } catch (RuntimeException | LinkageError e) {
            // Se qui qualcosa fallisce, si costruirà tutto al primo uso.
        }
    }

    /**
     * Con la probabilità configurata ricorda i miracoli a un devoto che ha fede.
     */
    void suggerisci(Player p, Modello.Membro m) {
        // With the default of 10, nextInt(100) < 10 gives a 10% chance. A value of 100 always
        // sends the hint, and 0 never does.
        if (acceso && m.fede > 0 && suggerimento > 0 && random.nextInt(100) < suggerimento) plugin.msgT(p, "miracle.hint");
    }

    /** Chiude gli inventari dei miracoli aperti. */
    void chiudi() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getOpenInventory().getTopInventory().getHolder(false) instanceof Cassa) p.closeInventory();
        }
    }

    // --- Inventario --------------------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onClic(InventoryClickEvent e) {
        // Every click in this view is cancelled, including clicks in the player's own inventory,
        // so no item moves in or out. Only top-inventory slots go on to be handled.
        if (!(e.getView().getTopInventory().getHolder(false) instanceof Cassa c)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getClickedInventory() != c.inv || e.getSlot() < 0 || e.getSlot() >= GRANDEZZA) return;
        // Clic troppo ravvicinati ignorati.
        long adesso = System.currentTimeMillis();
        // This throttle is kept per open inventory, not per player.
        if (adesso - c.ultimoClic < CLIC_MILLIS) return;
        c.ultimoClic = adesso;

        if (e.getSlot() == POSTO_LIBRO) {
            // Il libro si apre al tick successivo, fuori dall'evento.
            Bukkit.getScheduler().runTask(plugin, () -> { p.closeInventory(); libro(p); });
            return;
        }

        if (c.schede[e.getSlot()] != null) {
            if (c.schede[e.getSlot()] == c.famiglia) return; // Scheda già aperta.
            c.famiglia = c.schede[e.getSlot()];
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
            disegna(p, c);
            return;
        }

        Voce voce = c.voci[e.getSlot()];
        // Only plain left and right clicks count. Shift, number keys and the other click types are
        // ignored.
        if (voce == null || (e.getClick() != ClickType.LEFT && e.getClick() != ClickType.RIGHT)) return;
        miracolo(p, c, voce, e.getClick() == ClickType.RIGHT); // Destro: il lotto più grande.
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onTrascina(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder(false) instanceof Cassa) e.setCancelled(true);
    }

    /**
     * Esegue il miracolo scelto.
     * @param cassa L'inventario da cui è stato scelto
     * @param voce Il materiale da ricevere
     * @param tutto false: clic sinistro; true: clic destro, per il lotto più grande
     */
    private void miracolo(Player p, Cassa cassa, Voce voce, boolean tutto) {
        UUID id = p.getUniqueId();
        Modello.Divinita d = plugin.cultoDi(id);
        Modello.Membro m = d == null ? null : d.membro(id);
        // Closing is deferred to a task because this runs inside the click event.
        if (m == null || plugin.inPausa(id)) { Bukkit.getScheduler().runTask(plugin, p::closeInventory); return; }
        if (!umoreBuono(d)) { Bukkit.getScheduler().runTask(plugin, p::closeInventory); plugin.erroreT(p, "miracle.mood", "god", d.nome); return; }

        long attesa = attesa(id);
        Voce offerta = cassa.offerta;
        // While the player is waiting, or when the pair cannot be exchanged, NIENTE is used, so
        // nothing comes out.
        Regole.Miracolo mir = attesa > 0 || !scambiabili(offerta, voce) ? Regole.Miracolo.NIENTE
                : conto(new Tasca(p), m, sconto(d), offerta, voce, tutto);
        if (mir.esce() <= 0) {
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.6f);
            if (attesa > 0) p.sendActionBar(Lang.c(p, "miracle.wait", "time", Regole.durata(attesa)));
            disegna(p, cassa);
            return;
        }

        // The offering is removed before delivery, because conto checked the free space as it
        // would be after the removal.
        togli(p, offerta.materiale, mir.entra());
        // Si consegna una pila alla volta; quello che non entra cade a terra.
        int stack = voce.materiale.getMaxStackSize(), resto = mir.esce();
        // The amount is split into stack-sized pieces. For example, 150 items with a stack size of
        // 64 are given as 64, 64 and 22. Whatever addItem cannot fit is dropped at the player's
        // feet.
        while (resto > 0) {
            for (ItemStack a : p.getInventory().addItem(new ItemStack(voce.materiale, Math.min(resto, stack))).values()) {
                p.getWorld().dropItem(p.getLocation(), a);
            }
            resto -= stack;
        }
        m.fede -= mir.fede();
        plugin.segna(d);

        // Si tolgono le attese scadute e si segna questa.
        long adesso = System.currentTimeMillis();
        // Expired entries are purged so the map does not grow. The current time is put afterwards,
        // so it always survives the purge. With a wait of 0, attesa is always 0.
        ultimo.values().removeIf(t -> adesso - t >= attesaMillis);
        ultimo.put(id, adesso);

        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BELL_USE, 0.8f, 1.5f);
        p.getWorld().spawnParticle(Particle.ENCHANT, p.getLocation().add(0, 1.2, 0), 60, 0.4, 0.5, 0.4, 0.6);
        p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.02);
        p.sendActionBar(testo(p, "miracle.done", offerta.materiale, voce.materiale, false,
                "n", mir.esce(), "faith", mir.fede(), "left", m.fede));
        plugin.getLogger().info(Lang.t(null, "miracle.log-done", "player", p.getName(), "god", d.nome,
                "in", mir.entra() + " " + offerta.materiale, "out", mir.esce() + " " + voce.materiale, "faith", mir.fede()));

        // I miracoli rari si annunciano ai membri del culto che non sono in pausa.
        if (voce.fede > 0 && annuncioDaFede > 0 && voce.fede >= annuncioDaFede) {
            var a = testo(p, "miracle.announce", null, voce.materiale, true, "god", d.nome, "player", p.getName(), "n", mir.esce());
            for (UUID u : d.membri.keySet()) {
                Player s = Bukkit.getPlayer(u);
                if (s != null && !plugin.inPausa(u)) s.sendMessage(a);
            }
        }

        disegna(p, cassa);
    }

    // --- Simulazione inventario devoto -------------------------------------------------------------------------------

    private void disegna(Player p, Cassa c) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        if (m == null) return;
        Inventory inv = c.inv;
        // The slot maps are cleared before each redraw, so tabs and items from a previous family
        // cannot stay clickable.
        Arrays.fill(c.voci, null);
        Arrays.fill(c.schede, null);

        Voce offerta = c.offerta;
        Tasca tasca = new Tasca(p); // Una sola copia dell'inventario per tutte le voci.
        int possesso = tasca.conta(offerta.materiale);
        int sconto = sconto(d);
        long attesa = attesa(p.getUniqueId());

        // The offering icon shows the owned amount, clamped to a valid stack size of 1..64.
        inv.setItem(POSTO_OFFERTA, icona(offerta.materiale, Math.max(1, Math.min(64, possesso)), null, false,
                List.of(Lang.c(p, "miracle.gui.offer", "have", possesso), Lang.c(p, "miracle.gui.value", "value", offerta.pregio))));

        Modello.Umore u = Modello.Umore.da(d.umore);
        List<Component> lore = new ArrayList<>();
        lore.add(Lang.c(p, "miracle.gui.mood", "god", d.nome, "mood", u.colore + u.testo(p)));
        if (sconto > 0) lore.add(Lang.c(p, "miracle.gui.discount", "percent", sconto));
        lore.add(attesa > 0 ? Lang.c(p, "miracle.gui.waiting", "time", Regole.durata(attesa)) : Lang.c(p, "miracle.gui.ready"));
        lore.add(Lang.c(p, "miracle.gui.rule", "points", puntiPerFede, "minutes", attesaMillis / 60_000L));
        inv.setItem(POSTO_FEDE, icona(Material.NETHER_STAR, 1, Lang.c(p, "miracle.gui.faith", "faith", m.fede), false, lore));
        inv.setItem(POSTO_LIBRO, libro(p, false));

        int alta = 0, bassa = PRIMA_SCHEDA;
        for (Famiglia f : famiglie) {
            // At most six top and 18 bottom families survive carica, so these indices stay in
            // bounds.
            int va = f.alta ? POSTI_ALTI[alta++] : bassa++;
            c.schede[va] = f;
            inv.setItem(va, scheda(p, f, f == c.famiglia));
        }
        int posto = PRIMA_VOCE;
        // A family has at most 27 visible items, which fill slots 9 to 35. The loop below empties
        // what the previous family left behind.
        for (Voce v : c.famiglia.voci) {
            c.voci[posto] = v;
            inv.setItem(posto++, risultato(p, m, tasca, sconto, attesa, offerta, possesso, v));
        }
        while (posto < PRIMA_SCHEDA) inv.setItem(posto++, null);
    }

    private ItemStack scheda(Player p, Famiglia f, boolean aperta) {
        int tipo = aperta ? 1 : 0;
        if (f.scheda[tipo] == null) {
            List<Component> lore = new ArrayList<>();
            lore.add(Lang.c(p, "miracle.gui.tab-count", "n", f.voci.size()));
            if (f.alta) lore.add(Lang.c(p, "miracle.gui.tab-rare"));
            if (f.chiusa) lore.add(Lang.c(p, "miracle.gui.tab-closed"));
            lore.add(Lang.c(p, aperta ? "miracle.gui.tab-open" : "miracle.gui.tab-click"));
            // Each family builds its tab icons once and reuses them until carica creates new
            // families.
            f.scheda[tipo] = icona(f.icona, 1, LEGACY.deserialize("&e" + nome(p, f)), aperta, lore);
        }
        return f.scheda[tipo];
    }

    private ItemStack libro(Player p, boolean rinnova) {
        // The book icon is rebuilt when rinnova is set or after carica clears it.
        if (iconaLibro == null || rinnova) iconaLibro = icona(Material.WRITABLE_BOOK, 1,
                Lang.c(p, "miracle.gui.book"), false, List.of(Lang.c(p, "miracle.gui.book-hint")));
        return iconaLibro;
    }

    private ItemStack risultato(Player p, Modello.Membro membro, Tasca tasca, int sconto, long attesa,
                                Voce offerta, int possesso, Voce t) {
        List<Component> lore = new ArrayList<>(5);
        int max = 1;
        if (offerta.materiale == t.materiale) {
            lore.add(Lang.c(p, "miracle.gui.same"));
        } else if (!scambiabili(offerta, t)) {
            lore.add(Lang.c(p, "miracle.gui.closed"));
        } else {
            Regole.Miracolo u = conto(tasca, membro, sconto, offerta, t, false);
            if (u.esce() > 0) {
                // The right-click line is added only when the larger lot gives more than a left
                // click.
                Regole.Miracolo pieno = conto(tasca, membro, sconto, offerta, t, true);
                max = u.esce();
                lore.add(Lang.c(p, "miracle.gui.left", "n", u.esce(), "cost", u.entra(), "faith", u.fede()));
                if (pieno.esce() > u.esce()) lore.add(Lang.c(p, "miracle.gui.right", "n", pieno.esce(), "cost", pieno.entra(), "faith", pieno.fede()));
            } else {
                // Ceiling division gives the whole number of offered items needed for one result.
                // For example, a value of 10 with an offering worth 3 gives (10+2)/3 = 4.
                int costo = (t.pregio + offerta.pregio - 1) / offerta.pregio;
                int fede = Regole.fedeMiracolo(1, t.pregio, t.fede, puntiPerFede, sconto);
                lore.add(Lang.c(p, "miracle.gui.cost", "cost", costo, "faith", fede));
                // The first missing thing is reported: first the material, then the faith. If both
                // are enough, the missing space is what blocks the exchange.
                lore.add(possesso < costo ? Lang.c(p, "miracle.gui.no-material", "have", possesso)
                        : membro.fede < fede ? Lang.c(p, "miracle.gui.no-faith", "have", membro.fede)
                        : Lang.c(p, "miracle.gui.no-room"));
            }
            if (t.fede > 0) lore.add(Lang.c(p, "miracle.gui.rare",
                    "faith", Regole.fedeMiracolo(1, t.pregio, t.fede, puntiPerFede, sconto)));
            if (attesa > 0) lore.add(Lang.c(p, "miracle.gui.waiting", "time", Regole.durata(attesa)));
        }
        lore.add(Lang.c(p, "miracle.gui.value", "value", t.pregio));
        // max is the amount of one left click, capped at 64 for the icon.
        return icona(t.materiale, Math.min(max, 64), null, false, lore);
    }

    private static ItemStack icona(Material materiale, int quantita, Component nome, boolean bagliore,
                                   List<Component> lore) {
        ItemStack a = new ItemStack(materiale, quantita);
        a.editMeta(m -> {
            if (nome != null) m.displayName(nome.decoration(TextDecoration.ITALIC, false));
            List<Component> righe = new ArrayList<>(lore.size());
            for (Component rigo : lore) righe.add(rigo.decoration(TextDecoration.ITALIC, false));
            m.lore(righe);
            if (bagliore) m.setEnchantmentGlintOverride(true);
        });
        return a;
    }

    // --- Conto -------------------------------------------------------------------------------------------------------

    private Regole.Miracolo conto(Tasca tasca, Modello.Membro m, int sconto, Voce o, Voce t, boolean tutto) {
        int possesso = tasca.conta(o.materiale);
        int tetto = Regole.tettoMiracolo(tutto, t.pregio, t.fede, t.materiale.getMaxStackSize(),
                puntiMassimi, pileMassime, lottoRaro);
        /* Si parte dal tetto e lo si abbassa finché quello che esce entra nell'inventario. */
        while (tetto > 0) {
            Regole.Miracolo mir = Regole.miracolo(o.pregio, possesso, t.pregio, t.fede,
                    tetto, tetto, puntiPerFede, sconto, m.fede);
            if (mir.esce() <= 0) return mir;
            // Posto libero dopo aver tolto l'offerta.
            int posto = tasca.posto(o.materiale, mir.entra(), t.materiale);
            if (posto >= mir.esce()) return mir;
            // Lowering to at most esce-1 makes the ceiling strictly smaller on every pass, so the
            // loop always ends. Jumping straight to the free space skips the values in between
            // that could never fit.
            tetto = Math.min(mir.esce() - 1, posto);
        }
        return Regole.Miracolo.NIENTE;
    }

    /** Toglie l'offerta, prima dalla mano e poi dal resto dell'inventario. */
    private static void togli(Player p, Material materiale, int quanti) {
        PlayerInventory inv = p.getInventory();
        int mano = inv.getHeldItemSlot();
        quanti = togliDa(inv, mano, materiale, quanti);
        // The 36 storage slots are searched after the hand, skipping the hand, in the same order
        // Tasca.posto assumes.
        for (int i = 0; i < Tasca.CASELLE && quanti > 0; i++) {
            if (i != mano) quanti = togliDa(inv, i, materiale, quanti);
        }
    }

    /** Toglie da uno slot fino a {@code quanti} oggetti senza meta; ritorna quanti ne restano da togliere. */
    private static int togliDa(PlayerInventory inv, int i, Material materiale, int quanti) {
        ItemStack a = inv.getItem(i);
        // Stacks with meta are left alone, matching the plain-item rule in Tasca.
        if (a == null || a.getType() != materiale || a.hasItemMeta()) return quanti;
        int d = Math.min(quanti, a.getAmount());
        a.setAmount(a.getAmount() - d);
        // A stack brought to zero is replaced by an empty slot.
        inv.setItem(i, a.getAmount() <= 0 ? null : a);
        return quanti - d;
    }

    /** Materiali diversi della stessa famiglia, o di due famiglie non chiuse. */
    private static boolean scambiabili(Voce o, Voce t) {
        // A material can never be exchanged for itself, even inside its own family.
        if (o.materiale == t.materiale) return false;
        return o.famiglia == t.famiglia || (!o.famiglia.chiusa && !t.famiglia.chiusa);
    }

    private long attesa(UUID id) {
        Long u = ultimo.get(id);
        // This gives the remaining wait in milliseconds, or 0 if the player never performed a
        // miracle or the wait has run out.
        return u == null ? 0 : Math.max(0, u + attesaMillis - System.currentTimeMillis());
    }

    private int sconto(Modello.Divinita d) {
        Modello.Umore u = Modello.Umore.da(d.umore);
        return u == Modello.Umore.ESALTATO ? scontoEsaltato : u == Modello.Umore.COMPIACIUTO ? scontoCompiaciuto : 0;
    }

    /** Umore almeno neutrale, secondo l'ordine dell'enum {@link Modello.Umore}. */
    private static boolean umoreBuono(Modello.Divinita d) {
        // This depends on the declaration order of the moods. Every mood declared at or after
        // NEUTRALE counts as good.
        return Modello.Umore.da(d.umore).ordinal() >= Modello.Umore.NEUTRALE.ordinal();
    }

    /** Nome tradotto della famiglia, o la sua chiave se manca la traduzione. */
    private static String nome(Player p, Famiglia f) {
        String k = "miracle.family." + f.chiave;
        String n = Lang.t(p, k);
        // A translation counts as missing when the lookup returns the key itself.
        return n.equals(k) ? f.chiave : n;
    }

    private static Component testo(Player p, String chiave, Material in, Material out, boolean prefisso, Object... arg) {
        Component c = Lang.colori((prefisso ? Lang.t(p, "common.prefix") : "") + Lang.t(p, chiave, arg));
        // The placeholders become translatable components, so each client shows the material name
        // in its own language.
        if (in != null) c = c.replaceText(r -> r.matchLiteral("%in%").replacement(Component.translatable(in.translationKey())));
        if (out != null) c = c.replaceText(r -> r.matchLiteral("%out%").replacement(Component.translatable(out.translationKey())));
        return c;
    }
}
