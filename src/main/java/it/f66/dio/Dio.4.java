package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Dio extends JavaPlugin implements Listener {

    int siglaMassima;

    /** I materiali che possono avere una serratura. */
    Set<Material> serratureBlocchi = EnumSet.noneOf(Material.class);

    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
    /**
     * The index is built from each god's member keys.
     */
    final Appartenenze<Modello.Divinita> appartenenze = new Appartenenze<>(divinita -> divinita.membri.keySet());

    Protezione protezione;

    Serrature serrature;

    Umore umore;
    Sacrifici sacrifici;
    Missioni missioni;

    Fazioni fazioni;

    /** Gli oggetti in custodia, una coda per giocatore. */
    final Map<UUID, List<ItemStack>> custodia = new HashMap<>();
    /** Da quando ogni coda tiene qualcosa: quando scade, in blocco. */
    final Map<UUID, Long> custodiaDal = new HashMap<>();

    /** I resi: oggetti che il dio ha rimandato. */
    final Map<UUID, List<ItemStack>> resi = new HashMap<>();
    final Map<UUID, Long> resiDal = new HashMap<>();
    /**
     * Da quando un giocatore libero e' stato avvistato con resi in arrivo.
     * La consegna aspetta cinque secondi.
     */
    private final Map<UUID, Long> liberoDa = new HashMap<>();
    int resiGiorni = 7;

    /** Siamo gia' avvisati che il rialzo di Assedio si e' rotto (una volta sola). */
    private boolean rialzoAvvisato;

    /** Marchio del limbo di Assedio. */
    private static final NamespacedKey LIMBO_ASSEDIO;

    private final Map<UUID, Set<String>> inPausa = new HashMap<>();

    private List<String> oggetti(final String percorso) {
        final List<String> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String materiale = Metrica.materiale(riga);
            if (materiale == null) {
                getLogger().warning(Lang.t(null, "main.log-bad-item",
                        "path", percorso, "value", riga));
                continue;
            }
            puliti.add(materiale);
        }
        return puliti;
    }

    /** I sacrifici validi della lista: solo quelli con un mob vivo. */
    private List<String[]> sacrifici(final String percorso) {
        final List<String[]> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String[] s = Regole.sacrificio(riga);
            boolean ok = s != null;
            if (ok) {
                try {
                    // s[1] must match an EntityType constant exactly. Types that are not alive are
                    // rejected.
                    ok = EntityType.valueOf(s[1]).isAlive();
                } catch (final IllegalArgumentException e) {
                    ok = false;
                }
            }
            if (ok) {
                puliti.add(s);
            } else {
                getLogger().warning(Lang.t(null, "main.log-bad-sacrifice",
                        "path", percorso, "value", riga));
            }
        }
        return puliti;
    }

    /** MATERIALE [QUANTITA'], per i tributi. */
    private List<ItemStack> oggettiConQuantita(final String percorso) {
        final List<ItemStack> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            // The amount is the second token split on whitespace. Any further tokens are ignored.
            final String[] p = riga.trim().split("[\\s]+");
            final Material m = Material.matchMaterial(p[0]);
            if (m == null || !m.isItem() || m.isAir()) {
                getLogger().warning(Lang.t(null, "main.log-bad-item",
                        "path", percorso, "value", riga));
                continue;
            }
            int quanti = 1;
            try {
                if (p.length > 1) {
                    quanti = Integer.parseInt(p[1]);
                }
            } catch (final NumberFormatException e) {
                getLogger().warning(Lang.t(null, "main.log-bad-amount",
                        "path", percorso, "value", riga));
            }
            // "DIAMOND 100" becomes 64 and "DIAMOND 0" becomes 1. An unreadable amount is logged
            // and stays 1, and the item is kept.
            quanti = Math.max(1, Math.min(m.getMaxStackSize(), quanti));
            puliti.add(new ItemStack(m, quanti));
        }
        return puliti;
    }

    private EntityType mob(final String nome, final String percorso) {
        EntityType tipo = null;
        try {
            tipo = nome == null ? null
                    : EntityType.valueOf(nome.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignorato) {
        }
        // Only spawnable living types whose class is a Mob are accepted. Anything else is logged
        // and gives null.
        if (tipo == null || !tipo.isAlive() || !tipo.isSpawnable()
                || tipo.getEntityClass() == null
                || !Mob.class.isAssignableFrom(tipo.getEntityClass())) {
            getLogger().warning(Lang.t(null, "main.log-bad-mob",
                    "path", percorso, "value", nome));
            return null;
        }
        return tipo;
    }

    /**
     * Una lista di nomi da verificare: se non reggono finiscono nel
     * registro, come ovunque nel plugin. Un errore muto te lo guardi dopo.
     *
     * @param materiali true per i materiali (mangiabili), false per i mob.
     */
    private List<String> nomi(final String percorso, final boolean materiali) {
        final List<String> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String nome = riga.trim().toUpperCase(Locale.ROOT);
            boolean ok;
            if (materiali) {
                final Material m = Material.matchMaterial(nome);
                ok = m != null && m.isEdible();
                if (ok) {
                    // Materials are stored by their canonical name. Mobs are stored as the
                    // upper-cased text.
                    puliti.add(m.name());
                    continue;
                }
            } else {
                try {
                    ok = EntityType.valueOf(nome).isAlive();
                } catch (final IllegalArgumentException e) {
                    ok = false;
                }
                if (ok) {
                    puliti.add(nome);
                    continue;
                }
            }
            getLogger().warning(Lang.t(null, "main.log-bad-name",
                    "path", percorso, "value", riga));
        }
        return puliti;
    }

    // ================
    // Regole e logica
    // ================

    /** Il giorno di gioco (mondo principale). */
    long oggi() {
        return Regole.giornoDiMondo(Bukkit.getWorlds().get(0).getFullTime());
    }

    /**
     * Il nome del dio con un altare (o un altare in attesa) troppo vicino al punto, o null.
     */
    String altareTroppoVicino(final String mondo, final int x, final int z,
            final int mexX, final int minDist) {
        for (final Modello.Divinita d : dei.values()) {
            // Both the current altar and the pending one keep other altars away.
            for (final Modello.Altare alt : new Modello.Altare[]{ d.altare, d.attesa }) {
                if (alt != null && alt.mondo.equals(mondo)
                        && Regole.troppoVicino(x, z, mexX, alt.cx, alt.cz, d.raggio, minDist)) {
                    return d.nome;
                }
            }
        }
        return null;
    }

    /**
     * Un posto dove stare in piedi senza soffocare e senza finire su magma, fuoco o trappole.
     * Cerca su e giu' a partire da 'y'.
     */
    static Location postoSicuro(final World mondo, final int bx, final int y, final int bz) {
        return postoSicuro(mondo, bx, y, bz, mondo.getMaxHeight());
    }

    /** Come sopra, con il limite alto che il posto non puo' toccare. */
    static Location postoSicuro(final World mondo, final int bx, final int y, final int bz,
            final int altoMax) {
        // Heights are tried in the order y, y+1, y-1, y+2, y-2 and so on, up to 24 each way. The
        // nearest height wins, and upward wins a tie.
        for (int d = 0; d <= 24; d++) {
            for (final int y0 : new int[]{y + d, y - d}) {
                // The floor block at y0-1 must be inside the world, and the head block at y0+1
                // must stay below altoMax.
                if (y0 - 1 < mondo.getMinHeight() || y0 + 1 >= altoMax) {
                    continue; // fuori dal mondo
                }
                final Block piede = mondo.getBlockAt(bx, y0, bz);
                final Block testa = piede.getRelative(BlockFace.UP);
                final Block sotto = piede.getRelative(BlockFace.DOWN);
                if (sotto.getType().isSolid() && !sotto.isLiquid()
                        && piede.isPassable() && !piede.isLiquid()
                        && testa.isPassable() && !testa.isLiquid()
                        && !trappola(piede.getType()) && !trappola(testa.getType())
                        && sotto.getType() != Material.MAGMA_BLOCK
                        && !Tag.CAMPFIRES.isTagged(sotto.getType())) {
                    return new Location(mondo, bx + 0.5, y0, bz + 0.5);
                }
                if (d == 0) {
                    break; // a distanza 0 sopra e sotto coincidono
                }
            }
        }
        return null;
    }

    static boolean trappola(final Material m) {
        return Tag.FIRE.isTagged(m) || Tag.PORTALS.isTagged(m)
                || m == Material.COBWEB || m == Material.POWDER_SNOW;
    }

    /**
     * Il suolo buono su una colonna. Nei mondi col soffitto cerca un posto sicuro attorno a 'y'
     * che sia anche aperto; negli altri prende il blocco piu' alto, se non e' liquido o vuoto.
     */
    static Location suolo(final World mondo, final int bx, final int bz, final int y) {
        if (mondo.hasCeiling()) {
            // In a world with a ceiling, a start below the logical height keeps the search under
            // it. A start already above it may go up to the maximum height.
            final int alto = y < mondo.getLogicalHeight()
                    ? mondo.getLogicalHeight() : mondo.getMaxHeight();
            final Location dove = postoSicuro(mondo, bx, y, bz, alto);
            // il posto deve avere spazio libero attorno
            return dove != null && aperto(mondo, dove) ? dove : null;
        }
        // The standing spot is one block above the highest block of the column.
        final int cima = mondo.getHighestBlockYAt(bx, bz) + 1;
        final Block sotto = mondo.getBlockAt(bx, cima - 1, bz);
        if (sotto.isLiquid() || sotto.isEmpty()) {
            return null; // niente pavimento
        }
        return new Location(mondo, bx + 0.5, cima, bz + 0.5);
    }

    /**
     * Spazio libero vero attorno a un punto: almeno 25 blocchi liberi nei 5x5x3 attorno.
     */
    static boolean aperto(final World mondo, final Location pos) {
        int liberi = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                final int bx = pos.getBlockX() + dx;
                final int bz = pos.getBlockZ() + dz;
                // bx >> 4 is the chunk coordinate and rounds down for negatives too: -1 >> 4 is
                // -1. An unloaded column counts all three blocks as free and is never loaded.
                if (!mondo.isChunkLoaded(bx >> 4, bz >> 4)) {
                    liberi += 3; // chunk non caricato: beneficio del dubbio
                    continue;
                }
                for (int dy = 0; dy <= 2; dy++) {
                    final Block b = mondo.getBlockAt(bx, pos.getBlockY() + dy, bz);
                    if (b.isPassable() && !b.isLiquid()) {
                        liberi++;
                    }
                }
            }
        }
        // 25 columns times 3 heights make 75 blocks, so 25 free means one third of the box.
        return liberi >= 25;
    }

    /** Il materiale puo' avere una serratura? */
    boolean chiudibile(final Material m) {
        return serratureBlocchi.contains(m);
    }

    /** La divinita' registrata con questo nome, se c'e'. */
    Modello.Divinita dio(final String nome) {
        // The lookup uses the lower-cased name, so the keys in dei must be lower-case to be found.
        return nome == null ? null : dei.get(nome.toLowerCase(Locale.ROOT));
    }

    /**
     * Il culto di cui il giocatore e' membro.
     */
    Modello.Divinita cultoDi(final UUID id) {
        final List<Modello.Divinita> suoi = appartenenze.di(id);
        if (suoi.isEmpty()) {
            return null;
        }
        // Un dio solo e' il caso comune: niente giri, niente confronti.
        if (suoi.size() == 1) {
            final Modello.Divinita d = suoi.get(0);
            return d.membri.containsKey(id) && ancoraVivo(dei, d) ? d : null;
        }
        // With several candidates the order of dei decides. It is a LinkedHashMap, so the earliest
        // inserted god wins.
        for (final Modello.Divinita d : dei.values()) {
            if (d.membri.containsKey(id) && suoi.contains(d)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Il primo culto con questo membro nel suo elenco.
     */
    static Modello.Divinita cultoConMembro(final Map<String, Modello.Divinita> dei,
            final UUID id) {
        for (final Modello.Divinita d : dei.values()) {
            if (d.membri.containsKey(id)) {
                return d;
            }
        }
        return null;
    }

    /** Il culto con un membro di questo nome, se c'e'. */
    Modello.Divinita cultoDelNome(final String nome) {
        for (final Modello.Divinita d : dei.values()) {
            if (d.membroPerNome(nome) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * La sigla predefinita per un dio, evitando quelle degli altri dei.
     */
    String siglaPredefinita(final Modello.Divinita d) {
        final List<String> usate = new ArrayList<>();
        for (final Modello.Divinita altro : dei.values()) {
            // d itself is skipped by reference, so its own current sigla does not count as taken.
            if (altro != d) {
                usate.add(altro.sigla);
            }
        }
        return Regole.siglaPredefinita(d.nome, usate, siglaMassima);
    }

    /**
     * Ha il permesso amministrativo.
     */
    boolean op(final CommandSender to) {
        return to.hasPermission("dio.admin");
    }

    /**
     * Il punto cade nell'area di un dio o in una casa protetta di una fazione?
     */
    public boolean zonaProtetta(final Location dove) {
        // Only protected faction homes count here, while areaDio counts any faction home.
        return dove != null && dove.getWorld() != null
                && ((protezione != null && protezione.areaDi(dove) != null)
                || (fazioni != null && fazioni.casaProtetta(dove)));
    }

    /**
     * Il punto cade nell'area di un dio o nella casa di una fazione?
     */
    public boolean areaDio(final Location dove) {
        return dove != null && dove.getWorld() != null
                && ((protezione != null && protezione.areaDi(dove) != null)
                || (fazioni != null && fazioni.casaDi(dove) != null));
    }

    /**
     * Che diritto ha il giocatore sul blocco: "speciale" per casse d'altare, focolari e casse
     * del dio; "key-..." con posizione e nome per le serrature; altrimenti capo, membro o
     * estraneo della zona peggiore tra quella di un dio e la casa di una fazione.
     * Null se non e' di nessuno.
     */
    public String magic(final UUID chi, final Block b) {
        if (chi == null || b == null || protezione == null) {
            return null;
        }
        // Altar chests, hearths and the god's chest are checked before locks, so a lock on them is
        // never reported.
        if (protezione.altareQui(b, l -> Altari.eCassa(l.altare, b)
                || Altari.eCassa(l.attesa, b)) != null) {
            return "speciale";
        }
        // Il focolare e la cassa del dio
        if (fazioni.focolareDi(b) != null || missioni.cassaDelDio(b)) {
            return "speciale";
        }
        final Modello.Serratura serrSotto = serrature.chiusa(b);
        if (serrSotto != null) {
            final String via = chi.equals(serrSotto.proprietario) ? "key-tua"
                    : serrature.fidato(chi, serrSotto) ? "key-fidato" : "key-chiusa";
            // Gives, for example, "key-fidato:10,64,-3:Cassa": the relation, the lock coordinates
            // and its name.
            return via + ":" + serrSotto.sx + "," + serrSotto.sy + "," + serrSotto.sz
                    + ":" + serrSotto.nome;
        }
        String esito = null;
        final Modello.Divinita d = protezione.areaDi(b);
        if (d != null) {
            final Modello.Membro m = d.membro(chi);
            final boolean begli = protezione.pieno(chi, d);
            // "capo" needs full rights and also founder or PAPA rank. Full rights alone give
            // "membro".
            esito = (begli && (d.eFondatore(chi)
                    || (m != null && m.grado == Modello.Grado.PAPA))
                    ? "capo:" : begli ? "membro:" : "estraneo:") + d.nome;
        }
        final Modello.Fazione f = fazioni.casaDi(b);
        if (f != null) {
            final String lato = (chi.equals(f.leader) ? "capo:"
                    : fazioni.puoToccare(chi, f) ? "membro:" : "estraneo:") + f.nome;
            // When a god's area and a faction home both cover the block, the worse of the two
            // results is kept.
            esito = Regole.peggioreZona(esito, lato);
        }
        return esito;
    }

    /**
     * Rialza un giocatore a terra tramite Assedio, per reflection: senza il metodo, col comando.
     * Se il rialzo si rompe il registro lo dice, una volta sola.
     */
    boolean rialza(final Player vittima) {
        final Plugin assedio = getServer().getPluginManager().getPlugin("Assedio");
        if (assedio == null || !assedio.isEnabled() || !Favori.aTerra(vittima)) {
            return false;
        }
        // NoSuchMethodException is a subclass of ReflectiveOperationException, so its catch must
        // come first or Java rejects the code.
        try {
            final java.lang.reflect.Method m = assedio.getClass()
                    .getMethod("rialza", Player.class);
            // Only a Boolean.TRUE result counts as raised. Null or any other value gives false.
            return Boolean.TRUE.equals(m.invoke(assedio, vittima));
        } catch (final NoSuchMethodException e) {
            // niente metodo: rialza via comando dalla console
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "rialza " + vittima.getName());
            // The console command reports nothing back, so success is judged by whether the player
            // is still down.
            return !Favori.aTerra(vittima);
        } catch (final ReflectiveOperationException e) {
            // The flag lives in this instance, so the warning appears once while the plugin stays
            // loaded.
            if (!rialzoAvvisato) {
                rialzoAvvisato = true;
                getLogger().log(Level.WARNING, Lang.di(
                        "il rialzo di Assedio si e' rotto (avviso una volta sola)",
                        "Assedio's raise failed (warning shown once)"), e);
            }
            return !Favori.aTerra(vittima);
        }
    }

    /**
     * Come si legge uno in un registro.
     */
    String nomeDi(final Modello.Divinita d, final UUID id) {
        if (id == null) {
            return "?";
        }
        final Modello.Membro m = d.membro(id);
        if (m != null) {
            return m.nome;
        }
        final String cacciato = d.banditi.get(id);
        if (cacciato != null) {
            return cacciato;
        }
        final Player online = Bukkit.getPlayer(id);
        return online != null ? online.getName() : "?";
    }

    /**
     * Sceglie il nuovo fondatore tra i membri; se e' sotto il grado di sacerdote viene promosso.
     * Il culto ne viene avvisato.
     */
    void nuovoFondatore(final Modello.Divinita d) {
        final Modello.Membro eletto = Regole.nuovoFondatore(d.membri.values());
        // If no member is chosen, the cult is left without a founder and nothing is announced.
        d.fondatore = eletto == null ? null : eletto.id;
        if (eletto == null) {
            return;
        }
        final boolean promosso = !Regole.almeno(eletto.grado, Modello.Grado.SACERDOTE);
        if (promosso) {
            eletto.grado = Modello.Grado.SACERDOTE;
        }
        alCulto(d, Lang.t(null,
                promosso ? "main.new-founder-priest" : "main.new-founder",
                "player", eletto.nome, "god", d.nome));
    }

    /**
     * Non puo' ricevere nulla adesso: morto, in pausa, in un mondo "bkrms_"
     * o col marchio del limbo di Assedio.
     */
    boolean fermo(final Player chi) {
        return chi.isDead() || inPausa(chi.getUniqueId())
                || chi.getWorld().getName().startsWith("bkrms_")
                || chi.getPersistentDataContainer().has(LIMBO_ASSEDIO, PersistentDataType.STRING);
    }

    /**
     * Aggiunge oggetti da rendere al giocatore.
     */
    void aggiungiResi(final UUID id, final Collection<ItemStack> oggetti) {
        if (oggetti == null || oggetti.isEmpty()) {
            return;
        }
        resi.computeIfAbsent(id, k -> new ArrayList<>()).addAll(oggetti);
        // Each addition resets the start time, so the whole queue expires counting from its latest
        // addition.
        resiDal.put(id, System.currentTimeMillis());
    }

    /** Tutto dentro, se c'e' posto. Il resto a terra: il dio non trattiene. */
    private void rendiResi(final Player p) {
        // All three maps are emptied before any item is handed over, so a second call finds
        // nothing and cannot deliver twice.
        final List<ItemStack> dare = resi.remove(p.getUniqueId());
        resiDal.remove(p.getUniqueId());
        liberoDa.remove(p.getUniqueId());
        if (dare == null || dare.isEmpty()) {
            return;
        }
        for (final var avanzo : dare) {
            // addItem returns what did not fit, and that is dropped at the player's position, so
            // nothing stays behind.
            for (final ItemStack rimasto : p.getInventory().addItem(avanzo).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), rimasto);
            }
        }
        msgT(p, "main.sacrifice-returned");
        consegnato(p);
    }

    /**
     * Rende i resi a chi e' online e libero da almeno cinque secondi.
     */
    private void consegnaRimandati() {
        if (resi == null || liberoDa == null) {
            return;
        }
        if (resi.isEmpty()) {
            // With no returns pending, old marks are dropped, so a later queue starts its wait
            // from zero.
            liberoDa.clear(); // niente da consegnare: niente da segnare
            return;
        }
        final long ora = System.currentTimeMillis();
        for (final UUID id : new ArrayList<>(resi.keySet())) {
            final Player p = Bukkit.getPlayer(id);
            // A pass where the player is offline, dead or held drops the mark, so the five seconds
            // must run without a break.
            if (p == null || p.isDead() || fermo(p)) {
                liberoDa.remove(id);
                continue; // non pronto: il conto riparte da zero
            }
            // 'put if absent': il secondo giro non allunga il conto, lo chiude
            final Long da = liberoDa.putIfAbsent(id, ora);
            if (da != null && ora - da >= 5_000L) {
                rendiResi(p);
            }
        }
    }

    /** Via a tutto cio' che e' scaduto. Sparisce per sempre. */
    private void scadiResi() {
        final long ora = System.currentTimeMillis();
        // resiGiorni is an int times a long literal, so the product is a long. With 7 days the
        // limit is 604,800,000 ms before now.
        final long limite = ora - resiGiorni * 86_400_000L;
        if (custodia != null && custodiaDal != null) {
            for (final Iterator<Map.Entry<UUID, List<ItemStack>>> it
                    = custodia.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<UUID, List<ItemStack>> su = it.next();
                // A queue with no start time gets the current time here and survives this pass:
                // its count starts now.
                final Long da = custodiaDal.putIfAbsent(su.getKey(), ora);
                // The whole queue goes at once, never single items.
                if (da != null && da <= limite) {
                    final String nome = Bukkit.getOfflinePlayer(su.getKey()).getName();
                    getLogger().info(Lang.t(null, "main.log-custody-expired",
                            "player", nome != null ? nome : su.getKey().toString(),
                            "days", resiGiorni, "n", su.getValue().size()));
                    it.remove();
                    custodiaDal.remove(su.getKey());
                    segnaGenerale();
                }
            }
        }
        if (resi == null || resiDal == null || resi.isEmpty()) {
            return;
        }
        for (final Iterator<Map.Entry<UUID, List<ItemStack>>> it
                = resi.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<UUID, List<ItemStack>> e = it.next();
            final Long ts = resiDal.putIfAbsent(e.getKey(), ora);
            if (ts != null && ts <= limite) { // senza data il conto parte adesso
                final String nome = Bukkit.getOfflinePlayer(e.getKey()).getName();
                getLogger().info(Lang.t(null, "main.log-returns-expired",
                        "player", nome != null ? nome : e.getKey().toString(),
                        "days", resiGiorni, "n", e.getValue().size()));
                it.remove();
                resiDal.remove(e.getKey());
                // The delivery mark goes too, so no wait is left for a queue that no longer
                // exists.
                liberoDa.remove(e.getKey());
                segnaGenerale();
            }
        }
    }

    @EventHandler
    public void onIngresso(final PlayerJoinEvent e) {
        final Player p = e.getPlayer();
        // Chi entra libero riceve subito i resi.
        if (!fermo(p)) {
            rendiResi(p);
        }
        final Modello.Divinita d = cultoDi(p.getUniqueId());
        if (d == null) {
            // The count is taken at join and is not recomputed when the invite is sent.
            final long nuovi = dei.values().stream()
                    .filter(x -> x.stato == Modello.Stato.MAI_RISCATTATO).count();
            if (nuovi == 0) {
                return;
            }
            // Senza culto: l'invito arriva dopo tre secondi.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (p.isOnline()) {
                    p.sendMessage(Libro.invitoLista(nuovi));
                }
            }, 60L);
            return;
        }

        final Modello.Membro m = d.membro(p.getUniqueId());
        if (m == null || m.comandamentiLetti) {
            return;
        }
        // Dopo quattro secondi, se e' ancora online e ancora lo stesso membro.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The check compares by reference, so if the Membro object has been replaced in the
            // meantime nothing is sent. The flag is set only after the announcement.
            if (p.isOnline() && d.membro(p.getUniqueId()) == m && !m.comandamentiLetti) {
                umore.annunciaComandamenti(d, p);
                m.comandamentiLetti = true;
                segna(d);
            }
        }, 80L);
    }

    // ===============
    // Lo stato vivo
    // ===============
    private final Set<Modello.Divinita> cultiConGente
            = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Both sets compare by reference, so membership never relies on equals or hashCode of Divinita
     * or Fazione.
     */
    private final Set<Modello.Fazione> caseConGente
            = Collections.newSetFromMap(new IdentityHashMap<>());

    private int giriGenerale;
}
