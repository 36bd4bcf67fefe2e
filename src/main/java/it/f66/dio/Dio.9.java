package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Plugin principale: culti, divinità e comandi. */
public final class Dio extends JavaPlugin implements Listener {

    // Impostazioni da config.yml.
    long invitoValiditaMillis;
    long missioniIntervallo;
    boolean mobOstileSacro;

    // Divinità per nome
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
    // Indice dei culti per membro, coerente con dei.
    final Appartenenze<Modello.Divinita> appartenenze =
            new Appartenenze<>(divinita -> divinita.membri.keySet());

    // Servizi
    Protezione protezione;
    Altari altari;
    Chat chat;
    Nozze nozze;
    Umore umore;
    Gerarchia gerarchia;
    Sacrifici sacrifici;
    Missioni missioni;

    // Membri usciti, per riconoscere un ritorno.
    final Map<UUID, Modello.Membro> usciti = new HashMap<>();

    // Avvia una missione in solitaria per un membro dello staff, riportando l'esito a chi l'ha chiesta.
    private void missioneSua(
            CommandSender sender, Modello.Divinita divinita, Regole.Missione tipo, Player staffer) {
        switch (missioni.comandoOpSolo(divinita, tipo, staffer)) {
            case FATTO -> msgT(sender, "main.mission-solo-started",
                    "player", staffer.getName(), "god", divinita.nome);
            case OCCUPATO -> erroreT(sender, "main.mission-solo-busy", "player", staffer.getName());
            case GIA -> erroreT(sender, "main.mission-solo-same", "god", divinita.nome);
            case IN_ATTESA -> msgT(sender, "main.mission-waiting", "god", divinita.nome);
            case NON_MEMBRO -> erroreT(sender, "main.staff-not-member",
                    "player", staffer.getName(), "god", divinita.nome);
            case TIPO -> {
                // Il rifiuto elenca le missioni che questo comando saprebbe avviare.
                List<String> ammessi = new ArrayList<>();
                for (Regole.Missione t : Regole.Missione.values()) {
                    // Only single-player missions are listed, excluding the hunt and scene
                    // missions. These are the types comandoOpSolo accepts.
                    if (Regole.minimoPartecipanti(t) == 1 && t != Regole.Missione.CACCIA && !Regole.scena(t)) {
                        ammessi.add(Parole.mostra(sender, t.name().toLowerCase(Locale.ROOT)));
                    }
                }
                erroreT(sender, "main.mission-solo-type", "types", String.join(", ", ammessi));
            }
            // Any other outcome is reported as a generic failure to start.
            default -> erroreT(sender, "main.mission-not-started", "god", divinita.nome);
        }
    }

    // ----- Desideri -----

    private boolean cmdDesideri(CommandSender sender, String[] args) {
        Modello.Divinita divinita = null;
        if (args.length >= 2) divinita = dio(args[1]);
        else if (sender instanceof Player p) divinita = cultoDi(p.getUniqueId());
        else { erroreT(sender, "main.console-wishes"); return true; }
        if (divinita == null) { erroreT(sender, "main.no-cult-found"); return true; }
        if (divinita.desideri.isEmpty()) {
            msgT(sender, "main.wishes-none", "god", divinita.nome);
            return true;
        }
        List<String> voci = new ArrayList<>();
        for (Modello.Desiderio desiderio : divinita.desideri) voci.add(Sacrifici.descriviDesiderio(desiderio));
        msgT(sender, "main.wishes", "god", divinita.nome, "wishes", String.join("&f, &e", voci));
        return true;
    }

    // ----- /dio cadenza: la cadenza delle missioni del culto -----

    private boolean cmdCadenza(CommandSender sender, String[] args) {
        Modello.Divinita divinita;
        // An op may name a cult as the third argument. Everyone else acts on their own cult.
        if (op(sender) && args.length >= 3) {
            divinita = dio(args[2]);
        } else if (sender instanceof Player p) {
            divinita = cultoDi(p.getUniqueId());
        } else {
            erroreT(sender, "main.console-cadence");
            return true;
        }
        if (divinita == null) { erroreT(sender, "main.no-cult-found"); return true; }
        // A non-positive interval means missions are off, and this is checked before any argument
        // is read.
        if (missioniIntervallo <= 0) { msgT(sender, "main.missions-off"); return true; }
        if (args.length < 2) {
            // The interval is in milliseconds. For example, 1_800_000 shows as 30 minutes. A
            // cadence of 0 means the cult follows the server default.
            msgT(sender, "main.cadence-show", "god", divinita.nome,
                    "minutes", missioni.intervallo(divinita) / 60_000,
                    "server", divinita.cadenza == 0 ? Lang.t(sender, "main.cadence-server") : "");
            return true;
        }
        if (!op(sender)) {
            // The cast holds: a non-op sender that is not a player has already returned above.
            Player p = (Player) sender;
            Modello.Membro me = divinita.membro(p.getUniqueId());
            if (!divinita.eFondatore(p.getUniqueId()) && (me == null || me.grado != Modello.Grado.PAPA)) {
                erroreT(sender, "main.cadence-only");
                return true;
            }
        }
        int minuti;
        // Non-numeric input becomes -1 and goes through the same CADENZE check.
        try { minuti = Integer.parseInt(args[1]); } catch (NumberFormatException e) { minuti = -1; }
        if (!Regole.CADENZE.contains(minuti)) { erroreT(sender, "main.cadence-choose"); return true; }
        divinita.cadenza = minuti;
        segna(divinita);
        alCulto(divinita, Lang.t(null, "main.cadence-set",
                "player", sender.getName(), "god", divinita.nome, "minutes", minuti));
        // Members already get the cult broadcast, so only an outside sender, such as an op or the
        // console, gets a direct confirmation.
        if (!(sender instanceof Player p) || !divinita.membri.containsKey(p.getUniqueId()))
            msgT(sender, "main.cadence-set-op", "god", divinita.nome, "minutes", minuti);
        return true;
    }

    // ----- /dio ostile: l'interruttore degli ostili sacri su tutto il server -----

    private boolean cmdOstile(CommandSender sender, String[] args) {
        // Any argument other than on/off only shows the current state.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            msgT(sender, "main.hostile-show",
                    "state", Lang.t(sender, mobOstileSacro ? "main.hostile-on" : "main.hostile-off"));
            return true;
        }
        boolean acceso = args[1].equalsIgnoreCase("on");
        // config.yml is written first. The in-memory flag and getConfig() change only after the
        // write succeeds, so a write error leaves both unchanged.
        File cfg = new File(getDataFolder(), "config.yml");
        try {
            List<String> righe = cfg.exists()
                    ? Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<>();
            Files.write(cfg.toPath(),
                    Regole.scriviChiave(righe, "commandments", "hostile-sacred-mob", String.valueOf(acceso)),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            erroreT(sender, "main.config-write-error", "error", e.getMessage());
            return true;
        }
        mobOstileSacro = acceso;
        getConfig().set("commandments.hostile-sacred-mob", acceso);
        msgT(sender, "main.hostile-set",
                "state", Lang.t(sender, acceso ? "main.hostile-on" : "main.hostile-off"));
        // Avvisa i culti che hanno il comandamento del mob sacro.
        for (Modello.Divinita d : dei.values()) {
            String p = d.comandamenti.get("mob-sacro-ostile");
            // Cults that were never redeemed are not notified, even if they have the commandment.
            if (p != null && d.stato != Modello.Stato.MAI_RISCATTATO)
                alCulto(d, Lang.t(null, acceso ? "main.hostile-cult-on" : "main.hostile-cult-off",
                        "god", d.nome, "mob", Regole.nomeCosa(p)));
        }
        return true;
    }

    private boolean cmdUmore(CommandSender sender, String[] args) {
        if (args.length < 3) {
            erroreT(sender, "main.usage-mood");
            return true;
        }
        Modello.Divinita divinita = dio(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.no-god-named", "name", args[1]);
            return true;
        }
        int umore;
        try {
            umore = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            erroreT(sender, "main.mood-number");
            return true;
        }
        this.umore.imposta(divinita, umore);
        // This shows the value stored by imposta, not the raw argument.
        Modello.Umore tipo = Modello.Umore.da(divinita.umore);
        msgT(sender, "main.mood-set", "god", divinita.nome,
                "value", divinita.umore, "mood", tipo.colore + tipo.testo(sender));
        return true;
    }

    // ----- /c : chat della congregazione -----

    private boolean cmdC(CommandSender sender, String[] args) {
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        // With no text, chat mode is toggled even when the player has no cult.
        if (args.length < 2) {
            chat.alterna(p, divinita);
            return true;
        }
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        chat.invia(p, divinita, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        return true;
    }

    // ----- /bibbia -----

    private boolean cmdBibbia(CommandSender sender, String[] args) {
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita propria = cultoDi(p.getUniqueId());
        String sub = args.length >= 2 ? Parole.it(args[1]) : "";

        // Any member may make a copy. Consecrating needs an op, the founder or the pope.
        if (sub.equals("consacra") || sub.equals("copia")) {
            if (propria == null) {
                erroreT(sender, "main.no-cult");
                return true;
            }
            Modello.Membro m = propria.membro(p.getUniqueId());
            if (sub.equals("copia")) {
                Bibbia.copia(this, p, propria, m);
                return true;
            }
            if (!op(p) && !propria.eFondatore(m.id) && m.grado != Modello.Grado.PAPA) {
                erroreT(sender, "main.bible-only-founder");
                return true;
            }
            Bibbia.consacra(this, p, propria);
            return true;
        }

        // With no argument, the player's own cult's bible opens. Otherwise the argument is a god
        // name.
        Modello.Divinita di = sub.isEmpty() ? propria : dio(args[1]);
        if (di == null) {
            errore(sender, sub.isEmpty()
                    ? Lang.t(sender, "main.no-cult-bible")
                    : Lang.t(sender, "main.no-god-named", "name", args[1]));
            return true;
        }
        Bibbia.apri(this, p, di);
        return true;
    }

    // ----- Matrimonio -----

    private boolean cmdNozze(CommandSender sender, String cmd, String[] args) {
        Player p = giocatore(sender);
        if (p == null) return true;
        switch (cmd) {
            case "sposa" -> {
                if (args.length < 2) { erroreT(sender, "main.usage-marry"); return true; }
                nozze.proponi(p, args[1]);
            }
            case "no" -> nozze.rifiuta(p);
            case "amore" -> nozze.amore(p);
            case "divorzia" -> {
                Modello.Divinita d = cultoDi(p.getUniqueId());
                Modello.Membro m = d != null ? d.membro(p.getUniqueId()) : null;
                if (m != null && m.coniuge != null) nozze.divorzia(d, m, true);
                else erroreT(sender, "main.not-married");
            }
            // Any other subcommand is taken as accepting a proposal.
            default -> nozze.accetta(p); // sì
        }
        return true;
    }

    // ===== Ingresso / uscita dai culti =====

    private boolean cmdEsci(CommandSender sender) {
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        // Leaving an active cult is free. Otherwise the player must first pay the exit sacrifice,
        // unless they already have.
        if (divinita.stato == Modello.Stato.ATTIVO || sacrifici.haPagato(divinita, p.getUniqueId())) {
            esci(p, divinita);
        } else {
            msgT(sender, "main.leave-pledge", "god", divinita.nome);
            sacrifici.chiedi(divinita, p, Sacrifici.Motivo.USCITA);
        }
        return true;
    }

    /** Il giocatore online lascia il culto. */
    void esci(Player p, Modello.Divinita divinita) {
        esci(divinita, p.getUniqueId(), p.getName(), true);
    }

    /** Uscita anche da offline: il membro resta fra gli usciti per un eventuale reingresso. */
    void esci(Modello.Divinita divinita, UUID id, String nome, boolean conOfferta) {
        // Divorce, pending hierarchy actions and mission participation are undone while the member
        // is still listed in the cult.
        Modello.Membro membro = divinita.membro(id);
        if (membro == null) return;
        nozze.divorzia(divinita, membro, false);
        gerarchia.annullaPer(id);
        missioni.lascia(divinita, id, nome);
        // The member leaves membri only here, after the cleanup calls above. A null result means
        // one of them already removed the member, and then nothing further happens: no index
        // refresh, no usciti entry, no debt.
        membro = divinita.membri.remove(id);
        if (membro == null) return;
        // The membership index is built from membri.keySet(), so it is updated right after the
        // removal to stay consistent with dei.
        appartenenze.aggiungi(divinita);
        usciti.put(membro.id, membro);
        liberaCustodia(membro.id);
        // Solo l'uscita volontaria segna il debito verso il culto.
        if (conOfferta) sacrifici.segnaDebito(divinita, membro.id);
        diceAlCulto(divinita, "addio", v("giocatore", membro.nome));
        Player online = Bukkit.getPlayer(id);
        if (online != null) msgT(online, "main.left-cult", "god", divinita.nome);
        // An emptied cult goes to the altars service. Otherwise a departing founder is replaced.
        // The founder check runs after removal, against the id that has just left.
        if (divinita.membri.isEmpty()) altari.cultoVuoto(divinita, conOfferta);
        else if (divinita.eFondatore(membro.id)) nuovoFondatore(divinita);
        segna(divinita);
    }

    /** Ingresso forzato via /dio op: lascia l'eventuale culto precedente senza segnare debito. */
    Modello.Divinita entraOp(Modello.Divinita divinita, UUID id, String nome) {
        // If the player already belongs to this same cult, they leave it first. primoFedele is
        // then computed on the emptied cult, so a sole member re-entering counts as a rebirth.
        Modello.Divinita precedente = cultoConMembro(dei, id);
        if (precedente != null) esci(precedente, id, nome, false);

        boolean primoFedele = divinita.membri.isEmpty();
        Modello.Membro ritorno = usciti.get(id);
        divinita.banditi.remove(id); // op = nessun divieto
        Modello.Membro membro = altari.iscrivi(divinita, id, nome);
        // A returning member gets the saved record back in place of the fresh enrolment. Grade and
        // stats carry over, but spouse and shared faith do not.
        if (ritorno != null) {
            membro = Modello.copia(ritorno);
            membro.nome = nome;
            membro.entrato = System.currentTimeMillis();
            membro.coniuge = null;     // il matrimonio non sopravvive all'uscita
            membro.fedeCondivisa = 0;
            // A returning pope comes back as cardinal, because promotion allows only one pope per
            // cult.
            if (membro.grado == Modello.Grado.PAPA) membro.grado = Modello.Grado.CARDINALE;
            divinita.membri.put(id, membro);
        }
        if (primoFedele) rinasce(divinita, membro); // il culto rinasce col primo fedele
        Player online = Bukkit.getPlayer(id);
        diceAlCulto(divinita, "nuovo-fedele", v("giocatore", nome));
        if (online != null) {
            msg(online, Lang.t(online, "altar.joined", "god", divinita.nome,
                    "grade", membro.grado.testo(online)));
            umore.annunciaComandamenti(divinita, online);
            // An online player sees the commandments now. An offline one is flagged so they can be
            // shown later.
            membro.comandamentiLetti = true;
        } else {
            membro.comandamentiLetti = false; // comandamenti ancora da leggere
        }
        segna(divinita);
        return precedente;
    }

    /** Primo fedele dopo il vuoto: il culto rinasce e il fedele ne diventa fondatore. */
    private void rinasce(Modello.Divinita divinita, Modello.Membro fedele) {
        // Only a never-redeemed cult has its mood, counters, reduced radius and points zeroed.
        // Other cults keep theirs when they are reborn.
        if (divinita.stato == Modello.Stato.MAI_RISCATTATO) {
            divinita.umore = 0; divinita.tickUmore = 0; divinita.tickSenzaPreghiere = 0;
            divinita.raggioRidotto = 0; divinita.punti = 0;
        }
        // The reborn cult stays without an altar until one is anchored.
        divinita.stato = Modello.Stato.SENZA_ALTARE; // pende l'ancoraggio dell'altare
        divinita.ultimoPromemoria = System.currentTimeMillis();
        divinita.fondatore = fedele.id;
        // The new founder is raised to at least priest. A higher grade kept from a previous stay
        // is left as is.
        if (!Regole.almeno(fedele.grado, Modello.Grado.SACERDOTE)) fedele.grado = Modello.Grado.SACERDOTE;
        protezione.indicizza(divinita);
        aTutti(Lang.t(null, "main.cult-reborn", "player", fedele.nome, "god", divinita.nome));
    }

    // ===== Gerarchia =====

    private boolean cmdInvita(CommandSender sender, String[] args) {
        Player p = giocatore(sender);
        if (p == null) return true;
        if (args.length < 2) {
            erroreT(sender, "main.usage-invite");
            return true;
        }
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        Modello.Membro issuer = divinita.membro(p.getUniqueId());
        if (!op(sender) && !Regole.almeno(issuer.grado, Modello.Grado.SACERDOTE)) {
            erroreT(sender, "main.invite-only-priest");
            return true;
        }
        // Invitations need an anchored altar on an active cult, because the invitee is sent to its
        // coordinates.
        if (divinita.altare == null || divinita.stato != Modello.Stato.ATTIVO) {
            erroreT(sender, "main.no-altar-to-pray", "god", divinita.nome);
            return true;
        }

        // The target must be online and named exactly.
        Player bersaglio = Bukkit.getPlayerExact(args[1]);
        if (bersaglio == null) {
            erroreT(sender, "main.not-online", "player", args[1]);
            return true;
        }
        if (divinita.membri.containsKey(bersaglio.getUniqueId())) {
            erroreT(sender, "main.already-member", "player", bersaglio.getName());
            return true;
        }
        if (divinita.banditi.containsKey(bersaglio.getUniqueId())) {
            erroreT(sender, "main.is-excommunicated", "player", bersaglio.getName());
            return true;
        }
        // The expiry time is stored, not a duration. For example, validity 300_000 ms shows as 5
        // minutes.
        divinita.inviti.put(bersaglio.getUniqueId(), System.currentTimeMillis() + invitoValiditaMillis);
        // This gives 100 ticks of nausea, which is 5 seconds at 20 ticks per second, at level I.
        bersaglio.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0));
        dice(divinita, bersaglio, "invito", v("giocatore", p.getName()));
        msgT(bersaglio, "main.invite-received", "god", divinita.nome,
                "x", divinita.altare.cx, "y", divinita.altare.cy, "z", divinita.altare.cz,
                "minutes", invitoValiditaMillis / 60_000);
        msgT(sender, "main.invite-sent", "player", bersaglio.getName());
        segna(divinita);
        return true;
    }

    private boolean cmdPromuovi(CommandSender sender, String[] args, boolean approva) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-player",
                    "command", Parole.mostra(sender, approva ? "approva" : "promuovi"));
            return true;
        }
        // The target's cult is found from the player name, so it may differ from the sender's
        // cult.
        Modello.Divinita divinita = cultoDelNome(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.not-in-cult", "player", args[1]);
            return true;
        }
        Modello.Membro bersaglio = divinita.membroPerNome(args[1]);
        // Approving is the single novice-to-next step. Promoting applies from any grade.
        if (approva && bersaglio.grado != Modello.Grado.NOVIZIO) {
            erroreT(sender, "main.not-novice", "player", bersaglio.nome);
            return true;
        }
        Modello.Grado nuovo = bersaglio.grado.successivo();
        if (nuovo == null) {
            erroreT(sender, "main.already-pope", "player", bersaglio.nome);
            return true;
        }
        // Only one pope per cult is allowed.
        if (nuovo == Modello.Grado.PAPA && divinita.papa() != null) {
            erroreT(sender, "main.pope-exists", "player", divinita.papa().nome);
            return true;
        }
        // Without op rights, the author must be in the target's cult, must not be the target, and
        // must satisfy the grade rule for the target's current grade.
        if (!op(sender)) {
            Modello.Membro autore = sender instanceof Player p ? divinita.membro(p.getUniqueId()) : null;
            if (autore == null) { erroreT(sender, "main.not-your-cult", "god", divinita.nome); return true; }
            if (autore == bersaglio) { erroreT(sender, "main.promote-self"); return true; }
            if (!Regole.puoPromuovere(autore.grado, divinita.eFondatore(autore.id), bersaglio.grado)
                    ) {
                erroreT(sender, "main.no-authority-promote",
                        "player", bersaglio.nome, "rank", nuovo.testo(sender));
                return true;
            }
        }
        bersaglio.grado = nuovo;
        // Reaching bishop or higher records the current time in decaduto.
        if (Regole.almeno(nuovo, Modello.Grado.VESCOVO)) bersaglio.decaduto = System.currentTimeMillis();
        diceAlCulto(divinita, "promozione",
                v("giocatore", bersaglio.nome, "oggetto", nuovo.testo(null)));
        if (nuovo == Modello.Grado.PAPA)
            aTutti(Lang.t(null, "main.new-pope", "player", bersaglio.nome, "god", divinita.nome));
        segna(divinita);
        return true;
    }

    private boolean cmdDegrada(CommandSender sender, String[] args) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-player", "command", Parole.mostra(sender, "degrada"));
            return true;
        }
        Modello.Divinita divinita = cultoDelNome(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.not-in-cult", "player", args[1]);
            return true;
        }
        Modello.Membro bersaglio = divinita.membroPerNome(args[1]);
        // precedente() is null only at the lowest grade.
        Modello.Grado nuovo = bersaglio.grado.precedente();
        if (nuovo == null) {
            erroreT(sender, "main.already-novice", "player", bersaglio.nome);
            return true;
        }
        // Without op rights, the same checks as for promotion apply, using the demotion grade
        // rule.
        if (!op(sender)) {
            Modello.Membro autore = sender instanceof Player p ? divinita.membro(p.getUniqueId()) : null;
            if (autore == null) { erroreT(sender, "main.not-your-cult", "god", divinita.nome); return true; }
            if (autore == bersaglio) { erroreT(sender, "main.demote-self"); return true; }
            if (!Regole.puoDegradare(autore.grado, divinita.eFondatore(autore.id), bersaglio.grado)
                    ) {
                erroreT(sender, "main.no-authority-demote", "player", bersaglio.nome);
                return true;
            }
        }
        bersaglio.grado = nuovo;
        diceAlCulto(divinita, "degradazione",
                v("giocatore", bersaglio.nome, "oggetto", nuovo.testo(null)));
        segna(divinita);
        return true;
    }

}
