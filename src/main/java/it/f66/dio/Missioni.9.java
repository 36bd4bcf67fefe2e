package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Missioni divine assegnate ai culti.
 */
public final class Missioni implements Listener {

    private final Dio plugin;

    private final Random random = new Random();
    private final Map<String, Attiva> attive = new HashMap<>();
    private final Set<String> attesaChunk = new HashSet<>();

    /**
     * Rientro di chi era fuggito da una missione obbligatoria: l'inventario va in custodia,
     * poi, dopo un titolo e le parole del dio, fulmine e morte.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRientroFuggito(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        if (m == null || !m.fugaObbligatoria) return;
        // The flag is cleared and saved before any other check, so a later join never repeats the
        // punishment, even when the player joins already dead.
        m.fugaObbligatoria = false;
        plugin.segna(d);
        if (p.isDead()) return;
        // Non-empty slots are cloned before the inventory is cleared, so custody keeps its own
        // copies.
        List<ItemStack> kit = new ArrayList<>();
        for (ItemStack slot : p.getInventory().getContents()) {
            if (slot != null && !slot.getType().isAir()) kit.add(slot.clone());
        }
        p.getInventory().clear();
        if (!kit.isEmpty()) plugin.custodia.computeIfAbsent(p.getUniqueId(),
            k -> new ArrayList<>()).addAll(kit);
        // The custody time is recorded even when nothing was taken.
        plugin.custodiaDal.put(p.getUniqueId(), System.currentTimeMillis());
        plugin.preso(p);

        // 60 ticks is about three seconds at 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            plugin.titolo(p, false,
                Lang.t(p, "mission.waited-title", "god", Dio.grande(d)),
                Lang.t(p, "mission.waited-subtitle"));
            plugin.dice(d, p, "fuga-obbligatoria", Dio.v("giocatore", p.getName()));
            if (!kit.isEmpty()) {
                plugin.msgT(p, "mission.custody", "god", d.nome);
            }
            // If the player has died in the meantime, anything picked up since joining is left
            // alone and there is no lightning.
            if (p.isDead()) return;
            for (ItemStack slot : p.getInventory().getContents()) {
                if (slot != null && !slot.getType().isAir()) plugin.custodia
                    .computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(slot.clone());
            }
            p.getInventory().clear();
            // Quanto raccolto nel frattempo va anch'esso in custodia, poi fulmine e morte.
            p.getWorld().strikeLightningEffect(p.getLocation());
            p.setHealth(0.0);
            plugin.segnaGenerale();
        }, 60L);
    }

    // ── aiuti dal cielo ───────────────────────────────────────────────────

    /**
     * Fulmini di richiamo per gli obbligati, piccoli aiuti e prede per i partecipanti.
     * Tutto passa dal budget in coda.
     */
    private void aiuti(Modello.Divinita d, Attiva a, long now) {
        if (!a.obbligati.isEmpty() && now >= a.prossimoFulmine) {
            // The next strike is scheduled before the loop, so players skipped this time also wait
            // the full 180000 ms (three minutes).
            a.prossimoFulmine = now + 180_000L;
            for (UUID u : a.obbligati) {
                Player p = Bukkit.getPlayer(u);
                if (p == null || !a.partecipa(u) || plugin.inPausa(u)) continue;
                plugin.budget.accoda("obbligo:" + u, () -> {
                    if (!p.isOnline()) return;
                    p.getWorld().strikeLightningEffect(p.getLocation()
                        .add(random.nextBoolean() ? 3 : -3, 0, random.nextBoolean() ? 3 : -3));
                });
                p.sendActionBar(Component.text(
                    Lang.t(p, "mission.mandatory-bar", "god", d.nome),
                    NamedTextColor.DARK_RED));
            }
        }

        String mob = Regole.predaDi(a.tipo, a.azione, a.cosa);
        // Per portare o cuocere si mandano i mob della fonte (mai il mob sacro).
        if (mob == null && (a.azione == Regole.Missione.PORTA || a.azione == Regole.Missione.CUOCI)) {
            mob = fonte(d, a.cosa);
        }
        if (mob == null) return;

        piccoliAiuti(d, a, now, mob);

        // La preda può spuntare solo nell'ultimo terzo del tempo concesso.
        if (a.azione != Regole.Missione.UCCIDI || plugin.predeProbabilita <= 0) return;
        long finestra = a.scadenza - a.inizio;
        // Multiplying before dividing keeps the precision: with a 900000 ms window, prey can only
        // appear from 600000 ms after the start.
        if (now < a.inizio + finestra * 2 / 3) return;
        for (UUID u : new ArrayList<>(a.progresso.keySet())) {
            Player p = Bukkit.getPlayer(u);
            if (p == null || aTerra(p) || !a.partecipa(u) || a.prede.contains(u) || plugin.inPausa(u)) continue;
            plugin.budget.accoda("prede:" + u, () -> {
                // The task runs later, so every condition is checked again. Adding to prede comes
                // last, so the player is marked only when the other checks pass and before the
                // draw.
                if (!plugin.isEnabled() || a.finita || !p.isOnline() || aTerra(p) || !a.partecipa(u)
                    || terraLibera(p.getLocation()) || !a.prede.add(u)) return;
                // Un solo tentativo a testa: chi non è estratto ora non lo sarà più.
                int r = random.nextInt(100);
                // predeProbabilita works as a percentage: r falls in 0..99, so a value of 25
                // succeeds one time in four.
                if (r >= plugin.predeProbabilita) return;
                int manca = a.tipo == Regole.Missione.COOPERATIVA
                    ? a.quanti - a.totale : a.quanti - a.progresso.getOrDefault(u, 0);
                // At most 5 prey are sent. If nothing is missing, evoca receives zero or less and
                // spawns nothing.
                prede(d, a, p, Math.min(5, manca));
            });
        }
    }

    /** Il mob da cui viene l'oggetto; null se manca o se è un mob sacro del dio. */
    private String fonte(Modello.Divinita d, String cosa) {
        String mob = plugin.fontiOggetti.get(cosa);
        if (mob == null) return null;
        if (mob.equalsIgnoreCase(d.comandamenti.get("mob-sacro-pacifico"))) return null;
        if (plugin.mobOstileSacro && mob.equalsIgnoreCase(d.comandamenti.get("mob-sacro-ostile"))) return null;
        return mob;
    }

    /** Evoca le prede attorno al giocatore e lo annuncia con un titolo. */
    private void prede(Modello.Divinita d, Attiva a, Player p, int n) {
        int mandati = evoca(p, tipoMob(a.cosa), n, 6, 12);
        if (mandati > 0) plugin.titolo(p, true,
            Lang.t(p, "mission.prey-title", "god", Dio.grande(d)),
            Lang.t(p, "mission.prey-subtitle", "n", mandati, "item", Regole.nomeCosa(a.cosa)));
    }

    /** Tipo di entità dal nome; null se non esiste. */
    private static EntityType tipoMob(String m) {
        // Locale.ROOT keeps the upper-casing independent of the server's language.
        try { return EntityType.valueOf(m.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Evoca fino a quanti mob attorno al giocatore, a distanza casuale fra raggioMin e raggioMax,
     *  solo in chunk caricati e in posti sicuri, con un fulmine per ciascuno. */
    private int evoca(Player p, EntityType tipo, int quanti, double raggioMin, double raggioMax) {
        if (quanti <= 0 || tipo == null || !tipo.isSpawnable() || !tipo.isAlive()) return 0;
        int fatti = 0;
        Location centro = p.getLocation();
        World w = p.getWorld();
        // Each requested mob gets up to four tries: for 5 mobs, at most 20 positions are tried.
        for (int tentativo = 0; tentativo < quanti * 4 && fatti < quanti; tentativo++) {
            double ang = random.nextDouble() * Math.PI * 2;
            double raggio = raggioMin + random.nextDouble() * (raggioMax - raggioMin);
            int x = (int) Math.floor(centro.getX() + Math.cos(ang) * raggio);
            int z = (int) Math.floor(centro.getZ() + Math.sin(ang) * raggio);
            // Flooring and shifting by 4 give the chunk coordinate, also for negative positions.
            // Unloaded chunks are skipped so a spawn never loads one.
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location s = Dio.postoSicuro(w, x, centro.getBlockY(), z);
            if (s == null || terraLibera(s)) continue;
            w.strikeLightningEffect(s);
            Entity mandato = w.spawnEntity(s, tipo);
            nonBrucia(mandato);
            if (mandato instanceof LivingEntity vivo) {
                // Le bestie non ostili spariscono allontanandosi e non restano salvate.
                if (!(mandato instanceof Enemy)) {
                    vivo.setRemoveWhenFarAway(true);
                    vivo.setPersistent(false);
                }
            }
            fatti++;
        }
        return fatti;
    }

    /** I mandati del dio non bruciano al sole. */
    static void nonBrucia(Entity e) {
        if (e instanceof Zombie z) z.setShouldBurnInDay(false);
        else if (e instanceof AbstractSkeleton s) s.setShouldBurnInDay(false);
    }

    /** Di tanto in tanto manda qualche mandato a ogni partecipante. */
    private void piccoliAiuti(Modello.Divinita d, Attiva a, long now, String mob) {
        if (plugin.aiutoTieni <= 0) return;
        for (UUID u : a.progresso.keySet()) {
            Long prossimo = a.prossimoAiuto.get(u);
            // The first time a participant is seen, help is only scheduled for aiutoPrimoMillis
            // after the mission start. Nothing is sent on this pass.
            if (prossimo == null) { a.prossimoAiuto.put(u, a.inizio + plugin.aiutoPrimoMillis); continue; }
            if (now < prossimo) continue;
            // The next help time moves forward before the online check, so offline participants
            // also move to the next slot.
            a.prossimoAiuto.put(u, now + plugin.aiutoOgniMillis);
            Player p = Bukkit.getPlayer(u);
            if (p == null || !a.partecipa(u)) continue;
            plugin.budget.accoda("aiuto:" + u, () -> {
                if (plugin.isEnabled()) aiuta(d, a, p, mob);
            });
        }
    }

    private void aiuta(Modello.Divinita d, Attiva a, Player p, String mob) {
        UUID u = p.getUniqueId();
        if (a.finita || !p.isOnline() || p.isDead() || aTerra(p) || !a.partecipa(u) || plugin.inPausa(u)) return;
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        if (terraLibera(p.getLocation())) return;
        int manca = a.tipo == Regole.Missione.COOPERATIVA
            ? a.quanti - a.totale : a.quanti - a.progresso.getOrDefault(u, 0);
        EntityType tipo = tipoMob(mob);
        if (manca <= 0 || tipo == null || tipo.getEntityClass() == null) return; // nulla da aiutare
        // Mobs of the same type within 32 blocks count against aiutoTieni. If there are already
        // more of them, the amount becomes negative and evoca sends none.
        long vicini = p.getWorld().getNearbyEntitiesByType(tipo.getEntityClass(), p.getLocation(), 32).size();
        // Tetto dei mandati: quanti×3 per uccidere, al più 10 per le altre azioni.
        int tetto = a.azione == Regole.Missione.UCCIDI ? a.quanti * 3 : Math.min(a.quanti * 3, 10);
        int budget = tetto - a.mandati.getOrDefault(u, 0);
        // The result is the smallest of: the room left under aiutoTieni, what is still missing,
        // and the remaining cap.
        int n = evoca(p, tipo, Math.min(Math.min(plugin.aiutoTieni - (int) vicini, manca), budget), 10, 20);
        if (n > 0) a.mandati.merge(u, n, Integer::sum);
        if (n > 0) p.sendActionBar(Component.text(
            Lang.t(p, "mission.help-bar", "god", d.nome, "n", n, "item", Regole.nomeCosa(mob)),
            NamedTextColor.GOLD));
    }

    // ── pellegrinaggio ────────────────────────────────────────────────────

    /** Pellegrino che cerca: avvisa quanto è lontano. */
    void cerca(Player p) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Attiva a = di(d, p.getUniqueId());
        if (a == null || a.finita || a.tipo != Regole.Missione.PELLEGRINAGGIO || a.punto == null) {
            plugin.erroreT(p, "mission.no-pilgrimage");
            return;
        }
        // Location.distance throws when the two worlds differ, so the world is checked first.
        if (!p.getWorld().equals(a.punto.getWorld())) {
            plugin.msgT(p, "mission.coffer-other-world");
            return;
        }
        double dist = p.getLocation().distance(a.punto);
        // La distanza si dice con la voce del dio.
        plugin.dice(d, p, "cerca",
            Dio.v("giocatore", p.getName(), "oggetto", Regole.distanza(dist)));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1f,
            dist < 100 ? 2f : 0.7f);
    }

    /**
     * Comando op senza tipo: vero se la missione è stata aperta, chiusa o è in attesa.
     */
    boolean comandoOp(Modello.Divinita d, boolean ferma) {
        Esito esito = comandoOp(d, ferma, null);
        return esito == Esito.FATTO || esito == Esito.IN_ATTESA;
    }

    enum Esito { FATTO, IN_ATTESA, GIA, NESSUNO, NO, NON_MEMBRO, OCCUPATO, TIPO }

    /** Missione solitaria per un solo membro; rifiuta i tipi che richiedono più partecipanti. */
    Esito comandoOpSolo(Modello.Divinita d, Regole.Missione tipo, Player p) {
        UUID u = p.getUniqueId();
        if (plugin.cultoDi(u) != d) return Esito.NON_MEMBRO;
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return Esito.NO;
        String ck = chiave(d, u);
        // A member already in a mission, one who is paused, or one whose solo mission is open or
        // waiting for chunks cannot start another.
        if (mia(u) != null || plugin.inPausa(u) || attive.containsKey(ck) || attesaChunk.contains(ck)) return Esito.OCCUPATO;
        if (tipo != null && (Regole.minimoPartecipanti(tipo) > 1 || tipo == Regole.Missione.CACCIA
            || Regole.scena(tipo))) return Esito.TIPO;
        if (tipo != null) {
            Attiva corrente = attive.get(chiave(d));
            if (corrente != null && corrente.tipo == tipo) return Esito.GIA;
            for (Attiva a : soli(d)) if (a.tipo == tipo) return Esito.GIA;
        }
        boolean aperta = apri(d, System.currentTimeMillis(), tipo,
            semeNuovo(), true, u);
        // apri may return true without adding the entry yet. That case counts as waiting.
        if (attive.containsKey(ck)) return Esito.FATTO;
        return aperta ? Esito.IN_ATTESA : Esito.NO;
    }

    /** Comando op: convoca il culto, "ferma" chiude tutte le missioni aperte. */
    Esito comandoOp(Modello.Divinita d, boolean ferma, Regole.Missione tipo) {
        Attiva corrente = attive.get(chiave(d));
        if (ferma) {
            List<Attiva> tutte = soli(d);
            // Solo missions are closed first, then the mission for the whole cult.
            if (corrente != null) tutte.add(corrente);
            if (tutte.isEmpty()) return Esito.NO;
            for (Attiva a : tutte) chiudiSenzaPunizioni(d, a);
            return Esito.FATTO;
        }
        // An open mission for the cult is reported before the altar and state are checked.
        if (corrente != null) return Esito.GIA;
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return Esito.NO;
        if (chiamabili(d).isEmpty()) return Esito.NESSUNO;
        boolean aperta = apri(d, System.currentTimeMillis(), tipo);
        if (attive.containsKey(chiave(d))) return Esito.FATTO;
        // Only this op path records the wait in attesaOp.
        if (aperta) attesaOp.add(chiave(d));
        return aperta ? Esito.IN_ATTESA : Esito.NO;
    }

    private final Set<String> attesaOp = new HashSet<>();
}
