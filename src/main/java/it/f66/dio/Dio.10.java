package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It holds the gods, keyed by lowercased name, and every module that acts on
 * them.
 */
public final class Dio extends JavaPlugin implements Listener {

    /** Sottocomandi riservati agli operatori. */
    private static final Set<String> COMANDI_OP = Set.of("crea", "elimina", "raggio", "ricarica", "umore",
            "sfida", "ostile", "tempi", "parlaop", "azioneop", "fedeop", "ownerop");

    Tempi tempi;
    /** Raggio predefinito per una divinità nuova. */
    int raggioDefault;

    /**
     * Insertion order is kept, so lists and completions show gods in the order they were created.
     */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();

    /**
     * Index from player to cult, read from each god's member keys. It must be refreshed whenever
     * those members change.
     */
    final Appartenenze<Modello.Divinita> appartenenze =
            new Appartenenze<>(d -> d.membri.keySet());
    final Voce voce = new Voce();
    Protezione protezione;
    Altari altari;
    Serrature serrature;
    Nozze nozze;
    Umore umore;
    Gerarchia gerarchia;
    Sacrifici sacrifici;
    Missioni missioni;
    Caccia caccia;
    Fazioni fazioni;
    Crociate crociate;
    Epurazioni epurazioni;

    /** Membri scomunicati, per id. */
    final Map<UUID, Modello.Membro> usciti = new HashMap<>();

    Budget budget;
    /**
     * Defaults for the per-tick work budget: milliseconds and number of items. The timings report
     * shows both.
     */
    private double budgetMsPerTick = 2.0;
    private int budgetElementiPerTick = 20;

    /**
     * Both maps are keyed by chiaveDio and are dropped when a god is deleted.
     */
    private final Map<String, Long> integritaDovuta = new HashMap<>();
    private final Map<String, Long> minutiDovuti = new HashMap<>();

    /**
     * Excommunicates a player. Non-ops must be a member of the same cult, cannot target
     * themselves, and need a rank that Regole allows over the target's rank.
     */
    private boolean cmdScomunica(CommandSender s, String[] a) {
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, "scomunica")); return true; }
        Modello.Divinita d = cultoDelNome(a[1]);
        if (d == null) { erroreT(s, "main.not-in-cult", "player", a[1]); return true; }
        // cultoDelNome found d by this same name, so the target is expected to be a member of d.
        Modello.Membro bersaglio = d.membroPerNome(a[1]);

        if (!op(s)) {
            Modello.Membro chi = s instanceof Player p ? d.membro(p.getUniqueId()) : null;
            if (chi == null) { erroreT(s, "main.not-your-cult", "god", d.nome); return true; }
            // Reference comparison: this is the same Membro object found through the sender's id
            // and through the name.
            if (chi == bersaglio) { erroreT(s, "main.excommunicate-self"); return true; }
            if (!Regole.puoScomunicare(chi.grado, d.eFondatore(chi.id), bersaglio.grado)) {
                erroreT(s, "main.no-authority-excommunicate", "player", bersaglio.nome); return true;
            }
        }
        scomunica(d, bersaglio, false);
        return true;
    }

    /** Toglie il membro dal culto, lo mette tra i banditi e ne avvisa tutti. */
    void scomunica(Modello.Divinita d, Modello.Membro m, boolean peccato) {
        // Marriage, hierarchy and missions are cleared while m is still in d.membri; the removal
        // happens only after these three calls.
        nozze.divorzia(d, m, false);
        gerarchia.annullaPer(m.id);
        missioni.lascia(d, m.id, m.nome);
        d.membri.remove(m.id);
        // Re-registers d only after the removal, so the membership index, built from
        // d.membri.keySet(), no longer maps the removed member to this cult.
        appartenenze.aggiungi(d);
        usciti.put(m.id, m);
        liberaCustodia(m.id);
        sacrifici.segnaDebito(d, m.id);
        d.banditi.put(m.id, m.nome);
        d.inviti.remove(m.id);

        diceAlCulto(d, peccato ? "scomunica-divina" : "scomunica", v("giocatore", m.nome));
        aTutti(Lang.t(null, peccato ? "main.excommunicated-divine" : "main.excommunicated", "player", m.nome, "god", d.nome));

        Player vivo = Bukkit.getPlayer(m.id);
        if (vivo != null) dice(d, vivo, "scomunica", v("giocatore", m.nome));

        // An empty cult goes to the altars; otherwise a new founder is chosen only when the
        // removed member was the founder. Both checks run after the removal.
        if (d.membri.isEmpty()) altari.cultoVuoto(d);
        else if (d.eFondatore(m.id)) nuovoFondatore(d);

        segna(d);
    }

    /** Toglie un giocatore dai banditi del culto. */
    private boolean cmdPerdona(CommandSender s, String[] a) {
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, "perdona")); return true; }
        Modello.Divinita d;
        // An op may name the cult as the third argument. Anyone else acts on their own cult.
        if (op(s) && a.length >= 3) d = dio(a[2]);
        else {
            Player p = giocatore(s); if (p == null) return true;
            d = cultoDi(p.getUniqueId());
        }
        if (d == null) { erroreT(s, "main.no-cult-found"); return true; }
        if (!op(s)) {
            // This cast holds because a non-op always took the branch above, where giocatore(s)
            // returned a Player.
            Player p = (Player) s;
            Modello.Membro chi = d.membro(p.getUniqueId());
            boolean papa = chi != null && chi.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(s, "main.forgive-only-founder"); return true;
            }
        }
        UUID id = null;
        // The loop does not stop at the first match, so if two banned names differ only in case,
        // the last one found is pardoned.
        for (var e : d.banditi.entrySet()) if (e.getValue().equalsIgnoreCase(a[1])) id = e.getKey();
        if (id == null) { erroreT(s, "main.not-excommunicated", "player", a[1], "god", d.nome); return true; }
        d.banditi.remove(id);
        // The announcement uses the name as typed, not the stored spelling.
        alCulto(d, Lang.t(null, "main.forgiven", "player", a[1]));
        Player vivo = Bukkit.getPlayer(id);
        if (vivo != null) msgT(vivo, "main.forgiven-you", "god", d.nome);
        segna(d);
        return true;
    }

    // ---------------- divinità ---------------------------------------------

    /** Autorizza o revoca un membro sotto il grado di sacerdote. */
    private boolean cmdAutorizza(CommandSender s, String[] a, boolean conferma) {
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, conferma ? "autorizza" : "revoca")); return true; }
        Modello.Divinita d = cultoDelNome(a[1]);
        if (d == null) { erroreT(s, "main.not-in-cult", "player", a[1]); return true; }
        Modello.Membro bersaglio = d.membroPerNome(a[1]);
        if (!op(s)) {
            Modello.Membro chi = s instanceof Player p ? d.membro(p.getUniqueId()) : null;
            if (chi == null) { erroreT(s, "main.not-your-cult", "god", d.nome); return true; }
            if (!Regole.almeno(chi.grado, Modello.Grado.SACERDOTE)) {
                erroreT(s, "main.authorize-only-priest"); return true;
            }
        }
        // Priests and higher ranks are left unchanged by both authorize and revoke.
        if (Regole.almeno(bersaglio.grado, Modello.Grado.SACERDOTE)) { msgT(s, "main.already-priest", "player", bersaglio.nome); return true; }
        bersaglio.autorizzato = conferma;
        alCulto(d, Lang.t(null, conferma ? "main.authorized" : "main.unauthorized", "player", bersaglio.nome, "god", d.nome));
        segna(d);
        return true;
    }

    /**
     * Creates a god. The name must pass Regole.nomeValido and must not match an existing god,
     * ignoring case.
     */
    private boolean cmdCrea(CommandSender s, String[] a) {
        if (a.length < 2 || !Regole.nomeValido(a[1])) { erroreT(s, "main.usage-create"); return true; }
        Modello.Divinita esistente = dio(a[1]);
        if (esistente != null) { erroreT(s, "main.god-exists", "god", esistente.nome); return true; }
        Modello.Divinita d = new Modello.Divinita();
        d.nome = a[1];
        d.ordine = prossimoOrdine(dei.values());    // in coda alla lista
        d.raggio = raggioDefault;
        // Every word after the name is joined with single spaces. With no extra words the domain
        // is the empty string.
        d.dominio = a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : "";
        d.sigla = siglaPredefinita(d);
        umore.completa(d);
        // Keys are lowercased with Locale.ROOT so lookups do not depend on the server locale;
        // cmdElimina removes with the same key.
        dei.put(d.nome.toLowerCase(Locale.ROOT), d);
        appartenenze.aggiungi(d);
        protezione.indicizza(d);

        segna(d);
        aTutti(Lang.t(null, "main.god-created", "god", d.nome));
        return true;
    }

    /**
     * Deletes a god, along with the marriages and custody of its members and the god's state in
     * every module.
     */
    private boolean cmdElimina(CommandSender s, String[] a) {
        if (a.length < 2) { erroreT(s, "main.usage-delete"); return true; }
        Modello.Divinita d = dio(a[1]);
        if (d == null) { erroreT(s, "main.no-god-named", "name", a[1]); return true; }

        // Il confine dell'altare si toglie prima di cancellare la divinità.
        if (d.altare != null) protezione.rimuoviConfine(d, d.altare);
        // Loops over a copy of the member ids, so the loop stays valid even if the calls change
        // d.membri.
        for (UUID id : new ArrayList<>(d.membri.keySet())) {
            nozze.annullaPer(id);
            liberaCustodia(id);
        }
        gerarchia.dimentica(d);
        missioni.dimentica(d);
        caccia.dimentica(d);
        crociate.dimentica(d);
        dei.remove(d.nome.toLowerCase(Locale.ROOT));
        appartenenze.togli(d);
        protezione.dimentica(d);
        dimentica(d);
        // Both maps are keyed by chiaveDio(d), so they must be cleared with the same key.
        integritaDovuta.remove(chiaveDio(d));
        minutiDovuti.remove(chiaveDio(d));
        umore.dimentica(d);
        epurazioni.dimentica(d);
        aTutti(Lang.t(null, "main.god-deleted", "god", d.nome));
        return true;
    }

    /**
     * Sets the radius and re-indexes protection. The border is redrawn only for an active god that
     * has an altar.
     */
    private boolean cmdRaggio(CommandSender s, String[] a) {
        if (a.length < 3) { erroreT(s, "main.usage-radius"); return true; }
        Modello.Divinita d = dio(a[1]);
        if (d == null) { erroreT(s, "main.no-god-named", "name", a[1]); return true; }
        int r;
        try { r = Integer.parseInt(a[2]); }
        catch (NumberFormatException e) { erroreT(s, "main.radius-number"); return true; }
        // Accepts 1 to 500 inclusive; 0, negative numbers and 501 are rejected.
        if (r < 1 || r > 500) { erroreT(s, "main.radius-range"); return true; }
        d.raggio = r;
        protezione.indicizza(d);
        // Il confine si ridisegna solo se l'altare c'è e la divinità è attiva.
        boolean mostrato = d.altare != null && d.stato == Modello.Stato.ATTIVO;
        if (mostrato) protezione.ridisegna(d);
        segna(d);
        // Avvisa se il raggio effettivo è più stretto di quello chiesto.
        String stretto = d.raggioEffettivo() < r
                ? Lang.t(s, "main.radius-narrow", "now", d.raggioEffettivo()) : "";
        msgT(s, mostrato ? "main.radius-set-redrawn" : "main.radius-set",
                "god", d.nome, "radius", r, "narrow", stretto);
        return true;
    }

    /**
     * Reloads the settings and voce.yml from the plugin's data folder.
     */
    private boolean cmdRicarica(CommandSender s) {
        caricaImpostazioni();
        voce.carica(new File(getDataFolder(), "voce.yml"), getLogger());
        msgT(s, "main.reloaded");
        return true;
    }

    private boolean cmdTempi(CommandSender s, String[] a) {
        // Parole.voce turns the typed word into its canonical form, so "azzera" matches in any
        // language.
        if (a.length >= 2 && "azzera".equals(Parole.voce(a[1]))) {
            tempi.azzera();
            msgT(s, "main.timings-reset");
            return true;
        }
        if (!tempi.acceso()) msgT(s, "main.timings-off");
        for (String riga : tempi.resoconto()) msg(s, "&6" + riga);
        msgT(s, "main.timings-queue",
                "waiting", budget.inAttesa(), "done", budget.smaltiti(),
                "ms", budgetMsPerTick, "jobs", budgetElementiPerTick);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String al, String[] a) {
        String nome = c.getName().toLowerCase(Locale.ROOT);
        // Lock and faction commands and their aliases are completed by their own modules.
        if (nome.equals("serratura") || nome.equals("sf") || nome.equals("si")) {
            return serrature.completa(nome, a);
        }
        if (nome.equals("fazione") || nome.equals("fzc") || nome.equals("fzi")) {
            return fazioni.completa(s, nome, a);
        }
        List<String> propose = new ArrayList<>();
        // Gli alias dpo, dao e dfo si riconducono agli argomenti di /dio.
        if (nome.equals("dpo") || nome.equals("dao") || nome.equals("dfo")) {
            // The dpo, dao and dfo aliases are rewritten into /dio arguments before completion
            // continues.
            a = Regole.argomenti(nome, a);
            nome = "dio";
        }
        if (!nome.equals("dio")) return propose;

        if (a.length == 1) {
            List<String> vari = new ArrayList<>(List.of(
                    "help", "info", "lista", "top", "membri", "pigri",
                    "chiedi", "voto", "c", "sigla",
                    "bibbia", "sposa", "si", "no", "amore", "divorzia",
                    "esci", "invita", "missione", "rinuncia", "pronto",
                    "tabella", "cadenza", "cerca", "sospeso",
                    "grazia", "implora", "miracolo", "sacrificio",
                    "desideri", "benedici", "maledici", "crociata", "tp",
                    "approva", "promuovi", "degrada", "scomunica", "perdona",
                    "autorizza", "revoca", "migra", "confine"));
            if (op(s)) vari.addAll(COMANDI_OP);
            return Parole.suggerisci(s, vari, a[0]);
        }
        if (a.length == 2) {
            String p = a[1].toLowerCase(Locale.ROOT);
            String a0 = Parole.it(a[0]);    // il canonico, anche se scritto in un altro idioma
            // Operator subcommands get no suggestions for non-ops, even when typed in another
            // language.
            if (COMANDI_OP.contains(a0) && !op(s)) return propose;
            switch (a0) {
                case "info", "elimina", "raggio", "membri", "top", "umore",
                        "desideri", "parlaop", "azioneop", "ownerop" -> {
                    for (Modello.Divinita d : dei.values()) {
                        if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                    }
                }
                case "invita", "approva", "promuovi", "degrada", "scomunica", "perdona",
                        "autorizza", "revoca", "sposa", "chiedi", "benedici", "maledici", "fedeop" -> {
                    for (Player g : Bukkit.getOnlinePlayers()) {
                        if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                    }
                }
                case "missione", "sfida", "crociata" -> {
                    // Crociata is completed for everyone, but only ops also see "chiudi". Missione
                    // and sfida are completed only for ops.
                    if (op(s) || a0.equals("crociata")) {
                        if (a0.equals("crociata") && op(s)) propose.addAll(Parole.suggerisci(s, List.of("chiudi"), p));
                        for (Modello.Divinita d : dei.values()) {
                            if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                        }
                    }
                }
                case "grazia" -> propose.addAll(
                        Parole.suggerisci(s, List.of("cura", "cibo", "benedizione", "missione"), p));
                case "voto" -> propose.addAll(
                        Parole.suggerisci(s, List.of("depone", "migra", "crociata", "si", "no"), p));
                case "confine" -> propose.addAll(
                        Parole.suggerisci(s, List.of("nascondi", "mostra", "sprofonda", "alza"), p));
                case "sacrificio" -> propose.addAll(Parole.suggerisci(s, List.of("libro"), p));
                case "rinuncia" -> {
                    // Player names for rinuncia are offered only to ops.
                    if (!op(s)) return propose;
                    for (Player g : Bukkit.getOnlinePlayers()) {
                        if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                    }
                }
                case "ostile" -> {
                    for (String v : List.of("on", "off")) if (v.startsWith(p)) propose.add(v);
                }
                case "cadenza" -> {
                    for (int m : Regole.CADENZE) {
                        if (String.valueOf(m).startsWith(p)) propose.add(String.valueOf(m));
                    }
                }
                case "bibbia" -> {
                    propose.addAll(Parole.suggerisci(s, List.of("copia", "consacra"), p));
                    for (Modello.Divinita d : dei.values()) {
                        if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                    }
                }
                default -> { }
            }
        }
        if (a.length == 3) {
            String p = a[2].toLowerCase(Locale.ROOT);
            String a0i = Parole.it(a[0]);
            // Third argument: mission names for missione, but only missions that count as a
            // challenge for sfida.
            if (op(s) && (a0i.equals("missione") || a0i.equals("sfida"))) {
                if (a0i.equals("missione")) {
                    propose.addAll(Parole.suggerisci(s, List.of("chiudi", "resettimer", "notimerstaff"), p));
                }
                List<String> nomi = new ArrayList<>();
                for (Regole.Missione m : Regole.Missione.values()) {
                    // Per "sfida" solo le missioni che valgono come sfida.
                    if (a0i.equals("missione") || Regole.sfida(m)) {
                        nomi.add(m.name().toLowerCase(Locale.ROOT));
                    }
                }
                propose.addAll(Parole.suggerisci(s, nomi, p));
            } else if (a0i.equals("crociata") || (a0i.equals("voto")
                    && "crociata".equals(Parole.voce(a[1]))) || (a0i.equals("cadenza") && op(s))) {
                for (Modello.Divinita d : dei.values()) {
                    if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                }
            } else if (op(s) && a0i.equals("parlaop")) {
                propose.addAll(Staff.nomi(s, p));
            } else if (op(s) && a0i.equals("ownerop")) {
                for (Player g : Bukkit.getOnlinePlayers()) {
                    if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                }
            } else if (op(s) && a0i.equals("azioneop")) {
                propose.addAll(Parole.suggerisci(s, Staff.AZIONI, p));
            }
        }
        // Fourth argument of azioneop: staff names.
        if (a.length == 4 && op(s) && Parole.it(a[0]).equals("azioneop")) {
            propose.addAll(Staff.nomi(s, a[3]));
        }
        return propose;
    }
}
