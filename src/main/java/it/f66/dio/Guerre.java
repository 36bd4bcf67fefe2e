package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Le guerre tra fazioni: dichiarazione, ritirata, tregua, le morti che
 * spostano il tempo del difensore, l'assedio, gli stendardi piantati sul
 * bordo della casa difensiva (ognuno toglie un minuto al minuto) e il
 * respingimento degli estranei dalla casa sotto attacco.
 */
public final class Guerre implements Listener {

    /** Uno stendardo piantato: dove sta e quando ha tolto tempo l'ultima volta. */
    static final class Stendardo {
        String mondo;
        int x;
        int y;
        int z;
        long ultimoScatto;
    }

    /** Una guerra in corso: chi attacca, chi si difende, quanto dura. */
    static final class Guerra {
        String attaccante;
        String difensore;
        /** La marca degli stendardi di questa guerra. */
        String id;
        long fine;
        /**
         * Dal difensore che chiede tregua: entro quest'ora il capo degli
         * attaccanti può accettare e chiudere.
         */
        long tregua;
        /** Cooldown da uccisioni per difensore caduto. */
        final Map<UUID, Long> penalita = new HashMap<>();
        /** Chi ha già piantato il suo stendardo in questa guerra. */
        final Set<UUID> piantati = new HashSet<>();
        /** Presidio: uuid -> tick consecutivi in {@link Regole#nellAnelloAssedio}. */
        final Map<UUID, Integer> assedio = new HashMap<>();
        final List<Stendardo> stendardi = new ArrayList<>();
    }

    private final Dio plugin;
    /** La chiave con cui l'id della guerra è scritto nel PDC dello stendardo. */
    private final NamespacedKey chiaveStendardo;

    /** Le guerre in corso, solo in memoria. */
    final List<Guerra> guerre = new ArrayList<>();

    Guerre(Dio plugin) {
        this.plugin = plugin;
        this.chiaveStendardo = new NamespacedKey(plugin, "stendardo");
    }

    /** C'è almeno una guerra in corso? */
    boolean attiva() {
        return !guerre.isEmpty();
    }

    // --- lookup --------------------------------------------------------

    Guerra di(Modello.Fazione f) {
        if (f == null) return null;
        for (Guerra g : guerre) if (g.attaccante.equalsIgnoreCase(f.nome) || g.difensore.equalsIgnoreCase(f.nome)) return g;
        return null;
    }

    Guerra contro(Modello.Fazione f) {
        if (f == null) return null;
        for (Guerra g : guerre) if (g.difensore.equalsIgnoreCase(f.nome)) return g;
        return null;
    }

    /** +1 se il giocatore sta con l'attaccante, -1 col difensore, 0 fuori dalla guerra. */
    int lato(Guerra g, UUID uuid) {
        Modello.Fazione f = plugin.fazioni.di(uuid);
        if (f == null) return 0;
        if (f.nome.equalsIgnoreCase(g.attaccante)) return 1;
        if (f.nome.equalsIgnoreCase(g.difensore)) return -1;
        return 0;
    }

    boolean inGuerra(UUID uuid) {
        return di(plugin.fazioni.di(uuid)) != null;
    }

    /** Due giocatori si possono colpire: guerra in corso tra le rispettive fazioni. */
    boolean pvp(Player a, Player b) {
        for (Guerra g : guerre) {
            int la = lato(g, a.getUniqueId()), lb = lato(g, b.getUniqueId());
            // la != 0 excludes two players who are both outside the war, since 0 == -0.
            if (la != 0 && lb == -la) return true;
        }
        return false;
    }

    private static String attesa(String x, String y) {
        x = x.toLowerCase(Locale.ROOT);
        y = y.toLowerCase(Locale.ROOT);
        // The key does not depend on order or case: attesa("Lupi", "Aquile") and attesa("aquile",
        // "LUPI") both give "aquile>lupi", so the cooldown binds both directions.
        return x.compareTo(y) <= 0 ? x + ">" + y : y + ">" + x;
    }

    private static int online(Modello.Fazione f) {
        int n = 0;
        // Only members online right now are counted.
        for (UUID u : f.membri.keySet()) if (Bukkit.getPlayer(u) != null) n++;
        return n;
    }

    // --- dichiarare e chiudere -----------------------------------------

    void dichiara(CommandSender s, String[] a) {
        // The op form needs both faction names; an op giving fewer arguments is treated as a
        // player. The op form also skips the attendance and cooldown checks below.
        boolean op = plugin.op(s) && a.length >= 3;
        Modello.Fazione attacc, dif;
        if (op) {
            attacc = plugin.fazioni.fazione(a[1]);
            dif = plugin.fazioni.fazione(a[2]);
        } else {
            Player p = plugin.giocatore(s);
            if (p == null) return;
            attacc = plugin.fazioni.di(p.getUniqueId());
            if (attacc == null || !p.getUniqueId().equals(attacc.leader)) {
                plugin.erroreT(p, "war.leader-only"); return;
            }
            dif = a.length < 2 ? null : plugin.fazioni.fazione(a[1]);
        }
        long ora = System.currentTimeMillis();
        String err = null;
        // Checks run in order and only the first failure is reported.
        if (attacc == null || dif == null) err = Lang.t(s, "war.usage");
        else if (attacc == dif) err = Lang.t(s, "war.self");
        else if (attacc.permanente || dif.permanente) {
            Modello.Fazione loro = dif.permanente ? dif : attacc;
            err = Lang.t(s, "war.permanent", "faction", loro.nome);
        } else if (Fazioni.alleate(attacc, dif)) {
            err = Lang.t(s, "war.ally", "faction", dif.nome);
        } else if (dif.focolare == null) {
            err = Lang.t(s, "war.no-home", "faction", dif.nome);
        } else if (di(attacc) != null || di(dif) != null) {
            err = Lang.t(s, "war.already");
        } else if (!op && !Regole.presentiBastano(online(dif), dif.membri.size(), plugin.guerraPresentiPercento)) {
            err = Lang.t(s, "war.too-few",
                    "percent", plugin.guerraPresentiPercento, "faction", dif.nome);
        } else if (!op) {
            Long ultima = plugin.fazioni.atteseGuerra.get(attesa(attacc.nome, dif.nome));
            Long rottura = plugin.fazioni.atteseGuerra.get(Fazioni.chiaveRottura(attacc.nome, dif.nome));
            // The remaining wait is the full wait minus the time elapsed; with a wait of 3600000
            // and 600000 elapsed, 3000000 ms are shown.
            if (ultima != null && ora - ultima < plugin.guerraAttesaMillis) {
                err = Lang.t(s, "war.too-soon", "faction", dif.nome,
                        "time", Regole.tempoBreve(plugin.guerraAttesaMillis - (ora - ultima)));
            } else if (rottura != null && ora - rottura < plugin.alleanzaAttesaMillis) {
                err = Lang.t(s, "war.ally-recent", "faction", dif.nome,
                        "time", Regole.tempoBreve(plugin.alleanzaAttesaMillis - (ora - rottura)));
            }
        }
        if (err != null) { plugin.errore(s, err); return; }

        Guerra g = new Guerra();
        g.attaccante = attacc.nome;
        g.difensore = dif.nome;
        // The timestamp makes the id unique per war, so banners left from an earlier war between
        // the same two factions never match a later one.
        g.id = attacc.nome + ">" + dif.nome + ":" + ora;
        g.fine = ora + plugin.guerraDurataMillis;
        guerre.add(g);
        // The cooldown is stamped at declaration, not when the war ends, so guerraAttesaMillis
        // counts from the start.
        plugin.fazioni.atteseGuerra.put(attesa(attacc.nome, dif.nome), ora);
        plugin.fazioni.segnaAttese();

        plugin.aTutti(Lang.t(null, "war.declared", "attacker", attacc.nome,
                "defender", dif.nome, "time", Regole.durata(plugin.guerraDurataMillis)));
        for (Modello.Fazione f : new Modello.Fazione[]{attacc, dif}) {
            for (UUID uuid : f.membri.keySet()) {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null) continue;

                p.showTitle(Title.title(
                        Component.text(Lang.t(p, "war.title"), NamedTextColor.DARK_RED),
                        Component.text(Lang.t(p, "war.subtitle", "attacker", attacc.nome,
                                "defender", dif.nome), NamedTextColor.GOLD)));
                p.playSound(p.getLocation(), Sound.EVENT_RAID_HORN, 1.0f, 0.8f);
                plugin.msgT(p, "war.rules",
                        "attacker", attacc.nome, "defender", dif.nome,
                        "time", Regole.durata(plugin.guerraDurataMillis));
            }
        }
        espelliEstranei(g, dif);
        plugin.fazioni.alla(attacc, Lang.t(null, "war.banner-soon"));
        // 200 ticks is 10 seconds at the normal 20 ticks per second; daiStendardi checks that the
        // war still exists.
        Bukkit.getScheduler().runTaskLater(plugin, () -> daiStendardi(g), 200L);
    }

    void pace(CommandSender s, String[] a) {
        if (plugin.op(s) && a.length >= 2) {
            Guerra g = di(plugin.fazioni.fazione(a[1]));
            if (g == null) plugin.erroreT(s, "war.none-for", "faction", a[1]);
            else chiudi(g, Lang.t(null, "war.reason-op"));
            return;
        }
        Player p = plugin.giocatore(s);
        if (p == null) return;
        Modello.Fazione f = plugin.fazioni.di(p.getUniqueId());
        Guerra g = di(f);
        if (g == null || !f.nome.equalsIgnoreCase(g.attaccante)
                || !p.getUniqueId().equals(f.leader)) {
            plugin.erroreT(p, "war.peace-who"); return;
        }
        chiudi(g, Lang.t(null, "war.reason-retreat", "faction", f.nome));
    }

    /**
     * Il capo del difensore offre la tregua per due minuti e l'attaccante
     * viene avvisato; il capo dell'attaccante, entro quel tempo, la accetta
     * e chiude la guerra.
     */
    void tregua(Player p) {
        Modello.Fazione f = plugin.fazioni.di(p.getUniqueId());
        Guerra g = di(f);
        if (g == null || !p.getUniqueId().equals(f.leader)) {
            plugin.erroreT(p, "war.truce-who"); return;
        }
        long ora = System.currentTimeMillis();
        if (!f.nome.equalsIgnoreCase(g.difensore)) {
            // L'attaccante chiude solo su una tregua offerta e non scaduta.
            if (g.tregua < ora) { plugin.erroreT(p, "war.no-truce"); return; }
            chiudi(g, Lang.t(null, "war.reason-truce", "attacker", g.attaccante, "defender", g.difensore));
            return;
        }
        // A new offer by the defender's leader renews the two-minute window.
        g.tregua = ora + 2 * 60_000L;
        Modello.Fazione att = plugin.fazioni.fazione(g.attaccante);
        if (att != null) plugin.fazioni.alla(att,
                Lang.t(null, "war.truce-offered-to", "faction", f.nome));
        plugin.msgT(p, "war.truce-offered");
    }

    void chiudi(Guerra g, String motivo) {
        // remove returns false for a war already closed, so a second close does nothing and
        // nothing is announced twice.
        if (!guerre.remove(g)) return;
        // Gli stendardi spariscono con lei: dal mondo e dagli inventari.
        for (Stendardo s : g.stendardi) {
            World w = Bukkit.getWorld(s.mondo);
            if (w == null) continue;

            // The shift by 4 turns block coordinates into chunk coordinates and floors negative
            // values too: x = -1 gives chunk -1, not 0.
            plugin.pronti.quando(w, Set.of(Pronti.chiave(s.x >> 4, s.z >> 4)), true, () -> {
                Block b = w.getBlockAt(s.x, s.y, s.z);
                // Only a banner is cleared, so a block that has since replaced the banner is left
                // alone.
                if (Tag.BANNERS.isTagged(b.getType())) b.setType(Material.AIR);
            });
        }
        // Only online players are cleaned here; offline ones are cleaned on join.
        for (Player p : Bukkit.getOnlinePlayers()) togliStendardi(p);
        plugin.aTutti(Lang.t(null, "war.ended", "attacker", g.attaccante, "defender", g.difensore, "reason", motivo));
    }

    /** Chiude la guerra dove la fazione è attaccante o difensore. */
    void chiudiPer(Modello.Fazione f, String motivo) {
        Guerra g = di(f);
        if (g != null) chiudi(g, motivo);
    }

    /** Chiude tutte, su una copia perché chiudi toglie dalla lista. */
    void chiudiTutte(String motivo) {
        for (Guerra g : new ArrayList<>(guerre)) chiudi(g, motivo);
    }

    // --- Il cronometro ---------------------------------------------------

    void tick() {
        long ora = System.currentTimeMillis();
        // A copy, because chiudi removes from guerre while this loop runs.
        for (Guerra g : new ArrayList<>(guerre)) {
            Modello.Fazione a = plugin.fazioni.fazione(g.attaccante);
            Modello.Fazione d = plugin.fazioni.fazione(g.difensore);
            // A war ends when either faction is gone or the defender no longer has a home.
            if (a == null || d == null || d.focolare == null) {
                chiudi(g, Lang.t(null, "war.reason-gone")); continue;
            }
            if (ora >= g.fine) { chiudi(g, Lang.t(null, "war.reason-time")); continue; }
            stendardi(g, d, ora);
            assedio(g, a, d);
            dentroSenzaMotivo(g, d);
        }
    }

    /** Chi è estraneo alla guerra e si trova nella casa del difensore viene riportato fuori. */
    private void dentroSenzaMotivo(Guerra g, Modello.Fazione d) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.fazioni.casaDi(p.getLocation()) != d) continue;
            if (!estraneo(g, p)) continue;
            Location l = fuori(d, p.getLocation());
            if (l == null) continue;
            // A player riding a vehicle is not teleported by Bukkit, so they are dismounted first.
            if (p.isInsideVehicle()) p.leaveVehicle();
            p.teleport(l);
            respingi(p, d);
        }
    }

    /**
     * Ogni stendardo ancora in piedi toglie un minuto al difensore per ogni
     * minuto trascorso; quelli spariti o in mondi assenti si dimenticano.
     */
    private void stendardi(Guerra g, Modello.Fazione d, long ora) {
        g.stendardi.removeIf(s -> {
            World w = Bukkit.getWorld(s.mondo);
            if (w == null) return true;
            // An unloaded chunk keeps its banner but takes no time, and ultimoScatto stays put.
            // When the chunk loads again, a single minute is taken and the clock restarts, so any
            // time spent unloaded yields at most one minute.
            if (!w.isChunkLoaded(s.x >> 4, s.z >> 4)) return false; // nel dubbio non tocchiamo
            if (!Tag.BANNERS.isTagged(w.getBlockAt(s.x, s.y, s.z).getType())) return true;
            // At most one minute per call, however long since the last one; the banner's clock is
            // reset to now, not advanced by 60000.
            if (ora - s.ultimoScatto >= 60_000L) {
                s.ultimoScatto = ora;
                plugin.fazioni.togli(d, 60_000L);
            }
            return false;
        });
    }

    /**
     * L'assedio: un attaccante che resta per 60 tick di fila nell'anello
     * d'assedio della casa difensiva toglie un minuto al difensore, che
     * viene avvisato. Chi esce dall'anello riparte da zero.
     */
    private void assedio(Guerra g, Modello.Fazione a, Modello.Fazione d) {
        for (UUID uuid : a.membri.keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            boolean sotto = p != null && !p.isDead()
                    && Regole.nellAnelloAssedio(
                    Fazioni.distanza(d, p.getLocation()), plugin.fazioni.raggioDi(d), 5);
            if (!sotto) { g.assedio.remove(uuid); continue; }
            // merge returns the new count. On the 60th consecutive call the counter is dropped, so
            // a player who stays keeps taking one minute every further 60 calls.
            if (g.assedio.merge(uuid, 1, Integer::sum) < 60) continue;
            g.assedio.remove(uuid);
            plugin.fazioni.togli(d, 60_000L);
            plugin.fazioni.alla(d, Lang.t(null, "war.siege", "player", p.getName()));
        }
    }

    // --- Le morti ------------------------------------------------------

    /**
     * Il cronometro di guerra si muove per le morti: difensore a terra,
     * tempo tolto al difensore (con cooldown per vittima); attaccante a
     * terra, tempo dato al difensore.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        Player v = e.getEntity();
        // A death resets the victim's siege streak in every war, even without a killer.
        for (Guerra g : guerre) g.assedio.remove(v.getUniqueId());
        Player k = v.getKiller();
        if (k == null) return;
        for (Guerra g : guerre) {
            int lv = lato(g, v.getUniqueId()), lk = lato(g, k.getUniqueId());
            // Only a kill between opposite sides of the same war counts.
            if (lv == 0 || lk != -lv) continue;
            Modello.Fazione d = plugin.fazioni.fazione(g.difensore);
            // return rather than continue: the victim's faction can be in only one war, so no
            // other war can match.
            if (d == null) return;
            long ora = System.currentTimeMillis();
            if (lk == 1) {
                Long ult = g.penalita.get(v.getUniqueId());
                // Within ten minutes of the last penalty for this victim, the kill changes nothing
                // and the timestamp is not refreshed.
                if (ult != null && ora - ult < 10 * 60_000L) return; // già pagato da poco
                g.penalita.put(v.getUniqueId(), ora);
                plugin.fazioni.togli(d, plugin.uccisioneMillis);
                plugin.fazioni.alla(d, Lang.t(null, "war.defender-fallen", "player", v.getName(),
                        "time", Regole.durata(plugin.uccisioneMillis)));
            } else {
                plugin.fazioni.aggiungi(d, plugin.difesaMillis);
                plugin.fazioni.alla(d, Lang.t(null, "war.repelled", "player", k.getName(),
                        "attacker", v.getName(), "time", Regole.durata(plugin.difesaMillis)));
            }
            return;
        }
    }

    // --- Il recinto: chi non è di lì, fuori dalla casa in guerra -------

    /** Estraneo: né attaccante né difensore, e non op. */
    private boolean estraneo(Guerra g, Player p) {
        return !plugin.op(p) && lato(g, p.getUniqueId()) == 0;
    }

    /**
     * Un punto sicuro appena oltre il raggio della casa, nella direzione da
     * cui si veniva. Se non c'è, lo spawn del mondo; null nei mondi con
     * soffitto.
     */
    private Location fuori(Modello.Fazione f, Location da) {
        World w = Bukkit.getWorld(f.focolare.mondo);
        double dx = da.getX() - (f.focolare.cx + 0.5);
        double dz = da.getZ() - (f.focolare.cz + 0.5);
        double norma = Math.hypot(dx, dz);
        // A player within 0.1 of the centre has no direction, so east is used.
        if (norma < 0.1) { dx = 1; dz = 0; norma = 1; } // da esattamente al centro: est
        // The target is 3 blocks past the home radius. With radius 20 and the player at dx 6, dz 8
        // (norm 10), it lands at centre plus (13.8, 18.4) before flooring.
        double r = plugin.fazioni.raggioDi(f) + 3;
        int tx = (int) Math.floor(f.focolare.cx + 0.5 + dx / norma * r);
        int tz = (int) Math.floor(f.focolare.cz + 0.5 + dz / norma * r);
        // Alla stessa quota del giocatore.
        Location l = Dio.postoSicuro(w, tx, da.getBlockY(), tz);
        // When there is no safe spot, a world with a ceiling returns null and the callers skip the
        // teleport.
        if (l == null) return w.hasCeiling() ? null : w.getSpawnLocation();
        l.setYaw(da.getYaw());
        l.setPitch(da.getPitch());
        return l;
    }

    /** Chi è già dentro la casa mentre viene dichiarata la guerra: fuori, con un avviso. */
    private void espelliEstranei(Guerra g, Modello.Fazione d) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.fazioni.casaDi(p.getLocation()) != d) continue;
            if (!estraneo(g, p)) continue;
            Location l = fuori(d, p.getLocation());
            if (l != null) p.teleport(l);
            plugin.msgT(p, "war.home-attacked", "faction", d.nome);
        }
    }

    private final Map<UUID, Long> respinti = new HashMap<>();

    /** Tre secondi tra un avviso di respingimento e l'altro: niente raffica di messaggi. */
    private void respingi(Player p, Modello.Fazione d) {
        long ora = System.currentTimeMillis();
        Long ultimo = respinti.get(p.getUniqueId());
        if (ultimo != null && ora - ultimo < 3000) return;
        // Old entries are pruned on every warning that gets through, so the map holds only players
        // warned in the last three seconds.
        respinti.values().removeIf(t -> ora - t >= 3000);
        respinti.put(p.getUniqueId(), ora);
        plugin.erroreT(p, "war.home-at-war", "faction", d.nome);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMovimento(PlayerMoveEvent e) {
        if (guerre.isEmpty()) return;
        Location da = e.getFrom(), a = e.getTo();
        // Only a change of block column is checked; turning the head or moving only in height
        // costs no lookup.
        if (da.getBlockX() == a.getBlockX() && da.getBlockZ() == a.getBlockZ()) return;
        Modello.Fazione d = plugin.fazioni.casaDi(a.getWorld(), a.getBlockX(), a.getBlockZ());
        Guerra g = d == null ? null : plugin.guerre.contro(d);
        if (g == null || Dio.protetta(a)) return; // le zone protette restano accessibili
        // Movement already inside the home is not blocked here; tick moves intruders out.
        if (plugin.fazioni.casaDi(da) == d) return; // già dentro: ci pensa il cronometro
        if (!estraneo(g, e.getPlayer())) return;
        e.setCancelled(true);
        respingi(e.getPlayer(), d);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeletrasporto(PlayerTeleportEvent e) {
        if (guerre.isEmpty()) return;
        Modello.Fazione d = plugin.fazioni.casaDi(e.getTo());
        Guerra g = contro(d);
        if (g == null || !estraneo(g, e.getPlayer())) return;
        e.setCancelled(true);
        respingi(e.getPlayer(), d);
    }

    /** All'ingresso: via gli stendardi di guerre finite, e fuori l'estraneo che si ritrova nella casa sotto attacco. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngresso(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        togliStendardi(p); // stendardi di guerre già finite
        Modello.Fazione d = plugin.fazioni.casaDi(p.getLocation());
        Guerra g = contro(d);
        if (g == null || !estraneo(g, p)) return;
        // The teleport is deferred to a later tick instead of running inside the join handler.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Location l = fuori(d, p.getLocation());
            if (l != null) p.teleport(l);
        });
    }

    // --- Lo stendardo --------------------------------------------------

    /** È uno stendardo di guerra? Senza esporre la chiave. */
    static boolean eStendardo(Dio d, ItemStack it) {
        return marca(d.guerre.chiaveStendardo, it) != null;
    }

    /** L'id di guerra marcato nella bandiera, se è una bandiera e ha una marca. */
    private static String marca(NamespacedKey chiave, ItemStack it) {
        // hasItemMeta is checked first; a banner without meta carries no mark.
        if (it == null || !Tag.BANNERS.isTagged(it.getType()) || !it.hasItemMeta()) return null;
        return it.getPersistentDataContainer().get(chiave, PersistentDataType.STRING);
    }

    private Guerra perMarca(String id) {
        for (Guerra g : guerre) if (g.id.equals(id)) return g;
        return null;
    }

    /** La bandiera della guerra: nera con teschio e bordo rossi, marcata con l'id. */
    private ItemStack stendardo(Guerra g) {
        ItemStack it = new ItemStack(Material.BLACK_BANNER);
        BannerMeta m = (BannerMeta) it.getItemMeta();
        m.addPattern(new Pattern(DyeColor.RED, PatternType.SKULL));
        m.addPattern(new Pattern(DyeColor.RED, PatternType.BORDER));
        m.displayName(Component.text(Lang.t(null, "war.banner-name", "faction", g.attaccante),
                NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        for (String riga : Lang.righe(null, "war.banner-lore", "faction", g.difensore))
            lore.add(Component.text(riga, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        m.lore(lore);
        m.getPersistentDataContainer().set(chiaveStendardo, PersistentDataType.STRING, g.id);
        it.setItemMeta(m);
        return it;
    }

    /**
     * Dà uno stendardo a ogni attaccante online. Senza posto libero finisce
     * in mano, e quello che c'era cade a terra.
     */
    private void daiStendardi(Guerra g) {
        if (!guerre.contains(g)) return;
        Modello.Fazione a = plugin.fazioni.fazione(g.attaccante);
        if (a == null) return;
        for (UUID uuid : a.membri.keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            ItemStack it = stendardo(g);
            // firstEmpty is -1 when no slot is free.
            if (p.getInventory().firstEmpty() >= 0) {
                p.getInventory().addItem(it);
            } else {
                ItemStack mano = p.getInventory().getItemInMainHand();
                // The item in hand is dropped at the player's feet before the banner replaces it,
                // so nothing is lost.
                if (!mano.getType().isAir()) p.getWorld().dropItemNaturally(p.getLocation(), mano);
                p.getInventory().setItemInMainHand(it);
            }
            plugin.msgT(p, "war.banner-got", "faction", g.difensore);
        }
    }

    private void togliStendardi(Player p) {
        ItemStack[] c = p.getInventory().getContents();
        for (int i = 0; i < c.length; i++) {
            String id = marca(chiaveStendardo, c[i]);
            // Only banners of wars that have ended are removed; banners of a war still running
            // stay.
            if (id != null && perMarca(id) == null) p.getInventory().setItem(i, null);
        }
    }

    /** Lo stendardo si pianta sul bordo della casa del difensore, uno per attaccante. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPianta(BlockPlaceEvent e) {
        // Runs at LOW priority, so the cancellation is in place before handlers at higher
        // priority.
        String id = marca(chiaveStendardo, e.getItemInHand());
        if (id == null) return;
        Player p = e.getPlayer();
        Guerra g = perMarca(id);
        Modello.Fazione d = g == null ? null : plugin.fazioni.fazione(g.difensore);
        // Bandiera di una guerra finita o di una casa che non c'è più:
        // non vale niente, si toglie e basta.
        if (g == null || d == null || d.focolare == null) {
            // A stale banner is refused, and every stale banner in the inventory goes with it.
            e.setCancelled(true); togliStendardi(p);
            plugin.erroreT(p, "war.banner-over"); return;
        }
        // Solo gli attaccanti possono piantarlo.
        if (lato(g, p.getUniqueId()) != 1) {
            e.setCancelled(true);
            plugin.erroreT(p, "war.banner-attackers"); return;
        }
        // Va piantato sul bordo della casa del difensore.
        if (!Regole.sulBordo(Fazioni.distanza(d, e.getBlockPlaced().getLocation()),
                plugin.fazioni.raggioDi(d), 3)) {
            e.setCancelled(true);
            plugin.erroreT(p, "war.banner-where", "faction", d.nome); return;
        }
        if (Dio.protetta(e.getBlockPlaced().getLocation())) {
            e.setCancelled(true);
            plugin.erroreT(p, "war.banner-protected"); return;
        }
        // This check comes last, so a plant refused for any earlier reason does not use up the
        // attacker's one banner; Set.add returns false when the uuid is already there.
        if (!g.piantati.add(p.getUniqueId())) {
            e.setCancelled(true);
            plugin.erroreT(p, "war.banner-already"); return;
        }
        Block b = e.getBlockPlaced();
        Stendardo s = new Stendardo();
        s.mondo = b.getWorld().getName();
        s.x = b.getX();
        s.y = b.getY();
        s.z = b.getZ();
        // Starting from now means the first minute is taken a full minute after planting.
        s.ultimoScatto = System.currentTimeMillis();
        g.stendardi.add(s);
        plugin.fazioni.alla(d, Lang.t(null, "war.banner-enemy", "x", s.x, "y", s.y, "z", s.z));
        plugin.msgT(p, "war.banner-planted");
    }

    /** Chi rompe uno stendardo piantato non ne raccoglie l'oggetto, e lo stendardo smette di contare. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRotturaStendardo(BlockBreakEvent e) {
        Block b = e.getBlock();
        if (!Tag.BANNERS.isTagged(b.getType())) return;
        for (Guerra g : guerre) {
            for (Stendardo s : g.stendardi) {
                if (s.x != b.getX() || s.y != b.getY() || s.z != b.getZ()
                        || !s.mondo.equals(b.getWorld().getName())) continue;
                // The broken banner drops nothing, so it cannot be planted again.
                e.setDropItems(false);
                // Removing from the list being iterated is only sound because the method returns
                // at once; continuing the loop after the removal would throw
                // ConcurrentModificationException.
                g.stendardi.remove(s);
                return;
            }
        }
    }
}
