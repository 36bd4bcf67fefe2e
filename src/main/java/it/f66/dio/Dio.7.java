package it.f66.dio;

import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principale del plugin: l'orologio del culto, il comando /dio e i piccoli
 * aiuti condivisi dagli altri geti.
 */
public final class Dio extends JavaPlugin implements Listener {

    /**
     * I sottocomandi di /dio riservati agli operatori. Li confronto con contains;
     * l'ordine non conta.
     */
    private static final Set<String> COMANDI_OP =
            Set.of("crea", "elimina", "raggio", "ricarica", "umore", "sfida", "ostile", "tempi", "parlaop", "azioneop", "fedeop", "ownerop");

    Tempi tempi;
    long preghieraCooldownMillis;
    long promemoriaSenzaAltareMillis;
    /** Quanto spesso il culto richiama l'attenzione su un dio senza altare; 0 la tiene zitta. */
    double loquacita;

    Ostacoli ostacoli;
    Staff staff;
    Miracoli miracoli;
    /**
     * Keyed by chiaveDio(d); ancoraVivo relies on this key to find the live object.
     */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();

    // I geti che fanno capo a Dio
    Protezione protezione;
    Altari altari;
    Chat chat;
    Serrature serrature;
    Nozze nozze;
    Umore umore;
    Gerarchia gerarchia;
    Sacrifici sacrifici;
    Missioni missioni;
    Sospesi sospesi;
    Caccia caccia;
    Favori favori;
    Sfide sfide;
    Fazioni fazioni;
    Guerre guerre;
    Attacchi attacchi;
    Crociate crociate;
    Pvp pvp;
    Tabella tabella;

    // Equipaggiamento in custodia, reso quando il giocatore torna libero.
    final Map<UUID, List<ItemStack>> custodia = new HashMap<>();
    /**
     * Kept alongside custodia; the two entries are removed together.
     */
    final Map<UUID, Long> custodiaDal = new HashMap<>();
    /** Oggetti che aspettano di essere resi al proprietario. */
    final Map<UUID, List<ItemStack>> resi = new HashMap<>();
    /** Da quando quel proprietario ha oggetti da riavere. */
    final Map<UUID, Long> resiDal = new HashMap<>();

    /**
     * Secondi contati dall'orologio: scandiscono i passi a 5 e a 60 secondi del culto.
     */
    private int secondi;
    /**
     * Coda a budget per il lavoro per-dio dell'orologio.
     */
    Budget budget;
    /**
     * Owed integrity checks per god key, filled by segnaCancelli and drained by passoCulto.
     */
    private final Map<String, Long> integritaDovuta = new HashMap<>();
    /**
     * Owed minute steps per god key, filled by segnaCancelli and drained by passoCulto.
     */
    private final Map<String, Long> minutiDovuti = new HashMap<>();

    /**
     * I tipi di entità nemiche, calcolati una volta sola al caricamento scorrendo gli
     * EntityType del server.
     */
    private static final Set<EntityType> NEMICI = EnumSet.noneOf(EntityType.class);
    private static final NamespacedKey LIMBO_ASSEDIO;

    private final Map<java.util.UUID, java.util.Set<String>> inPausa = new java.util.HashMap<>();

    static final List<Config.Valore> VALORI_CAMBIATI;

    void aTutti(String testo) {
        // The prefix and colours are built once, and the same line goes to every player who is not
        // paused.
        String riga = colore(Lang.t(null, "common.prefix") + testo);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!inPausa(player.getUniqueId())) player.sendMessage(riga);
        }
    }

    void titolo(Player player, boolean buono, String titolo, String sottotitolo) {
        // A paused player gets neither the title nor the sound.
        if (inPausa(player.getUniqueId())) return;
        // Fades in for 250 ms, stays for 3500 ms and fades out for 750 ms, 4.5 s in all.
        player.showTitle(Title.title(Component.text(titolo, buono ? NamedTextColor.GOLD : NamedTextColor.DARK_RED),
                Component.text(sottotitolo, buono ? NamedTextColor.YELLOW : NamedTextColor.RED),
                Title.Times.times(Duration.ofMillis(250L), Duration.ofMillis(3500L), Duration.ofMillis(750L))));
        player.playSound(player.getLocation(), buono ? Sound.ENTITY_PLAYER_LEVELUP : Sound.ENTITY_WARDEN_HEARTBEAT, 1.0F,
                buono ? 1.3F : 0.7F);
    }

    static String grande(Modello.Divinita d) {
        // Locale.ROOT keeps the uppercase form the same whatever the server's default locale.
        return d.nome.toUpperCase(Locale.ROOT);
    }

    /** Rende al giocatore ciò che era in custodia; ciò che non entra nell'inventario cade a terra. */
    boolean rendiCustodia(Player player) {
        // Both maps are cleared even when the list is missing or empty, so no custody date stays
        // behind without items.
        List<ItemStack> oggetti = custodia.remove(player.getUniqueId());
        custodiaDal.remove(player.getUniqueId());
        if (oggetti == null || oggetti.isEmpty()) return false;
        for (ItemStack oggetto : oggetti) {
            // addItem returns what did not fit; it is dropped at the player's feet instead of
            // being lost.
            for (ItemStack avanzo : player.getInventory().addItem(oggetto).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), avanzo);
            }
        }
        consegnato(player);
        return true;
    }

    /**
     * Libera la custodia: subito al giocatore se è online e non fermo, altrimenti la
     * sposta fra gli oggetti da rendere.
     */
    private void liberaCustodia(UUID id) {
        Player player = Bukkit.getPlayer(id);
        // Only an online player who is not fermo gets the items back at once. Everyone else has
        // them moved into resi.
        if (player != null && !fermo(player)) {
            // rendiCustodia returns false when nothing was held, so no message is sent then.
            if (rendiCustodia(player)) msgT(player, "main.custody-returned");
            return;
        }
        List<ItemStack> oggetti = custodia.remove(id);
        Long dal = custodiaDal.remove(id);
        if (oggetti != null && !oggetti.isEmpty()) {
            List<ItemStack> giaResi = resi.get(id);
            boolean avevaResi = giaResi != null && !giaResi.isEmpty();
            aggiungiResi(id, oggetti);
            // resiDal keeps the oldest date. It is set only when the owner had nothing pending
            // before, so adding more items does not reset it. With no custody date, none is
            // written.
            if (dal != null && !avevaResi) resiDal.put(id, dal);
            segnaGenerale();
        }
    }

    private void tick() {
        try {
            orologio();
        } catch (RuntimeException e) {
            // Catches what escapes orologio outside the single pieces. It is throttled under the
            // name "giro", separately from each piece.
            avvisoGiro("giro", e);
        }
    }

    /**
     * Quando l'ultimo errore di ogni pezzo del giro è stato segnalato in console: per
     * pezzo, non in generale.
     */
    private final Map<String, Long> erroriGiro = new HashMap<>();

    private static final java.util.regex.Pattern PAROLA_CORTA;

    static {
        for (EntityType tipo : EntityType.values()) {
            Class<?> classe = tipo.getEntityClass();
            // Some entity types have no class, so null is skipped before the Enemy test.
            if (classe != null && Enemy.class.isAssignableFrom(classe)) NEMICI.add(tipo);
        }
        LIMBO_ASSEDIO = NamespacedKey.fromString("assedio:limbo");
        VALORI_CAMBIATI = List.of(
                new Config.Valore(3, "missions.airborne-min", 40),
                new Config.Valore(3, "missions.airborne-max", 80),
                new Config.Valore(4, "missions.airborne-min", 60),
                new Config.Valore(4, "missions.airborne-max", 100),
                new Config.Valore(4, "missions.airborne-grace-seconds", 20),
                new Config.Valore(4, "missions.airborne-crumble-seconds", 6));
        // Compiled once, since voceComando runs for every command.
        PAROLA_CORTA = java.util.regex.Pattern.compile("[a-z]{1,12}");
    }

    /**
     * Esegue un pezzo del giro isolandone gli errori: un guasto in un pezzo non ferma
     * gli altri.
     */
    private void sicuro(String nome, Runnable compito) {
        try {
            compito.run();
        } catch (RuntimeException e) {
            avvisoGiro(nome, e);
        }
    }

    /** Segnala in console l'errore di un pezzo, al massimo una volta al minuto per pezzo. */
    private void avvisoGiro(String nome, RuntimeException e) {
        long adesso = System.currentTimeMillis();
        Long ultimo = erroriGiro.get(nome);
        // At most one log line per piece per 60000 ms; the first error of a piece is always
        // logged. For example, errors at 0 s, 30 s and 61 s are logged at 0 s and 61 s.
        if (ultimo != null && adesso - ultimo < 60_000L) return;
        erroriGiro.put(nome, adesso);
        getLogger().log(Level.WARNING, Lang.t(null, "main.log-tick-error") + " [" + nome + "]", e);
    }

    /**
     * Un battito dell'orologio: il lavoro per-dio va al budget (vedi accodaCulti), il
     * resto gira qui, un pezzo alla volta.
     */
    private void orologio() {
        long adesso = System.currentTimeMillis();
        sicuro("fermo", () -> fermaSenzaNessuno(adesso));
        // Pre-increment, so the first beat is 1 and the 5- and 60-second steps first fall at
        // seconds 5 and 60. The local copy is what the lambda captures.
        int s = ++secondi;
        // The one-element array lets the lambda write the result out. If the umore piece throws,
        // faFumo stays false for this second. The umore piece must run before culti, which reads
        // it.
        boolean[] faFumo = {false};
        sicuro("umore", () -> { umore.prepara(); faFumo[0] = umore.fumoOra(); });
        sicuro("culti", () -> accodaCulti(s, faFumo[0]));
        sicuro("chat", chat::aggiorna);
        sicuro("nozze", nozze::tick);
        sicuro("gerarchia", gerarchia::tick);
        sicuro("sacrifici", sacrifici::tick);
        sicuro("missioni", missioni::tick);
        sicuro("ostacoli", () -> { long t = cronoInizio(); ostacoli.tick(); cronoFine("tick:ostacoli", t); });
        sicuro("staff", () -> { long t = cronoInizio(); staff.tick(); cronoFine("tick:staff", t); });
        sicuro("favori", favori::tick);
        sicuro("caccia", caccia::tick);
        sicuro("sfide", sfide::tick);
        sicuro("fazioni", fazioni::tick);
        sicuro("guerre", guerre::tick);
        sicuro("attacchi", attacchi::tick);
        sicuro("crociate", crociate::tick);
        sicuro("pvp", pvp::tick);
        sicuro("tabella", tabella::tick);
    }

    /**
     * Accoda al budget il lavoro di ogni dio. L'identità dell'oggetto conta più della
     * chiave: se un dio viene sciolto e rifondato con lo stesso nome mentre il suo
     * lavoro aspetta in coda, quel lavoro si annulla invece di passare alla religione
     * nuova.
     */
    void accodaCulti(int s, boolean faFumo) {
        // LinkedHashMap, so the gods are queued in insertion order every second.
        for (Modello.Divinita d : dei.values()) {
            segnaCancelli(s, d);
            budget.accoda(chiaveCoda(d), () -> passoCulto(d, faFumo));
        }
    }

    /**
     * The owed work is marked when the job is queued, not when it runs, so a late job still finds
     * it. Every 5th second marks an integrity check and every 60th a minute step, under the
     * chiaveDio key that passoCulto consumes.
     */
    void segnaCancelli(int s, Modello.Divinita d) {
        if (s % 5 == 0) Umore.arretra(integritaDovuta, chiaveDio(d), 1);
        if (s % 60 == 0) Umore.arretra(minutiDovuti, chiaveDio(d), 1);
    }

    static String chiaveCoda(Modello.Divinita d) {
        return "culto:" + chiaveDio(d);
    }

    /**
     * Compares by reference, not by key. A god dissolved and refounded under the same name is a
     * new object, so queued work holding the old one finds this false and stops.
     */
    static boolean ancoraVivo(Map<String, Modello.Divinita> dei, Modello.Divinita d) {
        return dei.get(chiaveDio(d)) == d;
    }

    /**
     * Lavoro di un secondo per una religione: gli inviti scaduti, l'attesa scaduta, il
     * promemoria del culto senza altare, l'umore e le missioni; poi, quando è il loro
     * turno, la verifica dell'altare e il passo di minuto.
     */
    void passoCulto(Modello.Divinita d, boolean faFumo) {
        // Work can wait in the budget queue past a dissolution; without this check it would touch
        // a god no longer in dei, or the new one under the same key.
        if (!ancoraVivo(dei, d)) return; /* Sciolta mentre aspettava in coda. */
        long adesso = System.currentTimeMillis();
        // removeIf reports whether something was removed, so the god is marked only when an
        // invitation actually expired.
        if (d.inviti.values().removeIf(scadenza -> scadenza < adesso)) segna(d);
        if (d.attesa != null && d.attesa.scadenza < adesso) {
            altari.scadenzaAttesa(d);
            segna(d);
        }
        if (d.stato == Modello.Stato.SENZA_ALTARE && loquacita > 0
                && adesso - d.ultimoPromemoria > promemoriaSenzaAltareMillis / loquacita) {
            d.ultimoPromemoria = adesso;
            diceAlCulto(d, "senza-altare", v());
        }
        long t = cronoInizio();
        umore.passo(d, faFumo);
        cronoFine("culto:umore", t);
        t = cronoInizio();
        missioni.passo(d);
        cronoFine("culto:missioni", t);
        t = cronoInizio();
        if (Umore.consuma(integritaDovuta, chiaveDio(d)) > 0) altari.controllaIntegrita(d);
        cronoFine("culto:altare", t);
        t = cronoInizio();
        // Umore.consuma runs before the state test, so a MAI_RISCATTATO god still uses up its owed
        // minute; the minute step is skipped, not postponed.
        if (Umore.consuma(minutiDovuti, chiaveDio(d)) > 0 && d.stato != Modello.Stato.MAI_RISCATTATO) {
            sacrifici.completaDesideri(d);
            for (Modello.Membro m : d.membri.values()) {
                Player online = org.bukkit.Bukkit.getPlayer(m.id);
                // Only members who are online and not paused receive provvede.
                if (online != null && !inPausa(m.id)) favori.provvede(d, online, m);
            }
        }
        cronoFine("culto:minuto", t);
    }

    long cronoInizio() {
        // With no tempi, timing becomes a no-op: start is 0 and cronoFine records nothing.
        return tempi == null ? 0L : tempi.inizio();
    }

    void cronoFine(String voce, long inizio) {
        if (tempi != null) tempi.fine(voce, inizio);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        long inizio = tempi.inizio();
        try {
            return comando(sender, cmd, label, args);
        } finally {
            // In finally, so the time is recorded even when comando returns early or throws.
            tempi.fine(voceComando(cmd.getName(), args), inizio);
        }
    }

    private void attesaSparita(CommandSender sender, Modello.Divinita d) {
        // The vanished wait is cleared, protection re-indexed and the god marked before the sender
        // hears of it.
        d.attesa = null;
        protezione.indicizza(d);
        segna(d);
        erroreT(sender, "main.pending-gone");
    }

    /**
     * Voce dei tempi per un comando: il sottocomando entra nella voce solo se è una
     * parola corta e conosciuta.
     */
    static String voceComando(String nome, String[] args) {
        String comando = nome.toLowerCase(Locale.ROOT);
        if (args.length == 0) return "cmd:" + comando;
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Only a known word of 1 to 12 lowercase letters joins the entry, so free player input
        // cannot add timing entries. For example, "/dio info" gives "cmd:dio info", while "/dio
        // xyz9" gives "cmd:dio".
        return PAROLA_CORTA.matcher(sub).matches() && Parole.voce(sub) != null ? "cmd:" + comando + " " + sub : "cmd:" + comando;
    }

    private boolean comando(CommandSender sender, Command cmd, String label, String[] args) {
        String nome = cmd.getName().toLowerCase(Locale.ROOT);
        // /cc ripulisce la chat con 100 righe vuote.
        if (nome.equals("cc")) {
            Player pl = giocatore(sender);
            if (pl != null) for (int i = 0; i < 100; i++) pl.sendMessage("");
            return true;
        }
        // Lock and faction commands leave before Regole.argomenti, canonicalization and the
        // operator check. They get their own argument rewriting.
        if (nome.equals("serratura") || nome.equals("sf") || nome.equals("si"))
            return serrature.comando(sender, Regole.argomentiSerratura(nome, args));
        if (nome.equals("fazione") || nome.equals("fzc") || nome.equals("fzi"))
            return fazioni.comando(sender, Regole.argomentiFazione(nome, args));
        String[] a = Regole.argomenti(cmd.getName(), args);
        if (a.length == 0) { aiuto(sender); return true; }
        // Le varianti arrivano alla forma canonica qui sotto.
        String sub = a[0] = Parole.it(a[0]);
        // The check comes after the canonical form is set, so a variant of an operator word cannot
        // get past it. Non-operators get the same reply as for an unknown command.
        if (COMANDI_OP.contains(sub) && !op(sender)) {
            erroreT(sender, "main.unknown-command");
            return true;
        }
        switch (sub) {
            // A player gets the help book; the console gets the text lines.
            case "help" -> { if (sender instanceof Player pl) pl.openBook(Libro.help(this, pl)); else aiuto(sender); }
            case "info" -> { return cmdInfo(sender, a); }
            case "lista" -> { return cmdLista(sender); }
            case "top" -> { return cmdTop(sender, a); }
            case "confine" -> { return cmdConfine(sender, a); }
            case "sigla" -> { return cmdSigla(sender, a); }
            case "membri" -> { return cmdMembri(sender, a); }
            case "pigri" -> { return cmdPigri(sender, a); }
            case "umore" -> { return cmdUmore(sender, a); }
            case "chiedi" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length < 2) erroreT(sender, "main.usage-ask");
                else gerarchia.chiedi(pl, a[1]);
                return true;
            }
            case "voto" -> {
                Player pl = giocatore(sender);
                if (pl != null) gerarchia.comando(pl, parolaIn(a, 1));
                return true;
            }
            case "missione", "sfida" -> { return cmdMissione(sender, a); }
            case "crociata" -> {
                // Only the second word is normalized, and only to "chiudi".
                if (a.length >= 2 && "chiudi".equals(Parole.voce(a[1]))) a[1] = "chiudi";
                crociate.comando(sender, a);
                return true;
            }
            case "tp" -> { Player pl = giocatore(sender); if (pl != null) crociate.tp(pl); return true; }
            case "cerca" -> { Player pl = giocatore(sender); if (pl != null) missioni.cerca(pl); return true; }
            case "sospeso" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                // Da solo apre il libro dei sospesi; con "altare" porta alla chiesa.
                if (a.length >= 2 && Parole.it(a[1]).equals("altare")) missioni.allaChiesa(pl);
                else sospesi.libro(pl, missioni.mia(pl.getUniqueId()));
                return true;
            }
            case "grazia" -> {
                Player pl = giocatore(sender);
                // With no argument, grazia receives an empty string, not null.
                if (pl != null) favori.grazia(pl, a.length >= 2 ? Parole.it(a[1]) : "");
                return true;
            }
            case "implora" -> {
                Player pl = giocatore(sender);
                if (pl != null) favori.implora(pl);
                return true;
            }
            case "benedici", "maledici" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length < 2) erroreT(sender, "main.usage-player", "command", Parole.mostra(sender, sub));
                else favori.intercede(pl, a[1], sub.equals("benedici"));
                return true;
            }
            case "sacrificio" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length >= 2 && "libro".equals(Parole.voce(a[1]))) sacrifici.rileggi(pl);
                else sacrifici.riapri(pl);
                return true;
            }
            case "rinuncia" -> {
                // Con un argomento l'OP rinuncia a nome di un altro giocatore.
                if (a.length >= 2 && op(sender)) { missioni.rinunciaOp(sender, a[1]); return true; }
                Player pl = giocatore(sender);
                if (pl != null) missioni.rinuncia(pl);
                return true;
            }
            case "pronto" -> {
                Player pl = giocatore(sender);
                if (pl != null) missioni.pronto(pl);
                return true;
            }
            case "tabella" -> {
                Player pl = giocatore(sender);
                if (pl != null) tabella.alterna(pl);
                return true;
            }
            case "cadenza" -> { return cmdCadenza(sender, a); }
            case "ostile" -> { return cmdOstile(sender, a); }
            case "desideri" -> { return cmdDesideri(sender, a); }
            case "c" -> { return cmdC(sender, a); }
            case "bibbia" -> { return cmdBibbia(sender, a); }
            case "sposa", "si", "sì", "no", "amore", "divorzia" -> { return cmdNozze(sender, sub, a); }
            case "esci" -> { return cmdEsci(sender); }
            case "invita" -> { return cmdInvita(sender, a); }
            case "approva" -> { return cmdPromuovi(sender, a, true); }
            case "promuovi" -> { return cmdPromuovi(sender, a, false); }
            case "degrada" -> { return cmdDegrada(sender, a); }
            case "scomunica" -> { return cmdScomunica(sender, a); }
            case "perdona" -> { return cmdPerdona(sender, a); }
            case "autorizza" -> { return cmdAutorizza(sender, a, true); }
            case "revoca" -> { return cmdAutorizza(sender, a, false); }
            case "migra" -> { return cmdMigra(sender, a); }
            case "crea" -> { return cmdCrea(sender, a); }
            case "elimina" -> { return cmdElimina(sender, a); }
            case "raggio" -> { return cmdRaggio(sender, a); }
            case "ricarica" -> { return cmdRicarica(sender); }
            case "tempi" -> { return cmdTempi(sender, a); }
            case "parlaop" -> { staff.parla(sender, a); return true; }
            case "azioneop" -> { staff.azione(sender, a); return true; }
            case "fedeop" -> { staff.fede(sender, a); return true; }
            case "ownerop" -> { staff.fondatore(sender, a); return true; }
            case "miracolo" -> { Player pl = giocatore(sender); if (pl != null) miracoli.comando(pl); return true; }
            default -> erroreT(sender, "main.unknown-command");
        }
        return true;
    }

    private void aiuto(CommandSender sender) {
        for (String riga : Lang.righe(sender, "main.help")) msg(sender, riga);
        // Operators also get the operator help line.
        if (op(sender)) msgT(sender, "main.help-op");
    }

    /**
     * Rimette in forma canonica la parola in posizione i, se è conosciuta, su una copia
     * degli argomenti; altrimenti li lascia come sono.
     */
    static String[] parolaIn(String[] args, int i) {
        // The same array comes back when nothing changes, and a clone only when a word is
        // replaced. Callers must not count on getting a copy.
        if (args.length <= i) return args;
        String voce = Parole.voce(args[i]);
        if (voce == null) return args;
        String[] copia = args.clone();
        copia[i] = voce;
        return copia;
    }

    /**
     * /dio info: con un nome mostra quel dio, senza argomenti mostra il proprio culto
     * e la prossima preghiera.
     */
    private boolean cmdInfo(CommandSender sender, String[] a) {
        if (a.length >= 2) {
            Modello.Divinita d = dio(a[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", a[1]);
                return true;
            }
            infoDio(sender, d);
            return true;
        }
        if (sender instanceof Player pl) {
            Modello.Divinita d = cultoDi(pl.getUniqueId());
            if (d == null) {
                msgT(sender, "main.no-cult-pray");
                return true;
            }
            Modello.Membro m = d.membro(pl.getUniqueId());
            // Negative or zero means the player can pray now. The message below rounds up, for
            // example 60001 ms left gives (60001 + 59999) / 60000 = 2 minutes.
            long mancano = m.ultimaPreghiera + preghieraCooldownMillis - System.currentTimeMillis();
            msgT(sender, "main.info-self", "god", d.nome, "rank", m.grado.testo(sender), "founder",
                    d.eFondatore(m.id) ? Lang.t(sender, "main.info-founder") : "", "faith", m.fede,
                    "prayers", m.preghiere, "authorized",
                    m.autorizzato ? Lang.t(sender, "main.info-authorized") : "");
            // Minuti alla prossima preghiera, arrotondati per eccesso.
            msg(sender, mancano > 0L
                    ? Lang.t(sender, "main.info-next-prayer", "minutes", (mancano + 59_999L) / 60_000L)
                    : Lang.t(sender, "main.info-can-pray"));
            infoDio(sender, d);
            return true;
        }
        erroreT(sender, "main.console-info");
        return true;
    }
}
