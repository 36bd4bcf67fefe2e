package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Scaffolding;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.ItemStack;

public final class Missioni implements Listener {

    private final Dio plugin;
    private final Random random = new Random();
    private final Map<String, Attiva> attive = new HashMap<>();

    /** Un blocco posato durante una missione, con quello che c'era prima. */
    record Posato(World mondo, int x, int y, int z, Material messo, BlockData prima) {}

    private long raduni; // contatore per chiavi "raduno-fine" sempre diverse

    /** Sacrificio con la freccia: vale solo nell'area del dio e da abbastanza lontano. */
    private void sacrificioFreccia(Player p, LivingEntity cadavere) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Attiva a = di(d, p.getUniqueId());
        String visto = "FRECCIA:" + cadavere.getType().name();
        // The expected target has the form "FRECCIA:" plus the entity type name.
        if (a == null || a.finita || a.tipo != Regole.Missione.SACRIFICIO || !a.cosa.equals(visto)) return;
        if (plugin.protezione.areaDi(cadavere.getLocation()) != d) {
            plugin.msgT(p, "mission.sacrifice-where", "god", d.nome);
            return;
        }
        // A corpse in another world gives distance 0, so it always fails the minimum distance
        // check.
        double vicino = p.getWorld().equals(cadavere.getWorld())
                ? p.getLocation().distance(cadavere.getLocation()) : 0;
        if (vicino < plugin.sacrificioDistanza) {
            plugin.msgT(p, "mission.sacrifice-close",
                    "distance", Regole.distanza(vicino), "min", plugin.sacrificioDistanza);
            return;
        }
        avanza(d, p, 1);
    }

    /** Lo zombie che annega conta per il partecipante piu' vicino, entro 32 blocchi. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnnega(EntityTransformEvent ev) {
        if (ev.getTransformReason() != EntityTransformEvent.TransformReason.DROWNED
                || ev.getEntity().getType() != EntityType.ZOMBIE) return;
        Location dove = ev.getEntity().getLocation();
        Player vicino = null;
        double piuVicino = 32;
        Modello.Divinita dominio = plugin.protezione.areaDi(dove);
        Attiva a = dominio == null ? null : attive.get(chiave(dominio));
        // Only zombies drowning inside a god's area count, and only during an active sacrifice
        // mission whose target is "ANNEGA:ZOMBIE".
        if (a == null || a.finita || a.tipo != Regole.Missione.SACRIFICIO || !a.cosa.equals("ANNEGA:ZOMBIE")) return;
        for (UUID uid : a.progresso.keySet()) {
            Player c = Bukkit.getPlayer(uid);
            if (c == null || !a.partecipa(uid) || !c.getWorld().equals(dove.getWorld())) continue;
            double d = c.getLocation().distance(dove);
            // With <= a tie goes to the player found later. Nobody beyond 32 blocks counts.
            if (d <= piuVicino) { piuVicino = d; vicino = c; }
        }
        if (vicino != null) avanza(dominio, vicino, 1);
    }

    /** Se il giocatore sta su terreno (o in acqua/lava), non in volo ne' su un mezzo. */
    static boolean suTerra(Player p) {
        if (p.isInsideVehicle() || p.isFlying() || p.isGliding()) return false;
        if (p.isInWater() || p.isInLava()) return true;
        Block a = p.getLocation().getBlock();
        // A solid block at the feet, such as a slab or path, is itself the ground. Otherwise the
        // block 0.2 below the feet is checked.
        if (!a.isPassable()) return Regole.terreno(a.getType().name());
        return Regole.terreno(p.getLocation().subtract(0, 0.2, 0).getBlock().getType().name());
    }

    private boolean terraLibera(Location l) {
        return plugin.areaDio(l) || Dio.protetta(l);
    }

    /** Avvio della missione sospesa: impalcature in dono e, se serve, un'impalcatura sotto i piedi. */
    private void partenzaSospeso(Attiva a, List<Player> riservati) {
        for (Player p : riservati) {
            UUID uid = p.getUniqueId();
            a.graziaDa.put(uid, p.getLocation());
            plugin.budget.accoda("sospeso:" + uid, () -> {
                // The queued task runs later, so the mission, connection, participation and ground
                // state are checked again.
                if (a.finita || !p.isOnline() || !a.partecipa(uid) || aTerra(p)) return;
                if (p.isInsideVehicle()) p.leaveVehicle();
                if (plugin.sospesoImpalcature > 0)
                    Favori.dai(p, new ItemStack(Material.SCAFFOLDING, plugin.sospesoImpalcature));
                plugin.msgT(p, "mission.airborne-start", "seconds", plugin.sospesoGraziaMillis / 1000L,
                        "n", plugin.sospesoImpalcature, "height", plugin.sospesi.quota);
                // Scaffolding is placed under the player only when they stand on dry ground
                // outside any god area or protected zone.
                Block senza = !p.isInWater() && suTerra(p) && !terraLibera(p.getLocation())
                        ? sullImpalcatura(p) : null;
                // The spot was replaceable, so its earlier state is stored as air.
                if (senza != null)
                    a.messi.computeIfAbsent(uid, k -> new ArrayList<>())
                            .add(new Posato(senza.getWorld(), senza.getX(), senza.getY(), senza.getZ(),
                                    Material.SCAFFOLDING,
                                    Material.AIR.createBlockData()));
            });
        }
    }

    /**
     * Posa un'impalcatura dove sta il giocatore e ve lo porta sopra; restituisce il blocco
     * posato, o null se non c'e' posto o il teletrasporto fallisce.
     */
    private static Block sullImpalcatura(Player p) {
        Location l = p.getLocation();
        // Ceil of Y minus a small epsilon picks the block the feet occupy. At Y 64.0 this gives
        // ceil(63.999) = 64, and float drift such as 64.0004 still gives 64. At Y 64.5, on a slab,
        // it gives 65.
        Block base = l.getWorld().getBlockAt(l.getBlockX(), (int) Math.ceil(l.getY() - 1e-3), l.getBlockZ());
        Block su = base.getRelative(BlockFace.UP);
        // The base must be replaceable and not liquid, and the two blocks above it must be
        // passable and dry, because the player is moved to base Y + 1 and needs two free blocks
        // there.
        if (!base.isReplaceable() || base.isLiquid()
                || !su.isPassable() || su.isLiquid()
                || !su.getRelative(BlockFace.UP).isPassable()) return null;
        Scaffolding sc = (Scaffolding) Material.SCAFFOLDING.createBlockData();
        // Distance 0 makes the scaffolding count as resting on support, so the game does not drop
        // it at a spot with nothing under it.
        sc.setDistance(0);
        base.setBlockData(sc);
        // The target is the centre of the block top. Yaw and pitch are kept from the current
        // location.
        if (!p.teleport(new Location(l.getWorld(), base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5,
                l.getYaw(), l.getPitch()))) {
            base.setType(Material.AIR); // teletrasporto fallito: si toglie l'impalcatura
            return null;
        }
        return base;
    }

    /** Porta i giocatori indicati all'altare del dio, tenendo caricata la zona mentre arrivano. */
    private void raduna(Modello.Divinita d, Attiva a, List<UUID> quali) {
        World w = d.altare == null ? null : Bukkit.getWorld(d.altare.mondo);
        final boolean loco = plugin.radunoMillis > 0 && w != null;
        // The gathering point is two blocks along x from the altar. The chunk keys below use an
        // arithmetic shift, so cx = -3 gives chunk -1, not 0.
        final int cx = loco ? d.altare.cx + 2 : 0, cy = loco ? d.altare.cy : 0, cz = loco ? d.altare.cz : 0;
        Runnable donde = () -> {
            // The spot is null with no altar world, with radunoMillis <= 0, or once the mission is
            // over. arriva then teleports nobody but still gives the airborne warnings.
            Location posto = loco && !a.finita ? Dio.postoSicuro(w, cx, cy, cz) : null;
            // The chunk hold is taken only when a spot exists. The matching release below is
            // queued under the same condition, so every hold is released exactly once.
            if (posto != null) plugin.pronti.prendi(w, cx >> 4, cz >> 4);
            for (UUID qui : quali) {
                Player c = Bukkit.getPlayer(qui);
                if (c == null) continue;
                plugin.budget.accoda("raduno:" + qui, () -> arriva(d, a, c, posto));
            }
            // The suffix makes each release key unique, even when several gatherings run for the
            // same altar.
            if (posto != null)
                plugin.budget.accoda("raduno-fine:" + (raduni++),
                        () -> plugin.pronti.lascia(w, cx >> 4, cz >> 4));
        };
        // With a real spot, this waits until the area around the point is loaded. Otherwise it
        // runs at once.
        if (loco)
            plugin.pronti.quando(w, Pronti.riquadro(cx, cz, 0), false, donde);
        else
            donde.run();
    }

    /** Arrivo all'altare durante la missione sospesa, entro il tempo di grazia. */
    void allaChiesa(Player p) {
        UUID uid = p.getUniqueId();
        Attiva a = mia(uid);
        Modello.Divinita d = a == null ? null : plugin.cultoDi(uid);
        if (d == null || a.tipo != Regole.Missione.SOSPESO || !a.qui.contains(uid)) {
            plugin.erroreT(p, "airborne.altar-no");
            return;
        }
        // The grace window counts from the mission start, not from each player's own start.
        if (System.currentTimeMillis() >= a.inizio + plugin.sospesoGraziaMillis) {
            plugin.erroreT(p, "airborne.altar-late", "seconds", plugin.sospesoGraziaMillis / 1000L);
            return;
        }
        // Reaching the altar clears the player's pending, starting-distance and destination
        // entries.
        a.qui.remove(uid);
        a.partenza.remove(uid);
        Location meta = a.mete.remove(uid);
        if (meta != null) {
            int x = meta.getBlockX(), z = meta.getBlockZ(), y = meta.getBlockY();
            // toglie le casse del dio nella colonna sotto la meta
            a.blocchiDio.removeIf(b -> {
                if (b.getWorld() != meta.getWorld() || b.getBlockX() != x || b.getBlockZ() != z
                        || b.getBlockY() > y || b.getBlockY() < y - plugin.sospesi.quota) return false;
                plugin.pronti.quando(b.getWorld(), Pronti.riquadro(x, z, 0), true, () -> togliCassa(b));
                return true;
            });
        }
        allaChiesaOra(d, a, p, "airborne.altar-done");
    }

    void allaChiesaOra(Modello.Divinita d, Attiva a, Player p, String messaggio) {
        plugin.msgT(p, messaggio, "god", d.nome);
        if (a.raccolti) raduna(d, a, List.of(p.getUniqueId()));
        // The map is handed out on the next tick and skipped if the mission ended or the player
        // left.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!a.finita && p.isOnline()) plugin.mappe.dai(d, a, List.of(p));
        });
    }

    /** Arrivo di un giocatore al raduno: teletrasporto all'altare e avvisi. */
    private void arriva(Modello.Divinita d, Attiva a, Player c, Location posto) {
        UUID qui = c.getUniqueId();
        if (a.finita || !c.isOnline() || c.isDead() || !a.partecipa(qui) || aTerra(c)
                || plugin.inPausa(qui)) return;
        // A player counts as sent only if a spot exists, they are not yet at the altar, they are
        // outside the god's area and the teleport succeeded.
        boolean mandato = posto != null && !a.qui.contains(qui)
                && plugin.protezione.areaDi(c.getLocation()) != d && allAltare(a, c, posto);
        // Distance is measured only within one world, because Location.distance rejects locations
        // in different worlds.
        if (mandato && a.punto != null && a.punto.getWorld() == c.getWorld())
            a.partenza.put(qui, c.getLocation().distance(a.punto));
        if (a.tipo == Regole.Missione.SOSPESO) {
            a.avvisati.add(qui);
            plugin.titolo(c, false, Lang.t(c, "mission.airborne-warn-title"), Lang.t(c, "mission.airborne-warn-subtitle"));
            plugin.msgT(c, "mission.airborne-warn");
            plugin.sospesi.libroFra(a, c);
        } else if (mandato && a.tipo == Regole.Missione.ARENA)
            plugin.titolo(c, false, Lang.t(c, "challenge.arena-gather-title", "god", Dio.grande(d)),
                    Lang.t(c, "challenge.arena-gather-subtitle"));
        else if (mandato)
            plugin.titolo(c, true, Lang.t(c, "mission.gather-title", "god", Dio.grande(d)),
                    Lang.t(c, a.inPreparazione() ? "mission.ready-subtitle" : "mission.gather-subtitle"));
        if (mandato && a.inPreparazione())
            plugin.msgT(c, "mission.ready-gathered", "god", d.nome, "time",
                    Regole.durata(radunoFra(a, System.currentTimeMillis())));
        else if (mandato)
            plugin.msgT(c, "mission.gathered", "god", d.nome);
    }

    /** Teletrasporta all'altare conservando la visuale e ricordando il punto di ritorno. */
    boolean allAltare(Attiva a, Player c, Location altare) {
        UUID uid = c.getUniqueId();
        Location dove = c.getLocation();
        if (c.isInsideVehicle()) c.leaveVehicle();
        Location qui = altare.clone();
        qui.setYaw(dove.getYaw());
        qui.setPitch(dove.getPitch());
        // The /back point is saved only on the first move of the mission.
        if (!a.ritorno.containsKey(uid)) plugin.ricordaPerBack(c);
        if (!c.teleport(qui)) return false;
        // Only the earliest origin is kept, and only after a successful teleport, so repeated
        // gatherings still return to the first spot.
        a.ritorno.putIfAbsent(uid, dove);
        return true;
    }

    /** Sposta in avanti (o indietro) tutti i tempi della missione. */
    static void slitta(Attiva a, long millis) {
        // A negative amount moves all deadlines earlier. preparazione uses this to start the
        // gathering now.
        a.inizio += millis;
        a.scadenza += millis;
        a.fineRinuncia += millis;
        a.prossimoFulmine += millis;
        // 0 means no wave is scheduled, so it is left unshifted.
        if (a.assalto != null && a.assalto.prossima > 0) a.assalto.prossima += millis;
    }

    /** Quanto resta al raduno, o 0 se e' gia' ora. */
    long radunoFra(Attiva a, long ora) {
        // Example: inizio 1000, radunoMillis 60000 and ora 50000 leave 11000 ms.
        return Math.max(0L, a.inizio + plugin.radunoMillis - ora);
    }

    /** Avviso di preparazione con il bottone cliccabile "/dio pronto". */
    private void avvisoPreparazione(Modello.Divinita d, Attiva a, Player c) {
        LegacyComponentSerializer ser = LegacyComponentSerializer.legacyAmpersand();
        Component bottone = ser.deserialize(Lang.t(c, "mission.ready-button"))
                .clickEvent(ClickEvent.runCommand("/dio pronto"))
                .hoverEvent(HoverEvent.showText(
                        Component.text(Lang.t(c, "mission.ready-hover", "god", d.nome))));
        c.sendMessage(ser.deserialize(Lang.t(c, "common.prefix")
                        + Lang.t(c, "mission.prepare-soon", "god", d.nome,
                                "time", Regole.durata(radunoFra(a, System.currentTimeMillis()))) + " ")
                .append(bottone));
    }

    /** Anticipa il raduno se tutti sono pronti; a 10 secondi dal raduno chiama chi e' lontano. */
    private void preparazione(Modello.Divinita d, Attiva a, long ora) {
        long rimasto = radunoFra(a, ora);
        if (rimasto > 0 && tuttiPronti(a)) {
            // After shifting by minus the remaining time, radunoFra returns 0 immediately.
            slitta(a, -rimasto);
            for (UUID uid : a.progresso.keySet()) {
                Player c = Bukkit.getPlayer(uid);
                if (c != null && a.partecipa(uid)) plugin.msgT(c, "mission.ready-all", "god", d.nome);
            }
        } else if (a.chiamata || rimasto > 10_000) return;
        else {
            a.chiamata = true;
            for (UUID uid : a.progresso.keySet()) {
                Player c = Bukkit.getPlayer(uid);
                if (c == null || !a.partecipa(uid)) continue;
                if (plugin.protezione.areaDi(c.getLocation()) == d) continue;
                plugin.titolo(c, true, Lang.t(c, "mission.prepare-title"),
                        Lang.t(c, "mission.prepare-subtitle", "god", d.nome, "seconds", Math.max(1L, (rimasto + 999) / 1000)));
            }
        }
    }

    private boolean tuttiPronti(Attiva a) {
        // With nobody marked ready this is false, even when no one else would count.
        if (a.pronti.isEmpty()) return false;
        for (UUID uid : a.progresso.keySet()) {
            // Non-participants, offline players and paused players are ignored in the check.
            if (!a.partecipa(uid) || Bukkit.getPlayer(uid) == null || plugin.inPausa(uid)) continue;
            if (!a.pronti.contains(uid)) return false;
        }
        return true;
    }

    /** Segna il giocatore come pronto e, se non e' gia' nell'area del dio, lo porta al raduno. */
    void pronto(Player p) {
        UUID uid = p.getUniqueId();
        Attiva a = mia(uid);
        Modello.Divinita d = a == null ? null : plugin.dio(a.dio);
        if (d == null || !a.inPreparazione()) { plugin.erroreT(p, "mission.ready-none");return; }
        a.pronti.add(uid);
        if (plugin.protezione.areaDi(p.getLocation()) == d)
            plugin.msgT(p, "mission.ready-here", "time", Regole.durata(radunoFra(a, System.currentTimeMillis())));
        else
            raduna(d, a, List.of(uid));
    }

    /** Riporta il giocatore dove era prima del raduno e lo toglie dai pronti. */
    private void tornaAPrepararsi(Attiva a, Player p) {
        UUID uid = p.getUniqueId();
        Location dove = a.ritorno.remove(uid);
        a.pronti.remove(uid);
        if (p.isInsideVehicle()) p.leaveVehicle();
        p.teleportAsync(dove);
        plugin.msgT(p, "mission.ready-back", "time", Regole.durata(radunoFra(a, System.currentTimeMillis())));
    }

    /** Teletrasporto del cacciatore vicino al bersaglio, dopo un preavviso di 3 secondi. */
    private void insegui(Attiva a, Player c) {
        UUID uid = c.getUniqueId();
        long ora = System.currentTimeMillis();
        if (ora < a.inizio + plugin.cacciaTpaDopoMillis) {
            plugin.erroreT(c, "hunt.tpa-early", "time", Regole.durata(a.inizio + plugin.cacciaTpaDopoMillis - ora));
            return;
        }
        Long ultima = a.ultimoTpa.get(uid);
        if (ultima != null && ora - ultima < plugin.cacciaTpaAttesaMillis) {
            plugin.erroreT(c, "hunt.tpa-wait", "seconds", (plugin.cacciaTpaAttesaMillis - (ora - ultima) + 999) / 1000);
            return;
        }
        Player bersaglio = Bukkit.getPlayerExact(a.cosa);
        if (bersaglio == null || bersaglio.isDead() || aTerra(c)) {
            plugin.erroreT(c, "hunt.tpa-offline", "player", a.cosa);
            return;
        }
        if (plugin.inPausa(bersaglio.getUniqueId()))
        { plugin.erroreT(c, "hunt.tpa-unreachable", "player", a.cosa);return; }
        // The cooldown starts at the request, so a teleport cancelled during the warning still
        // counts.
        a.ultimoTpa.put(uid, ora);
        plugin.msgT(c, "hunt.tpa-going", "player", bersaglio.getName());
        plugin.titolo(bersaglio, false, Lang.t(bersaglio, "hunt.tpa-warn-title"),
                Lang.t(bersaglio, "hunt.tpa-warn-subtitle", "player", c.getName()));
        // 60 ticks is the 3 second warning at 20 ticks per second. Every condition is checked
        // again because the state may have changed meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (a.finita || !c.isOnline() || c.isDead() || !a.partecipa(uid) || aTerra(c)) return;
            if (!bersaglio.isOnline() || bersaglio.isDead()) return;
            Location back = c.getLocation();
            Location vicino = vicinoA(bersaglio);
            vicino.setYaw(back.getYaw()); vicino.setPitch(back.getPitch());
            if (c.isInsideVehicle()) c.leaveVehicle();
            if (!a.ritorno.containsKey(uid)) plugin.ricordaPerBack(c);
            // The return point is saved only if the teleport actually happens.
            if (c.teleport(vicino)) a.ritorno.putIfAbsent(uid, back);
        }, 60L);
    }

    /** Un posto sicuro fra 12 e 20 blocchi dal bersaglio, preferendo quote simili alla sua. */
    private Location vicinoA(Player bersaglio) {
        Location c = bersaglio.getLocation();
        World w = bersaglio.getWorld();
        Location piuVicino = null;
        // This makes eight random tries on a ring 12 to 20 blocks out. Unloaded chunks are
        // skipped, never loaded. The first spot within 5 blocks of height wins, otherwise the
        // closest height. With none, it falls back to the target's own location.
        for (int tent = 0; tent < 8; tent++) {
            double ang = random.nextDouble() * Math.PI * 2;
            double dist = 12 + random.nextDouble() * 8;
            int x = (int) Math.floor(c.getX() + Math.cos(ang) * dist);
            int z = (int) Math.floor(c.getZ() + Math.sin(ang) * dist);
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location posto = Dio.postoSicuro(w, x, c.getBlockY(), z);
            if (posto == null) continue;
            double deltaY = Math.abs(posto.getY() - c.getY());
            if (deltaY <= 5) return posto;
            if (piuVicino == null || deltaY < Math.abs(piuVicino.getY() - c.getY())) piuVicino = posto;
        }
        return piuVicino != null ? piuVicino : c.clone();
    }

    /** Chi resta troppo a lungo in una zona protetta viene portato fuori. */
    private void stana(Modello.Divinita d, Attiva a, long ora) {
        // A value of 0 or less turns the refuge check off.
        if (plugin.rifugioMillis <= 0) return;
        Player bersaglio = a.tipo == Regole.Missione.CAMPIONE
                ? (a.campione == null ? null : Bukkit.getPlayer(a.campione))
                : Bukkit.getPlayerExact(a.cosa);
        Location dove = bersaglio == null || bersaglio.isDead() || aTerra(bersaglio) ? null : bersaglio.getLocation();
        // For CAMPIONE, a plugin zone counts only outside this god's area or in a protected
        // faction home. Other mission types count any protected zone.
        boolean dentro = dove != null && (
                Dio.protetta(dove)
                || plugin.zonaProtetta(dove) && (a.tipo != Regole.Missione.CAMPIONE
                    || plugin.protezione.areaDi(dove) != d || plugin.fazioni.casaProtetta(dove)));
        // Leaving the refuge resets the timer.
        if (!dentro) { a.rifugioDa = 0; return; }
        if (a.rifugioDa == 0) a.rifugioDa = ora;
        // Example: with 30000 ms allowed and 12500 elapsed, 17500 remain, which the bar shows as
        // 18 seconds.
        long resto = plugin.rifugioMillis - (ora - a.rifugioDa);
        if (resto > 0) {
            bersaglio.sendActionBar(Component.text(
                    Lang.t(bersaglio, "hunt.refuge-bar", "seconds", (resto + 999) / 1000),
                    NamedTextColor.RED));
            return;
        }
        Location via = fuoriDalRifugio(bersaglio);
        // With no spot found or a failed teleport, the timer stays expired and the next call tries
        // again.
        if (via == null) return;
        via.setYaw(dove.getYaw()); via.setPitch(dove.getPitch());
        if (bersaglio.isInsideVehicle()) bersaglio.leaveVehicle();
        if (!bersaglio.teleport(via)) return;
        a.rifugioDa = 0;
        plugin.titolo(bersaglio, false, Lang.t(bersaglio, "hunt.refuge-title", "god", Dio.grande(d)),
                Lang.t(bersaglio, "hunt.refuge-subtitle"));
        for (UUID uid : a.progresso.keySet()) {
            Player c = Bukkit.getPlayer(uid);
            if (c != null && a.partecipa(uid) && !c.equals(bersaglio))
                plugin.msgT(c, "hunt.refuge-out", "player", bersaglio.getName());
        }
    }

    /** Un posto sicuro fuori dalle zone protette, a distanze crescenti da 16 a 96 blocchi. */
    private Location fuoriDalRifugio(Player p) {
        Location c = p.getLocation();
        World w = p.getWorld();
        // In the overworld, candidates sit on the surface. In other dimensions the target's Y is
        // kept, since the topmost block there is not open ground.
        boolean cielo = w.getEnvironment() == World.Environment.NORMAL;
        // This gives six tries at each of 16, 32, up to 96 blocks, 36 in all.
        for (int dist = 16; dist <= 96; dist += 16)
            for (int tent = 0; tent < 6; tent++) {
                double ang = random.nextDouble() * Math.PI * 2;
                int x = (int) Math.floor(c.getX() + Math.cos(ang) * dist);
                int z = (int) Math.floor(c.getZ() + Math.sin(ang) * dist);
                if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
                Location posto = Dio.postoSicuro(w, x, cielo ? w.getHighestBlockYAt(x, z) + 1 : c.getBlockY(), z);
                // A spot inside a god area or protected zone is rejected.
                if (posto != null && !terraLibera(posto)) return posto;
            }
        return null;
    }

}
