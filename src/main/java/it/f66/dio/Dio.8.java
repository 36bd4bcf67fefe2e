package it.f66.dio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It holds the loaded settings and the managers that the command handlers
 * below call into.
 */
public final class Dio extends JavaPlugin implements Listener {

    long confineCooldownMillis;
    int siglaMassima;
    double potereOre;
    final Map<Regole.Missione, Integer> missioniPesi = new EnumMap<>(Regole.Missione.class);
    boolean mobOstileSacro;
    /**
     * LinkedHashMap keeps insertion order, so console listings and the tag-uniqueness scan walk
     * gods in the order they were added.
     */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
    Protezione protezione;
    Altari altari;
    Gerarchia gerarchia;
    Missioni missioni;
    Crociate crociate;
    Pronti pronti;

    private void infoDio(CommandSender sender, Modello.Divinita d) {
        // Any state other than never-claimed or active is reported as abandoned or altarless,
        // depending on the abandoned flag.
        String stato = switch (d.stato) {
            case MAI_RISCATTATO -> Lang.t(sender, "main.state-never");
            case ATTIVO -> Lang.t(sender, "main.state-active");
            default -> Lang.t(sender, d.abbandonato
                    ? "main.state-abandoned" : "main.state-no-altar");
        };
        Modello.Umore u = Modello.Umore.da(d.umore);
        // True when the effective radius has been shrunk below the configured one; the full radius
        // is then shown next to it.
        boolean ombra = d.raggioEffettivo() < d.raggio;
        msgT(sender, "main.info-god", "god", d.nome, "tag", d.sigla, "state", stato,
                "mood", u.colore + u.testo(sender),
                "op-mood", op(sender)
                        ? Lang.t(sender, "main.info-op-mood", "value", d.umore, "touchiness", d.permalosita) : "",
                "level", gerarchia.livello(d), "op-points",
                op(sender) ? Lang.t(sender, "main.info-op-points", "points", d.punti) : "",
                "power", Regole.potere(d.membri.values(), System.currentTimeMillis(), potereOre),
                "radius", d.raggioEffettivo(),
                "narrow", ombra ? Lang.t(sender, "main.info-narrow", "full", d.raggio) : "",
                "founder", nomeDi(d, d.fondatore), "members", d.membri.size(),
                "domain", d.dominio.isEmpty()
                        ? "" : Lang.t(sender, "main.info-domain", "domain", d.dominio));
        if (!d.desideri.isEmpty()) {
            List<String> righe = new ArrayList<>();
            for (Modello.Desiderio ds : d.desideri) righe.add(Sacrifici.descriviDesiderio(ds));
            msgT(sender, "main.info-wishes", "wishes", String.join("&f, &e", righe));
        }
        Missioni.Attiva m = missioni.di(d);
        // A mission that has finished but is still recorded is not shown. The time shown is what
        // remains until its deadline.
        if (m != null && !m.finita)
            msgT(sender, "main.info-mission", "mission", missioni.descrizione(m),
                    "time", Regole.durata(m.scadenza - System.currentTimeMillis()));
        Crociate.Crociata c = crociate.di(d);
        if (c != null)
            msgT(sender, "main.info-crusade", "attacker", c.attaccante, "defender", c.difensore,
                    "kills-attack", c.uccisioniAttacco, "kills-defense", c.uccisioniDifesa,
                    "time", Regole.durata(c.fine - System.currentTimeMillis()));
        if (op(sender) && !d.comandamenti.isEmpty()) {
            StringBuilder cx = new StringBuilder();
            for (String k : d.comandamenti.keySet()) {
                if (cx.length() > 0) cx.append(", ");
                cx.append(Umore.descrivi(d, k))
                        .append(k.equals("mob-sacro-ostile") && !mobOstileSacro
                                ? Lang.t(sender, "main.info-off") : "");
            }
            msgT(sender, "main.info-commandments", "list", cx);
        }
        if (d.altare != null) {
            msgT(sender, "main.info-altar", "x", d.altare.cx, "y", d.altare.cy, "z", d.altare.cz,
                    "world", d.altare.mondo,
                    "border", Lang.t(sender, d.altare.confine.visibile
                            ? "main.border-visible" : "main.border-hidden"),
                    "depth", Regole.descriviProfondita(d.altare.confine.profondita));
        }
        if (d.attesa != null)
            msgT(sender, "main.info-pending",
                    "x", d.attesa.cx, "y", d.attesa.cy, "z", d.attesa.cz,
                    "player", nomeDi(d, d.attesa.posatore));
    }

    private boolean cmdLista(CommandSender sender) {
        // Players get a book, while the console gets chat lines, so the empty-list message only
        // ever reaches non-players.
        if (sender instanceof Player p) {
            p.openBook(Libro.lista(this));
            return true;
        }
        if (dei.isEmpty()) {
            msgT(sender, "main.no-gods");
            return true;
        }
        for (Modello.Divinita d : dei.values()) infoDio(sender, d);
        return true;
    }

    private boolean cmdTop(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (args.length >= 2) {
            d = dio(args[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", args[1]);
                return true;
            }
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
            if (d == null) {
                erroreT(sender, "main.no-cult-top");
                return true;
            }
        }
        if (sender instanceof Player p) {
            p.openBook(Libro.top(this, p, d));
            return true;
        }
        int n = 0;
        for (Modello.Membro m : Regole.classifica(d.membri.values())) {
            // Ranking numbers start at 1, and the founder is marked with a trailing asterisk.
            msgT(sender, "main.top-line", "n", ++n, "player",
                    m.nome + (d.eFondatore(m.id) ? "*" : ""), "rank", m.grado.testo(sender),
                    "prayers", m.preghiere, "faith", m.fede);
        }
        if (n == 0) msgT(sender, "main.no-members", "god", d.nome);
        return true;
    }

    private boolean cmdConfine(CommandSender sender, String[] args) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-border");
            return true;
        }
        Modello.Divinita d;
        // An op who names a god targets that god, and the null case is handled below. Anyone else
        // must be a player and acts on their own cult.
        if (op(sender) && args.length >= 3) d = dio(args[2]);
        else if (sender instanceof Player p) {
            d = cultoDi(p.getUniqueId());
        } else {
            erroreT(sender, "main.console-border");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) {
            erroreT(sender, "main.no-active-altar", "god", d.nome);
            return true;
        }
        // Past the console check, a non-op sender is always a Player, so this cast holds. Only the
        // founder or a PAPA-rank member may change the border.
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.border-only-founder");
                return true;
            }
        }
        var conf = d.altare.confine;
        long ora = System.currentTimeMillis();
        // The cooldown applies to non-ops only.
        if (!op(sender) && ora - conf.ultimoComando < confineCooldownMillis) {
            // remaining cooldown, rounded up to whole minutes
            long restanti = (confineCooldownMillis - (ora - conf.ultimoComando) + 59_999) / 60_000;
            // The interval shown is in whole minutes, truncated. For example, a 90000 ms cooldown
            // displays as 1.
            erroreT(sender, "main.border-cooldown", "every", confineCooldownMillis / 60_000,
                    "minutes", restanti);
            return true;
        }
        switch (Parole.it(args[1])) {
            case "nascondi" -> conf.visibile = false;
            case "mostra" -> conf.visibile = true;
            case "sprofonda" -> {
                // Depth steps are kept within 0..64. Sinking stops at 64 and raising stops at 0.
                if (conf.profondita >= 64) {
                    erroreT(sender, "main.border-max-depth", "steps", conf.profondita);
                    return true;
                }
                conf.profondita++;
            }
            case "alza" -> {
                if (conf.profondita == 0) {
                    erroreT(sender, "main.border-above");
                    return true;
                }
                conf.profondita--;
            }
            default -> {
                erroreT(sender, "main.usage-border");
                return true;
            }
        }
        // Op changes do not stamp the timestamp, so they never restart a player's cooldown.
        if (!op(sender)) conf.ultimoComando = ora;
        // Redraw after every accepted subcommand, even one that leaves the value unchanged.
        protezione.ridisegna(d);
        msgT(sender, "main.border-state", "god", d.nome,
                "border", Lang.t(sender, conf.visibile ? "main.border-visible" : "main.border-hidden"),
                "depth", Regole.descriviProfondita(conf.profondita));
        return true;
    }

    private boolean cmdSigla(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 3) d = dio(args[2]);
        else if (sender instanceof Player p) d = cultoDi(p.getUniqueId());
        else {
            erroreT(sender, "main.console-tag");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-tag");
            return true;
        }
        // With no tag argument this only displays the tag, so the founder or PAPA check below is
        // not needed.
        if (args.length < 2) {
            msgT(sender, "main.tag-show", "god", d.nome, "tag", d.sigla);
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.tag-only-founder");
                return true;
            }
        }
        if (!Regole.siglaValida(args[1], siglaMassima)) {
            erroreT(sender, "main.tag-length", "max", siglaMassima);
            return true;
        }
        // Locale.ROOT keeps upper-casing independent of the server's default locale, so stored
        // tags compare consistently.
        String s = args[1].toUpperCase(java.util.Locale.ROOT);
        for (Modello.Divinita altro : dei.values())
            if (s.equals(altro.sigla)) {
                erroreT(sender, "main.tag-taken", "tag", s, "god", altro.nome);
                return true;
            }
        d.sigla = s;
        segna(d);
        // A null sender makes the broadcast use the default language, because it goes to every
        // player at once.
        aTutti(Lang.t(null, "main.tag-changed", "god", d.nome, "tag", s));
        return true;
    }

    private boolean cmdMigra(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 2) d = dio(args[1]);
        else if (sender instanceof Player p) d = cultoDi(p.getUniqueId());
        else {
            erroreT(sender, "main.console-migrate");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.migrate-only-founder");
                return true;
            }
        }
        if (d.attesa == null) {
            erroreT(sender, "main.no-pending", "god", d.nome);
            return true;
        }
        Modello.Altare attesa = d.attesa;
        World mondo = Bukkit.getWorld(attesa.mondo);
        // If the pending altar's world is not loaded, the pending altar is treated as gone.
        if (mondo == null) {
            attesaSparita(sender, d);
            return true;
        }
        // A right shift by 4 turns block coordinates into chunk coordinates and floors negatives.
        // For example, x = -17 gives chunk -2.
        var da = Set.of(Pronti.chiave(attesa.sx >> 4, attesa.sz >> 4));
        // wait for the pending altar's chunk to be loaded before checking it
        pronti.quando(mondo, da, false, () -> {
            // This callback may run later. If the pending altar was replaced (compared by
            // reference) or the god was removed meanwhile, it does nothing.
            if (d.attesa != attesa || !ancoraVivo(dei, d)) return;
            Block b = mondo.getBlockAt(attesa.sx, attesa.sy, attesa.sz);
            // The pending altar counts as valid only while its chest is still under the stored
            // block.
            if (Altari.cassaSotto(b) == null) {
                attesaSparita(sender, d);
                return;
            }
            altari.migra(d);
        });
        return true;
    }

    /**
     * Returns null for non-players after already sending the error, so callers only need to
     * return.
     */
    Player giocatore(CommandSender sender) {
        if (sender instanceof Player p) return p;
        erroreT(sender, "main.only-in-game");
        return null;
    }

    private boolean cmdMembri(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (args.length >= 2) {
            d = dio(args[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", args[1]);
                return true;
            }
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
            if (d == null) {
                erroreT(sender, "main.no-cult");
                return true;
            }
        }
        msgT(sender, "main.members-head", "god", d.nome, "n", d.membri.size());
        Modello.Grado[] gradi = Modello.Grado.values();
        // Ranks are walked in reverse declaration order of the enum, and ranks with no members are
        // skipped.
        for (int i = gradi.length - 1; i >= 0; i--) {
            StringBuilder riga = new StringBuilder();
            for (Modello.Membro m : d.membri.values()) {
                if (m.grado != gradi[i]) continue;
                if (riga.length() > 0) riga.append("&f, ");
                // Online members are shown in green and offline members in grey.
                boolean online = Bukkit.getPlayer(m.id) != null;
                riga.append(online ? "&a" : "&7").append(m.nome)
                        .append(d.eFondatore(m.id) ? "*" : "")
                        .append(" (").append(m.fede).append(")");
            }
            if (riga.length() > 0)
                msgT(sender, "main.members-rank", "rank", gradi[i].testo(sender), "list", riga);
        }
        msgT(sender, "main.members-legend");
        return true;
    }

    private boolean cmdPigri(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 2) {
            d = dio(args[1]);
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (!op(sender)) {
            Modello.Membro chi = d.membro(((Player) sender).getUniqueId());
            if (!d.eFondatore(chi.id)
                    && !Regole.almeno(chi.grado, Modello.Grado.CARDINALE)) {
                erroreT(sender, "main.lazy-only");
                return true;
            }
        }
        List<Modello.Membro> pigri = Regole.pigri(d.membri.values(), 5);
        if (pigri.isEmpty()) {
            msgT(sender, "main.lazy-none", "god", d.nome);
            return true;
        }
        msgT(sender, "main.lazy-head", "god", d.nome);
        int n = 0;
        for (Modello.Membro m : pigri) {
            // 24000 ticks make one in-game day, so 50000 ticks show as 2 days. Zero days reads as
            // recent, and one day gets its own singular text.
            long giorni = m.tickSenzaPregare / 24000L;
            String quando = giorni == 0 ? Lang.t(sender, "main.lazy-recent")
                    : giorni == 1 ? Lang.t(sender, "main.lazy-one-day")
                    : Lang.t(sender, "main.lazy-days", "days", giorni);
            msgT(sender, "main.lazy-line", "n", ++n, "color",
                    Bukkit.getPlayer(m.id) != null ? "&a" : "&7", "player", m.nome,
                    "rank", m.grado.testo(sender), "how", quando, "prayers", m.preghiere);
        }
        return true;
    }

    private boolean cmdMissione(CommandSender sender, String[] args) {
        // Challenge mode never targets a player and never takes the close, notimerstaff or
        // resettimer actions.
        boolean sfida = args[0].equalsIgnoreCase("sfida");
        // Non-ops, or anyone who names no god, only see their own mission status.
        if (!op(sender) || args.length < 2) {
            Player p = giocatore(sender);
            if (p == null) return true;
            missioni.stato(p);
            return true;
        }
        Modello.Divinita d = dio(args[1]);
        if (d == null) {
            erroreT(sender, "main.no-god-named", "name", args[1]);
            return true;
        }
        // notimerstaff is matched raw, while resettimer and chiudi are first normalised through
        // Parole.
        if (!sfida && args.length >= 3 && "notimerstaff".equalsIgnoreCase(args[2])) {
            notimerstaff(sender, d, args);
            return true;
        }
        if (!sfida && args.length >= 3 && "resettimer".equals(Parole.it(args[2]))) {
            d.ultimaMissione = System.currentTimeMillis();
            segna(d);
            msgT(sender, "main.mission-timer-reset", "god", d.nome,
                    "time", Regole.durata(missioni.intervallo(d)));
            return true;
        }
        boolean chiudi = !sfida && args.length >= 3 && "chiudi".equals(Parole.voce(args[2]));
        Regole.Missione tipo = null;
        Player bersaglio = null;
        // The third argument is either a mission type or, outside challenge mode, a player name.
        // Whichever it is, the fourth argument supplies the other.
        if (args.length >= 3 && !chiudi) {
            try {
                tipo = Regole.Missione.valueOf(Parole.it(args[2]).toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // not a mission type: the argument may be a player name instead
                bersaglio = sfida ? null : Bukkit.getPlayerExact(args[2]);
                if (bersaglio == null) {
                    erroreTipi(sender);
                    return true;
                }
                if (args.length >= 4) {
                    try {
                        tipo = Regole.Missione.valueOf(
                                Parole.it(args[3]).toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException e1) {
                        erroreTipi(sender);
                        return true;
                    }
                }
            }
            // Reaching here with no target means the third argument parsed as a type, so a fourth
            // argument must be an online player.
            if (bersaglio == null && !sfida && args.length >= 4) {
                bersaglio = Bukkit.getPlayerExact(args[3]);
                if (bersaglio == null) {
                    erroreT(sender, "staff.no-player", "player", args[3]);
                    return true;
                }
            }
        } else if (sfida) {
            // Challenge mode with no explicit type draws a random type from the challenge-eligible
            // ones only. Each weight is floored at 1, so types weighted zero or below can still be
            // drawn.
            Map<Regole.Missione, Integer> copia = new EnumMap<>(Regole.Missione.class);
            for (var voce : missioniPesi.entrySet())
                if (Regole.sfida(voce.getKey()))
                    copia.put(voce.getKey(), Math.max(1, voce.getValue()));
            tipo = Regole.tipoMissione(copia, Math.random());
        }
        // A targeted player gets their own mission, bypassing the cult-wide start/close path.
        if (bersaglio != null) {
            missioneSua(sender, d, tipo, bersaglio);
            return true;
        }
        Missioni.Esito esito = missioni.comandoOp(d, chiudi, tipo);
        Missioni.Attiva ora = missioni.di(d);
        // The already-running message needs the current mission for its type and remaining time.
        // Without one, it falls to the default text below.
        if (esito == Missioni.Esito.GIA && ora != null) {
            erroreT(sender, "main.mission-already", "god", d.nome,
                    "type", Parole.mostra(sender, ora.tipo.name().toLowerCase(java.util.Locale.ROOT)),
                    "time", Regole.durata(ora.scadenza - System.currentTimeMillis()),
                    "close", Parole.mostra(sender, "chiudi"));
            return true;
        }
        String k = switch (esito) {
            case FATTO -> chiudi ? "main.mission-closed" : "main.mission-started";
            case NESSUNO -> "main.mission-nobody";
            case IN_ATTESA -> "main.mission-waiting";
            // Covers every other outcome, including an already-running result when no current
            // mission can be read.
            default -> chiudi ? "main.mission-none" : "main.mission-not-started";
        };
        msg(sender, Lang.t(sender, k, "god", d.nome));
        return true;
    }

    /**
     * Lists every mission type, in enum order and in the sender's wording.
     */
    private void erroreTipi(CommandSender sender) {
        List<String> nomi = new ArrayList<>();
        for (Regole.Missione m : Regole.Missione.values())
            nomi.add(Parole.mostra(sender, m.name().toLowerCase(java.util.Locale.ROOT)));
        erroreT(sender, "main.mission-types", "types", String.join(", ", nomi));
    }

}
