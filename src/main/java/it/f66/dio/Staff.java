/*
 * Runs staff commands that act in a god's name. The entry points are parla, azione, fede and
 * fondatore. They read the god name from args[1] and never read args[0]. azione hands off to
 * ritira, to cultoOp, to dona, or to punisci, benedici or attacca for each target. Wither chases
 * live in inseguiti. onMorte fills caduti, and tick must be called regularly to drain caduti, move
 * or respawn each wither and end chases. benedici queues dead players in daBenedire. onRinasce
 * takes them out to bless them, and onEsce drops them.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Comandi di staff che agiscono in nome di un dio: parole, azioni sui credenti (punizioni,
 * benedizioni, doni, wither inseguitori), fede, fondatore e iscrizioni al culto.
 */
final class Staff implements Listener {

    /** Le operazioni accettate da {@link #azione}. */
    static final List<String> AZIONI = List.of("punisci", "benedici", "dona",
            "attacca", "ritira", "reset-tentativi", "entra", "esci");

    /** Un credente inseguito dal wither di un dio. */
    private static final class Inseguito {
        /**
         * Mutable: attacca overwrites it when another god takes over the chase, and ritira matches
         * against it ignoring case.
         */
        String dio;
        /**
         * Name recorded when the chase started; ritira compares it, ignoring case, with the name
         * the staff member types.
         */
        final String nome;
        /**
         * Null while the player is offline or paused, or after congeda; tick spawns a new wither
         * whenever this is null or no longer valid.
         */
        Entity wither;

        Inseguito(String dio, String nome) {
            this.dio = dio;
            this.nome = nome;
        }
    }

    private final Dio plugin;
    /**
     * Used only by vicino to pick the spawn angle.
     */
    private final Random random = new Random();
    /** UUID -> inseguito. */
    private final Map<UUID, Inseguito> inseguiti = new HashMap<>();
    /** Inseguiti morti dall'ultimo tick. */
    private final Set<UUID> caduti = new HashSet<>();
    /** UUID -> dio: benedetti alla rinascita. */
    private final Map<UUID, String> daBenedire = new HashMap<>();

    Staff(Dio plugin) {
        this.plugin = plugin;
    }

    /** Argomenti {@code <nome_dio> <tutti|utente> <testo...>}: il dio parla ai bersagli. */
    void parla(CommandSender sender, String[] args) {
        // Needs at least four entries: god in args[1], target in args[2], and at least one word of
        // text from args[3] on.
        if (args.length < 4) {
            plugin.erroreT(sender, "staff.usage-speak");
            return;
        }
        Modello.Divinita dio = dio(sender, args[1]);
        // dio and bersagli already report their own errors, so a null here just returns without
        // another message.
        List<Player> ciSono = dio == null ? null : bersagli(sender, dio, args[2]);
        if (ciSono == null) {
            return;
        }
        // The words are rejoined with single spaces; for args {x, Zeus, tutti, ciao, a} the text
        // is "ciao a".
        String testo = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        for (Player p : ciSono) {
            plugin.titolo(p, true, Lang.t(p, "staff.speak-title"),
                    Lang.t(p, "staff.speak-subtitle", "god", dio.nome));
            plugin.diceParole(dio, p, testo);
        }
        plugin.msgT(sender, "staff.done", "n", ciSono.size());
    }

    /** Argomenti {@code <nome_dio> <punisci|benedici|dona|attacca|ritira|reset-tentativi|entra|esci> <tutti|utente>}. */
    void azione(CommandSender sender, String[] args) {
        // Shorter input yields an empty op, which fails the AZIONI check below and prints the
        // usage.
        String op = args.length < 4 ? "" : Parole.it(args[2]);
        if (!AZIONI.contains(op)) {
            plugin.erroreT(sender, "staff.usage-action");
            return;
        }
        // Runs before the god lookup because it matches stored chases only by god name string.
        if (op.equals("ritira")) {
            ritira(sender, args[1], args[3]);
            return;
        }
        Modello.Divinita dio = dio(sender, args[1]);
        if (dio == null) {
            return;
        }
        // These work on membership, including offline members, so they bypass bersagli, which only
        // returns online players.
        if (op.equals("reset-tentativi") || op.equals("entra") || op.equals("esci")) {
            cultoOp(sender, dio, op, args[3]);
            return;
        }
        List<Player> bersagli = bersagli(sender, dio, args[3]);
        if (bersagli == null) {
            return;
        }
        if (op.equals("dona")) {
            dona(sender, dio, bersagli);
            return;
        }
        // Counts targets actually handled; if attacca hits the cap, the loop stops. Targets
        // already chased stay chased. With a cap of 2 and three new targets, two are chased and
        // the reply says n=2.
        int eseguite = 0;
        for (Player p : bersagli) {
            if (op.equals("punisci")) {
                punisci(dio, p);
            } else if (op.equals("benedici")) {
                benedici(dio, p);
            } else if (!attacca(dio, p)) {
                plugin.erroreT(sender, "staff.attack-full", "max", plugin.staffWitherMassimo);
                break;
            }
            eseguite++;
        }
        plugin.msgT(sender, "staff.done", "n", eseguite);
    }

    /** Argomenti {@code <utente> [valore]}: mostra o modifica la fede di un membro. */
    void fede(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.erroreT(sender, "staff.usage-faith");
            return;
        }
        // Prima per UUID del giocatore in cache, poi per nome tra i membri.
        OfflinePlayer cercato = Bukkit.getOfflinePlayerIfCached(args[1]);
        // Succeeds only if the cached player belongs to some cult; otherwise the name is searched
        // among members below.
        Modello.Divinita dio = cercato == null ? null : Dio.cultoConMembro(plugin.dei, cercato.getUniqueId());
        Modello.Membro m = dio == null ? null : dio.membro(cercato.getUniqueId());
        if (m == null) {
            dio = plugin.cultoDelNome(args[1]);
            m = dio == null ? null : dio.membroPerNome(args[1]);
        }
        if (m == null) {
            plugin.erroreT(sender, "staff.faith-no-cult", "player", args[1]);
            return;
        }
        // With no value, the current faith, god and rank are only shown.
        if (args.length < 3) {
            plugin.msgT(sender, "staff.faith-show", "player", m.nome, "faith", m.fede,
                    "god", dio.nome, "rank", m.grado.testo(sender));
            return;
        }
        int dopo = Regole.fedeOp(m.fede, args[2]);
        // A negative result from Regole.fedeOp is treated as invalid input and changes nothing.
        if (dopo < 0) {
            plugin.erroreT(sender, "staff.usage-faith");
            return;
        }
        int prima = m.fede;
        m.fede = dopo;
        // plugin.segna(dio) follows the change, as it does in fondatore.
        plugin.segna(dio);
        plugin.msgT(sender, "staff.faith-set", "player", m.nome, "before", prima,
                "faith", m.fede, "god", dio.nome);
    }

    /**
     * Argomenti {@code <nome_dio> <utente>}: nomina un nuovo fondatore. Chi non è ancora membro
     * viene iscritto, purché non appartenga a un altro culto; il nuovo fondatore è almeno sacerdote.
     */
    void fondatore(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.erroreT(sender, "staff.usage-owner");
            return;
        }
        Modello.Divinita dio = dio(sender, args[1]);
        if (dio == null) {
            return;
        }
        // A god still in MAI_RISCATTATO cannot be given a founder.
        if (dio.stato == Modello.Stato.MAI_RISCATTATO) {
            plugin.erroreT(sender, "staff.owner-unclaimed", "god", dio.nome);
            return;
        }
        OfflinePlayer cercato = Bukkit.getOfflinePlayerIfCached(args[2]);
        // Same lookup as fede, but limited to this god: cached UUID first, then member name.
        Modello.Membro m = cercato == null ? null : dio.membro(cercato.getUniqueId());
        if (m == null) {
            m = dio.membroPerNome(args[2]);
        }
        if (m == null) {
            // Non è ancora della setta: lo iscriviamo alla nostra (mai su un altro culto).
            if (cercato == null || cercato.getName() == null) {
                plugin.erroreT(sender, "staff.owner-unknown", "player", args[2]);
                return;
            }
            Modello.Divinita altro = Dio.cultoConMembro(plugin.dei, cercato.getUniqueId());
            if (altro != null) {
                plugin.erroreT(sender, "staff.owner-other-cult", "player", cercato.getName(),
                        "god", altro.nome);
                return;
            }
            // Any ban this cult holds on the player is cleared before enrolling.
            dio.banditi.remove(cercato.getUniqueId());
            Player online = cercato.getPlayer();
            // An online player first goes through altari.entra; if they are offline or entra
            // returns false, iscrivi adds them by UUID and name.
            if (online == null || !plugin.altari.entra(dio, online)) {
                plugin.altari.iscrivi(dio, cercato.getUniqueId(), cercato.getName());
            }
            // Re-read from the god so the steps below use the stored member record.
            m = dio.membro(cercato.getUniqueId());
        }
        if (dio.eFondatore(m.id)) {
            plugin.erroreT(sender, "staff.owner-already", "player", m.nome, "god", dio.nome);
            return;
        }
        dio.fondatore = m.id;
        // Il nuovo fondatore è almeno sacerdote.
        boolean promosso = !Regole.almeno(m.grado, Modello.Grado.SACERDOTE);
        if (promosso) {
            m.grado = Modello.Grado.SACERDOTE;
        }
        plugin.segna(dio);
        // null is passed instead of a player because the text goes to the whole cult.
        plugin.alCulto(dio, Lang.t(null,
                promosso ? "main.new-founder-priest" : "main.new-founder",
                "player", m.nome, "god", dio.nome));
        plugin.msgT(sender, "staff.owner-set", "player", m.nome, "god", dio.nome);
    }

    /**
     * Le operazioni sul credente in quanto membro del culto: entrare, uscire e azzerare i
     * tentativi. Valgono anche per chi è offline.
     */
    private void cultoOp(CommandSender sender, Modello.Divinita dio, String op, String nome) {
        OfflinePlayer cercato = Bukkit.getOfflinePlayerIfCached(nome);
        Modello.Membro m = cercato == null ? null : dio.membro(cercato.getUniqueId());
        if (m == null) {
            m = dio.membroPerNome(nome);
        }
        // Joining needs a cached name and no current membership. entraOp returns the god the
        // player was moved from, or null if they had no previous cult.
        if (op.equals("entra")) {
            if (m != null) {
                plugin.erroreT(sender, "staff.join-already", "player", m.nome, "god", dio.nome);
                return;
            }
            if (cercato == null || cercato.getName() == null) {
                plugin.erroreT(sender, "staff.owner-unknown", "player", nome);
                return;
            }
            Modello.Divinita da = plugin.entraOp(dio, cercato.getUniqueId(), cercato.getName());
            if (da == null) {
                plugin.msgT(sender, "staff.join-done", "player", cercato.getName(), "god", dio.nome);
            } else {
                plugin.msgT(sender, "staff.join-moved", "player", cercato.getName(),
                        "god", dio.nome, "from", da.nome);
            }
            return;
        }
        // Leaving and resetting attempts both need an existing member of this god.
        if (m == null) {
            plugin.erroreT(sender, "main.staff-not-member", "player", nome, "god", dio.nome);
            return;
        }
        if (op.equals("esci")) {
            plugin.esci(dio, m.id, m.nome, false);
            plugin.msgT(sender, "staff.leave-done", "player", m.nome, "god", dio.nome);
            return;
        }
        plugin.missioni.azzeraTentativi(dio, m);
        // The member is told only if online; offline members get just the reset.
        Player online = Bukkit.getPlayer(m.id);
        if (online != null) {
            plugin.msgT(online, "staff.reset-you", "god", dio.nome);
        }
        plugin.msgT(sender, "staff.reset-done", "player", m.nome, "god", dio.nome);
    }

    /**
     * Reports an unknown god to the sender and returns null, so every caller only needs to return.
     */
    private Modello.Divinita dio(CommandSender sender, String nome) {
        Modello.Divinita dio = plugin.dio(nome);
        if (dio == null) {
            plugin.erroreT(sender, "main.no-god-named", "name", nome);
        }
        return dio;
    }

    /** Vero per {@code tutti} o per una voce che vale {@code tutte}. */
    static boolean tutti(String nome) {
        // Accepts "tutti" in any case, or any word that Parole.voce maps to "tutte".
        return nome.equalsIgnoreCase("tutti") || "tutte".equals(Parole.voce(nome));
    }

    /** I bersagli di un'azione: un giocatore online, oppure tutti i membri online e non in pausa. */
    private List<Player> bersagli(CommandSender sender, Modello.Divinita dio, String nome) {
        if (!tutti(nome)) {
            // A single name must exactly match an online player; otherwise the sender is told and
            // null is returned.
            Player p = Bukkit.getPlayerExact(nome);
            if (p == null) {
                plugin.erroreT(sender, "staff.no-player", "player", nome);
            }
            return p == null ? null : List.of(p);
        }
        // Only online, non-paused members are collected. An empty result is reported and becomes
        // null, so callers never receive an empty list.
        List<Player> lista = new ArrayList<>();
        for (Modello.Membro m : dio.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p != null && !plugin.inPausa(m.id)) {
                lista.add(p);
            }
        }
        if (lista.isEmpty()) {
            plugin.erroreT(sender, "staff.nobody-online", "god", dio.nome);
        }
        return lista.isEmpty() ? null : lista;
    }

    /** Punizione: fulmine, fino a tre cuori senza scendere sotto uno, nausea e lentezza. */
    private void punisci(Modello.Divinita dio, Player p) {
        // strikeLightningEffect is visual only; the damage comes from the next lines.
        p.getWorld().strikeLightningEffect(p.getLocation());
        // Health 20 gives a hit of 6 and leaves 14; health 5 gives 3 and leaves 2, one heart;
        // health 2 or less gives no damage.
        double colpo = Math.min(6.0, p.getHealth() - 2.0);
        if (colpo > 0) {
            p.damage(colpo);
        }
        // 300 ticks of nausea at level I, then 400 ticks of Slowness IV (amplifier 3).
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 300, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 400, 3));
        plugin.titolo(p, false, Lang.t(p, "staff.punish-title", "god", Dio.grande(dio)),
                Lang.t(p, "staff.punish-subtitle"));
        plugin.msgT(p, "staff.punished", "god", dio.nome);
    }

    /** Benedizione: resistenza, rigenerazione e resistenza al fuoco. */
    private void benedici(Modello.Divinita dio, Player p) {
        // A dead player cannot take effects, so the god name waits in daBenedire until onRinasce.
        if (p.isDead()) {
            // Morto: benedetto alla rinascita.
            daBenedire.put(p.getUniqueId(), dio.nome);
            return;
        }
        // A player Favori counts as down is first passed to plugin.rialza, then given the effects.
        if (Favori.aTerra(p)) {
            plugin.rialza(p);
        }
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 1000, 4));
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 600, 4));
        p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 2400, 0));
        p.setFireTicks(0);
        plugin.titolo(p, true, Lang.t(p, "staff.bless-title", "god", Dio.grande(dio)),
                Lang.t(p, "staff.bless-subtitle"));
        plugin.msgT(p, "staff.blessed", "god", dio.nome);
    }

    /**
     * Il dono: una copia dell'oggetto in mano al mittente va a ogni bersaglio non in pausa, e la
     * mano del mittente si svuota.
     */
    private void dona(CommandSender sender, Modello.Divinita dio, List<Player> bersagli) {
        // The console has no hand, so mano is null and gets its own message; an empty hand shows
        // as air.
        ItemStack mano = sender instanceof Player p ? p.getInventory().getItemInMainHand() : null;
        if (mano == null || mano.getType().isAir()) {
            plugin.erroreT(sender, mano == null ? "staff.gift-console" : "staff.gift-empty");
            return;
        }
        // Chi e in pausa non riceve nulla: il dono non si dona a uno che non gioca.
        List<Player> riceventi = new ArrayList<>();
        for (Player p : bersagli) {
            if (plugin.inPausa(p.getUniqueId())) {
                plugin.erroreT(sender, "staff.gift-paused", "player", p.getName());
            } else {
                riceventi.add(p);
            }
        }
        // Returning here leaves the sender's item untouched when nobody can receive it.
        if (riceventi.isEmpty()) {
            return;
        }
        bersagli = riceventi;
        // Cloned before the hand is cleared, and cloned again per recipient. A stack of 16 given
        // to three players gives each of them 16 while the sender loses only the one stack.
        ItemStack dono = mano.clone();
        ((Player) sender).getInventory().setItemInMainHand(null);
        for (Player p : bersagli) {
            Favori.dai(p, dono.clone());
            // For example "16 " followed by Regole.nomeCosa applied to the material name.
            String quale = dono.getAmount() + " " + Regole.nomeCosa(dono.getType().name());
            plugin.titolo(p, true, Lang.t(p, "staff.gift-title", "god", Dio.grande(dio)),
                    Lang.t(p, "staff.gift-subtitle", "item", quale));
            plugin.msgT(p, "staff.gifted", "god", dio.nome, "item", quale);
        }
        plugin.msgT(sender, "staff.done", "n", bersagli.size());
    }

    /** Mette un credente sotto inseguimento; falso se gli inseguiti online sono già al massimo. */
    private boolean attacca(Modello.Divinita dio, Player p) {
        // A player already chased only gets the new god and is not counted against the cap.
        UUID id = p.getUniqueId();
        Inseguito in = inseguiti.get(id);
        if (in != null) {
            in.dio = dio.nome; // Già inseguito: ora lo insegue questo dio.
        } else {
            // Only chased players currently online count. With a cap of 3 and three online chased
            // players, a fourth is refused, while offline entries leave room.
            long vive = inseguiti.keySet().stream().filter(u -> Bukkit.getPlayer(u) != null).count();
            if (vive >= plugin.staffWitherMassimo) {
                return false;
            }
            inseguiti.put(id, new Inseguito(dio.nome, p.getName()));
        }
        plugin.titolo(p, false, Lang.t(p, "staff.attack-title", "god", Dio.grande(dio)),
                Lang.t(p, "staff.attack-subtitle"));
        plugin.msgT(p, "staff.attacked", "god", dio.nome);
        return true;
    }

    /** Richiama i wither del dio indicato, su un credente o su tutti. */
    private void ritira(CommandSender sender, String god, String quale) {
        boolean tutti = tutti(quale);
        int ritirati = 0;
        Iterator<Map.Entry<UUID, Inseguito>> it = inseguiti.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Inseguito> e = it.next();
            Inseguito in = e.getValue();
            // Matches the stored god name ignoring case, and either all entries or the stored
            // player name ignoring case.
            if (in.dio.equalsIgnoreCase(god) && (tutti || in.nome.equalsIgnoreCase(quale))) {
                congeda(in);
                // Removed through the iterator so the loop over inseguiti can keep going.
                it.remove();
                ritirati++;
                Player p = Bukkit.getPlayer(e.getKey());
                if (p != null) {
                    plugin.msgT(p, "staff.withdrawn", "god", in.dio);
                }
            }
        }
        // The message key depends on whether anything was withdrawn; the count and god go in
        // either way.
        plugin.msgT(sender, ritirati > 0 ? "staff.withdraw-done" : "staff.withdraw-none",
                "n", ritirati, "god", god);
    }

    /**
     * The entity goes to missioni.congeda and the field is cleared, so tick will call guardiano
     * again if the chase resumes.
     */
    private void congeda(Inseguito in) {
        if (in.wither != null) {
            plugin.missioni.congeda(in.wither);
        }
        in.wither = null;
    }

    /** Toglie l'inseguimento di un giocatore e congeda il suo wither. */
    void chiudiPer(UUID id) {
        // Ends the chase whether or not a wither currently exists.
        Inseguito in = inseguiti.remove(id);
        if (in != null) {
            congeda(in);
        }
    }

    /** Vero se l'entità è il wither di un inseguito. */
    boolean witherDiStaff(Entity entita) {
        for (Inseguito in : inseguiti.values()) {
            // Identity comparison: only the exact entity object stored in a chase matches.
            if (in.wither == entita) {
                return true;
            }
        }
        return false;
    }

    /** Aggiorna gli inseguimenti: il wither segue il credente, morte o caduta chiudono l'inseguimento. */
    void tick() {
        if (inseguiti.isEmpty()) {
            return;
        }
        for (Iterator<Map.Entry<UUID, Inseguito>> it = inseguiti.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Inseguito> e = it.next();
            Inseguito in = e.getValue();
            Player p = Bukkit.getPlayer(e.getKey());
            // Offline: the wither is dismissed but the entry stays, so the chase resumes with a
            // new wither when the player returns.
            if (p == null) {
                congeda(in);   // Offline: il wither svanisce, l'inseguimento resta.
                continue;
            }
            // Consumes the death flag set by onMorte; death, flagged or current, ends the chase
            // for good.
            boolean caduto = caduti.remove(e.getKey());
            if (caduto || p.isDead()) {
                congeda(in);
                it.remove();
                continue;
            }
            // Paused players keep their entry but lose the wither until the pause ends.
            if (plugin.inPausa(e.getKey())) {
                congeda(in);
                continue;
            }
            // A downed player not armed for Limbo is struck and set to 0 health; in both cases the
            // chase ends.
            if (Favori.aTerra(p)) {
                // A terra: fulmine mortale, salvo chi è armato per il Limbo.
                if (!Favori.armatoLimbo(p)) {
                    p.getWorld().strikeLightningEffect(p.getLocation());
                    p.setHealth(0);
                }
                congeda(in);
                it.remove();
                continue;
            }
            // Creative and spectator players keep their wither but it is neither moved nor
            // retargeted.
            if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            // Missing or invalid wither: any leftover is dismissed and missioni.guardiano spawns a
            // new one near the player.
            if (in.wither == null || !in.wither.isValid()) {
                congeda(in);
                in.wither = plugin.missioni.guardiano(vicino(p), p);
            } else if (!in.wither.getWorld().equals(p.getWorld())
                    || in.wither.getLocation().distanceSquared(p.getLocation()) > 48 * 48) {
                in.wither.teleport(vicino(p));
            }
            // Retargeted only when the target has drifted, so a wither already locked on is left
            // alone.
            if (in.wither instanceof Mob mob && !p.equals(mob.getTarget())) {
                mob.setTarget(p);
            }
        }
        // Flags for players skipped above or no longer chased are dropped, so a stale death never
        // ends a later chase.
        caduti.clear();
    }

    /** Un punto sicuro a circa otto blocchi dal giocatore, o tre blocchi sopra di lui. */
    private Location vicino(Player p) {
        Location l = p.getLocation();
        // A random angle on a radius of 8 blocks: angle 0 puts the point at x+8 with z unchanged.
        // Block coordinates are floored before Dio.postoSicuro, and a null result falls back to 3
        // blocks above the player.
        double angolo = random.nextDouble() * Math.PI * 2;
        Location c = Dio.postoSicuro(p.getWorld(),
                (int) Math.floor(l.getX() + 8 * Math.cos(angolo)), l.getBlockY(),
                (int) Math.floor(l.getZ() + 8 * Math.sin(angolo)));
        return c != null ? c : l.clone().add(0, 3, 0);
    }

    /**
     * Runs at MONITOR and only flags the death; tick does the actual cleanup.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        if (!inseguiti.isEmpty() && inseguiti.containsKey(e.getEntity().getUniqueId())) {
            caduti.add(e.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRinasce(PlayerRespawnEvent e) {
        // remove consumes the pending blessing so it is applied once; a god since removed makes it
        // lapse.
        String god = daBenedire.isEmpty() ? null : daBenedire.remove(e.getPlayer().getUniqueId());
        Modello.Divinita dio = god == null ? null : plugin.dio(god);
        if (dio == null) {
            return;
        }
        Player p = e.getPlayer();
        // Al tick successivo, fuori dall'evento di rinascita.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && !p.isDead()) {
                benedici(dio, p);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        // A pending blessing does not survive a disconnect.
        if (!daBenedire.isEmpty()) {
            daBenedire.remove(e.getPlayer().getUniqueId());
        }
    }

    /** Completamento dei bersagli: la voce per "tutti" nella lingua del mittente e i giocatori online. */
    static List<String> nomi(CommandSender sender, String inizio) {
        List<String> out = new ArrayList<>();
        String inizioNorm = inizio.toLowerCase(Locale.ROOT);
        // If Parole.mostra returns "tutte" unchanged for this sender, "tutti" is suggested
        // instead; otherwise the sender's own word is offered.
        String parolaTutti = "tutte".equals(Parole.mostra(sender, "tutte")) ? "tutti" : Parole.mostra(sender, "tutte");
        if (parolaTutti.startsWith(inizioNorm)) {
            out.add(parolaTutti);
        }
        // Online names are matched by prefix, ignoring case, and added with their original case.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(inizioNorm)) {
                out.add(p.getName());
            }
        }
        return out;
    }
}
