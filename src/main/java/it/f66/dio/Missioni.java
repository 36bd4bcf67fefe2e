package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;

public final class Missioni implements Listener {

    private final Dio plugin;

    /** Lo stato di una missione in corso, comune o a testa. */
    static final class Attiva {
        String dio;
        Regole.Missione tipo;
        Regole.Missione sottotipo;
        Regole.Missione azione;
        String cosa = "";
        int quanti = 1;
        long inizio;
        long scadenza;
        final Map<UUID, Integer> progresso = new LinkedHashMap<>();
        final Set<UUID> riusciti = new HashSet<>();
        final Set<UUID> fuori = new HashSet<>();
        final Map<UUID, Integer> tier = new HashMap<>();
        final Set<UUID> spogliati = new HashSet<>();
        Location punto;
        boolean finita;
        final Set<UUID> partecipato = new HashSet<>();
        final Map<UUID, Double> partenza = new HashMap<>();
        int totale;
        UUID campione;
        Location punto2;
        String marca;
        final Set<UUID> caduti = new HashSet<>();
        final Set<UUID> rinunciati = new HashSet<>();
        final Set<UUID> scusati = new HashSet<>();
        final Set<UUID> obbligati = new HashSet<>();
        long fineRinuncia;
        boolean facile;
        long prossimoFulmine;
        final Set<UUID> prede = new HashSet<>();
        Regole.Opera opera;
        final Set<String> posati = new HashSet<>();
        Epurazioni.Casa casa;
        Difese.Assalto assalto;
        Idre.Tana tana;
        final Map<UUID, Long> grazia = new HashMap<>();
        final Map<UUID, Location> graziaDa = new HashMap<>();
        final Map<UUID, BossBar> barre = new HashMap<>();
        final Map<UUID, Long> prossimoAiuto = new HashMap<>();
        boolean ostacoli;
        final Map<UUID, Long> prossimaOndata = new HashMap<>();
        final Set<UUID> provati = new HashSet<>();
        boolean radunati;
        boolean raccolti;
        final Map<UUID, Location> ritorno = new HashMap<>();
        final Set<UUID> avvisati = new HashSet<>();
        final Map<UUID, List<Posato>> messi = new HashMap<>();
        final Map<UUID, Integer> mandati = new HashMap<>();
        final Map<UUID, Long> ultimoTpa = new HashMap<>();
        long rifugioDa;
        final Map<UUID, Location> mete = new HashMap<>();
        final Set<UUID> qui = new HashSet<>();
        final List<Location> blocchiDio = new ArrayList<>();

        /** La meta propria del giocatore, altrimenti il punto comune. */
        Location meta(UUID id) {
            // If the player has no own target and punto is null, this returns null.
            return mete.getOrDefault(id, punto);
        }

        /** Le coordinate della meta propria, se ne ha una, altrimenti l'obiettivo comune. */
        String cosaDi(UUID id) {
            Location l = id == null ? null : mete.get(id);
            // Block coordinates joined by spaces, for example "10 64 -3".
            return l == null ? cosa
                : l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
        }

        final Set<UUID> giocato = new HashSet<>();
        final Set<UUID> morti = new HashSet<>();
        boolean segnati;
        final Map<String, Integer> cotti = new HashMap<>();
        boolean prepara;
        final Set<UUID> pronti = new HashSet<>();
        boolean chiamata;
        String chiave;
        UUID solo;
        final Set<UUID> letti = new HashSet<>();

        boolean inPreparazione() {
            // Preparation lasts only until the players have been gathered.
            return prepara && !raccolti;
        }

        void gioca(UUID id) {
            partecipato.add(id);
            giocato.add(id);
        }

        /** Iscritto e ancora in gioco: non riuscito, uscito, caduto, rinunciatario o scusato. */
        boolean partecipa(UUID id) {
            // Only players enrolled in progresso can take part. Each of the other sets removes
            // them.
            return progresso.containsKey(id) && !riusciti.contains(id) && !fuori.contains(id)
                && !caduti.contains(id) && !rinunciati.contains(id) && !scusati.contains(id);
        }
    }

    private final java.util.Random random = new java.util.Random();
    private final Map<String, Attiva> attive = new HashMap<>();

    /** Un credente in attesa di una missione a testa: il culto e da quando riprovare ad aprirla. */
    private record Rimasto(String culto, long prova) {}

    private final Map<UUID, Rimasto> rimasti = new HashMap<>();

    private final Set<UUID> scoperti = new HashSet<>();
    private final Map<UUID, Integer> morti = new HashMap<>();

    /** I fulmini ancora da scagliare su un giocatore: quando il prossimo, e quanti ne restano. */
    private record Persecuzione(long prossimo, int restanti) {}
    private final Map<UUID, Persecuzione> persecuzioni = new HashMap<>();

    /** Gli effetti che un castigo può infliggere. */
    private static final List<String> EFFETTI = List.of(
        "nausea", "slowness", "weakness", "mining_fatigue");
    private static final String VEX = "vex";

    private static PotionEffectType effetto(String n) {
        return switch (n) {
            case "nausea" -> PotionEffectType.NAUSEA;
            case "slowness" -> PotionEffectType.SLOWNESS;
            case "weakness" -> PotionEffectType.WEAKNESS;
            case "mining_fatigue" -> PotionEffectType.MINING_FATIGUE;
            // Any other name has no effect type and gives null.
            default -> null;
        };
    }

    /** Un effetto di castigo: quanto dura ancora e a che livello. */
    private static final class Effetto {
        long resta;
        int livello;
        /** L'ultima volta che è stato aggiornato. */
        long visto = System.currentTimeMillis();
        Effetto(long resta, int livello) {
            this.resta = resta;
            this.livello = livello;
        }
    }
    private final Map<UUID, Map<String, Effetto>> castighi = new HashMap<>();
    // Le creature evocate contro ciascun giocatore.
    private final Map<UUID, List<Entity>> sciami = new HashMap<>();
    private int giriCastighi;
    private final Map<UUID, Long> malusFurbi = new HashMap<>();

    final Set<String> cassePosate = new java.util.LinkedHashSet<>();

    private final java.util.Set<Entity> guardiani = new java.util.HashSet<>();

    private final NamespacedKey chiaveDono;
    private final NamespacedKey chiaveCastigo;
    private final NamespacedKey chiaveScena;
    /** L'uuid del bersaglio, scritto sulle creature del castigo. */
    private final NamespacedKey chiaveBersaglio;

    // Riepiloghi delle missioni in corso, ricalcolati da contaTrasporti().
    private boolean trasporti;
    private boolean forzieri;
    private int cotture;
    private int sospesi;

    Missioni(Dio plugin) {
        this.plugin = plugin;
        this.chiaveDono = new NamespacedKey(plugin, "dono-trasporto");
        this.chiaveCastigo = new NamespacedKey(plugin, "castigo");
        this.chiaveScena = new NamespacedKey(plugin, "scena");
        this.chiaveBersaglio = new NamespacedKey(plugin, "castigo-bersaglio");
    }

    /** Le creature marcate da un castigo mirano soltanto al loro bersaglio. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMiraCastigo(EntityTargetLivingEntityEvent e) {
        // Checked before anything else, so that while no guardians or swarms exist, target events
        // return without reading entity data.
        if (guardiani.isEmpty() && sciami.isEmpty()) return;
        if (e.getTarget() == null) return;
        EntityType tipo = e.getEntityType();
        // Only vexes, withers and wither skeletons can carry the target mark; any other entity
        // type is left alone.
        if (tipo != EntityType.VEX && tipo != EntityType.WITHER
            && tipo != EntityType.WITHER_SKELETON) return;
        String bersaglio = e.getEntity().getPersistentDataContainer()
            .get(chiaveBersaglio, PersistentDataType.STRING);
        if (bersaglio == null) return;
        // The stored value is the target's UUID as a string, so it is compared with the string
        // form. Targeting any other living entity is cancelled. Unmarked creatures returned
        // earlier.
        if (!bersaglio.equals(e.getTarget().getUniqueId().toString())) e.setCancelled(true);
    }

    // ---- registro ----

    private static String chiave(Modello.Divinita d) {
        // Lowercased with Locale.ROOT, so the key for the same god does not depend on the server's
        // default locale.
        return d.nome.toLowerCase(Locale.ROOT);
    }

    /** La missione comune del dio. */
    Attiva di(Modello.Divinita d) {
        return d == null ? null : attive.get(chiave(d));
    }

    /** La chiave della missione a testa di un giocatore, o quella comune se non c'è giocatore. */
    private static String chiave(Modello.Divinita d, UUID solo) {
        // Per-player keys take the form "name#uuid". soli() finds a god's per-player missions by
        // the "name#" prefix.
        return solo == null ? chiave(d) : chiave(d) + "#" + solo;
    }

    /** La missione a testa del giocatore, se c'è, altrimenti quella comune. */
    Attiva di(Modello.Divinita d, UUID solo) {
        if (d == null) return null;
        Attiva intesa = solo == null ? null : attive.get(chiave(d, solo));
        // A player with no per-player mission for this god gets the common one, which may also be
        // null.
        return intesa != null ? intesa : attive.get(chiave(d));
    }

    /** Tutte le missioni a testa del dio. */
    private List<Attiva> soli(Modello.Divinita d) {
        String prefisso = chiave(d) + "#";
        List<Attiva> scposte = new ArrayList<>();
        for (Map.Entry<String, Attiva> v : attive.entrySet()) {
            if (v.getKey().startsWith(prefisso)) scposte.add(v.getValue());
        }
        return scposte;
    }

    /**
     * Returns the map's live view of values, not a copy.
     */
    Collection<Attiva> inCorso() {
        return attive.values();
    }

    /** La sua cadenza, se ne ha una propria, altrimenti quella di tutti. */
    long intervallo(Modello.Divinita d) {
        // The god's own cadence is in minutes and applies only while the global interval is
        // positive. For example, cadenza 5 gives 300000 ms. Otherwise the global value is returned
        // unchanged.
        return d.cadenza > 0 && plugin.missioniIntervallo > 0
            ? d.cadenza * 60_000L : plugin.missioniIntervallo;
    }

    /** Ricalcola i riepiloghi dalle missioni in corso. */
    private void contaTrasporti() {
        boolean portaMionari = false;
        boolean crociata = false;
        int in2 = 0;
        int come = 0;
        for (Attiva a : attive.values()) {
            if (a.tipo == Regole.Missione.TRASPORTO) portaMionari = true;
            if (a.tipo == Regole.Missione.TRASPORTO || a.tipo == Regole.Missione.PELLEGRINAGGIO) crociata = true;
            if (a.tipo == Regole.Missione.SOSPESO) in2++;
            if (a.azione == Regole.Missione.CUOCI) come++;
        }
        trasporti = portaMionari;
        forzieri = crociata;
        sospesi = in2;
        cotture = come;
    }

    // ---- avvio ----

    /** Blocco messo in missione, con quello che c'era prima. */
    record Posato(org.bukkit.World mondo, int x, int y, int z,
                  Material messo, BlockData prima) {}

    /** Dice se un chunk è caricato. */
    interface ChunkCaricato {
        boolean si(int x, int z);
    }

    /** La missione non finita a cui il giocatore partecipa, se c'è. */
    Attiva mia(UUID id) {
        for (Attiva a : attive.values()) {
            // If several missions match, the first in the map's unspecified iteration order is
            // returned.
            if (!a.finita && a.partecipa(id)) return a;
        }
        return null;
    }

    /** Toglie tutte le missioni del dio, comune e a testa. */
    void dimentica(Modello.Divinita d) {
        List<Attiva> tutte = soli(d);
        // The common mission is taken out first. The per-player ones are then removed with
        // remove(key, value), which drops an entry only if it still maps to that same object.
        Attiva popolare = attive.remove(chiave(d));
        if (popolare != null) tutte.add(popolare);
        for (Attiva a : tutte) attive.remove(a.chiave, a);
        // The summaries are recounted after the map is emptied, so the cleanup below already sees
        // the flags without this god's missions.
        contaTrasporti();
        for (Attiva a : tutte) {
            // Marked finished before cleanup, so any step still holding this object stops at its
            // finita check.
            a.finita = true;
            pulisci(a);
            plugin.sfide.finita(a);
        }
    }

    // ---- ciclo ----

    void tick() {
        // Persecution strikes run before punishments on each tick.
        persecuzioni(System.currentTimeMillis());
        castighi();
    }

    /** Fa avanzare le missioni del dio e apre quelle a testa per chi è obbligato. */
    void passo(Modello.Divinita d) {
        long ora = System.currentTimeMillis();

        Attiva comune = attive.get(chiave(d));
        passoDi(d, comune, ora);

        for (Attiva a : soli(d)) passoDi(d, a, ora);

        // Chi ha un obbligo scaduto, è in linea e non partecipa a nessuna missione aspetta la sua.
        for (Modello.Membro m : d.membri.values()) {
            // An obbligoDa of zero or less means no obligation. A future value means it is not yet
            // due.
            if (m.obbligoDa <= 0 || ora < m.obbligoDa) continue;
            // A player already waiting keeps their current retry time.
            if (rimasti.containsKey(m.id)) continue;
            if (Bukkit.getPlayer(m.id) == null) continue;
            if (mia(m.id) != null) continue;
            rimasti.put(m.id, new Rimasto(chiave(d), ora));
        }

        if (!rimasti.isEmpty()) apriSoli(d, ora);
    }

    /** Un passo di una missione: apertura se manca, avanzamento, scadenza. */
    private void passoDi(Modello.Divinita d, Attiva a, long ora) {
        if (a == null) {
            if (plugin.missioniIntervallo > 0
                && d.stato == Modello.Stato.ATTIVO
                && d.altare != null
                && ora - d.ultimaMissione >= intervallo(d)
                && !plugin.crociate.inCrociata(d)) {
                String chiave = chiave(d);
                // Opening is deferred through the budget queue under "apri:" plus the key. The
                // task checks isEnabled because it may run after the plugin has been disabled.
                plugin.budget.accoda("apri:" + chiave, () -> {
                    if (!plugin.isEnabled()) return;
                    long t = System.currentTimeMillis();
                    // Le condizioni si ricontrollano: nel frattempo possono essere cambiate.
                    if (plugin.missioniIntervallo <= 0
                        || !Dio.ancoraVivo(plugin.dei, d)
                        || attive.get(chiave) != null
                        || d.stato != Modello.Stato.ATTIVO
                        || d.altare == null
                        || t - d.ultimaMissione < intervallo(d)
                        || plugin.crociate.inCrociata(d)) return;
                    apri(d, t, null);
                });
            }
            return;
        }
        if (a.finita) return;
        if (!a.spogliati.isEmpty()) {
            a.spogliati.removeIf(id -> ripreso(a, id));
        }
        if (a.inPreparazione()) preparazione(d, a, ora);
        // Gathering happens once, radunoMillis after the start, and the raccolti flag guards it. A
        // tier snapshot is taken only for missions with preparation, and only for players online
        // at that moment.
        if (!a.raccolti && Regole.conRaduno(a.tipo) && ora >= a.inizio + plugin.radunoMillis) {
            a.raccolti = true;
            if (a.prepara) {
                for (UUID id : a.progresso.keySet()) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) a.tier.put(id, tierDi(p));
                }
            }
            // raduna receives a copy of the enrolled ids, not the live key set.
            raduna(d, a, new ArrayList<>(a.progresso.keySet()));
        }
        if (!a.messi.isEmpty()) sgomberaUsciti(a);

        // Le barre di chi non partecipa più o non è in linea si tolgono.
        if (!a.barre.isEmpty()) a.barre.entrySet().removeIf(e -> {
            if (a.partecipa(e.getKey()) && Bukkit.getPlayer(e.getKey()) != null) return false;
            e.getValue().removeAll();
            return true;
        });
        // Per-type steps run only after preparation ends. Later steps also check finita, because
        // an earlier step in the same pass may close the mission. Expiry is checked last.
        boolean libera = !a.inPreparazione();
        boolean forastina = libera && (a.azione == Regole.Missione.RAGGIUNGI
            || a.tipo == Regole.Missione.PELLEGRINAGGIO || a.tipo == Regole.Missione.TRASPORTO);
        if (forastina) vicinanza(d, a);
        if (a.tipo == Regole.Missione.EPURAZIONE) plugin.epurazioni.passo(d, a, ora);
        if (a.tipo == Regole.Missione.DIFESA && !a.inPreparazione()) plugin.difese.passo(d, a, ora);
        if (a.tipo == Regole.Missione.IDRA && !a.inPreparazione()) plugin.idre.passo(d, a, ora);
        if (libera && !a.finita && a.ostacoli) plugin.ostacoli.passo(d, a, ora);
        if (libera && !a.finita && a.tipo == Regole.Missione.SOSPESO) plugin.sospesi.passo(d, a, ora);
        if (libera && !a.finita && (a.tipo == Regole.Missione.CACCIA || a.tipo == Regole.Missione.CAMPIONE)) stana(d, a, ora);
        if (libera && !a.finita) aiuti(d, a, ora);
        if (!a.finita && a.scadenza <= ora) scade(d, a);
    }

    /** I fulmini sui perseguitati il cui turno è arrivato. */
    private void persecuzioni(long ora) {
        // The loop walks a copy of the keys because entries are removed inside it.
        for (UUID id : new ArrayList<>(persecuzioni.keySet())) {
            Persecuzione p = persecuzioni.get(id);
            if (p.prossimo() > ora) continue;
            Player pl = Bukkit.getPlayer(id);
            // Offline, dead, stopped or exempt players keep their entry untouched and are retried
            // on a later tick.
            if (pl == null || pl.isDead() || plugin.fermo(pl) || plugin.esentato(id)) continue;

            fulmine(pl);
            Modello.Divinita cult = plugin.cultoDi(id);
            plugin.titolo(pl, false,
                Lang.t(pl, "mission.strike-title", "god", cult == null ? Lang.t(pl, "mission.the-god") : Dio.grande(cult)),
                Lang.t(pl, "mission.strike-subtitle"));
            // Each strike uses up one remaining strike. Persecution also ends early once the
            // player's deaths reach mortiMassime.
            int restano = p.restanti() - 1;
            // Si smette finiti i fulmini o raggiunte le morti massime.
            if (restano <= 0 || morti.getOrDefault(id, 0) >= plugin.mortiMassime) {
                persecuzioni.remove(id);
            } else {
                persecuzioni.put(id, new Persecuzione(
                    ora + Regole.intervalloFulmine(plugin.fulminiMinimo, plugin.fulminiMassimo, random.nextDouble()),
                    restano));
            }
        }
    }

    // ---- scadenza ----

    private void scade(Modello.Divinita d, Attiva a) {
        // When the hunt reports the prey escaped at expiry, nothing else is done here.
        if (a.tipo == Regole.Missione.CACCIA && plugin.caccia.fuggitaAllaScadenza(d, a)) return;
        // Nell'arena vince chi ha più punti tra i partecipanti ancora in linea.
        if (a.tipo == Regole.Missione.ARENA) {
            Map<UUID, Integer> vivi = new HashMap<>();
            for (Map.Entry<UUID, Integer> e : a.progresso.entrySet()) {
                // Only participants still online count toward the arena winner.
                if (a.partecipa(e.getKey()) && Bukkit.getPlayer(e.getKey()) != null) vivi.put(e.getKey(), e.getValue());
            }
            UUID vincitore = Regole.vincitoreArena(vivi);
            // With no winner, the arena mission falls through to an ordinary close.
            if (vincitore != null) { vince(d, a, Bukkit.getPlayer(vincitore)); return; }
        }
        if (a.tipo == Regole.Missione.CAMPIONE) {
            plugin.sfide.campioneVince(d, a);
            return;
        }
        // Una difesa che ha resistito fino alla scadenza è vinta.
        if (a.tipo == Regole.Missione.DIFESA && plugin.difese.resiste(a)) {
            plugin.aTutti(Lang.t(null, "defense.won", "god", d.nome));
            riesceChiHaGiocato(d, a);
            return;
        }
        // The mission counts as a success if at least one player succeeded.
        chiudi(d, a, !a.riusciti.isEmpty());
    }


    // ---- utilità ----

    private List<Player> chiamabili(Modello.Divinita d) {
        return chiamabili(d, null);
    }

    /**
     * I membri in linea che il dio può chiamare a una missione: non in pausa, non esentati, senza
     * una missione a testa aperta. Chi è in combattimento va in {@code ingaggiati}, se data.
     */
    private List<Player> chiamabili(Modello.Divinita d, List<Player> ingaggiati) {
        List<Player> cpu = new ArrayList<>();
        for (Modello.Membro m : d.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p == null) continue;
            if (plugin.inPausa(m.id)) continue;
            if (plugin.esentato(m.id)) continue;
            // A member with an open per-player mission for this god is skipped entirely, even if
            // they are in combat.
            if (attive.containsKey(chiave(d, m.id))) {
                continue;
            }
            // Members in combat are never returned. They are collected in ingaggiati only when the
            // caller passes a list.
            if (plugin.inCombattimento(m.id)) {
                if (ingaggiati != null) {
                    ingaggiati.add(p);
                }
                continue;
            }
            cpu.add(p);
        }
        return cpu;
    }

    /** Apre le missioni a testa per i credenti in attesa di questo dio, quando è il loro momento. */
    private void apriSoli(Modello.Divinita d, long ora) {
        String culto = chiave(d);
        // Iterates a copy because entries are removed or replaced inside the loop.
        for (Map.Entry<UUID, Rimasto> e : new ArrayList<>(rimasti.entrySet())) {
            if (!e.getValue().culto().equals(culto)) continue;
            UUID id = e.getKey();
            // The wait is dropped for players who went offline, changed cult or became exempt.
            if (Bukkit.getPlayer(id) == null || plugin.cultoDi(id) != d || plugin.esentato(id)) {
                rimasti.remove(id);
                continue;
            }
            String k = chiave(d, id);
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda solo " + Bukkit.getPlayer(id).getName() + " fine "
                    + (plugin.fineCombattimento(id) - ora) + " lotta " + plugin.inCombattimento(id) + " mia "
                    + (mia(id) != null) + " prova " + (e.getValue().prova() - ora) + " pausa "
                    + plugin.inPausa(id));
            }
            // Any of these conditions simply leaves the entry waiting until a later step.
            if (ora < e.getValue().prova() || d.stato != Modello.Stato.ATTIVO
                || d.altare == null || plugin.crociate.inCrociata(d) || plugin.inPausa(id)
                || plugin.inCombattimento(id) || mia(id) != null || attive.containsKey(k)
                || attesaChunk.contains(k)) continue;
            // Il prossimo tentativo tra un minuto.
            rimasti.put(id, new Rimasto(culto, ora + 60_000L));
            plugin.budget.accoda("apri:" + k, () -> {
                // Conditions are checked again when the queued task runs, since they may have
                // changed while it waited.
                if (!plugin.isEnabled() || !Dio.ancoraVivo(plugin.dei, d) || attive.containsKey(k)
                    || d.stato != Modello.Stato.ATTIVO || d.altare == null
                    || Bukkit.getPlayer(id) == null || plugin.inCombattimento(id) || mia(id) != null) return;
                boolean aperta = apri(d, System.currentTimeMillis(), null, semeNuovo(), true, id);
                if (Sospesi.SONDA) {
                    plugin.getLogger().info("sonda solo apri " + aperta + " aperta " + attive.containsKey(k)
                        + (attive.containsKey(k) ? " " + attive.get(k).tipo : ""));
                }
            });
        }
    }

    /**
     * I pesi del sorteggio per una missione a testa: esclusi le scene, la caccia e i tipi già
     * in corso per questo dio.
     */
    private Map<Regole.Missione, Integer> pesiSolo(Modello.Divinita d) {
        // A copy in an EnumMap, so the zeroed weights never change plugin.missioniPesi.
        Map<Regole.Missione, Integer> cpu = new EnumMap<>(Regole.Missione.class);
        cpu.putAll(plugin.missioniPesi);

        for (Regole.Missione t : Regole.Missione.values()) {
            // A weight of 0 keeps scenes and the hunt out of the draw.
            if (Regole.scena(t) || t == Regole.Missione.CACCIA) cpu.put(t, 0);
        }

        Attiva c = attive.get(chiave(d));
        // Types already running for this god, common or per-player, are excluded so the draw does
        // not repeat them.
        if (c != null) cpu.put(c.tipo, 0);
        for (Attiva a : soli(d)) cpu.put(a.tipo, 0);
        return cpu;
    }

    // ---- inizio ----

    final List<long[]> chunkMancanti = new ArrayList<>();

    private final Set<String> attesaChunk = new HashSet<>();

    private boolean apri(Modello.Divinita d, long ora, Regole.Missione tipo) {
        return apri(d, ora, tipo, semeNuovo(), true);
    }

    long semeNuovo() {
        return random.nextLong();
    }

    /**
     * Reseeds the shared generator. This also changes later seeds from semeNuovo and the strike
     * intervals drawn from it.
     */
    void rimettiSeme(long seme) {
        random.setSeed(seme);
    }

    private boolean apri(Modello.Divinita d, long ora, Regole.Missione tipo, long seme, boolean z) {
        return apri(d, ora, tipo, seme, z, null);
    }

}
