package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.sign.Side;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/** Le fazioni: nascono attorno a un focolare, tengono vivo un timer in ore che si accende
 *  col legno, e durante quel timer proteggono tutto ciò che sta dentro l'anello. Dove non
 *  c'è legno la casa resta scoperta. Si gestiscono coi giocatori: inviti, ingressi,
 *  alleanze, autorizzazioni. */
public final class Fazioni implements org.bukkit.event.Listener, Archivio.Sorgente {

    /** Testo coi codici colore a &. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Archive key for the broken-alliance register. Every other archive key is a lowercase faction
     * name.
     */
    static final String ATTESE = "#attese";

    private final Dio plugin;
    /** Le fazioni, per nome minuscolo. */
    final Map<String, Modello.Fazione> tutte = new LinkedHashMap<>();

    /** Da giocatore alle sue fazioni. */
    final Appartenenze<Modello.Fazione> appartenenze =
            new Appartenenze<>(f -> f.membri.keySet());

    /** Le rotture d'alleanza, dalla chiave della rottura all'istante. */
    final Map<String, Long> atteseGuerra = new HashMap<>();

    /** Un invito ricevuto, finché non scade. */
    private record Invito(String fazione, long scadenza) {}
    /**
     * At most one pending invite per player. A new invite overwrites the old one, and tick drops
     * the expired ones.
     */
    private final Map<UUID, Invito> inviti = new HashMap<>();
    /** Le proposte d'alleanza ancora non accettate: "proponente>altra" a scadenza. */
    private final Map<String, Long> proposte = new HashMap<>();
    /**
     * Last alarm time per faction key, limiting explosion alarms to one per minute.
     */
    private final Map<String, Long> ultimoAllarme = new HashMap<>();
    /** Una barra per ogni fazione. */
    private final Map<String, BossBar> barre = new HashMap<>();
    /** L'ultimo avviso dato a ogni giocatore. */
    private final Map<UUID, Long> avvisati = new HashMap<>();
    /**
     * Counts calls to tick, once per second. Multiples of 60 and 300 drive the minute and wood
     * rounds.
     */
    private int secondi;
    /** Le case per zona, per trovare in fretta quella che copre un punto. */
    private final Indice<Modello.Fazione> aree;
    /** I minuti e i giri della legna ancora da fare, per fazione. */
    private final Map<String, Long> minutiDovuti = new HashMap<>();
    /**
     * The rounds owed but not yet run, per faction key. They are added in tick and consumed in
     * passo.
     */
    private final Map<String, Long> legnaDovuta = new HashMap<>();

    Fazioni(Dio plugin, java.io.File dati) {
        this.plugin = plugin;
        this.aree = indiceCase(() -> plugin.fazioniRaggio);
        // The order matters. Load first, then drop one-sided alliances, then rebuild memberships
        // from the cleaned members, then index each house.
        tutte.putAll(caricaTutte(dati, atteseGuerra));
        sistemaAlleanze(tutte);
        appartenenze.ricostruisci(tutte.values());
        long adesso = System.currentTimeMillis();
        for (Modello.Fazione f : tutte.values()) {
            // Case salvate senza questi orologi: partono da qui.
            if (f.focolare != null && f.ultimoIngresso <= 0) f.ultimoIngresso = adesso;
            if (f.focolare != null && f.ultimaLegna <= 0) f.ultimaLegna = adesso;
            indicizza(f);
        }
    }

    /** L'indice delle case delle fazioni, centrato sul focolare. */
    static Indice<Modello.Fazione> indiceCase(java.util.function.IntSupplier raggio) {
        // A faction without a hearth yields a null world and so has no area. The search radius is
        // the larger of the default and the faction's own radius, which is never smaller than
        // raggioDi(f). The exact test in casaDi therefore never misses a house the index should
        // have offered.
        return new Indice<>(f -> f.focolare == null ? null : f.focolare.mondo,
                f -> f.focolare == null ? 0 : f.focolare.cx,
                f -> f.focolare == null ? 0 : f.focolare.cz,
                // Il raggio proprio, se più grande del predefinito, allarga la ricerca
                f -> Math.max(raggio.getAsInt(), f.raggio));
    }

    /** Iscrive la fazione negli indici e azzera i ranghi. */
    void indicizza(Modello.Fazione f) {
        aree.aggiungi(f);
        Protezione.iscriviPosizioni(focolari, focolariPosati,
                chiave(f.nome), java.util.Collections.singletonList(f.focolare), f);
        // A rank depends on which houses overlap, so any change to the houses invalidates every
        // cached rank.
        ranghi.clear();
    }

    /** Toglie la fazione dagli indici, quando viene sciolta. */
    void dimenticaIndice(Modello.Fazione f) {
        aree.togli(f);
        Protezione.iscriviPosizioni(focolari, focolariPosati,
                chiave(f.nome), java.util.List.of(), f);
        if (plugin.protezione != null) plugin.protezione.dimenticaFazione(f);
        ranghi.clear();
    }

    /** Ricostruisce l'indice di tutte le case. */
    void ricostruisciIndice() {
        aree.ricostruisci(tutte.values());
        ranghi.clear();
    }

    // ---- Il rango delle case: dove si sovrappongono ne vince una -------------------------

    /** I focolari posati, per fazione, e quelli da cercare per mondo e posizione. */
    private final Map<String, java.util.List<Protezione.Posati>> focolariPosati = new HashMap<>();
    private final Map<String, Map<Long, java.util.List<Modello.Fazione>>> focolari = new HashMap<>();
    /** Il rango di ogni casa, azzerato a ogni modifica delle case. */
    private final Map<Modello.Fazione, Integer> ranghi = new IdentityHashMap<>();

    int rango(Modello.Fazione f) {
        // Ranks are computed lazily and cached in ranghi until the next change to the houses.
        return Protezione.rango(ranghi, tutte.values(), f);
    }

    // ---- Caricare e salvare ----------------------------------------------------------------

    static Map<String, Modello.Fazione> caricaTutte(java.io.File dati, Map<String, Long> attese) {
        Map<String, Modello.Fazione> mappa = new LinkedHashMap<>();
        for (java.io.File f : Dio.fileDati(dati)) {
            var cfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f);
            mappa.putAll(Modello.caricaFazioni(cfg));
            attese.putAll(Modello.caricaAtteseGuerra(cfg));
        }
        // Factions from all files are merged, then sorted by their saved order field.
        return Modello.inOrdine(mappa, f -> f.ordine);
    }

    /** L'ordine per la fazione nuova: in coda alle altre. */
    static int prossimoOrdine(java.util.Collection<Modello.Fazione> fazioni) {
        // Starts at 0, so the first faction gets 1 and each new one goes after the highest, even
        // with gaps.
        int max = 0;
        for (Modello.Fazione f : fazioni) max = Math.max(max, f.ordine);
        return max + 1;
    }

    /** Segna la fazione da salvare nell'archivio. */
    void segna(Modello.Fazione f) {
        if (f == null || plugin.archivioFazioni == null) return;
        plugin.archivioFazioni.segna(chiave(f.nome));
    }
    /** La toglie dall'archivio. */
    void dimentica(Modello.Fazione f) {
        if (plugin.archivioFazioni != null) plugin.archivioFazioni.rimuovi(chiave(f.nome));
    }
    /** Segna da salvare il registro delle alleanze rotte. */
    void segnaAttese() {
        if (plugin.archivioFazioni != null) plugin.archivioFazioni.segna(ATTESE);
    }
    /** Segna da salvare tutte le fazioni e le attese. */
    void segnaTutte() {
        for (Modello.Fazione f : tutte.values()) segna(f);
        segnaAttese();
    }

    // ---- Archivio.Sorgente -----------------------------------------------------------------

    @Override public Object istantanea(String chiave) {
        // The ATTESE key selects the register. Any other key is a faction, and a faction no longer
        // in the map gives null.
        return ATTESE.equals(chiave) ? fotoAttese(atteseGuerra) : fotoFazione(tutte.get(chiave));
    }
    @Override public String testo(Object foto) { return testoDi(foto); }

    static Object fotoFazione(Modello.Fazione f) {
        return f == null ? null : Modello.copia(f);
    }
    static Object fotoAttese(Map<String, Long> attese) {
        // An empty register gives null. A non-empty one is copied, so later changes do not alter
        // the snapshot.
        return attese.isEmpty() ? null : new Attese(new HashMap<>(attese));
    }
    static String testoDi(Object foto) {
        if (foto instanceof Attese attese) return Modello.testoAttese(attese.mappa());
        return Modello.testoFazione((Modello.Fazione) foto);
    }

    private record Attese(Map<String, Long> mappa) {}

    /**
     * Locale.ROOT keeps keys the same on every server locale. A Turkish default, for example,
     * would lowercase "I" differently.
     */
    private static String chiave(String nome) { return nome.toLowerCase(java.util.Locale.ROOT); }

    Modello.Fazione fazione(String nome) { return nome == null ? null : tutte.get(chiave(nome)); }

    /** La fazione di un giocatore, dall'indice delle appartenenze. */
    Modello.Fazione di(UUID uuid) {
        // The membership index can lag behind the members. Every result is checked again against
        // membri and against the faction still being in tutte.
        List<Modello.Fazione> candidate = appartenenze.di(uuid);
        if (candidate.isEmpty()) return null;
        if (candidate.size() == 1) {
            // Il caso normale: una sola fazione, controllata ancora contro i membri e la mappa.
            Modello.Fazione f = candidate.get(0);
            // The identity check drops a faction that is no longer in the map, or that was
            // replaced by another object with the same name.
            return f.membri.containsKey(uuid) && tutte.get(chiave(f.nome)) == f ? f : null;
        }
        // Più fazioni: vale la prima viva che lo ha davvero tra i membri.
        for (Modello.Fazione f : tutte.values())
            if (f.membri.containsKey(uuid) && candidate.contains(f)) return f;
        return null;
    }
    /** Cerca tra tutte la fazione che ha quel membro. */
    static Modello.Fazione fazioneConMembro(Map<String, Modello.Fazione> fazioni, UUID uuid) {
        for (Modello.Fazione f : fazioni.values()) if (f.membri.containsKey(uuid)) return f;
        return null;
    }
    String nomeDi(UUID uuid) {
        Modello.Fazione f = di(uuid);
        return f == null ? null : f.nome;
    }

    /** Il raggio di una fazione: il proprio, se s'è scelto, altrimenti quello default. */
    int raggioDi(Modello.Fazione f) { return raggioDi(plugin.fazioniRaggio, f); }
    static int raggioDi(int predefinito, Modello.Fazione f) {
        // A radius of 0 or below means the configured default.
        return f.raggio > 0 ? f.raggio : predefinito;
    }

    /** La casa che copre quel punto, cercata tra le candidate dell'indice. */
    Modello.Fazione casaDi(org.bukkit.World mondo, int x, int z) {
        return casaDi(aree, this::rango, this::raggioDi, mondo.getName(), x, z);
    }

    static Modello.Fazione casaDi(Indice<Modello.Fazione> indice,
            java.util.function.ToIntFunction<Modello.Fazione> rango,
            java.util.function.ToIntFunction<Modello.Fazione> raggio, String mondo, int x, int z) {
        return Protezione.vincitore(indice.candidati(mondo, x, z), f -> {
            Modello.Altare h = f.focolare;
            if (h == null || !h.mondo.equals(mondo)) return false;
            // Coordinates are widened to long before squaring. A difference above 46,341 would
            // overflow int once squared. Example: centre (0,0), radius 50, point (30,40) gives 900
            // + 1600 = 2500 = 50², and the boundary counts as inside.
            long dx = (long) x - h.cx, dz = (long) z - h.cz, r = raggio.applyAsInt(f);
            return dx * dx + dz * dz <= r * r;
        }, rango);
    }

    /** La casa che copre quel punto, se non è una zona protetta. */
    Modello.Fazione casaDi(org.bukkit.Location l) {
        if (l.getWorld() == null) return null;
        Modello.Fazione f = casaDi(l.getWorld(), l.getBlockX(), l.getBlockZ());
        // Protected zones win over houses. A point inside one belongs to no house here.
        return f != null && Dio.protetta(l) ? null : f;
    }
    Modello.Fazione casaDi(org.bukkit.block.Block b) {
        Modello.Fazione f = casaDi(b.getWorld(), b.getX(), b.getZ());
        return f != null && Dio.protetta(b.getLocation()) ? null : f;
    }

    /** La distanza in piano dal focolare, o infinita in un altro mondo. */
    static double distanza(Modello.Fazione f, org.bukkit.Location l) {
        if (f.focolare == null || l.getWorld() == null
                || !f.focolare.mondo.equals(l.getWorld().getName())) return Double.MAX_VALUE;
        // Plane distance between block coordinates, ignoring height. Example: 3 and 4 blocks apart
        // gives 5.
        return Math.hypot(l.getBlockX() - f.focolare.cx, l.getBlockZ() - f.focolare.cz);
    }

    /** La fazione il cui focolare è quel blocco: la cassa o il cartello. */
    Modello.Fazione focolareDi(org.bukkit.block.Block b) {
        return Protezione.posizioneQui(focolari, b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(),
                f -> Altari.eCassa(f.focolare, b) || Altari.eCartello(f.focolare, b), this::rango);
    }

    /** Se l'anello a quel punto finirebbe troppo vicino alla casa di un'altra fazione, ne
        dà il nome; altrimenti null. */
    String casaTroppoVicina(String mondo, int cx, int cz, int anello, Modello.Fazione nostra) {
        for (Modello.Fazione altra : tutte.values()) {
            if (altra == nostra || altra.focolare == null) continue;
            if (!altra.focolare.mondo.equals(mondo)) continue;
            if (Regole.troppoVicino(cx, cz, anello,
                    altra.focolare.cx, altra.focolare.cz, raggioDi(altra), plugin.fazioniDistanza)) {
                return altra.nome;
            }
        }
        return null;
    }

    // ---- La tenuta -------------------------------------------------------------------------

    /** Toglie tenuta alla fazione, senza scendere sotto lo zero. */
    void togli(Modello.Fazione f, long millis) {
        // A permanent house has no countdown, so there is nothing to remove.
        if (f.permanente) return; // nessun conto al contrario: niente da levare
        long adesso = System.currentTimeMillis();
        if (f.protezioneFino <= adesso) return; // già scoperta: il conto non va sotto zero
        // Clamped at now, so the countdown never goes negative. Example: 10 minutes left and 15
        // removed leaves exactly now, which reads as uncovered.
        f.protezioneFino = Math.max(adesso, f.protezioneFino - millis);
        segna(f);
    }

    /** Aggiunge protezione, fino al tetto. */
    void aggiungi(Modello.Fazione f, long millis) {
        long adesso = System.currentTimeMillis();
        // Expired time is not credited. The addition starts from now when protezioneFino is
        // already in the past.
        long base = Math.max(adesso, f.protezioneFino);
        // The outer max keeps an expiry already past the cap from being shortened, for example
        // after /fazione tempo. Example: cap 24h, 20h left, adding 10h gives min(now+24h, now+30h)
        // = now+24h.
        f.protezioneFino = Math.max(f.protezioneFino,
                Math.min(adesso + plugin.legnaTettoMillis, base + millis));
        segna(f);
    }

    /** Brucia la legna della cassa in protezione, fino al tetto; quella che non ci sta
        resta nella cassa. */
    void alimenta(Modello.Fazione f, org.bukkit.inventory.Inventory inv) {
        if (f.permanente) return; // scadenza disattivata: la cassa non si tocca
        long adesso = System.currentTimeMillis();
        long rimasti = f.rimasti(adesso);
        int bruciati = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            org.bukkit.inventory.ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue;
            // A plank is worth a quarter of a log, using integer division. Example: 3,600,000 ms
            // per log makes a plank 900,000 ms (15 minutes). Any other item is worth 0.
            long valore = Tag.LOGS.isTagged(item.getType()) ? plugin.millisPerTronco
                    : Tag.PLANKS.isTagged(item.getType()) ? plugin.millisPerTronco / 4 : 0;
            // legnaDaConsumare decides how many items of this stack fit under the cap given what
            // is already left. Only that dose is removed, and the rest stays in the chest.
            int dose = Regole.legnaDaConsumare(rimasti, plugin.legnaTettoMillis, valore, item.getAmount());
            if (dose > 0) {
                // rimasti grows with each stack, so later stacks see the time already added by
                // earlier ones in this same pass.
                rimasti += dose * valore;
                bruciati += dose;
                item.setAmount(item.getAmount() - dose);
                // A stack reduced to zero is replaced with null so the slot is emptied rather than
                // left holding an amount of 0.
                inv.setItem(i, item.getAmount() > 0 ? item : null);
            }
        }
        // If nothing burned, the chest was empty, full of other items or already at the cap. The
        // timers, sign and archive are left untouched.
        if (bruciati == 0) return;
        // The expiry is rebuilt from now plus the accumulated remainder, so time added this pass
        // is counted once.
        f.protezioneFino = adesso + rimasti;
        f.ultimaLegna = adesso;
        aggiornaCartello(f);
        segna(f);
    }

    // ---- L'anello delle case delle fazioni --------------------------------------------------

    /** Posa l'anello della casa se è visibile ma non ancora posato. */
    private void anelloSeManca(Modello.Fazione f) {
        Modello.Altare h = f.focolare;
        // The ring is placed only if borders are enabled, the ring is visible and no blocks have
        // been placed yet.
        if (!plugin.fazioniConfine || !h.confine.visibile || !h.confine.blocchi.isEmpty()) return;
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(h.mondo);
        // Solo con tutti i chunk dell'anello caricati
        if (w == null || !chunkPronti(w, h.cx, h.cz, raggioDi(f))) return;
        plugin.protezione.posaConfineFazione(f);
        segna(f); // l'anello nuovo va salvato
    }

    /** Tutti i chunk del quadrato attorno al centro sono caricati? */
    static boolean chunkPronti(org.bukkit.World w, int cx, int cz, int r) {
        // Shifting right by 4 is floor division by 16, which also holds for negative coordinates.
        // Example: cx = -5, r = 20 gives chunks (-25)>>4 = -2 to 15>>4 = 0.
        for (int x = (cx - r) >> 4; x <= (cx + r) >> 4; x++)
            for (int z = (cz - r) >> 4; z <= (cz + r) >> 4; z++)
                if (!w.isChunkLoaded(x, z)) return false;
        return true;
    }

    /** Aggiorna la riga delle ore del cartello del focolare, solo se è cambiata. */
    private void aggiornaCartello(Modello.Fazione f) {
        Modello.Altare h = f.focolare;
        org.bukkit.World w = h == null ? null : org.bukkit.Bukkit.getWorld(h.mondo);
        // A sign in an unloaded chunk is skipped rather than loaded. It is refreshed on a later
        // minute.
        if (w == null || !w.isChunkLoaded(h.sx >> 4, h.sz >> 4)) return;
        if (!(w.getBlockAt(h.sx, h.sy, h.sz).getState() instanceof org.bukkit.block.Sign cartello)) return;
        long rimasti = f.rimasti(System.currentTimeMillis());
        String ore = Dio.colore(f.permanente ? Lang.t(null, "faction.sign-permanent")
                : rimasti > 0 ? "&2" + Regole.tempoBreve(rimasti) : Lang.t(null, "faction.sign-uncovered"));
        // Writing only when the text changed avoids a block update every minute.
        if (ore.equals(cartello.getSide(org.bukkit.block.sign.Side.FRONT).getLine(2))) return;
        cartello.getSide(org.bukkit.block.sign.Side.FRONT).setLine(2, ore);
        cartello.update(true);
    }

    /** Ripulisce il cartello del focolare morto, così la rottura e lo spostamento non lasciano cartelli vecchi. */
    private void cancellaCartello(Modello.Altare h) {
        org.bukkit.World w = h == null ? null : org.bukkit.Bukkit.getWorld(h.mondo);
        if (w == null) return;
        // Si pulisce quando il chunk del cartello è pronto
        plugin.pronti.quando(w, java.util.Set.of(Pronti.chiave(h.sx >> 4, h.sz >> 4)), true, () -> {
            if (!(w.getBlockAt(h.sx, h.sy, h.sz).getState() instanceof org.bukkit.block.Sign cartello)) return;
            for (int i = 0; i < 4; i++) cartello.getSide(org.bukkit.block.sign.Side.FRONT).setLine(i, "");
            // The sign was waxed when lit, so it is unwaxed here and becomes editable again.
            cartello.setWaxed(false);
            cartello.update(true);
        });
    }

    // ---- Il battito ------------------------------------------------------------------------

    /** Il battito del sistema, ogni secondo: scadono gli inviti, crescono i contatori e il
        lavoro di ogni fazione va in coda sul budget. */
    void tick() {
        secondi++;
        long adesso = System.currentTimeMillis();
        // Invites past their expiry are removed every second, so entra finds only valid ones.
        inviti.values().removeIf(i -> i.scadenza() < adesso);
        for (Modello.Fazione f : tutte.values()) {
            if (secondi % 60 == 0) Umore.arretra(minutiDovuti, chiave(f.nome), 1);
            if (secondi % 300 == 0) Umore.arretra(legnaDovuta, chiave(f.nome), 1);
            // Each faction's step is queued under its own key, so its cost is spread by the
            // budget.
            plugin.budget.accoda("fazione:" + chiave(f.nome), () -> passo(f));
        }
        // Lo sfratto dei mostri dalle case protette, poco dopo
        if (plugin.fazioniMobFuori) org.bukkit.Bukkit.getScheduler()
                .runTaskLater(plugin, this::spingiTutte, 10L);
        // Saved once a minute, so the falling hours persist without writing every second.
        if (secondi % 60 == 0) segnaTutte(); // le ore che scendono vanno salvate
    }

    /** Il lavoro di una fazione, quando il budget le dà il passo. Una fazione cancellata
        nel frattempo non passa. */
    void passo(Modello.Fazione f) {
        // Work queued on the budget can run after the faction was disbanded or recreated under the
        // same name. Only the exact object still in the map passes.
        if (tutte.get(chiave(f.nome)) != f) return;
        long adesso = System.currentTimeMillis();
        barra(f, adesso);
        if (f.focolare == null) return;
        if (plugin.fazioniMobFuori && protetta(f)) spingiFuori(f);
        for (UUID u : f.membri.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p == null) continue;
            org.bukkit.Location pl = p.getLocation();
            // L'ultima volta che un membro è stato in casa
            if (casaDi(pl.getWorld(), pl.getBlockX(), pl.getBlockZ()) == f
                    && !Dio.protetta(pl)) {
                f.ultimoIngresso = adesso;
                segna(f);
                break;
            }
        }
        // One minute of work is owed every 60 seconds of the counter. It is consumed here, so a
        // faction whose step is delayed by the budget still runs its minute tasks.
        if (Umore.consuma(minutiDovuti, chiave(f.nome)) > 0) {
            aggiornaCartello(f);
            anelloSeManca(f);
            // La casa abbandonata da troppi giorni si toglie, se non è in guerra né permanente
            if (plugin.fazioniGiorniAssenza > 0
                    && adesso - f.ultimoIngresso >= plugin.fazioniGiorniAssenza * Regole.GIORNO_REALE
                    && plugin.guerre.contro(f) == null && !f.permanente) {
                rimuoviCasa(f);
                plugin.aTutti(Lang.t(null, "faction.home-abandoned",
                        "faction", f.nome, "days", plugin.fazioniGiorniAssenza));
            }
        }
        // Ogni cinque minuti si pesca la legna dalla cassa
        if (Umore.consuma(legnaDovuta, chiave(f.nome)) > 0)
            pescaDallaCassa(f, adesso);
    }

    /** Pesca la legna dalla cassa di casa e la brucia in protezione fino al tetto, quando
        il chunk del focolare è pronto. */
    void pescaDallaCassa(Modello.Fazione f, long adesso) {
        if (f.focolare == null) return;
        // Durante un attacco la cassa non si pesca
        if (plugin.attacchi != null && plugin.attacchi.inCorso(f)) return;
        // Vicino al tetto si rimanda al giro dopo
        if (f.rimasti(adesso) + plugin.millisPerTronco / 4 > plugin.legnaTettoMillis) return;
        Modello.Altare h = f.focolare;
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(h.mondo);
        if (w == null) return;
        String chiave = chiave(f.nome);
        // Cassa vista senza legna e chunk non caricato: non si carica per nulla
        if (senzaLegna.contains(h) && !w.isChunkLoaded(h.cx >> 4, h.cz >> 4)) return;
        plugin.pronti.quando(w, java.util.Set.of(Pronti.chiave(h.cx >> 4, h.cz >> 4)), false, () -> {
            // The callback can run later. If the hearth was moved or the faction disbanded or
            // replaced in the meantime, the captured hearth and faction are stale and nothing is
            // done.
            if (f.focolare != h || tutte.get(chiave) != f) return;
            // The cap is checked again because wood may have been burned while waiting for the
            // chunk.
            if (f.rimasti(System.currentTimeMillis()) + plugin.millisPerTronco / 4 > plugin.legnaTettoMillis) return;
            // getState(false) returns the live state rather than a snapshot, so items taken by
            // alimenta leave the real chest.
            if (w.getBlockAt(h.cx, h.cy, h.cz).getState(false) instanceof org.bukkit.block.Container cassa)
                alimenta(f, cassa.getInventory());
        });
    }
    /** I focolari la cui cassa era senza legna quando il loro chunk si è scaricato. */
    private final java.util.Set<Modello.Altare> senzaLegna =
            java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    private static boolean haLegna(org.bukkit.inventory.Inventory inv) {
        for (org.bukkit.inventory.ItemStack item : inv.getContents())
            if (item != null && (Tag.LOGS.isTagged(item.getType()) || Tag.PLANKS.isTagged(item.getType())))
                return true;
        return false;
    }

    /** Quando il chunk del focolare si scarica si ricorda se la cassa è senza legna: il giro
        della legna allora non ricarica quel chunk per nulla. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkScaricato(org.bukkit.event.world.ChunkUnloadEvent e) {
        String mondo = e.getWorld().getName();
        int cx = e.getChunk().getX(), cz = e.getChunk().getZ();
        // Candidates come from the index at the chunk's corner block. Only a hearth whose chest
        // lies in this very chunk is recorded.
        for (Modello.Fazione f : aree.candidati(mondo, cx << 4, cz << 4)) {
            Modello.Altare h = f.focolare;
            if (h == null || h.cx >> 4 != cx || h.cz >> 4 != cz) continue;
            if (!mondo.equals(h.mondo)) continue;
            // The chest is read as the chunk unloads. A chest with wood, or one no longer there,
            // clears the record.
            if (e.getWorld().getBlockAt(h.cx, h.cy, h.cz).getState(false)
                    instanceof org.bukkit.block.Container cassa && !haLegna(cassa.getInventory()))
                senzaLegna.add(h);
            else senzaLegna.remove(h);
        }
    }

    /** Il focolare rimosso si scorda. */
    private void dimenticaFocolare(Modello.Altare f) {
        if (f != null) {
            senzaLegna.remove(f);
        }
    }

    /** La barra della tenuta per chi sta vicino alla casa; si toglie quando la casa non c'è
        o è permanente. */
    private void barra(Modello.Fazione f, long adesso) {
        String chiave = chiave(f.nome);
        BossBar barra = barre.get(chiave);
        // A faction without a hearth, or a permanent one, has no countdown to show, so any
        // existing bar is cleared and dropped.
        if (f.focolare == null || f.permanente) {
            if (barra != null) { barra.removeAll(); barre.remove(chiave); }
            return;
        }
        if (barra == null) {
            barra = Bukkit.createBossBar("", BarColor.GREEN, BarStyle.SOLID);
            barre.put(chiave, barra);
        }
        // La vedono i membri vicini e, in guerra, gli attaccanti vicini
        Guerre.Guerra guerra = plugin.guerre.contro(f);
        Modello.Fazione nemica = guerra == null ? null : fazione(guerra.attaccante);
        Set<Player> dentro = new java.util.HashSet<>();
        vicini(f, f, dentro);
        if (nemica != null) vicini(f, nemica, dentro);
        // E chi aggiungono gli attacchi
        if (plugin.attacchi != null) plugin.attacchi.vicini(f, dentro);
        // Nessuno da mostrare né da togliere: niente da aggiornare
        java.util.List<Player> iscritti = barra.getPlayers();
        // With nobody near and nobody subscribed, title and progress are not recomputed.
        if (dentro.isEmpty() && iscritti.isEmpty()) return;
        long rimasti = f.rimasti(adesso);
        barra.setTitle(Dio.colore(Lang.t(null, "faction.bar",
                "faction", f.nome, "time", rimasti > 0 ? Regole.tempoBreve(rimasti) : Lang.t(null, "faction.bar-over"))));
        // Progress is the share of the cap still left, clamped to 0..1. Math.max(1, …) guards
        // against a cap of 0. Example: 6h of 24h gives 0.25.
        barra.setProgress(Math.max(0, Math.min(1, (double) rimasti / Math.max(1, plugin.legnaTettoMillis))));
        // Red when uncovered, yellow under 15 minutes, green otherwise.
        barra.setColor(rimasti <= 0 ? BarColor.RED : rimasti < 15 * 60_000L ? BarColor.YELLOW : BarColor.GREEN);
        // Only the difference is applied. Players who left are removed and new ones added, so the
        // bar does not flicker for those who stay.
        for (Player p : iscritti) if (!dentro.contains(p)) barra.removePlayer(p);
        java.util.Set<Player> giaDentro = new java.util.HashSet<>(iscritti);
        for (Player p : dentro) if (!giaDentro.contains(p)) barra.addPlayer(p);
    }

    private void vicini(Modello.Fazione f, Modello.Fazione da, Set<Player> dentro) {
        // la barra si vede un po' oltre l'anello
        double raggio = raggioDi(f) + 16;
        for (UUID u : da.membri.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p != null && distanza(f, p.getLocation()) <= raggio) dentro.add(p);
        }
    }

    /** Sgombra tutte le barre. */
    void chiudiBarre() { for (BossBar b : barre.values()) b.removeAll(); barre.clear(); }

    // ---- I controlli che gli altri moduli interrogano ----------------------------------

    /** Può toccare questa fazione? Sì all'op, ai membri e agli autorizzati; agli altri solo
        a casa scoperta e, se c'è guerra, solo dal lato che la guerra consente. */
    boolean puoToccare(Player p, Modello.Fazione f) {
        return plugin.op(p) || puoToccare(p.getUniqueId(), f);
    }

    /**
     * Members and authorized allies may always touch the house, protected or not.
     */
    boolean puoToccare(UUID u, Modello.Fazione f) {
        if (f.membri.containsKey(u) || autorizzato(u, f)) return true;
        // Any time left on the timer closes the house to outsiders. Members and authorized players
        // were already let through above.
        if (f.rimasti(System.currentTimeMillis()) > 0) return false;
        Guerre.Guerra guerra = plugin.guerre.contro(f);
        // An uncovered house is open to everyone when there is no war. During a war, it is open
        // only to players for whom guerre.lato returns 1.
        return guerra == null || plugin.guerre.lato(guerra, u) == 1;
    }

    boolean casaProtetta(org.bukkit.Location l) {
        Modello.Fazione f = casaDi(l);
        return f != null && protetta(f);
    }

    private static boolean protetta(Modello.Fazione f) {
        return f.rimasti(System.currentTimeMillis()) > 0;
    }

    /** La protezione che resta, o "per sempre" se la casa è permanente. */
    private static String resta(CommandSender s, Modello.Fazione f, long adesso) {
        return f.permanente ? Lang.t(s, "faction.forever") : Regole.tempoBreve(f.rimasti(adesso));
    }

    /** Avvisa chi tocca una casa altrui, al massimo ogni due secondi. */
    private void avvisa(Player p, Modello.Fazione f) {
        long adesso = System.currentTimeMillis();
        Long ultimo = avvisati.get(p.getUniqueId());
        // Warnings are limited to one every two seconds per player, so held clicks or breaks do
        // not spam.
        if (ultimo != null && adesso - ultimo < 2000) return;
        avvisati.put(p.getUniqueId(), adesso);
        plugin.errore(p, protetta(f)
                ? Lang.t(p, "faction.home-protected", "faction", f.nome, "time", resta(p, f, adesso))
                : Lang.t(p, "faction.home-not-yours", "faction", f.nome));
    }

    static boolean alleate(Modello.Fazione a, Modello.Fazione b) {
        // The lists hold lowercase keys, so the other faction's name is lowercased before lookup.
        // A faction is never its own ally.
        return a != null && b != null && a != b && a.alleati.contains(chiave(b.nome));
    }

    boolean alleatoDi(UUID u, Modello.Fazione f) {
        return alleate(di(u), f);
    }

    /** L'autorizzato vale solo finché la sua fazione è alleata. */
    boolean autorizzato(UUID u, Modello.Fazione f) {
        // Authorization lapses as soon as the player's own faction stops being allied, even though
        // the entry stays in autorizzati until cleaned.
        return f.autorizzati.containsKey(u) && alleatoDi(u, f);
    }

    /** Porte, botole, cancelli, bottoni e leve: quel che un alleato può usare. */
    static boolean passaggio(org.bukkit.Material tipo) {
        return Tag.DOORS.isTagged(tipo) || Tag.TRAPDOORS.isTagged(tipo)
                || Tag.FENCE_GATES.isTagged(tipo) || Tag.BUTTONS.isTagged(tipo)
                || tipo == org.bukkit.Material.LEVER;
    }

    /** La chiave della rottura tra due fazioni, uguale in qualunque ordine. */
    static String chiaveRottura(String a, String b) {
        String la = chiave(a), lb = chiave(b);
        // The two lowercase names are sorted, so either argument order gives the same key.
        // Example: ("Rossi", "blu") → "alleanza:blu>rossi".
        return "alleanza:" + (la.compareTo(lb) <= 0 ? la + ">" + lb : lb + ">" + la);
    }

    /** L'alleanza vale da entrambi i lati: quel che non lo regge si stacca, in silenzio. */
    static void sistemaAlleanze(Map<String, Modello.Fazione> fazioni) {
        for (Modello.Fazione f : fazioni.values())
            f.alleati.removeIf(nome -> !alleate(fazioni.get(nome), f));
    }

    /** Allea le due fazioni e cancella le proposte pendenti tra loro. */
    void allea(Modello.Fazione a, Modello.Fazione b) {
        a.alleati.add(chiave(b.nome));
        b.alleati.add(chiave(a.nome));
        // Pending proposals in both directions are cancelled, so neither can reopen an alliance
        // that already exists.
        proposte.remove(chiave(a.nome) + ">" + chiave(b.nome));
        proposte.remove(chiave(b.nome) + ">" + chiave(a.nome));
        segna(a);
        segna(b);
    }

    /** Rompe l'alleanza e toglie le autorizzazioni che non reggono più; con conAttesa
        segna l'istante della rottura. */
    void slega(Modello.Fazione a, Modello.Fazione b, boolean conAttesa) {
        a.alleati.remove(chiave(b.nome));
        b.alleati.remove(chiave(a.nome));
        // Runs after both lists are updated, so alleatoDi already sees the broken alliance and
        // drops authorizations from it.
        pulisciAutorizzati(a);
        pulisciAutorizzati(b);
        if (conAttesa) {
            // The rupture time is recorded under the order-free key, for the war wait that follows
            // a break.
            atteseGuerra.put(chiaveRottura(a.nome, b.nome), System.currentTimeMillis());
            segnaAttese();
        }
        segna(a);
        segna(b);
    }

    private void pulisciAutorizzati(Modello.Fazione f) {
        f.autorizzati.keySet().removeIf(ua -> !alleatoDi(ua, f));
    }

    /** Chi esce da una fazione perde le autorizzazioni avute dalle alleate. */
    void lasciaAutorizzazioni(Modello.Fazione fazione, UUID uscente) {
        for (String chiave : fazione.alleati) {
            Modello.Fazione f = tutte.get(chiave);
            // Only factions that actually lost the entry are marked for saving.
            if (f != null && f.autorizzati.remove(uscente) != null) segna(f);
        }
    }

    /** Cose pericolose che in casa solo il capo può posare. */
    private static boolean pericoloso(org.bukkit.Material tipo) {
        return tipo == org.bukkit.Material.TNT || tipo == org.bukkit.Material.FIRE
                || tipo == org.bukkit.Material.SOUL_FIRE
                || tipo == org.bukkit.Material.LAVA_BUCKET
                || tipo == org.bukkit.Material.LAVA;
    }

    /** Membro o autorizzato, ma non il capo. */
    private boolean nonCapo(Player p, Modello.Fazione f) {
        UUID u = p.getUniqueId();
        // True for members and authorized players who are not the leader. The leader and outsiders
        // give false here.
        return (f.membri.containsKey(u) || autorizzato(u, f)) && !u.equals(f.leader);
    }

    /** Il focolare lo rompe l'op, il capo, o chiunque quando la legna manca da troppi
        giorni; il permanente solo l'op. Gli altri blocchi della casa li rompe chi può toccarla. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onRottura(BlockBreakEvent e) {
        Block b = e.getBlock();
        Player p = e.getPlayer();
        Modello.Fazione focolare = focolareDi(b);
        if (focolare != null) {
            // The timer for breaking the hearth runs from the last wood burned, not from the last
            // visit.
            long senzaToccare = System.currentTimeMillis() - focolare.ultimaLegna;
            boolean scaduto = plugin.giorniRotturaFocolare > 0
                    && senzaToccare >= plugin.giorniRotturaFocolare * Regole.GIORNO_REALE;
            // Only an op may break a permanent hearth. Otherwise the leader may, and anyone else
            // only once the wood has been missing for the configured days.
            if (!plugin.op(p) && (focolare.permanente
                    || !p.getUniqueId().equals(focolare.leader) && !scaduto)) {
                e.setCancelled(true);
                plugin.erroreT(p, focolare.permanente
                        ? "faction.hearth-permanent" : "faction.hearth-leader-breaks",
                        "faction", focolare.nome);
            } else {
                // Only the chest drops its items. Breaking the sign drops nothing.
                e.setDropItems(Altari.eCassa(focolare.focolare, b));
            }
            return;
        }
        // Locked blocks and protected zones are left to their own rules.
        Modello.Fazione casa = casaDi(b.getWorld(), b.getX(), b.getZ());
        // Non dove c'è una serratura o una zona protetta
        if (casa != null && !puoToccare(p, casa)
                && plugin.serrature.di(b).isEmpty()
                && !Dio.protetta(b.getLocation())) { e.setCancelled(true); avvisa(p, casa); }
    }

    /**
     * MONITOR with ignoreCancelled runs only for breaks that survived onRottura and the other
     * listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRotto(BlockBreakEvent e) {
        Modello.Fazione f = focolareDi(e.getBlock());
        if (f == null) return;
        plugin.aTutti(Lang.t(null, "faction.hearth-broken", "player", e.getPlayer().getName(), "faction", f.nome));
        // The ring is removed while the hearth is still known. Then the hearth is cleared and the
        // faction re-indexed before it is dissolved.
        plugin.protezione.rimuoviConfineFazione(f, f.focolare);
        dimenticaFocolare(f.focolare);
        f.focolare = null;
        indicizza(f); // la casa non c'è più negli indici
        sciogli(f); // senza focolare la fazione si scioglie
    }

    /** Niente cassa accanto a quella del focolare; e in casa altrui si posa solo se si può. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        // A chest placed against the hearth chest could join it into a double chest, so non-op
        // players cannot place one on the four sides.
        if (b.getType() == org.bukkit.Material.CHEST || b.getType() == org.bukkit.Material.TRAPPED_CHEST)
            for (var face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                var attorno = focolareDi(b.getRelative(face));
                if (attorno != null && Altari.eCassa(attorno.focolare, b.getRelative(face))
                        && !plugin.op(e.getPlayer())) {
                    e.setCancelled(true); plugin.erroreT(e.getPlayer(), "faction.no-chest-beside");
                    return;
                }
            }
        Modello.Fazione f = casaDi(b.getWorld(), b.getX(), b.getZ());
        // Lo stendardo di guerra si posa anche in casa altrui.
        // Le cose pericolose in casa le posa solo il capo.
        if (f == null || Guerre.eStendardo(plugin, e.getItemInHand())) return;
        Player p = e.getPlayer();
        boolean peccato = nonCapo(p, f) && pericoloso(b.getType());
        if (peccato || !puoToccare(p, f)) {
            // Inside a protected zone this listener does not cancel. The zone's own rules apply.
            if (Dio.protetta(b.getLocation())) return;
            e.setCancelled(true);
            if (peccato) plugin.erroreT(p, "faction.leader-dangerous", "faction", f.nome);
            else avvisa(p, f);
        }
    }

    /** Calpestare i campi, usare i blocchi e aprire le casse di una casa altrui. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInterazione(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (b == null) return;
        Player p = e.getPlayer();
        // Only trampling and right-clicking blocks matter. Left clicks fall under onRottura.
        if (e.getAction() != Action.PHYSICAL && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Among physical actions, only trampling farmland is checked.
        if (e.getAction() == Action.PHYSICAL && b.getType() != org.bukkit.Material.FARMLAND) return;
        Modello.Fazione f = casaDi(b.getWorld(), b.getX(), b.getZ());
        if (f == null) return;
        if (e.getAction() == Action.PHYSICAL) {
            if (!puoToccare(p, f) && !Dio.protetta(b.getLocation())) e.setCancelled(true);
            return;
        }
        // Il cartello del focolare non si modifica: cliccandolo mostra la protezione rimasta.
        if (Altari.eCartello(f.focolare, b) && !Dio.protetta(b.getLocation())) {
            e.setCancelled(true);
            long rimasti = f.rimasti(System.currentTimeMillis());
            plugin.msg(p, rimasti > 0
                    ? Lang.t(p, "faction.hearth-sign-protected", "faction", f.nome, "time", resta(p, f, System.currentTimeMillis()))
                    : Lang.t(p, "faction.hearth-sign-uncovered", "faction", f.nome));
            return;
        }
        // L'ender chest è personale; ai blocchi con serratura pensano le serrature.
        if (b.getType() == org.bukkit.Material.ENDER_CHEST || plugin.serrature.chiusa(b) != null) return;
        // L'alleato può usare i passaggi della casa, non le casse.
        if (puoToccare(p, f)) return;
        // Allies may use passages (doors, trapdoors, gates, buttons, levers), but not containers.
        if (passaggio(b.getType()) && alleatoDi(p.getUniqueId(), f)) return;
        if (Dio.protetta(b.getLocation())) return;
        // Only use of the block is denied, not the whole event, so the item in hand keeps its own
        // behaviour.
        e.setUseInteractedBlock(Event.Result.DENY);
        // Si avvisa solo per contenitori, porte, botole e cancelli.
        org.bukkit.Material bt = b.getType();
        if (b.getState(false) instanceof org.bukkit.block.Container
                || Tag.DOORS.isTagged(bt) || Tag.TRAPDOORS.isTagged(bt)
                || Tag.FENCE_GATES.isTagged(bt)) avvisa(p, f);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSecchioVuota(PlayerBucketEmptyEvent e) {
        Modello.Fazione f = casaDi(e.getBlock());
        // Members and authorized players may not empty lava in the house, only the leader may.
        // Outsiders are then checked by secchio.
        if (f != null && nonCapo(e.getPlayer(), f) && e.getBucket() == org.bukkit.Material.LAVA_BUCKET) {
            e.setCancelled(true); plugin.erroreT(e.getPlayer(), "faction.leader-lava", "faction", f.nome);
            return;
        }
        secchio(e);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSecchioRiempi(PlayerBucketFillEvent e) { secchio(e); }

    private void secchio(org.bukkit.event.player.PlayerBucketEvent e) {
        Modello.Fazione f = casaDi(e.getBlock());
        if (f != null && !puoToccare(e.getPlayer(), f)) { e.setCancelled(true); avvisa(e.getPlayer(), f); }
    }

    /** In casa il fuoco lo accende il capo o chi può toccarla; senza giocatore, solo a casa scoperta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAccensione(org.bukkit.event.block.BlockIgniteEvent e) {
        Modello.Fazione f = casaDi(e.getBlock());
        if (f == null) return;
        Player p = e.getPlayer();
        if (p != null) {
            // Members other than the leader may not light fires in their own house.
            if (nonCapo(p, f)) { e.setCancelled(true); plugin.erroreT(p, "faction.leader-fire", "faction", f.nome); }
            else if (!puoToccare(p, f)) { e.setCancelled(true); avvisa(p, f); }
        } else if (protetta(f)) {
            e.setCancelled(true); // fulmine, lava: a casa protetta niente fuoco
        }
    }

    /** I blocchi della casa protetta non bruciano. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBruciatura(org.bukkit.event.block.BlockBurnEvent e) {
        if (protettaIn(e.getBlock()) != null) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro // scatta spesso: niente cronometro
    public void onPropagazione(org.bukkit.event.block.BlockSpreadEvent e) {
        // Solo il fuoco che si propaga
        var nuovo = e.getNewState().getType();
        if (nuovo != org.bukkit.Material.FIRE && nuovo != org.bukkit.Material.SOUL_FIRE) return;
        if (protettaIn(e.getBlock()) != null) e.setCancelled(true);
    }

    /** I quadri della casa li rompe solo chi può toccarla. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onQuadroRotto(org.bukkit.event.hanging.HangingBreakByEntityEvent e) {
        Player p = Pvp.autore(e.getRemover());
        Modello.Fazione f = p == null ? null : casaDi(e.getEntity().getLocation());
        if (f != null && !puoToccare(p, f)) { e.setCancelled(true); avvisa(p, f); }
    }
    /** Le esplosioni non rompono i quadri della casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onQuadroEsploso(org.bukkit.event.hanging.HangingBreakEvent e) {
        if (e.getCause() == org.bukkit.event.hanging.HangingBreakEvent.RemoveCause.EXPLOSION
                && protettaIn(e.getEntity().getLocation()) != null) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntitaClick(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        // Quadri, armor stand e veicoli con roba; la barca solo da accovacciati.
        if (!(e.getRightClicked() instanceof org.bukkit.entity.Hanging)
                && !(e.getRightClicked() instanceof org.bukkit.entity.ArmorStand)
                && !Protezione.veicoloConRoba(e.getRightClicked())) return;
        // A boat is checked only when the player is sneaking. A plain right click is left alone.
        if (e.getRightClicked() instanceof org.bukkit.entity.Boat && !e.getPlayer().isSneaking()) return;
        Modello.Fazione f = casaDi(e.getRightClicked().getLocation());
        if (f != null && !puoToccare(e.getPlayer(), f)) { e.setCancelled(true); avvisa(e.getPlayer(), f); }
    }
    /** L'armor stand della casa lo tocca solo chi può. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(org.bukkit.event.player.PlayerArmorStandManipulateEvent e) {
        Modello.Fazione f = casaDi(e.getRightClicked().getLocation());
        if (f != null && !puoToccare(e.getPlayer(), f)) { e.setCancelled(true); avvisa(e.getPlayer(), f); }
    }

    /** I veicoli con roba della casa li colpisce, rompe e monta solo chi può toccarla. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVeicoloColpito(org.bukkit.event.vehicle.VehicleDamageEvent e) {
        if (veicoloVietato(e.getVehicle(), e.getAttacker())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVeicoloRotto(org.bukkit.event.vehicle.VehicleDestroyEvent e) {
        if (veicoloVietato(e.getVehicle(), e.getAttacker())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVeicoloSali(org.bukkit.event.vehicle.VehicleEnterEvent e) {
        if (e.getEntered() instanceof Player p && veicoloVietato(e.getVehicle(), p)) {
            e.setCancelled(true);
            avvisa(p, casaDi(e.getVehicle().getLocation()));
        }
    }
    /** Il veicolo portato via al guinzaglio vale come quello montato. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVeicoloGuinzaglio(org.bukkit.event.player.PlayerLeashEntityEvent e) {
        if (veicoloVietato(e.getEntity(), e.getPlayer())) {
            e.setCancelled(true);
            avvisa(e.getPlayer(), casaDi(e.getEntity().getLocation()));
        }
    }
    /** Il proiettile di un giocatore sul bottone vale come il dito. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro // scatta spesso: niente cronometro
    public void onProiettileTocca(org.bukkit.event.entity.EntityInteractEvent e) {
        if (!(e.getEntity() instanceof org.bukkit.entity.Projectile p)
                || !(p.getShooter() instanceof Player tiratore)
                || !Tag.BUTTONS.isTagged(e.getBlock().getType())) return;
        Modello.Fazione f = casaDi(e.getBlock());
        // A projectile on a button is allowed for allies too, matching the passage rule for hands.
        if (f != null && !puoToccare(tiratore, f) && !alleatoDi(tiratore.getUniqueId(), f))
            e.setCancelled(true);
    }

    /** Veicolo con roba in una casa che l'autore non può toccare? */
    private boolean veicoloVietato(org.bukkit.entity.Entity e, org.bukkit.entity.Entity aggressore) {
        if (!Protezione.veicoloConRoba(e)) return false;
        Player p = Pvp.autore(aggressore);
        Modello.Fazione f = p == null ? null : casaDi(e.getLocation());
        return f != null && !puoToccare(p, f);
    }

    /** Quadri e armor stand non si colpiscono se non si può toccare la casa. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDannoEntita(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof org.bukkit.entity.Hanging)
                && !(e.getEntity() instanceof org.bukkit.entity.ArmorStand)) return;
        Player p = Pvp.autore(e.getDamager());
        Modello.Fazione f = p == null ? null : casaDi(e.getEntity().getLocation());
        if (f != null && !puoToccare(p, f)) e.setCancelled(true);
    }

    /** I proiettili dei giocatori e i mostri non cambiano i blocchi della casa. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobCambiaBlocco(org.bukkit.event.entity.EntityChangeBlockEvent e) {
        // A player's projectile is judged like the player. A mob's projectile falls through to the
        // mob rule below.
        if (e.getEntity() instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Player sparatore) {
            Modello.Fazione f = casaDi(e.getBlock());
            if (f != null && !puoToccare(sparatore, f)) e.setCancelled(true);
            return;
        }
        if (!(e.getEntity() instanceof Monster) && !(e.getEntity() instanceof org.bukkit.entity.Projectile)) return;
        Modello.Fazione f = casaDi(e.getBlock());
        // Monsters and their projectiles are stopped only while the house is protected.
        if (f != null && protetta(f)) e.setCancelled(true);
    }

    /** Niente mostri naturali nella casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // Only natural spawns of enemies are blocked. Spawners, eggs and commands still work.
        if (e.getSpawnReason() == CreatureSpawnEvent.SpawnReason.NATURAL
                && e.getEntity() instanceof Enemy
                && protettaIn(e.getLocation()) != null) e.setCancelled(true);
    }
    /** Lo stesso, prima che il mostro nasca. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onPreSpawn(com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent e) {
        if (e.getReason() != CreatureSpawnEvent.SpawnReason.NATURAL || !Dio.nemico(e.getType())) return;
        if (protettaIn(e.getSpawnLocation()) != null) e.setCancelled(true);
    }

    /** Ostile: un nemico, o un proiettile tirato da un nemico. */
    private static boolean ostile(org.bukkit.entity.Entity e) {
        return e instanceof Enemy
                || (e instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Enemy);
    }

    /** Con l'opzione attiva, i mostri non feriscono i giocatori nella casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobColpisce(EntityDamageByEntityEvent e) {
        if (!plugin.fazioniMobDanno || !(e.getEntity() instanceof Player)
                || !ostile(e.getDamager())) return;
        Modello.Fazione f = protettaIn(e.getEntity().getLocation());
        // Salvo i mostri esentati dalle missioni
        if (f != null && !plugin.missioni.esenteCase(e.getDamager(), f)) e.setCancelled(true);
    }

    /** Si scordano gli avvisi di chi esce. */
    @EventHandler
    public void onEsceAvvisi(org.bukkit.event.player.PlayerQuitEvent e) {
        avvisati.remove(e.getPlayer().getUniqueId());
    }

    /** Sfratta i mostri da tutte le case protette. */
    private void spingiTutte() {
        for (Modello.Fazione f : tutte.values())
            if (f.focolare != null && protetta(f)) spingiFuori(f);
    }

    // ---- I mob non si portano al guinzaglio, né si ferisce, dentro una casa protetta -----

    /** La casa protetta il cui mob quel giocatore non può toccare, o null: i propri animali,
        i giocatori, i mostri e gli armor stand sono liberi, come i membri, gli autorizzati e l'op. */
    private Modello.Fazione mobVietato(Player p, org.bukkit.entity.Entity e) {
        if (p == null || !(e instanceof org.bukkit.entity.LivingEntity)) return null;
        if (e instanceof Player || e instanceof Enemy) return null;
        // Armor stands are handled by onArmorStand, so they are excluded here to avoid a double
        // warning.
        if (e instanceof org.bukkit.entity.ArmorStand) return null; // quello gestisce onArmorStand: niente avviso doppio
        if (e instanceof org.bukkit.entity.Tameable fedele && fedele.getOwner() != null
                && p.getUniqueId().equals(fedele.getOwner().getUniqueId())) return null;
        org.bukkit.Location l = e.getLocation();
        Modello.Fazione f = casaDi(l.getWorld(), l.getBlockX(), l.getBlockZ());
        if (f == null || !protetta(f) || plugin.op(p)) return null;
        UUID chi = p.getUniqueId();
        if (f.membri.containsKey(chi) || autorizzato(chi, f)) return null;
        // Inside a protected zone the house does not decide.
        return Dio.protetta(l) ? null : f;
    }
    /** mobVietato con l'avviso già mandato. */
    private boolean nega(Player p, org.bukkit.entity.Entity e) {
        Modello.Fazione f = mobVietato(p, e);
        if (f != null) avvisa(p, f);
        return f != null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobFerito(EntityDamageByEntityEvent e) {
        Player p = Pvp.autore(e.getDamager());
        // If the damager has no author, the player behind the damage source is used, for example
        // for indirect damage.
        if (p == null && e.getDamageSource().getCausingEntity() instanceof Player pc) p = pc;
        if (nega(p, e.getEntity())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMobEsplosione(org.bukkit.event.entity.EntityDamageEvent e) {
        var causa = e.getCause();
        if (causa != org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && causa != org.bukkit.event.entity.EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        org.bukkit.entity.Entity e2 = e.getEntity();
        if (!(e2 instanceof org.bukkit.entity.LivingEntity) || e2 instanceof Player
                || e2 instanceof Enemy) return; // giocatori e mostri no
        if (protettaIn(e2.getLocation()) != null) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobIncendiato(org.bukkit.event.entity.EntityCombustByEntityEvent e) {
        if (nega(Pvp.autore(e.getCombuster()), e.getEntity())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPozione(org.bukkit.event.entity.PotionSplashEvent e) {
        if (!(e.getPotion().getShooter() instanceof Player p)) return;
        for (org.bukkit.entity.LivingEntity el : e.getAffectedEntities())
            if (mobVietato(p, el) != null) e.setIntensity(el, 0); // niente effetto sui mob protetti
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onNube(org.bukkit.event.entity.AreaEffectCloudApplyEvent e) {
        if (!(e.getEntity().getSource() instanceof Player p)) return;
        // Protected mobs are dropped from the affected list, and the cloud still applies to
        // everyone else.
        e.getAffectedEntities().removeIf(el -> mobVietato(p, el) != null); // i mob protetti restano fuori dalla nube
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobToccato(org.bukkit.event.player.PlayerInteractEntityEvent e) {
        // Coi villici si commercia: si controllano solo targhetta e guinzaglio
        if (e.getRightClicked() instanceof org.bukkit.entity.AbstractVillager) {
            // Trading with villagers stays free. Only name tags and leads are checked.
            var mano = e.getPlayer().getInventory().getItem(e.getHand()).getType();
            if (mano != org.bukkit.Material.NAME_TAG && mano != org.bukkit.Material.LEAD) return;
        }
        if (nega(e.getPlayer(), e.getRightClicked())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGuinzaglio(org.bukkit.event.player.PlayerLeashEntityEvent e) {
        if (nega(e.getPlayer(), e.getEntity())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPesca(org.bukkit.event.player.PlayerFishEvent e) {
        if (e.getState() == org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_ENTITY
                && nega(e.getPlayer(), e.getCaught())) e.setCancelled(true);
    }
    /** I mob protetti non seguono il cibo di chi non può toccarli. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTentazione(org.bukkit.event.entity.EntityTargetLivingEntityEvent e) {
        if (e.getReason() == org.bukkit.event.entity.EntityTargetEvent.TargetReason.TEMPT
                && e.getTarget() instanceof Player p && mobVietato(p, e.getEntity()) != null)
            e.setCancelled(true);
    }

    /** Niente entità posate da chi non può toccare la casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPosaVeicolo(org.bukkit.event.entity.EntityPlaceEvent e) {
        Player p = e.getPlayer();
        Modello.Fazione f = p == null ? null : casaDi(e.getEntity().getLocation());
        if (f != null && protetta(f) && !puoToccare(p, f)) {
            e.setCancelled(true); avvisa(p, f);
        }
    }

    /** Spinge fuori dall'anello i mostri nella casa protetta, se c'è un giocatore vicino. */
    private void spingiFuori(Modello.Fazione f) {
        Modello.Altare h = f.focolare;
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(h.mondo);
        if (w == null || !w.isChunkLoaded(h.cx >> 4, h.cz >> 4)) return;
        int r = raggioDi(f);
        // Si scansiona solo se c'è un giocatore vicino
        if (!giocatoriVicini(w, h, r + 16)) return;
        // The box spans the radius horizontally and 32 blocks up and down around the hearth. Mobs
        // exempted by missions are left alone.
        for (org.bukkit.entity.Entity m : w.getNearbyEntities(new org.bukkit.Location(w,
                        h.cx + 0.5, h.cy, h.cz + 0.5), r, ALTEZZA_MOSTRI, r,
                e -> e instanceof Enemy && !plugin.missioni.esenteCase(e, f))) {
            org.bukkit.Location l = m.getLocation();
            // The scan box is square and may overlap other houses. Only mobs that this house
            // actually wins are moved.
            if (casaDi(l) != f) continue; // è nella casa di un'altra fazione
            // The exit point is a spot just outside the ring, on the mob's side, computed from the
            // centre and the radius.
            int[] in = Regole.fuoriDalBordo(h.cx, h.cz, r, l.getBlockX(), l.getBlockZ(), 2);
            if (w.isChunkLoaded(in[0] >> 4, in[1] >> 4)) esci(w, m, l, in);
            else {
                // Chunk d'uscita non caricato: una prenotazione per mostro ogni dieci secondi
                long adesso = System.currentTimeMillis();
                // One chunk booking per mob every ten seconds. Without this limit, the step would
                // queue a new callback each second while the chunk stays unloaded.
                Long ultima = inUscita.get(m.getUniqueId());
                if (ultima != null && adesso - ultima < 10_000) continue;
                // Old bookings are purged here, so entries for mobs that never left do not pile
                // up.
                inUscita.values().removeIf(t -> adesso - t >= 10_000);
                inUscita.put(m.getUniqueId(), adesso);
                plugin.pronti.quando(w, java.util.Set.of(Pronti.chiave(in[0] >> 4, in[1] >> 4)), false, () -> {
                    inUscita.remove(m.getUniqueId());
                    // By the time the chunk is ready the mob may be dead, the hearth moved, or the
                    // mob already gone from the house.
                    if (m.isValid() && f.focolare == h && casaDi(m.getLocation()) == f)
                        esci(w, m, m.getLocation(), in);
                });
            }
        }
    }

    /** I mostri in attesa del chunk d'uscita, con l'ora della prenotazione. */
    private final Map<UUID, Long> inUscita = new HashMap<>();
    /** La mezza altezza della scansione dei mostri attorno al focolare. */
    private static final int ALTEZZA_MOSTRI = 32;
    /** I giocatori di ogni mondo, calcolati una volta per tick di server. */
    private final Map<org.bukkit.World, java.util.List<Player>> giocatoriPerMondo = new HashMap<>();
    /**
     * The value -1 never matches a real tick, so the first call always fills the cache.
     */
    private int tickGiocatori = -1;
    private java.util.List<Player> giocatoriDi(org.bukkit.World w) {
        int t = org.bukkit.Bukkit.getCurrentTick();
        // The list is filled again once per server tick. Several houses in the same world share
        // one getPlayers call.
        if (t != tickGiocatori) { giocatoriPerMondo.clear(); tickGiocatori = t; }
        return giocatoriPerMondo.computeIfAbsent(w, org.bukkit.World::getPlayers);
    }
    /** C'è un giocatore entro quel raggio, in piano? */
    private boolean giocatoriVicini(org.bukkit.World w, Modello.Altare h, double r) {
        // Squared distances avoid a square root. Example: r = 66 gives r2 = 4356.
        double r2 = r * r;
        for (Player p : giocatoriDi(w)) {
            org.bukkit.Location pl = p.getLocation();
            double dx = pl.getX() - h.cx, dz = pl.getZ() - h.cz;
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }
    /** Porta il mostro al punto d'uscita, con lo stesso sguardo. */
    private static void esci(org.bukkit.World w, org.bukkit.entity.Entity m,
            org.bukkit.Location da, int[] in) {
        org.bukkit.Location postoVuoto = uscita(w, in[0], in[1], da.getBlockY());
        if (postoVuoto == null) return;
        postoVuoto.setYaw(da.getYaw());
        postoVuoto.setPitch(da.getPitch());
        m.teleport(postoVuoto);
    }
    private static org.bukkit.Location uscita(org.bukkit.World w, int x, int z, int y) {
        // All'altezza del mostro, se c'è spazio
        int qui = Math.max(w.getMinHeight() + 1, Math.min(w.getMaxHeight() - 2, y));
        var platea = w.getBlockAt(x, qui, z);
        // Two non-solid blocks give room for a mob two blocks tall.
        if (!platea.getType().isSolid() && !platea.getRelative(org.bukkit.block.BlockFace.UP).getType().isSolid())
            return platea.getLocation().add(0.5, 0, 0.5);
        // Nei mondi col soffitto non si va in cima
        if (w.hasCeiling()) return Dio.postoSicuro(w, x, qui, z);
        return w.getHighestBlockAt(x, z).getLocation().add(0.5, 1, 0.5);
    }

    /** La casa protetta che copre quel punto, fuori dalle zone protette; altrimenti null. */
    private Modello.Fazione protettaIn(Block b) {
        Modello.Fazione f = casaDi(b.getWorld(), b.getX(), b.getZ());
        return f != null && protetta(f) && !Dio.protetta(b.getLocation()) ? f : null;
    }
    private Modello.Fazione protettaIn(org.bukkit.Location l) {
        Modello.Fazione f = l.getWorld() == null ? null
                : casaDi(l.getWorld(), l.getBlockX(), l.getBlockZ());
        return f != null && protetta(f) && !Dio.protetta(l) ? f : null;
    }

    /** I fluidi da fuori non entrano nella casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro // i fluidi scorrono spesso: niente cronometro
    public void onScorrimento(BlockFromToEvent e) {
        Block verso = e.getToBlock();
        Modello.Fazione casa = casaDi(verso.getWorld(), verso.getX(), verso.getZ());
        if (casa == null || !protetta(casa)) return;
        Block da = e.getBlock();
        // Fluid flowing from inside the same house is allowed. It is blocked only when it would
        // leave a protected zone for unprotected ground.
        if (casaDi(da.getWorld(), da.getX(), da.getZ()) == casa) {
            // Dentro la casa: non si esce da una zona protetta
            if (Dio.protetta(da.getLocation())
                    && !Dio.protetta(verso.getLocation())) e.setCancelled(true);
        } else if (!Dio.protetta(verso.getLocation())) e.setCancelled(true);
    }

    /** Il distributore di fuori non versa dentro la casa protetta. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDistributore(org.bukkit.event.block.BlockDispenseEvent e) {
        if (!Protezione.versaDentro(e.getItem().getType())) return;
        if (!(e.getBlock().getBlockData() instanceof org.bukkit.block.data.Directional d)) return;
        Modello.Fazione f = protettaIn(e.getBlock().getRelative(d.getFacing()));
        // A dispenser inside the same house may still pour, so members can use their own
        // dispensers.
        if (f != null && casaDi(e.getBlock()) != f) e.setCancelled(true);
    }

    /** I pistoni non muovono i focolari né i blocchi delle case protette altrui. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneSpinge(org.bukkit.event.block.BlockPistonExtendEvent e) {
        if (pistoneVietato(e.getBlock(), e.getBlocks(), e.getDirection(), true)) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneTira(org.bukkit.event.block.BlockPistonRetractEvent e) {
        if (pistoneVietato(e.getBlock(), e.getBlocks(), e.getDirection(), false)) e.setCancelled(true);
    }

    /** Vietato toccare un focolare, e vietato spostare blocchi in una casa protetta
        che non è quella del pistone. */
    private boolean pistoneVietato(Block base, java.util.List<Block> tirati,
                                    BlockFace verso, boolean spinge) {
        // Senza case non c'è niente da proteggere
        if (tutte.isEmpty()) return false;
        java.util.List<Block> toccati = new java.util.ArrayList<>(tirati);
        // Spingendo, anche il blocco davanti al pistone
        if (spinge) toccati.add(base.getRelative(verso));
        for (Block b : tirati) {
            toccati.add(b.getRelative(verso));
            // When retracting, the block on the other side of each pulled block is also a
            // destination and must be checked.
            if (!spinge) toccati.add(b.getRelative(verso.getOppositeFace()));
        }
        Modello.Fazione fazioneDiCasa = null;
        boolean calcolata = false;
        for (Block b : toccati) {
            // The hearth is refused even if its house is uncovered or belongs to the piston's own
            // faction.
            if (focolareDi(b) != null) return true; // il focolare, non solo la casa attorno
            Modello.Fazione f = casaDi(b.getWorld(), b.getX(), b.getZ());
            // Blocks outside any house, or in an uncovered one, do not stop the piston.
            if (f == null || !protetta(f)) continue;
            // Si calcola solo quando c'è davvero qualcosa cui il pistone va addosso
            if (!calcolata) { fazioneDiCasa = casaDi(base.getWorld(), base.getX(), base.getZ()); calcolata = true; }
            // A piston inside a protected house may move its own blocks. Blocks inside a protected
            // zone are left to that zone.
            if (f != fazioneDiCasa && !Dio.protetta(b.getLocation())) return true;
        }
        return false;
    }

    // ---- Le esplosioni: si annullano sui blocchi che stanno dentro l'anello --------------

    /** Le esplosioni non rompono i focolari né i blocchi delle case protette. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneEntita(org.bukkit.event.entity.EntityExplodeEvent e) {
        filtra(e.blockList());
    }
    /** Creeper, TNT, carrelli esplosivi e cristalli vicino al bordo di una casa le tolgono
        tenuta e danno l'allarme. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEsplosioneAvvenuta(org.bukkit.event.entity.EntityExplodeEvent e) {
        org.bukkit.entity.Entity fonte = e.getEntity();
        // With no factions there is nothing to check.
        if (tutte.isEmpty()) return;
        if (!(fonte instanceof org.bukkit.entity.Creeper)
                && !(fonte instanceof org.bukkit.entity.TNTPrimed)
                && !(fonte instanceof org.bukkit.entity.minecart.ExplosiveMinecart)
                && !(fonte instanceof org.bukkit.entity.EnderCrystal)) return;
        org.bukkit.Location punto = e.getLocation();
        if (punto.getWorld() == null) return;
        // Solo le case candidate nei chunk attorno all'esplosione
        int margine = (int) Math.ceil(plugin.esplosioneMargine) + 1;
        Set<Modello.Fazione> candidate = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (int x = (punto.getBlockX() - margine) >> 4; x <= (punto.getBlockX() + margine) >> 4; x++)
            for (int z = (punto.getBlockZ() - margine) >> 4; z <= (punto.getBlockZ() + margine) >> 4; z++)
                candidate.addAll(aree.candidati(punto.getWorld().getName(), x << 4, z << 4));
        for (Modello.Fazione f : candidate) if (f.focolare != null
                && Regole.vicinoAlBordo(distanza(f, punto), raggioDi(f), plugin.esplosioneMargine))
            esplosione(f, punto, !(fonte instanceof org.bukkit.entity.Creeper));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneBlocco(org.bukkit.event.block.BlockExplodeEvent e) {
        filtra(e.blockList());
    }

    private void filtra(java.util.List<Block> blocchi) {
        // After this check the list has at least one block, which nessunaCasa reads as its first
        // element.
        if (tutte.isEmpty() || blocchi.isEmpty()) return;
        // Nessuna casa nei chunk dell'esplosione: niente da togliere
        if (nessunaCasa(blocchi)) return;
        // The hearth blocks always survive. Other blocks survive only inside a protected house
        // outside protected zones.
        blocchi.removeIf(b -> focolareDi(b) != null || protettaIn(b) != null);
    }

    /** Nessuna casa candidata nei chunk toccati dai blocchi? */
    private boolean nessunaCasa(java.util.List<Block> blocchi) {
        Block primo = blocchi.get(0);
        int minX = primo.getX(), maxX = minX, minZ = primo.getZ(), maxZ = minZ;
        for (Block b : blocchi) {
            minX = Math.min(minX, b.getX()); maxX = Math.max(maxX, b.getX());
            minZ = Math.min(minZ, b.getZ()); maxZ = Math.max(maxZ, b.getZ());
        }
        String mondo = primo.getWorld().getName();
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int z = minZ >> 4; z <= maxZ >> 4; z++)
                if (!aree.candidati(mondo, x << 4, z << 4).isEmpty()) return false;
        return true;
    }

    /** Toglie tenuta per un'esplosione e avvisa i membri, al massimo una volta al minuto. */
    private void esplosione(Modello.Fazione f, org.bukkit.Location punto, boolean fatale) {
        if (f.permanente) return;
        long adesso = System.currentTimeMillis();
        String chiave = chiave(f.nome);
        // The time removed comes from the attack rules when they are present, otherwise from the
        // flat explosion value.
        long tolto = plugin.attacchi == null ? plugin.esplosioneMillis
                : plugin.attacchi.tolto(f, plugin.esplosioneMillis, fatale);
        // Time is removed on every explosion. Only the alarm below is throttled.
        if (tolto > 0) togli(f, tolto);
        Long ultimo = ultimoAllarme.get(chiave);
        // Alarms go out at most once per minute per faction, so a barrage does not flood members
        // with titles and sounds.
        if (ultimo != null && adesso - ultimo < 60_000) return;
        ultimoAllarme.put(chiave, adesso);
        for (UUID u : f.membri.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p == null) continue;
            p.showTitle(net.kyori.adventure.title.Title.title(
                    net.kyori.adventure.text.Component.text(Lang.t(p, "faction.attack-title"),
                            net.kyori.adventure.text.format.NamedTextColor.DARK_RED),
                    net.kyori.adventure.text.Component.text(Lang.t(p, "faction.attack-subtitle",
                                    "faction", f.nome, "time", Regole.tempoBreve(f.rimasti(adesso))),
                            net.kyori.adventure.text.format.NamedTextColor.GOLD)));
            p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.8f);
            p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.2f);
        }
        if (punto.getWorld() != null)
            punto.getWorld().spawnParticle(org.bukkit.Particle.LARGE_SMOKE, punto, 40, 1, 1, 1, 0.02);
    }

    /** Chiusa la cassa del focolare, la legna si brucia in protezione. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiusuraCassa(org.bukkit.event.inventory.InventoryCloseEvent e) {
        org.bukkit.Location l = e.getInventory().getLocation();
        if (l == null || l.getWorld() == null) return;
        Block b = l.getBlock();
        Modello.Fazione f = Protezione.posizioneQui(focolari, b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), g -> Altari.eCassa(g.focolare, b), this::rango);
        // getHolder(false) avoids a snapshot. A double chest has a DoubleChest holder and is not
        // treated as the hearth here.
        if (f == null || !(e.getInventory().getHolder(false) instanceof org.bukkit.block.Chest)) return;
        // Durante un attacco la legna non si brucia.
        if (plugin.attacchi != null && plugin.attacchi.inCorso(f)) {
            if (e.getPlayer() instanceof Player p)
                plugin.msgT(p, "faction.attack-wood-paused", "faction", f.nome);
            return;
        }
        alimenta(f, e.getInventory());
        if (e.getPlayer() instanceof Player p && f.membri.containsKey(p.getUniqueId()))
            plugin.msgT(p, "faction.hearth-fed", "faction", f.nome, "time", resta(p, f, System.currentTimeMillis()));
    }


    /** Le tramogge non svuotano la cassa del focolare. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro // scatta a ogni passaggio: niente cronometro
    public void onTramoggia(org.bukkit.event.inventory.InventoryMoveItemEvent e) {
        if (e.getSource().getType() != org.bukkit.event.inventory.InventoryType.CHEST) return;
        // Prima di cercare, basta sapere se quel mondo ha focolari.
        org.bukkit.Location l = e.getSource().getLocation();
        // Worlds with no hearths are skipped before the lookup, since hopper moves are frequent.
        if (l == null || l.getWorld() == null
                || !focolari.containsKey(l.getWorld().getName())) return;
        if (focolareDi(l.getBlock()) != null) e.setCancelled(true);
    }

    // ---- Il cartello del rituale ---------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCartello(SignChangeEvent e) {
        String t = Regole.normalizzaRiga(e.getLine(0));
        // Only the front side, with either tag on the first line, triggers the ritual.
        if (e.getSide() != Side.FRONT || !("[FAZIONE]".equals(t) || "[FACTION]".equals(t))) return;
        Player p = e.getPlayer();
        // Section-sign colour codes are stripped from the name, so a coloured line still matches
        // the faction.
        String nome = e.getLine(1) == null ? "" : e.getLine(1).replaceAll("§.", "").trim();
        Modello.Fazione f = fazione(nome);
        String errore = null;
        Block cassa = Altari.cassaSotto(e.getBlock());
        // Checks run in order and the first error wins. The leader check comes before anything
        // about the chest.
        if (Dio.mondoLimbo(e.getBlock().getWorld())) errore = Lang.t(p, "main.limbo-sign");
        else if (f == null) errore = Lang.t(p, "faction.sign-no-faction", "name", nome);
        else if (!plugin.op(p) && !p.getUniqueId().equals(f.leader))
            errore = Lang.t(p, "faction.sign-leader-only", "faction", f.nome);
        else if (cassa == null) errore = Lang.t(p, "faction.sign-where");
        else if (!plugin.serrature.di(cassa).isEmpty()) errore = Lang.t(p, "faction.sign-locked");
        else if (plugin.altari.dioDellaCassa(cassa) != null || focolareDi(cassa) != null
                || plugin.missioni.cassaDelDio(cassa)) errore = Lang.t(p, "faction.sign-taken");
        // In guerra il focolare non si sposta
        else if (f.focolare != null && plugin.guerre.di(f) != null) errore = Lang.t(p, "faction.sign-war");
        else if (Dio.protetta(cassa.getLocation())) errore = Lang.t(p, "faction.sign-protected");
        else {
            String mondo = cassa.getWorld().getName();
            String vicinoCasa = casaTroppoVicina(mondo, cassa.getX(), cassa.getZ(), raggioDi(f), f);
            String vicinoAltare = plugin.altareTroppoVicino(mondo,
                    cassa.getX(), cassa.getZ(), raggioDi(f), plugin.fazioniDistanza);
            if (vicinoCasa != null) errore = Lang.t(p, "faction.sign-near-home", "name", vicinoCasa, "n", plugin.fazioniDistanza);
            // If both checks fail, the sacred-site message wins because it is assigned last.
            if (vicinoAltare != null) errore = Lang.t(p, "faction.sign-near-sacred", "name", vicinoAltare, "n", plugin.fazioniDistanza);
        }
        // All four lines are cleared, so a rejected attempt leaves no ritual sign behind.
        if (errore != null) { for (int i = 0; i < 4; i++) e.setLine(i, ""); plugin.errore(p, errore); return; }

        long adesso = System.currentTimeMillis();
        Modello.Altare vecchio = f.focolare;
        Modello.Altare h = new Modello.Altare();
        h.mondo = cassa.getWorld().getName();
        h.cx = cassa.getX(); h.cy = cassa.getY(); h.cz = cassa.getZ();
        h.sx = e.getBlock().getX(); h.sy = e.getBlock().getY(); h.sz = e.getBlock().getZ();
        // The new hearth is set before indexing, so the index and rank cache see the new position.
        f.focolare = h;
        indicizza(f);
        // Moving or lighting counts as a visit, so a long-absent faction is not removed on its
        // next minute.
        f.ultimoIngresso = adesso; // si riparte vivi: niente abbandoni fulminei
        // L'orologio della legna riparte solo se non c'era già un focolare
        if (vecchio == null) f.ultimaLegna = adesso;

        long rimasti = f.rimasti(adesso);
        e.setLine(0, Dio.colore(Lang.t(p, "faction.sign-tag")));
        e.setLine(1, Dio.colore("&b" + f.nome));
        e.setLine(2, Dio.colore(f.permanente ? Lang.t(p, "faction.sign-permanent")
                : rimasti > 0 ? "&2" + Regole.tempoBreve(rimasti) : Lang.t(p, "faction.sign-uncovered")));
        e.setLine(3, "");
        Altari.incera(plugin, e.getBlock());
        // The old hearth is cleaned only after the new one is in place. Its sign, memory and ring
        // go, then the new ring is placed.
        if (vecchio != null) {
            cancellaCartello(vecchio); // il vecchio cartello si pulisce
            dimenticaFocolare(vecchio);
            plugin.protezione.rimuoviConfineFazione(f, vecchio); // il vecchio anello si toglie
            plugin.aTutti(Lang.t(null, "faction.home-moved", "faction", f.nome));
        } else plugin.aTutti(Lang.t(null, "faction.hearth-lit", "faction", f.nome));
        // The new ring is placed after the old one is removed.
        plugin.protezione.posaConfineFazione(f); // il nuovo anello
        if (!f.permanente) {
            plugin.msgT(p, "faction.put-logs", "time", Regole.durata(plugin.millisPerTronco), "max", Regole.tempoBreve(plugin.legnaTettoMillis));
        }
        segna(f);
    }

    /** Toglie la casa: anello, cartello e focolare; chiude le guerre della fazione. */
    void rimuoviCasa(Modello.Fazione f) {
        plugin.protezione.rimuoviConfineFazione(f, f.focolare);
        cancellaCartello(f.focolare);
        dimenticaFocolare(f.focolare);
        f.focolare = null;
        indicizza(f);
        plugin.guerre.chiudiPer(f, Lang.t(null, "faction.war-end-no-home", "faction", f.nome));
        segna(f);
    }

    /** Scioglie una fazione con tutto il suo: casa, voci nelle serrature, alleanze, guerre e barra. */
    void sciogli(Modello.Fazione f) {
        // Wars are closed first, while the faction is still fully in place.
        plugin.guerre.chiudiPer(f, Lang.t(null, "faction.war-end-disbanded", "faction", f.nome));
        plugin.protezione.rimuoviConfineFazione(f, f.focolare);
        cancellaCartello(f.focolare);
        dimenticaFocolare(f.focolare);
        f.focolare = null;
        String voce = Regole.vocePerFazione(f.nome);
        // Lock trust entries and lock templates naming this faction are removed. Only changed
        // locks are marked for saving.
        for (Modello.Serratura s : plugin.serrature.tutte)
            if (s.fiducia.removeIf(v -> Regole.stessaVoce(v, voce))) plugin.serrature.segna(s);
        boolean modelli = false;
        for (java.util.List<String> m : plugin.serrature.modelli.values())
            modelli |= m.removeIf(v -> Regole.stessaVoce(v, voce));
        if (modelli) plugin.serrature.segnaModelli();
        // This iterates over a copy because slega removes entries from f.alleati.
        for (String chiave : new ArrayList<>(f.alleati)) {
            Modello.Fazione a = tutte.get(chiave);
            if (a == null) continue;
            slega(f, a, false);
            alla(a, Lang.t(null, "faction.ally-gone", "faction", f.nome));
        }
        // The bar is removed from players before its entry is dropped.
        BossBar barra = barre.remove(chiave(f.nome));
        if (barra != null) barra.removeAll();
        String chiave = chiave(f.nome);
        minutiDovuti.remove(chiave);
        legnaDovuta.remove(chiave);
        ultimoAllarme.remove(chiave);
        // The faction is removed from the map before the indexes, so a step already queued for it
        // sees the mismatch and returns.
        tutte.remove(chiave(f.nome));
        appartenenze.togli(f);
        // The faction leaves the area index and hearth positions, and protection forgets it.
        dimenticaIndice(f); // fuori anche dagli indici delle case
        dimentica(f);
    }

    // ---- I comandi -----------------------------------------------------------------------

    /** Gestisce /fazione; ritorna sempre true. */
    boolean comando(CommandSender s, String[] a) {
        // With no arguments the help is shown. Unknown words end in the player branch, which falls
        // back to help too.
        String cmd = a.length == 0 ? "help" : Parole.it(a[0]);
        boolean staff = plugin.op(s);
        switch (cmd) {
            case "help" -> aiuto(s);
            case "info" -> info(s, a);
            case "lista" -> lista(s);
            case "guerra" -> plugin.guerre.dichiara(s, a);
            case "pace" -> plugin.guerre.pace(s, a);
            case "tregua" -> {
                Player p = plugin.giocatore(s);
                if (p != null) plugin.guerre.tregua(p);
            }
            case "raggio" -> {
                if (!staff) { plugin.erroreT(s, "faction.unknown"); break; }
                raggio(s, a);
            }
            case "elimina", "tempo" -> {
                if (!staff) { plugin.erroreT(s, "faction.unknown"); break; }
                if (cmd.equals("elimina")) elimina(s, a); else tempo(s, a);
            }
            case "invita" -> invita(s, a);
            case "espelli" -> espelli(s, a);
            case "passa" -> passa(s, a);
            case "sciogli" -> sciogliComando(s, a);
            case "sigla" -> sigla(s, a);
            case "alleanza" -> alleanza(s, a);
            case "rompi" -> rompi(s, a);
            case "autorizza" -> autorizza(s, a, true);
            case "revoca" -> autorizza(s, a, false);
            case "aggiungi", "proponi" -> {
                if (!staff) { plugin.erroreT(s, "faction.unknown"); break; }
                if (cmd.equals("aggiungi")) aggiungi(s, a); else proponi(s, a);
            }
            case "ownerop", "notimer" -> {
                if (!staff) { plugin.erroreT(s, "faction.unknown"); break; }
                if (cmd.equals("ownerop")) proprietario(s, a); else senzaScadenza(s, a);
            }
            // These subcommands need a player. For console senders, plugin.giocatore is expected
            // to report the error.
            default -> {
                Player p = plugin.giocatore(s);
                if (p == null) break;
                switch (cmd) {
                    case "crea" -> crea(p, a);
                    case "entra" -> entra(p, a);
                    case "esci" -> esci(p);
                    case "confine" -> confine(p, a);
                    case "c" -> chat(p, a);
                    default -> aiuto(p);
                }
            }
        }
        return true;
    }

    /** L'aiuto, riga per riga; agli op anche la parte loro. */
    private void aiuto(CommandSender s) {
        for (String riga : Lang.righe(s, "faction.help")) plugin.msg(s, riga);
        if (plugin.op(s))
            plugin.msgT(s, "faction.help-op");
    }

    private void raggio(CommandSender s, String[] a) {
        if (a.length < 3) { plugin.erroreT(s, "faction.usage-radius", "n", plugin.fazioniRaggio); return; }
        Modello.Fazione f = fazione(a[1]);
        if (f == null) { plugin.erroreT(s, "faction.no-faction-quoted", "name", a[1]); return; }
        int n;
        try { n = Integer.parseInt(a[2]); } catch (NumberFormatException e) { plugin.erroreT(s, "faction.radius-number"); return; }
        // 0 = torna al raggio del config. Se il nuovo anello finisse troppo vicino a un'altra
        // casa o a un altare si rifiuta.
        if (n < 0 || n > 500) { plugin.erroreT(s, "faction.radius-range"); return; }
        int nuovo = n > 0 ? n : plugin.fazioniRaggio;
        if (f.focolare != null) {
            // The check uses the new radius against every other house and sacred site. On failure,
            // radius and ring are left untouched.
            String vicinoCasa = casaTroppoVicina(f.focolare.mondo, f.focolare.cx, f.focolare.cz, nuovo, f);
            String vicinoAltare = plugin.altareTroppoVicino(f.focolare.mondo,
                    f.focolare.cx, f.focolare.cz, nuovo, plugin.fazioniDistanza);
            if (vicinoCasa != null || vicinoAltare != null) {
                plugin.erroreT(s, vicinoCasa != null ? "faction.radius-hits-home" : "faction.radius-hits-sacred",
                        "faction", f.nome, "name", vicinoCasa != null ? vicinoCasa : vicinoAltare);
                return;
            }
        }
        // The value typed is stored, not the resolved one, so 0 keeps following the configured
        // radius if it changes later.
        f.raggio = n;
        // The area index depends on the radius, so it is rebuilt before the ring is placed again.
        indicizza(f); // l'indice delle case dipende dal raggio
        if (f.focolare != null) plugin.protezione.posaConfineFazione(f);
        segna(f);
        plugin.msgT(s, n == 0 ? "faction.radius-set-config" : "faction.radius-set",
                "faction", f.nome, "n", raggioDi(f));
    }

    /** Nasconde, mostra, sprofonda o alza l'anello della casa; chi non è op aspetta il
        cooldown tra un comando e l'altro. */
    private void confine(Player p, String[] a) {
        if (!plugin.fazioniConfine) { plugin.erroreT(p, "faction.border-off"); return; }
        if (a.length < 2) { plugin.erroreT(p, "faction.usage-border"); return; }
        // L'op può agire sulla casa di un'altra fazione
        Modello.Fazione f;
        if (plugin.op(p) && a.length >= 3) {
            f = fazione(a[2]);
            if (f == null) { plugin.erroreT(p, "faction.no-faction-quoted", "name", a[2]); return; }
        } else {
            f = mia(p, true);
            if (f == null) return;
        }
        if (f.focolare == null) { plugin.erroreT(p, "faction.no-home", "faction", f.nome); return; }
        Modello.Confine c = f.focolare.confine;
        long adesso = System.currentTimeMillis();
        if (!plugin.op(p) && adesso - c.ultimoComando < plugin.confineCooldownMillis) {
            // Minutes are rounded up. Example: 61,000 ms left gives (61,000 + 59,999) / 60,000 =
            // 2.
            long min = (plugin.confineCooldownMillis - (adesso - c.ultimoComando) + 59_999) / 60_000;
            plugin.erroreT(p, "faction.border-cooldown", "every", plugin.confineCooldownMillis / 60_000,
                    "n", min);
            return;
        }
        switch (Parole.it(a[1])) {
            case "nascondi" -> c.visibile = false;
            case "mostra" -> c.visibile = true;
            // Depth stays between 0 and 64, one step per command.
            case "sprofonda" -> c.profondita = Math.min(Regole.CONFINE_PROFONDITA_MAX, c.profondita + 1);
            case "alza" -> c.profondita = Math.max(0, c.profondita - 1);
            default -> { plugin.erroreT(p, "faction.usage-border"); return; }
        }
        // Il cooldown vale solo per chi non è op
        if (!plugin.op(p)) c.ultimoComando = adesso;
        plugin.protezione.posaConfineFazione(f); // l'anello si riposa come chiesto
        segna(f);
        plugin.msgT(p, c.visibile ? "faction.border-visible" : "faction.border-hidden",
                "faction", f.nome, "depth", Regole.descriviProfondita(c.profondita));
    }

    private Modello.Fazione mia(Player p, boolean solaLeader) {
        Modello.Fazione f = di(p.getUniqueId());
        if (f == null) { plugin.erroreT(p, "faction.not-in"); return null; }
        if (solaLeader && !p.getUniqueId().equals(f.leader)) {
            plugin.erroreT(p, "faction.leader-only", "faction", f.nome);
            return null;
        }
        return f;
    }

    private void crea(Player p, String[] a) {
        if (a.length < 2 || !Regole.nomeFazioneValido(a[1])) {
            plugin.erroreT(p, "faction.usage-create"); return;
        }
        // The membership check is a full scan of all factions, independent of the membership
        // index.
        Modello.Fazione vecchia = fazioneConMembro(tutte, p.getUniqueId());
        if (vecchia != null) { plugin.erroreT(p, "faction.already-in", "faction", vecchia.nome); return; }
        if (fazione(a[1]) != null) { plugin.erroreT(p, "faction.name-taken", "faction", fazione(a[1]).nome); return; }
        Modello.Fazione f = new Modello.Fazione();
        f.nome = a[1];
        f.ordine = prossimoOrdine(tutte.values());
        f.leader = p.getUniqueId();
        f.membri.put(p.getUniqueId(), p.getName());
        java.util.List<String> usate = new java.util.ArrayList<>();
        for (Modello.Fazione altra : tutte.values()) usate.add(altra.sigla);
        f.sigla = Regole.siglaPredefinita(f.nome, usate, plugin.siglaMassima);
        tutte.put(chiave(f.nome), f);
        appartenenze.aggiungi(f);
        indicizza(f); // la casa arriverà col focolare
        segna(f);
        plugin.aTutti(Lang.t(null, "faction.founded", "player", p.getName(), "faction", f.nome, "tag", f.sigla));
        plugin.msgT(p, "faction.now-home", "faction", f.nome);
    }

    /** Il comando vale su di sé; l'op può agire su una fazione altrui col nome in coda. */
    private Modello.Fazione suCui(CommandSender s, String[] a, int posizioneNome) {
        // An op who gives the extra name acts on that faction. Everyone else acts only on their
        // own faction, and must be its leader.
        if (plugin.op(s) && a.length > posizioneNome) {
            Modello.Fazione f = fazione(a[posizioneNome]);
            if (f == null) plugin.erroreT(s, "faction.no-faction-quoted", "name", a[posizioneNome]);
            return f;
        }
        if (!(s instanceof Player p)) { plugin.erroreT(s, "faction.console-needs-faction"); return null; }
        return mia(p, true);
    }

    /** Chi firma: chi manda il comando, se è della fazione, altrimenti il capo. */
    private static String autore(CommandSender s, Modello.Fazione f) {
        return s instanceof Player p && f.membri.containsKey(p.getUniqueId())
                ? p.getName() : f.nomeDi(f.leader);
    }

    private void invita(CommandSender s, String[] a) {
        if (a.length < 2) { plugin.erroreT(s, "faction.usage-invite"); return; }
        // Col nome in coda l'op invita per un'altra fazione
        Modello.Fazione f = suCui(s, a, 2);
        if (f == null) return;
        Player p = Bukkit.getPlayerExact(a[1]);
        if (p == null) { plugin.erroreT(s, "faction.not-online", "player", a[1]); return; }
        Modello.Fazione dentro = fazioneConMembro(tutte, p.getUniqueId());
        if (dentro != null) { plugin.erroreT(s, "faction.other-already-in", "player", p.getName(), "faction", dentro.nome); return; }
        // A new invite replaces any earlier one for the same player. It expires after
        // invitoValiditaMillis.
        inviti.put(p.getUniqueId(), new Invito(f.nome,
                System.currentTimeMillis() + plugin.invitoValiditaMillis));
        // L'invito si accetta con un clic invece di un comando da ricordare
        net.kyori.adventure.text.Component bottone = LEGACY.deserialize(Lang.t(p, "faction.invite-button"))
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                        "/fazione " + Parole.mostra(p, "entra") + " " + f.nome))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(net.kyori.adventure.text.Component.text(
                        Lang.t(p, "faction.invite-hover", "faction", f.nome))));
        p.sendMessage(LEGACY.deserialize(Lang.t(p, "common.prefix")
                + Lang.t(p, "faction.invite", "player", autore(s, f), "faction", f.nome)).append(bottone));
        plugin.msgT(s, "faction.invite-sent", "player", p.getName());
    }

    /** Aggiunge direttamente a una fazione un giocatore già noto al server (op). */
    private void aggiungi(CommandSender s, String[] a) {
        Modello.Fazione f = a.length < 3 ? null : fazione(a[2]);
        // getOfflinePlayerIfCached: solo giocatori già noti, niente ricerca per nome
        OfflinePlayer p = a.length < 2 ? null : Bukkit.getOfflinePlayerIfCached(a[1]);
        if (f == null || p == null) { plugin.erroreT(s, "faction.usage-add"); return; }
        Modello.Fazione dentro = fazioneConMembro(tutte, p.getUniqueId());
        if (dentro != null) { plugin.erroreT(s, "faction.other-already-in", "player", p.getName(), "faction", dentro.nome); return; }
        inviti.remove(p.getUniqueId());
        f.membri.put(p.getUniqueId(), p.getName());
        appartenenze.aggiungi(f);
        segna(f);
        alla(f, Lang.t(null, "faction.joined", "player", p.getName()));
        plugin.msgT(s, "faction.added", "player", p.getName(), "faction", f.nome);
    }

    /** Passa la proprietà della fazione a un membro o a un giocatore noto al server, anche offline. */
    private void proprietario(CommandSender s, String[] a) {
        Modello.Fazione f = a.length < 3 ? null : fazione(a[1]);
        if (f == null) { plugin.erroreT(s, "faction.usage-owner"); return; }
        OfflinePlayer p = Bukkit.getOfflinePlayerIfCached(a[2]);
        // A current member is matched first by cached account and then by stored name. Only a
        // player not already a member is added.
        UUID nuovo = p != null && f.membri.containsKey(p.getUniqueId())
                ? p.getUniqueId() : f.membroPerNome(a[2]);
        if (nuovo == null) {
            if (p == null || p.getName() == null) { plugin.erroreT(s, "faction.usage-owner"); return; }
            // Chi è già in un'altra fazione non si prende
            Modello.Fazione dentro = fazioneConMembro(tutte, p.getUniqueId());
            if (dentro != null) { plugin.erroreT(s, "faction.other-already-in", "player", p.getName(), "faction", dentro.nome); return; }
            nuovo = p.getUniqueId();
            inviti.remove(nuovo);
            f.membri.put(nuovo, p.getName());
            appartenenze.aggiungi(f);
        }
        if (nuovo.equals(f.leader)) { plugin.erroreT(s, "faction.owner-already", "player", f.nomeDi(nuovo), "faction", f.nome); return; }
        f.leader = nuovo;
        segna(f);
        String msg = Lang.t(null, "faction.new-leader", "player", f.nomeDi(nuovo));
        alla(f, msg);
        conferma(s, f, msg);
    }

    /** Attiva o toglie la scadenza della casa. */
    private void senzaScadenza(CommandSender s, String[] a) {
        Modello.Fazione f = a.length < 2 ? null : fazione(a[1]);
        if (f == null) { plugin.erroreT(s, "faction.usage-notimer"); return; }
        // The flag is a toggle. Turning it off restarts the timer at the cap and resets both
        // clocks, so the house is not found abandoned or breakable at once.
        f.permanente = !f.permanente;
        if (f.permanente) {
            // La casa permanente chiude le sue guerre
            plugin.guerre.chiudiPer(f, Lang.t(null, "faction.war-end-permanent", "faction", f.nome));
        } else {
            // Si riparte con la protezione al tetto
            long adesso = System.currentTimeMillis();
            f.protezioneFino = adesso + plugin.legnaTettoMillis;
            f.ultimaLegna = adesso; f.ultimoIngresso = adesso;
        }
        aggiornaCartello(f);
        segna(f);
        plugin.msgT(s, f.permanente ? "faction.notimer-on" : "faction.notimer-off", "faction", f.nome);
    }

    private void entra(Player p, String[] a) {
        Invito i = inviti.get(p.getUniqueId());
        Modello.Fazione f = i == null ? null : fazione(i.fazione());
        // The faction name is optional. If given, it must match the invite ignoring case.
        if (f == null || (a.length >= 2 && !f.nome.equalsIgnoreCase(a[1]))) {
            plugin.erroreT(p, "faction.no-invite"); return;
        }
        // Membership is checked again at acceptance, since the player may have joined another
        // faction after the invite.
        if (fazioneConMembro(tutte, p.getUniqueId()) != null) { plugin.erroreT(p, "faction.already-in-any"); return; }
        inviti.remove(p.getUniqueId());
        f.membri.put(p.getUniqueId(), p.getName());
        appartenenze.aggiungi(f);
        segna(f);
        alla(f, Lang.t(null, "faction.joined", "player", p.getName()));
    }

    private void esci(Player p) {
        Modello.Fazione f = mia(p, false);
        if (f == null) return;
        // The leader cannot leave. Leadership must be passed or the faction disbanded.
        if (p.getUniqueId().equals(f.leader)) { plugin.erroreT(p, "faction.leader-cant-leave"); return; }
        f.membri.remove(p.getUniqueId());
        // After the removal, the faction is registered again with the membership index, which is
        // built from membri.
        appartenenze.aggiungi(f);
        lasciaAutorizzazioni(f, p.getUniqueId());
        plugin.serrature.togliDiChiEsce(f, p.getUniqueId());
        segna(f);
        plugin.msgT(p, "faction.left-you", "faction", f.nome);
        alla(f, Lang.t(null, "faction.left", "player", p.getName()));
    }

    /** Conferma a chi agisce solo se il messaggio non gli è già arrivato in fazione. */
    private void conferma(CommandSender s, Modello.Fazione f, String msg) {
        if (!(s instanceof Player p) || !f.membri.containsKey(p.getUniqueId()))
            plugin.msg(s, msg);
    }

    private void espelli(CommandSender s, String[] a) {
        if (a.length < 2) { plugin.erroreT(s, "faction.usage-kick"); return; }
        Modello.Fazione f = suCui(s, a, 2);
        if (f == null) return;
        UUID u = f.membroPerNome(a[1]);
        if (u == null) { plugin.erroreT(s, "faction.usage-kick"); return; }
        if (u.equals(f.leader)) { plugin.erroreT(s, "faction.kick-self"); return; }
        // remove returns the stored name, used in the message.
        String nome = f.membri.remove(u);
        // The faction is registered again with the membership index after the member is removed.
        appartenenze.aggiungi(f);
        lasciaAutorizzazioni(f, u);
        plugin.serrature.togliDiChiEsce(f, u);
        segna(f);
        String msg = Lang.t(null, "faction.kicked", "player", nome);
        alla(f, msg);
        conferma(s, f, msg);
        Player cacciato = org.bukkit.Bukkit.getPlayer(u);
        if (cacciato != null) plugin.msgT(cacciato, "faction.kicked-you", "faction", f.nome);
    }

    private void passa(CommandSender s, String[] a) {
        if (a.length < 2) { plugin.erroreT(s, "faction.usage-transfer"); return; }
        Modello.Fazione f = suCui(s, a, 2);
        if (f == null) return;
        UUID u = f.membroPerNome(a[1]);
        if (u == null || u.equals(f.leader)) { plugin.erroreT(s, "faction.usage-transfer"); return; }
        f.leader = u;
        segna(f);
        String msg = Lang.t(null, "faction.new-leader", "player", f.nomeDi(u));
        alla(f, msg);
        conferma(s, f, msg);
    }

    private void sciogliComando(CommandSender s, String[] a) {
        Modello.Fazione f = suCui(s, a, 1);
        if (f == null) return;
        plugin.aTutti(Lang.t(null, "faction.disbanded", "faction", f.nome));
        sciogli(f);
    }

    /** `/fazione sigla` ripete la sigla attuale, chiunque; per cambiarla serve il capo (o l'op). */
    private void sigla(CommandSender s, String[] a) {
        Modello.Fazione f;
        // With a name, an op goes through suCui. Without one, anyone may read their own tag, but
        // changing it needs the leader or an op.
        if (plugin.op(s) && a.length >= 3) f = suCui(s, a, 2); // con nome: segue il giro op
        else {
            // Senza nome si agisce solo sulla propria fazione
            Player p = plugin.giocatore(s);
            f = p == null ? null : mia(p, false);
            if (f != null && a.length >= 2 && !p.getUniqueId().equals(f.leader)
                    && !plugin.op(p)) { plugin.erroreT(p, "faction.tag-leader"); return; }
        }
        if (f == null) return;
        if (a.length < 2) {
            plugin.msgT(s, "faction.tag-is", "faction", f.nome, "tag", f.sigla);
            return;
        }
        if (!Regole.siglaValida(a[1], plugin.siglaMassima)) {
            plugin.erroreT(s, "faction.tag-length", "n", plugin.siglaMassima);
            return;
        }
        // Tags are stored in upper case, so uniqueness is checked on the upper-case form.
        String sigla = a[1].toUpperCase(java.util.Locale.ROOT);
        for (Modello.Fazione altra : tutte.values())
            if (altra != f && sigla.equals(altra.sigla)) {
                plugin.erroreT(s, "faction.tag-taken", "tag", sigla, "faction", altra.nome);
                return;
            }
        f.sigla = sigla;
        segna(f);
        plugin.aTutti(Lang.t(null, "faction.tag-changed", "faction", f.nome, "tag", sigla));
    }

    // ---- Alleanze --------------------------------------------------------------------------

    /** null se l'alleanza si può fare; altrimenti il perché. */
    private String noAlleanza(CommandSender s, Modello.Fazione a, Modello.Fazione b) {
        Guerre.Guerra guerra = plugin.guerre.di(a);
        if (b == a) return Lang.t(s, "faction.ally-self");
        if (alleate(a, b)) return Lang.t(s, "faction.ally-already", "faction", b.nome);
        // Two factions on opposite sides of the current war cannot ally.
        if (guerra != null && (guerra.attaccante.equalsIgnoreCase(b.nome)
                || guerra.difensore.equalsIgnoreCase(b.nome)))
            return Lang.t(s, "faction.ally-war", "faction", b.nome);
        if (a.alleati.size() >= plugin.alleanzeMassime) return Lang.t(s, "faction.ally-max-you", "n", plugin.alleanzeMassime);
        if (b.alleati.size() >= plugin.alleanzeMassime) return Lang.t(s, "faction.ally-max-other", "faction", b.nome, "n", plugin.alleanzeMassime);
        return null;
    }

    /** `/fazione alleanza` (capo) propone; se l'altra aveva già proposto diventa alleanza vera. */
    private void alleanza(CommandSender s, String[] a) {
        if (plugin.op(s) && a.length >= 3) {
            // L'op allea due fazioni qualunque
            Modello.Fazione x = fazione(a[1]), y = fazione(a[2]);
            if (x == null || y == null) { plugin.erroreT(s, "faction.usage-ally-op"); return; }
            String motivo = noAlleanza(s, x, y);
            if (motivo != null) { plugin.errore(s, motivo); return; }
            allea(x, y);
            annunciaAlleanza(x, y, true);
            // Confirmation is sent only if the op is not a member of the first faction, who
            // already got it in faction chat.
            conferma(s, x, Lang.t(s, "faction.ally-made", "faction", y.nome, "hours", plugin.alleanzaAttesaMillis / Regole.ORA));
            return;
        }
        Player p = plugin.giocatore(s);
        Modello.Fazione mia = p == null ? null : mia(p, true);
        if (mia == null) return;
        Modello.Fazione altra = a.length < 2 ? null : fazione(a[1]);
        if (altra == null) { plugin.erroreT(p, "faction.usage-ally"); return; }
        String motivo = noAlleanza(p, mia, altra);
        if (motivo != null) { plugin.errore(p, motivo); return; }
        long adesso = System.currentTimeMillis();
        // Expired proposals are purged before looking for a reverse one.
        proposte.values().removeIf(v -> v <= adesso);
        // If the other faction already proposed to us, the proposal is accepted at once and no new
        // one is sent.
        if (proposte.containsKey(chiave(altra.nome) + ">" + chiave(mia.nome))) {
            allea(mia, altra);
            annunciaAlleanza(mia, altra, true);
        } else proponiDa(p, mia, altra, p.getName());
    }

    /** L'op fa proporre un'alleanza da una fazione all'altra, a nome del capo. */
    private void proponi(CommandSender s, String[] a) {
        Modello.Fazione da = a.length < 3 ? null : fazione(a[1]);
        Modello.Fazione verso = a.length < 3 ? null : fazione(a[2]);
        if (da == null || verso == null) { plugin.erroreT(s, "faction.usage-propose"); return; }
        String motivo = noAlleanza(s, da, verso);
        if (motivo != null) { plugin.errore(s, motivo); return; }
        proposte.values().removeIf(v -> v <= System.currentTimeMillis());
        proponiDa(s, da, verso, da.nomeDi(da.leader));
    }

    /** La proposta va al capo dell'altra fazione, che dev'essere online. */
    private void proponiDa(CommandSender s, Modello.Fazione mia, Modello.Fazione altra,
                           String patrono) {
        Player capo = org.bukkit.Bukkit.getPlayer(altra.leader);
        // The target leader must be online to see the clickable proposal. Otherwise nothing is
        // stored.
        if (capo == null) {
            plugin.erroreT(s, "faction.ally-leader-offline", "player", altra.nomeDi(altra.leader), "faction", altra.nome);
            return;
        }
        // The key is "proposer>target", lowercase. Only the reverse key turns a later proposal
        // into an alliance.
        proposte.put(chiave(mia.nome) + ">" + chiave(altra.nome), System.currentTimeMillis() + plugin.invitoValiditaMillis);
        net.kyori.adventure.text.Component bottone = LEGACY.deserialize(Lang.t(capo, "faction.ally-button"))
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand(
                        "/fazione " + Parole.mostra(capo, "alleanza") + " " + mia.nome))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(net.kyori.adventure.text.Component.text(
                        Lang.t(capo, "faction.ally-hover", "faction", mia.nome))));
        capo.sendMessage(LEGACY.deserialize(Lang.t(capo, "common.prefix")
                + Lang.t(capo, "faction.ally-proposal", "player", patrono,
                "faction", mia.nome, "minutes", plugin.invitoValiditaMillis / 60_000)).append(bottone));
        plugin.msgT(s, "faction.ally-sent", "faction", altra.nome, "player", capo.getName());
    }

    /** `/fazione rompi [fazione]` rompe subito l'alleanza e ne segna la rottura. */
    private void rompi(CommandSender s, String[] a) {
        Modello.Fazione mia, altra;
        // An op may name both factions. Otherwise the sender's own faction is used and they must
        // be its leader.
        if (plugin.op(s) && a.length >= 3) { mia = fazione(a[1]); altra = fazione(a[2]); }
        else { Player p = plugin.giocatore(s); mia = p == null ? null : mia(p, true); if (mia == null) return; altra = a.length < 2 ? null : fazione(a[1]); }
        if (mia == null || altra == null || !alleate(mia, altra)) {
            plugin.erroreT(s, "faction.usage-unally");
            return;
        }
        slega(mia, altra, true);
        annunciaAlleanza(mia, altra, false);
        conferma(s, mia, Lang.t(s, "faction.ally-broken", "faction", altra.nome, "hours", plugin.alleanzaAttesaMillis / Regole.ORA));
    }

    /** Annuncia l'alleanza stretta o rotta ai membri di entrambe le fazioni. */
    private void annunciaAlleanza(Modello.Fazione a, Modello.Fazione b, boolean stretta) {
        for (Modello.Fazione f : new Modello.Fazione[]{a, b}) {
            Modello.Fazione altra = f == a ? b : a;
            alla(f, Lang.t(null, stretta ? "faction.ally-made" : "faction.ally-broken",
                    "faction", altra.nome, "hours", plugin.alleanzaAttesaMillis / Regole.ORA));
            for (UUID u : f.membri.keySet()) {
                Player p = org.bukkit.Bukkit.getPlayer(u);
                if (p == null) continue;
                p.showTitle(net.kyori.adventure.title.Title.title(
                        net.kyori.adventure.text.Component.text(Lang.t(p, stretta ? "faction.ally-title" : "faction.unally-title"),
                                stretta ? net.kyori.adventure.text.format.NamedTextColor.GREEN
                                        : net.kyori.adventure.text.format.NamedTextColor.RED),
                        net.kyori.adventure.text.Component.text(Lang.t(p, "faction.ally-subtitle", "faction", altra.nome),
                                net.kyori.adventure.text.format.NamedTextColor.AQUA)));
                p.playSound(p.getLocation(), stretta ? org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE
                        : org.bukkit.Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            }
        }
    }

    // ---- Autorizzazioni: chi può aprire le proprie casse -------------------------------

    /** `/fazione autorizza <player> [fazione]` autorizza un membro di una fazione alleata;
        `/fazione revoca <player> [fazione]` lo toglie. */
    private void autorizza(CommandSender s, String[] a, boolean concedi) {
        if (a.length < 2) {
            plugin.erroreT(s, concedi ? "faction.usage-authorize" : "faction.usage-revoke");
            return;
        }
        Modello.Fazione f = suCui(s, a, 2);
        if (f == null) return;
        UUID uuid = null;
        String name = null, ally = null;
        if (concedi) {
            // Si cerca tra i membri delle fazioni alleate
            for (String chiave : f.alleati) {
                Modello.Fazione af = tutte.get(chiave);
                UUID trovato = af == null ? null : af.membroPerNome(a[1]);
                // The player is looked up among members of allied factions, stopping at the first
                // match.
                if (trovato != null) { uuid = trovato; name = af.nomeDi(trovato); ally = af.nome; break; }
            }
            if (uuid == null) { plugin.erroreT(s, "faction.authorize-not-ally", "player", a[1]); return; }
            if (f.autorizzati.containsKey(uuid)) { plugin.erroreT(s, "faction.authorize-already", "player", name); return; }
            f.autorizzati.put(uuid, name);
        } else {
            // Revocation matches the stored name ignoring case, so it works for offline players
            // too.
            for (Map.Entry<UUID, String> e : f.autorizzati.entrySet())
                if (e.getValue().equalsIgnoreCase(a[1])) { uuid = e.getKey(); name = e.getValue(); break; }
            if (uuid == null) { plugin.erroreT(s, "faction.revoke-not", "player", a[1]); return; }
            f.autorizzati.remove(uuid);
        }
        segna(f);
        String msg = concedi ? Lang.t(null, "faction.authorized", "player", name, "faction", ally)
                : Lang.t(null, "faction.unauthorized", "player", name);
        alla(f, msg);
        conferma(s, f, msg);
        Player toccato = org.bukkit.Bukkit.getPlayer(uuid);
        if (toccato != null) plugin.msgT(toccato,
                concedi ? "faction.authorized-you" : "faction.unauthorized-you", "faction", f.nome);
    }

    private void chat(Player p, String[] a) {
        Modello.Fazione mia = di(p.getUniqueId());
        // Without text, the command toggles faction chat. That is passed on even with no faction.
        if (a.length < 2) { plugin.chat.alternaFazione(p, mia); return; }
        if (mia == null) { plugin.erroreT(p, "faction.not-in"); return; }
        plugin.chat.inviaFazione(p, mia, String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)));
    }

    private void info(CommandSender s, String[] a) {
        Modello.Fazione f;
        if (a.length >= 2) {
            f = fazione(a[1]);
            if (f == null) { plugin.erroreT(s, "faction.no-faction", "name", a[1]); return; }
        } else {
            f = s instanceof Player p ? di(p.getUniqueId()) : null;
            if (f == null) { plugin.msgT(s, "faction.info-none"); return; }
        }
        long adesso = System.currentTimeMillis();
        List<String> listaNomi = new ArrayList<>();
        for (Map.Entry<UUID, String> e : f.membri.entrySet()) {
            boolean online = org.bukkit.Bukkit.getPlayer(e.getKey()) != null;
            // Online members are shown in green and offline in grey. An asterisk marks the leader.
            listaNomi.add((online ? "&a" : "&7") + e.getValue()
                    + (e.getKey().equals(f.leader) ? "*" : ""));
        }
        plugin.msgT(s, "faction.info", "faction", f.nome, "tag", f.sigla, "leader", f.nomeDi(f.leader),
                "members", String.join("&f, ", listaNomi));
        if (!f.alleati.isEmpty()) {
            List<String> namesAlleati = new ArrayList<>();
            for (String chiave : f.alleati) {
                Modello.Fazione af = tutte.get(chiave);
                if (af != null) namesAlleati.add("&b" + af.nome);
            }
            plugin.msgT(s, "faction.info-allies", "allies", String.join("&f, ", namesAlleati));
        }
        if (!f.autorizzati.isEmpty())
            plugin.msgT(s, "faction.info-authorized", "players", String.join(", ", f.autorizzati.values()));
        if (f.focolare == null) {
            plugin.msgT(s, "faction.info-no-home", "faction", f.nome);
        } else {
            long rimasti = f.rimasti(adesso);
            plugin.msgT(s, "faction.info-home", "x", f.focolare.cx, "y", f.focolare.cy, "z", f.focolare.cz,
                    "world", f.focolare.mondo, "radius", raggioDi(f), "state",
                    f.permanente ? Lang.t(s, "faction.info-permanent")
                    : rimasti > 0 ? Lang.t(s, "faction.info-protected", "time", Regole.tempoBreve(rimasti))
                    : Lang.t(s, "faction.info-uncovered"));
        }
        Guerre.Guerra guerra = plugin.guerre.di(f);
        if (guerra != null)
            plugin.msgT(s, "faction.info-war", "attacker", guerra.attaccante,
                    "defender", guerra.difensore, "time", Regole.durata(guerra.fine - adesso));
    }

    private void lista(CommandSender s) {
        if (tutte.isEmpty()) { plugin.msgT(s, "faction.list-none"); return; }
        long adesso = System.currentTimeMillis();
        for (Modello.Fazione f : tutte.values()) {
            String casa = f.focolare == null ? Lang.t(s, "faction.list-no-home")
                    : f.permanente ? Lang.t(s, "faction.list-permanent")
                    : f.rimasti(adesso) > 0 ? Lang.t(s, "faction.list-protected", "time", Regole.tempoBreve(f.rimasti(adesso))) : Lang.t(s, "faction.list-uncovered");
            // Una riga al singolare per chi ha un solo membro.
            plugin.msgT(s, f.membri.size() == 1 ? "faction.list-row-one" : "faction.list-row",
                    "faction", f.nome, "tag", f.sigla, "n", f.membri.size(),
                    "leader", f.nomeDi(f.leader), "home", casa,
                    "war", plugin.guerre.di(f) != null ? Lang.t(s, "faction.list-at-war") : "");
        }
    }

    private void elimina(CommandSender s, String[] a) {
        Modello.Fazione f = a.length < 2 ? null : fazione(a[1]);
        if (f == null) { plugin.erroreT(s, "faction.usage-delete"); return; }
        plugin.aTutti(Lang.t(null, "faction.deleted", "faction", f.nome));
        sciogli(f);
    }

    private void tempo(CommandSender s, String[] a) {
        Modello.Fazione f = a.length < 3 ? null : fazione(a[1]);
        int minuti;
        try { minuti = a.length < 3 ? -1 : Integer.parseInt(a[2]); } catch (NumberFormatException e) { minuti = -1; }
        if (f == null || minuti < 0) {
            plugin.erroreT(s, "faction.usage-time");
            return;
        }
        // A permanent house has no countdown to set.
        if (f.permanente) { plugin.erroreT(s, "faction.time-permanent", "faction", f.nome); return; }
        // Minutes are multiplied as long, and 0 leaves the house uncovered from now. The wood
        // clock is reset too.
        f.protezioneFino = System.currentTimeMillis() + minuti * 60_000L;
        f.ultimaLegna = System.currentTimeMillis();
        aggiornaCartello(f);
        segna(f);
        plugin.msgT(s, "faction.time-set", "faction", f.nome, "time", Regole.tempoBreve(minuti * 60_000L));
    }

    /** Manda a tutti i membri online della fazione, col prefisso della chat di fazione. */
    void alla(Modello.Fazione f, String msg) {
        String riga = Dio.colore(Lang.t(null, "faction.chat-prefix") + msg);
        for (UUID u : f.membri.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p != null) p.sendMessage(riga);
        }
    }

    // ---- Tab -----------------------------------------------------------------------------

    List<String> completa(CommandSender s, String alias, String[] a) {
        List<String> opz = new ArrayList<>();
        // The chat shortcut takes free text, so there is nothing to complete.
        if (alias.equalsIgnoreCase("fzc")) return opz; // scorciatoia della chat: niente da completare
        if (alias.equalsIgnoreCase("fzi")) a = Regole.argomentiFazione("fzi", a);
        String cmd = a.length > 0 ? Parole.it(a[0]) : "";
        if (a.length <= 1) {
            for (String c : List.of("crea", "invita", "entra", "espelli", "esci", "passa", "sciogli",
                    "sigla", "confine", "info", "lista", "c", "guerra", "pace", "tregua", "alleanza",
                    "rompi", "autorizza", "revoca", "help"))
                opz.add(Parole.mostra(s, c));
            if (plugin.op(s))
                for (String c : List.of("elimina", "tempo", "raggio", "aggiungi", "proponi", "ownerop", "notimer"))
                    opz.add(Parole.mostra(s, c));
        } else if (a.length == 2) {
            // L'op senza fazione completa coi giocatori online
            if ((plugin.op(s) && !(s instanceof Player p && di(p.getUniqueId()) != null))
                    && java.util.List.of("espelli", "passa", "autorizza", "revoca", "aggiungi")
                    .contains(cmd))
                org.bukkit.Bukkit.getOnlinePlayers().forEach(p -> opz.add(p.getName()));
            switch (cmd) {
                case "invita" -> plugin.getServer().getOnlinePlayers()
                        .forEach(p -> opz.add(p.getName()));
                case "espelli", "passa" -> {
                    Modello.Fazione f = s instanceof Player p ? di(p.getUniqueId()) : null;
                    if (f != null) opz.addAll(f.membri.values());
                }
                case "confine" -> { for (String c : java.util.List.of("nascondi", "mostra", "sprofonda", "alza")) opz.add(Parole.mostra(s, c)); }
                case "entra", "info", "guerra", "pace", "elimina", "tempo", "raggio",
                     "alleanza", "proponi", "sciogli" ->
                        tutte.values().forEach(f -> opz.add(f.nome));
                case "ownerop", "notimer" -> {
                    if (plugin.op(s)) tutte.values().forEach(f -> opz.add(f.nome));
                }
                case "rompi", "autorizza", "revoca" -> {
                    // Alleati da rompere, membri alleati da autorizzare, autorizzati da revocare
                    Modello.Fazione f = s instanceof Player p ? di(p.getUniqueId()) : null;
                    if (f == null) break;
                    if (cmd.equals("revoca")) opz.addAll(f.autorizzati.values());
                    else for (String chiave : f.alleati) {
                        Modello.Fazione af = tutte.get(chiave);
                        if (af == null) continue;
                        if (cmd.equals("rompi")) opz.add(af.nome); else opz.addAll(af.membri.values());
                    }
                }
            }
        } else if (a.length == 3 && plugin.op(s)
                && java.util.List.of("invita", "aggiungi", "espelli", "passa", "sigla", "autorizza", "revoca", "alleanza", "proponi", "rompi").contains(cmd)) {
            // Il nome della fazione su cui agisce l'op
            tutte.values().forEach(f -> opz.add(f.nome));
        } else if (a.length == 3 && cmd.equals("guerra") && plugin.op(s)) {
            tutte.values().forEach(f -> opz.add(f.nome));
        } else if (a.length == 3 && cmd.equals("confine") && plugin.op(s)) {
            tutte.values().forEach(f -> opz.add(f.nome));
        } else if (a.length == 3 && cmd.equals("ownerop") && plugin.op(s)) {
            // Il nuovo capo
            org.bukkit.Bukkit.getOnlinePlayers().forEach(p -> opz.add(p.getName()));
        }
        // Suggestions are filtered by the last word typed, ignoring case. Example: "ro" keeps
        // "rompi".
        String last = a.length > 0 ? a[a.length - 1].toLowerCase(java.util.Locale.ROOT) : "";
        opz.removeIf(o -> !o.toLowerCase(java.util.Locale.ROOT).startsWith(last));
        return opz;
    }
}
