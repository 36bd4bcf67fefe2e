package it.f66.dio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Missioni dei culti: apertura, preparazione e pesi dei tipi di missione.
 */
public final class Missioni implements Listener {

    private final Dio plugin;
    private final Random random = new Random();

    // Missioni aperte, indicizzate per chiave (dio ed eventuale giocatore solo).
    private final Map<String, Attiva> attive = new HashMap<>();
    // Giocatori rimasti fuori dalla missione del culto, in attesa di unirsi.
    private record Rimasto(String culto, long prova) {}
    private final Map<UUID, Rimasto> rimasti = new HashMap<>();

    // Chunk mancanti trovati durante la preparazione: apri li fa caricare e riprova.
    final List<long[]> chunkMancanti = new ArrayList<>();
    // Chiavi con un caricamento di chunk in corso: una sola apertura per volta.
    private final Set<String> attesaChunk = new HashSet<>();
    // Chiavi la cui apertura è attesa da un op: se fallisce più tardi lo si segnala.
    private final Set<String> attesaOp = new HashSet<>();

    /**
     * Apre (o ritenta) una missione per il dio, o per il solo giocatore indicato. Ritorna true se
     * l'apertura resta in attesa di chunk o di una ricerca in corso.
     *
     * @param ultimaMissione ora di riferimento dell'apertura.
     * @param tipo forza il tipo (null = assegnazione normale).
     * @param seme seme della lotteria, applicato con {@link #rimettiSeme}.
     * @param conAwait se true può chiedere il caricamento dei chunk mancanti e riprovare dopo.
     * @param solo assegnazione mirata: la missione va al solo giocatore.
     */
    private boolean apri(Modello.Divinita robba, long ultimaMissione, Regole.Missione tipo, long seme, boolean conAwait, UUID solo) {
        // prepara fills this field on every attempt; clearing it first keeps chunks from an
        // earlier call from being requested again.
        chunkMancanti.clear();
        final String chiave = chiave(robba, solo);
        // riprovaApri removes the key before calling apri, and calls it with conAwait false, so
        // the retry itself is never stopped here.
        if (conAwait && attesaChunk.contains(chiave)) return true;     // apertura già in attesa dei chunk
        // The retries after a chunk load get the same seed, so every attempt starts its draws
        // again from it.
        rimettiSeme(seme);
        final List<Player> online = new ArrayList<>();
        final Player ricevente = solo == null ? null : Bukkit.getPlayer(solo);
        // chiamabili gets the online list to fill; the loops below treat its entries as players
        // left out.
        final List<Player> riceventi = solo == null ? chiamabili(robba, online) : (ricevente == null ? List.of() : List.of(ricevente));
        if (riceventi.isEmpty()) {
            if (solo == null) {
                robba.ultimaMissione = ultimaMissione;
                plugin.segna(robba);
                // Chi è rimasto fuori viene avvisato una volta sola.
                for (Player p : online) {
                    if (rimasti.containsKey(p.getUniqueId())) continue;
                    rimasti.put(p.getUniqueId(), new Rimasto(chiave(robba), 0L));
                    plugin.msgT(p, "mission.combat-wait", "time", Regole.durata(plugin.combattimentoAttesaMillis));
                }
            }
            return false;
        }

        final Attiva missione = new Attiva();
        missione.dio = robba.nome;
        missione.chiave = chiave;
        missione.solo = solo;
        final boolean classica = tipo == null || tipo == Regole.Missione.PORTA || tipo == Regole.Missione.CUOCI
                || tipo == Regole.Missione.UCCIDI;
        // Only null or classic types can make a member obligated; for any other type the check
        // below is skipped.
        final int stgauro = classica ? 1 : 0;
        for (Player p : riceventi) {
            final Modello.Membro membro = robba.membro(p.getUniqueId());
            if (stgauro != 0 && membro != null && Regole.obbligatoria(membro.saltate, plugin.rinunceMassime))
                missione.obbligati.add(p.getUniqueId());
        }
        // Missione facile: qualcuno è obbligato e il tipo non è forzato.
        missione.facile = !missione.obbligati.isEmpty() && tipo == null;
        missione.tipo = tipo != null ? tipo : missione.facile ? Regole.tipoMissione(pesiFacili(), random.nextDouble())
                : Regole.tipoMissione(pesiDelMondo(robba, solo != null ? pesiSolo(robba) : pesiConScene()), random.nextDouble(), riceventi.size());
        // Null when the lottery has no valid type, for example when every weight is zero after the
        // world filter.
        if (missione.tipo == null) return false;                    // lotteria senza tipi validi

        missione.inizio = ultimaMissione;
        missione.marca = robba.nome + ":" + ultimaMissione;
        // Example: minimum 10 min and maximum 30 min give a deadline from start+10 up to just
        // under start+30. With the maximum below the minimum the extra part is 0. prepara can
        // override this deadline.
        missione.scadenza = ultimaMissione + plugin.missioniDurataMinima
                + (long) (random.nextDouble() * Math.max(0L, plugin.missioniDurataMassima - plugin.missioniDurataMinima));
        for (Player p : riceventi) {
            missione.progresso.put(p.getUniqueId(), 0);
            missione.tier.put(p.getUniqueId(), tierDi(p));
        }
        if (!prepara(robba, missione, riceventi)) {
            // Chunk mancanti: li si carica e si riprova dopo.
            if (conAwait && !chunkMancanti.isEmpty()) {
                // The field is passed as a copy because it is shared and cleared by the next apri
                // call.
                chiediChunk(robba, tipo, seme, new ArrayList<>(chunkMancanti), solo);
                return true;
            }
            // Epurazione search still running: the key goes into attesaChunk so further openings
            // for it wait, and the retry passes no world and an empty chunk list, so nothing is
            // released for it.
            if (conAwait && missione.tipo == Regole.Missione.EPURAZIONE && plugin.epurazioni.cercando(robba)) { // ricerca in corso: si riprova quando finisce
                attesaChunk.add(chiave);
                plugin.epurazioni.quandoFinita(robba, () -> Bukkit.getScheduler().runTask(plugin, () -> plugin.budget.accoda("missione:" + chiave,
                    () -> riprovaApri(robba, chiave, tipo, seme, null, List.of(), null))));
                return true;
            }
            // The stored value plus intervallo equals this attempt plus 60 s, pushing the next try
            // about a minute later when nothing could be prepared.
            if (solo == null) robba.ultimaMissione = ultimaMissione - intervallo(robba) + 60000L;
            return false;
        }
        if (solo == null) robba.ultimaMissione = ultimaMissione;                // si conta dall'apertura, non dall'avviso

        // The preparation phase needs preparaMillis above radunoMillis; e.g. gathering 60 s and
        // preparation 180 s shift the mission by 120 s.
        if (Regole.conRaduno(missione.tipo) && plugin.radunoMillis > 0 && plugin.preparaMillis > plugin.radunoMillis
                && plugin.preparaTipi.contains(missione.tipo)) {
            missione.prepara = true;
            slitta(missione, plugin.preparaMillis - plugin.radunoMillis);
        }
        // Computed after slitta, so it uses whatever start and deadline slitta leaves.
        missione.fineRinuncia = Regole.fineRinuncia(missione.inizio, missione.scadenza, plugin.rinunciaMillis);
        missione.prossimoFulmine = missione.inizio + 180_000L;
        // Registered before messages and scheduled tasks, so attive has the mission when
        // riprovaApri checks it in its finally block; contaTrasporti then counts it too.
        attive.put(chiave, missione);
        contaTrasporti();
        // Chi e' riuscito a unirsi non e' piu' un rimandato.
        for (Player p : riceventi) {
            rimasti.remove(p.getUniqueId());
            final Modello.Membro membro = robba.membro(p.getUniqueId());
            if (membro != null && membro.obbligoDa > 0) { membro.obbligoDa = 0; plugin.segna(robba); }
        }
        // Chi è rimasto fuori entra più tardi.
        for (Player p : online) {
            rimasti.put(p.getUniqueId(), new Rimasto(chiave(robba), 0L));
            plugin.msgT(p, "mission.combat-wait", "time", Regole.durata(plugin.combattimentoAttesaMillis));
        }
        if (ricevente != null) plugin.msgT(ricevente, "mission.solo", "god", robba.nome);

        if (missione.tipo == Regole.Missione.SOSPESO) plugin.sospesi.scelta(robba, missione, riceventi);
        // The announced duration counts from the start when there is a preparation phase,
        // otherwise from the opening time.
        annuncia(robba, missione, riceventi, missione.scadenza - (missione.prepara ? missione.inizio : ultimaMissione));
        if (missione.tipo == Regole.Missione.SOSPESO) partenzaSospeso(missione, riceventi);
        // Libro subito a chi è già al raduno, o a tutti se non c'è raduno.
        if (missione.tipo == Regole.Missione.SOSPESO) for (Player p : riceventi)
            if (missione.qui.contains(p.getUniqueId()) || !(plugin.radunoMillis > 0))
                plugin.sospesi.libroFra(missione, p);
        equipaggia(missione, riceventi);
        // Percent chance: with ostacoliProbabilita 25 about one mission in four is obstructed; 0
        // or less never, 100 or more always.
        missione.ostacoli = Regole.ostacolata(missione.tipo) && random.nextInt(100) < plugin.ostacoliProbabilita;
        // Caccia e campione: suggerimento sul teletrasporto a tutti tranne il campione.
        if (missione.tipo == Regole.Missione.CACCIA || missione.tipo == Regole.Missione.CAMPIONE) for (Player p : riceventi)
            if (!p.getUniqueId().equals(missione.campione)) plugin.msgT(p, "hunt.tpa-hint", "player", missione.cosa,
                "seconds", plugin.cacciaTpaAttesaMillis / 1000L, "time", Regole.durata(plugin.cacciaTpaDopoMillis));
        // Tipi con raduno: avviso di preparazione, punto di partenza o invito al raduno.
        if (Regole.conRaduno(missione.tipo) && plugin.radunoMillis > 0) for (Player p : riceventi) {
            if (missione.prepara) {
                avvisoPreparazione(robba, missione, p);
                continue;
            }
            if (missione.qui.contains(p.getUniqueId())) {                // già al raduno
                if (missione.mete.containsKey(p.getUniqueId())) plugin.msgT(p, "airborne.start-here", "point", missione.cosaDi(p.getUniqueId()));
                continue;
            }
            // Players already inside the god's area get no gathering invitation.
            if (plugin.protezione.areaDi(p.getLocation()) != robba) plugin.msgT(p, "mission.gather-soon", "seconds", plugin.radunoMillis / 1000L, "god", robba.nome);
        }
        // Mappe al tick successivo, a chi non è già al raduno.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (missione.finita) return;                 // missione già chiusa
            plugin.mappe.dai(robba, missione, missione.qui.isEmpty() ? riceventi
                : riceventi.stream().filter(p -> !missione.qui.contains(p.getUniqueId())).toList());
        });
        // Books and items two ticks later, again skipped if the mission has closed.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (missione.finita) return;     // missione già chiusa
            if (missione.tipo == Regole.Missione.COSTRUZIONE) plugin.costruzioni.libri(robba, missione, riceventi);
            if (missione.tipo == Regole.Missione.EPURAZIONE) plugin.epurazioni.consegna(robba, missione, riceventi);
            if (missione.tipo == Regole.Missione.IDRA) plugin.idre.consegna(robba, missione, riceventi);
        }, 2L);
        plugin.segna(robba);
        return false;
    }
    /** Carica i chunk mancanti e riprova l'apertura quando sono pronti. */
    private void chiediChunk(Modello.Divinita robba, Regole.Missione tipo, long seme, List<long[]> chunkMancanti, UUID solo) {
        final World mondo = robba.altare == null ? null : Bukkit.getWorld(robba.altare.mondo);
        if (mondo == null) return;
        final String chiave = chiave(robba, solo);
        // Marked before the loads start, so openings with conAwait for this key wait until
        // riprovaApri clears it.
        attesaChunk.add(chiave);
        final CompletableFuture<?>[] arrivi = new CompletableFuture<?>[chunkMancanti.size()];
        final List<long[]> attesi = new ArrayList<>();
        for (int i = 0; i < chunkMancanti.size(); i++) {
            final long[] cx = chunkMancanti.get(i);
            // Chunks are loaded with generation enabled. Only those that arrived while the plugin
            // was enabled are held with prendi and listed in attesi, so only they are released
            // later.
            arrivi[i] = mondo.getChunkAtAsync((int) cx[0], (int) cx[1], true).thenAccept(chunk -> {
                if (!plugin.isEnabled()) return;      // plugin spento
                plugin.pronti.prendi(mondo, (int) cx[0], (int) cx[1]);
                attesi.add(cx);        // da rilasciare dopo il nuovo tentativo
            });
        }
        // allOf completes with an exception if any load failed; riprovaApri then logs it and
        // postpones the opening.
        CompletableFuture.allOf(arrivi).whenComplete((v, eccezione) -> {     // si torna al thread principale
            if (!plugin.isEnabled()) return;      // plugin spento
            Bukkit.getScheduler().runTask(plugin, () -> plugin.budget.accoda("missione:" + chiave, () -> riprovaApri(robba, chiave, tipo, seme, mondo, attesi, eccezione, solo)));
        });
    }

    /**
     * Overload for openings of the whole cult.
     */
    void riprovaApri(Modello.Divinita robba, String chiave, Regole.Missione tipo, long seme, World mondo, List<long[]> libera, Throwable fallito) {
        riprovaApri(robba, chiave, tipo, seme, mondo, libera, fallito, null);
    }

    /**
     * Nuovo tentativo di apertura dopo il caricamento dei chunk: si rinuncia se il dio non è più attivo
     * o ha già una missione. I chunk caricati vengono rilasciati in ogni caso.
     */
    private void riprovaApri(Modello.Divinita robba, String chiave, Regole.Missione tipo, long seme, World mondo, List<long[]> libera, Throwable fallito, UUID solo) {
        attesaChunk.remove(chiave);
        final long ora = System.currentTimeMillis();
        try {
            if (fallito != null) {
                plugin.getLogger().warning(Lang.t(null, "mission.log-chunks", "god", robba.nome, "error", fallito));
                // Same one-minute postponement as a failed preparation, counted from now.
                if (solo == null) robba.ultimaMissione = ora - intervallo(robba) + 60_000L;
                return;
            }
            if (!Dio.ancoraVivo(plugin.dei, robba) || robba.altare == null || robba.stato != Modello.Stato.ATTIVO || attive.get(chiave) != null)
                return;                // dio scomparso, fermato o già in missione
            if (!plugin.isEnabled()) return;      // plugin spento
            // conAwait is false, so each opening gets at most one round of chunk loading.
            apri(robba, ora, tipo, seme, false, solo);      // senza nuove richieste di chunk
        } finally {
            // Apertura attesa da un op e non riuscita: si avvisano console e op.
            if (attesaOp.remove(chiave) && attive.get(chiave) == null) { plugin.erroreT(Bukkit.getConsoleSender(), "main.mission-failed-late", "god", robba.nome); for (Player p : Bukkit.getOnlinePlayers()) if (plugin.op(p)) plugin.erroreT(p, "main.mission-failed-late", "god", robba.nome); }
            // Every chunk held for this attempt is released, whatever the outcome.
            for (long[] caricato : libera) plugin.pronti.lascia(mondo, (int) caricato[0], (int) caricato[1]);
        }
    }

    /** Pesi delle missioni facili: le tre classiche, col peso di config (minimo 1). */
    private Map<Regole.Missione, Integer> pesiFacili() {
        final Map<Regole.Missione, Integer> soli = new EnumMap<>(Regole.Missione.class);
        for (Regole.Missione t : List.of(Regole.Missione.PORTA, Regole.Missione.CUOCI, Regole.Missione.UCCIDI))
            soli.put(t, Math.max(1, plugin.missioniPesi.getOrDefault(t, 1)));
        return soli;
    }

    /**
     * Pesi in questo momento: i configurati, con le scene a zero oltre il tetto di contemporanee.
     * Con il tetto a 0 o meno restano i configurati.
     */
    private Map<Regole.Missione, Integer> pesiConScene() {
        // The config map is returned as is and never changed here; the reduced version is a copy.
        if (plugin.scenaMassimo <= 0) return plugin.missioniPesi;
        int scene = 0;
        for (Attiva missione : attive.values())
            if (!missione.finita && Regole.scena(missione.tipo)) scene++;
        // Example: with a cap of 2 and two unfinished scene missions, every scene type drops to 0.
        if (scene < plugin.scenaMassimo) return plugin.missioniPesi;
        final Map<Regole.Missione, Integer> ridotti = new EnumMap<>(plugin.missioniPesi);
        for (Regole.Missione tipo : Regole.Missione.values())
            if (Regole.scena(tipo)) ridotti.put(tipo, 0);
        return ridotti;
    }

    /**
     * Nel Nether e nell'End azzera i pesi dei tipi non ammessi in quel mondo.
     */
    private Map<Regole.Missione, Integer> pesiDelMondo(Modello.Divinita robba, Map<Regole.Missione, Integer> copia) {
        final World mondo = robba.altare == null ? null : Bukkit.getWorld(robba.altare.mondo);
        // Overworld or missing world: weights stay as given.
        if (mondo == null || mondo.getEnvironment() == World.Environment.NORMAL) return copia;
        Set<Regole.Missione> esclusi = mondo.getEnvironment() == World.Environment.NETHER ? plugin.missioniNether
            : mondo.getEnvironment() == World.Environment.THE_END ? plugin.missioniEnd : Set.of();
        final Map<Regole.Missione, Integer> filtrati = new EnumMap<>(copia);
        for (Regole.Missione tipo : Regole.Missione.values())
            if (!Regole.nelMondo(tipo, false, esclusi)) filtrati.put(tipo, 0);
        return filtrati;
    }

    /**
     * Legge i tipi scritti a mano (nome dell'enum o nome inglese); quelli non riconosciuti vanno a
     * {@code errore}.
     */
    static Set<Regole.Missione> tipi(List<String> valori, Consumer<String> errore) {
        final Set<Regole.Missione> corretti = EnumSet.noneOf(Regole.Missione.class);
        for (String valore : valori) {
            final String cercato = valore == null ? "" : valore.trim().toLowerCase(Locale.ROOT);
            Regole.Missione trovato = null;
            for (Regole.Missione tipo : Regole.Missione.values()) {
                final String forma = tipo.name().toLowerCase(Locale.ROOT);
                // There is no break, so with several matches the last type wins.
                if (cercato.equals(forma) || cercato.equals(Parole.inglese(forma))) trovato = tipo;
            }
            // errore receives the value as written, not the trimmed lowercase form.
            if (trovato == null) { errore.accept(valore); continue; }
            corretti.add(trovato);
        }
        return corretti;
    }

    /** Prodotti vietati dai comandamenti del dio (mob sacri e cibo proibito). */
    private Set<String> vietati(Modello.Divinita robba) {
        final Set<String> divieti = new HashSet<>(Regole.prodottiSacri(robba.comandamenti.get("mob-sacro-pacifico")));
        if (plugin.mobOstileSacro)
            divieti.addAll(Regole.prodottiSacri(robba.comandamenti.get("mob-sacro-ostile")));
        final String cibo = robba.comandamenti.get("cibo-proibito");
        if (cibo != null) divieti.add(cibo);
        return divieti;
    }

    /** Sceglie obiettivo, quantità e scadenza della missione; false se non si può preparare. */
    private boolean prepara(Modello.Divinita robba, Attiva missione, List<Player> riceventi) {
        int quanti = Regole.quantitaMissione(riceventi.size(), plugin.missioniQuantitaMinima,
            plugin.missioniQuantitaMassima, random.nextDouble());
        if (missione.tipo == Regole.Missione.COOPERATIVA) {
            final Regole.Missione[] sotto = {Regole.Missione.PORTA, Regole.Missione.CUOCI, Regole.Missione.UCCIDI};
            missione.sottotipo = sotto[random.nextInt(sotto.length)];
            // Cooperative missions draw a classic sub-action and multiply the amount for the whole
            // group.
            quanti *= plugin.cooperativaMoltiplicatore;
        }
        missione.azione = Regole.azione(missione.tipo, missione.sottotipo);    // tipo vero per annuncio/contatori; azione per il meccanismo

        switch (missione.tipo) {
            case PELLEGRINAGGIO -> {
                final Location dove = puntoVicino(robba, plugin.pellegrinaggioMinimo, plugin.pellegrinaggioMassimo, plugin.pellegrinaggioBiomi, true);
                if (dove == null) return false;
                missione.punto = dove;
                missione.quanti = 1;
                if (!libero(dove)) return false;
                posaCassa(dove);
                // Only X and Z are shown to players.
                missione.cosa = dove.getBlockX() + " " + dove.getBlockZ();   // solo X/Z
                missione.scadenza = missione.inizio + plugin.pellegrinaggioMinuti;
                return true;
            }
            case COSTRUZIONE -> {
                return plugin.costruzioni.prepara(robba, missione);
            }
            case EPURAZIONE -> {
                return plugin.epurazioni.prepara(robba, missione, riceventi);
            }
            case DIFESA -> { return plugin.difese.prepara(robba, missione); }
            case IDRA -> { return plugin.idre.prepara(robba, missione, riceventi); }
            case CACCIA -> { return plugin.caccia.prepara(robba, missione, riceventi); }
            case ARENA -> {
                missione.quanti = plugin.arenaUccisioni;
                final World mondo = Bukkit.getWorld(robba.altare.mondo);
                if (mondo != null)
                    missione.punto = new Location(mondo, robba.altare.cx + 0.5, robba.altare.cy, robba.altare.cz + 0.5);
                // Arena missions always take the maximum duration, ignoring the random one.
                missione.scadenza = missione.inizio + plugin.missioniDurataMassima;
                return true;
            }
            case CAMPIONE -> {
                return plugin.sfide.preparaCampione(robba, missione, riceventi);
            }
            case TRASPORTO -> {
                return preparaTrasporto(robba, missione, riceventi);
            }
            case SACRIFICIO -> {
                final Set<String> divieti = vietati(robba);
                final List<String[]> candidati = new ArrayList<>();
                final World mondo = Bukkit.getWorld(robba.altare.mondo);
                final boolean caldo = mondo != null && mondo.isUltraWarm();
                final List<String[]> lista = mondo != null && mondo.getEnvironment() == World.Environment.NETHER
                    && !plugin.sacrificiNether.isEmpty() ? plugin.sacrificiNether : plugin.sacrificiMob;
                for (String[] d : lista)
                    if (!divieti.contains(d[1]) && Regole.sacrificioPossibile(d[0], caldo)) candidati.add(d);
                if (candidati.isEmpty()) return false;
                final String[] d = candidati.get(random.nextInt(candidati.size()));
                missione.cosa = d[0] + ":" + d[1];
                // An eighth of the base amount, kept from 1 to 3: 20 gives 2, 40 gives 3, 5 gives
                // 1.
                missione.quanti = Math.max(1, Math.min(3, quanti / 8));
                return true;
            }
            case SOSPESO -> {
                final Location meta = puntoVicino(robba, plugin.sospesoMinimo, plugin.sospesoMassimo, Set.of(), true);
                if (meta == null) return false;
                final Location traguardo = plugin.sospesi.alzaMeta(missione, meta);
                missione.punto = traguardo;
                missione.quanti = 1;
                missione.cosa = traguardo.getBlockX() + " " + traguardo.getBlockY() + " " + traguardo.getBlockZ();
                for (Player p : riceventi)       // distanza di partenza, solo nello stesso mondo
                    if (p.getWorld().equals(traguardo.getWorld()))
                        missione.partenza.put(p.getUniqueId(), p.getLocation().distance(traguardo));
                missione.scadenza = missione.inizio + plugin.sospesi.durataMillis;
                plugin.sospesi.rovine(robba, missione);
                return true;
            }
            default -> {
                final Set<String> divieti = vietati(robba);
                switch (missione.azione) {
                    case PORTA -> {
                        final String[] sorteggio = sceltaPorta(missione, riceventi, quanti, divieti);
                        if (sorteggio == null) return false;
                        missione.cosa = sorteggio[0];
                        missione.quanti = Integer.parseInt(sorteggio[1]);
                    }
                    case CUOCI -> {
                        final List<String> crudi = new ArrayList<>();
                        for (String cotto : List.of("COOKED_BEEF", "COOKED_PORKCHOP", "COOKED_CHICKEN", "COOKED_MUTTON", "COOKED_RABBIT"))
                            if (!divieti.contains(cotto)) crudi.add(cotto);
                        final List<String> extra = new ArrayList<>();
                        for (String oggetto : plugin.missioniCotture)
                            if (!divieti.contains(oggetto)) extra.add(oggetto);
                        // Le facili restano sulle carni cotte; le altre a volte pescano dalle cotture di config.
                        String porti = !missione.facile && !random.nextBoolean() || crudi.isEmpty() ? a_caso(extra) : a_caso(crudi);
                        if (porti == null) porti = a_caso(crudi);
                        if (porti == null) return false;
                        missione.cosa = porti;
                        // Half the base amount, at least 1; an easy mission is halved again at the
                        // end, e.g. 10 becomes 5 and then 2.
                        missione.quanti = Math.max(1, quanti / 2);
                    }
                    case UCCIDI -> {
                        final List<String> pecore = new ArrayList<>();
                        for (String bestia : plugin.animali) if (!divieti.contains(bestia)) pecore.add(bestia);
                        final List<String> varie = new ArrayList<>();
                        for (String bestia : plugin.missioniMob) if (!divieti.contains(bestia)) varie.add(bestia);
                        // Le facili restano sugli animali; le altre a volte pescano dai mob di config.
                        String bestia = !missione.facile && !random.nextBoolean() || pecore.isEmpty() ? a_caso(varie) : a_caso(pecore);
                        if (bestia == null) bestia = a_caso(pecore);
                        if (bestia == null) return false;
                        missione.cosa = bestia;
                        missione.quanti = Math.max(1, quanti / 2);
                    }
                    case RAGGIUNGI -> {
                        // The target lies between a third of the configured distance and the full
                        // distance.
                        final Location dove = puntoVicino(robba, plugin.missioniDistanza / 3, plugin.missioniDistanza);
                        if (dove == null) return false;
                        missione.punto = dove;
                        missione.quanti = 1;
                        missione.cosa = dove.getBlockX() + " " + dove.getBlockY() + " " + dove.getBlockZ();
                        for (Player p : riceventi)   // distanza di partenza, solo nello stesso mondo
                            if (p.getWorld().equals(dove.getWorld()))
                                missione.partenza.put(p.getUniqueId(), p.getLocation().distance(dove));
                        missione.scadenza = missione.inizio + plugin.luogoMillis;
                    }
                    default -> { return false; }
                }
            }
        }

        // Only the default branch reaches this line; every other type returns earlier with its own
        // amount.
        if (missione.facile) missione.quanti = Math.max(1, missione.quanti / 2);   // missione facile: metà quantità
        return true;
    }
}
