package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Creature ostili che assalgono a ondate i partecipanti di una missione
 * attiva, finché la missione le prevede.
 */
final class Ostacoli implements Listener {

    private static final NamespacedKey NO_LEVEL =
            NamespacedKey.fromString("levelledmobs:nolevel");

    private final Dio plugin;
    private final Random random = new Random();

    private final Map<UUID, UUID> padrone = new HashMap<>();        // mob -> giocatore
    private final Map<UUID, List<Mob>> addosso = new HashMap<>();   // giocatore -> suoi mob
    private final Set<UUID> lasciati = new HashSet<>();             // giocatori momentaneamente lasciati in pace

    Ostacoli(Dio plugin) {
        this.plugin = plugin;
    }

    /** Creatura di un'ondata, o proiettile sparato da una di esse? */
    boolean mio(Entity e) {
        if (padrone.isEmpty() || e == null) {
            return false;
        }
        if (padrone.containsKey(e.getUniqueId())) {
            return true;
        }
        // A projectile counts when its shooter is a wave mob.
        return e instanceof Projectile p
                && p.getShooter() instanceof Entity t
                && padrone.containsKey(t.getUniqueId());
    }

    /** Accoda un'ondata per ogni partecipante quando scade la sua attesa. */
    void passo(Modello.Divinita d, Missioni.Attiva a, long ora) {
        if (plugin.ostacoliMob.isEmpty() || plugin.ostacoliOndata <= 0) {
            return;
        }
        for (UUID id : a.progresso.keySet()) {
            Long prossima = a.prossimaOndata.get(id);
            if (prossima == null) {
                // The first wave is timed from the mission start, not from now, and none runs on
                // this pass.
                a.prossimaOndata.put(id, a.inizio + plugin.ostacoliPrimoMillis);
            } else if (ora >= prossima) {
                // The next deadline moves on even if the player is offline or no longer takes
                // part, so waves never pile up.
                a.prossimaOndata.put(id, ora + plugin.ostacoliMinimoMillis
                        + (long) (random.nextDouble()
                        * (plugin.ostacoliMassimoMillis - plugin.ostacoliMinimoMillis)));
                Player p = Bukkit.getPlayer(id);
                if (p != null && a.partecipa(id)) {
                    plugin.budget.accoda("ostacoli:" + id, () -> {
                        // The task runs later, so it checks the plugin is still enabled.
                        if (plugin.isEnabled()) {
                            ondata(d, a, p);
                        }
                    });
                }
            }
        }
    }

    private boolean inZona(Location l) {
        return plugin.areaDio(l) || Dio.protetta(l);
    }

    /** Una ondata di creature ostili addosso al giocatore. */
    private void ondata(Modello.Divinita d, Missioni.Attiva a, Player p) {
        UUID id = p.getUniqueId();
        // Conditions are checked again because the wave runs later than it was queued.
        if (a.finita || !p.isOnline() || p.isDead() || Favori.aTerra(p)
                || !a.partecipa(id) || plugin.inPausa(id)) {
            return;
        }
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        Location base = p.getLocation();
        if (inZona(base)) {
            return; // in area protetta niente ondate
        }
        List<Mob> lista = addosso.computeIfAbsent(id, k -> new ArrayList<>());
        // Free slots are capped by the per-player total, e.g. wave 3, max 8, 6 alive gives 2; zero
        // or negative means no spawn attempt.
        int posti = Math.min(plugin.ostacoliOndata, plugin.ostacoliMassimo - lista.size());

        // I mob sacri della divinità (pacifico/ostile) sono esclusi per nome.
        String pacifico = d.comandamenti.get("mob-sacro-pacifico");
        String ostile = d.comandamenti.get("mob-sacro-ostile");

        int spawnati = 0;
        World w = p.getWorld();
        // At most four tries per slot, e.g. 2 slots give 8 tries, so sacred types, unloaded chunks
        // or bad spots can leave a wave short.
        for (int tentativi = 0; tentativi < posti * 4 && spawnati < posti; tentativi++) {
            EntityType tipo = plugin.ostacoliMob.get(random.nextInt(plugin.ostacoliMob.size()));
            if (tipo.name().equalsIgnoreCase(pacifico) || tipo.name().equalsIgnoreCase(ostile)) {
                continue; // i mob sacri non si trasformano in nemici
            }
            double ang = random.nextDouble() * Math.PI * 2;
            // Spawn ring is 12 to 20 blocks from the player, at a random angle.
            double raggio = 12 + random.nextDouble() * 8;
            int x = (int) Math.floor(base.getX() + Math.cos(ang) * raggio);
            int z = (int) Math.floor(base.getZ() + Math.sin(ang) * raggio);
            // Chunk coordinates are block coordinates shifted by 4; unloaded chunks are skipped
            // rather than loaded.
            if (!w.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            Location spot = Dio.postoSicuro(w, x, base.getBlockY(), z);
            if (spot == null || inZona(spot)) {
                continue;
            }
            // The marker is set in the spawn callback so it is already on the entity when it
            // enters the world.
            Entity e = w.spawn(spot, tipo.getEntityClass(),
                    en -> en.getPersistentDataContainer().set(NO_LEVEL,
                            PersistentDataType.STRING, "dio"));
            if (e instanceof Mob m) {
                m.setPersistent(false);        // non salvati con il chunk
                m.setCanPickupItems(false);
                Missioni.nonBrucia(m);         // non bruciano al sole
                lista.add(m);
                padrone.put(m.getUniqueId(), id);
                insegue(m, p);                 // bersaglio subito
                spawnati++;
            } else {
                // Spawned entities that are not Mob are discarded and not counted.
                e.remove();
            }
        }
        // computeIfAbsent may have added an empty list; drop it so tick() queues no rounds for
        // this player.
        if (lista.isEmpty()) {
            addosso.remove(id);
        }
        if (spawnati > 0 && a.provati.add(id)) {
            plugin.titolo(p, false,
                    Lang.t(p, "mission.obstacle-title", "god", Dio.grande(d)),
                    Lang.t(p, "mission.obstacle-subtitle"));
        }
    }

    /** Accoda un giro di inseguimento per ogni giocatore con mob addosso. */
    void tick() {
        if (addosso.isEmpty()) {
            return;
        }
        for (UUID id : addosso.keySet()) {
            plugin.budget.accoda("intralcio:" + id, () -> giro(id));
        }
    }

    private void giro(UUID id) {
        List<Mob> lista = addosso.get(id);
        if (lista == null) {
            return;
        }
        Player p = Bukkit.getPlayer(id);
        Missioni.Attiva a = (p == null || p.isDead()) ? null : plugin.missioni.mia(id);
        // With no player, a dead player or no active mission, every mob is removed; this
        // short-circuit keeps p non-null below.
        boolean spento = a == null || !a.ostacoli;
        // Giocatore a terra o in zona protetta: i mob restano ma si allontanano.
        boolean aTerra = !spento && (Favori.aTerra(p) || inZona(p.getLocation()));
        if (aTerra) {
            // While the player is in lasciati, onMira stops forcing the target.
            lasciati.add(id);   // i suoi mob non sono più vincolati a lui
        } else {
            lasciati.remove(id);
        }
        List<Mob> colpisce = new ArrayList<>();
        for (Iterator<Mob> it = lista.iterator(); it.hasNext();) {
            Mob m = it.next();
            // Via se: ostacoli spenti, mob non valido, altro mondo o troppo lontano.
            if (spento || !m.isValid() || !m.getWorld().equals(p.getWorld())
                    || m.getLocation().distanceSquared(p.getLocation()) > 64 * 64) {
                padrone.remove(m.getUniqueId());
                m.remove();
                it.remove();
                continue;
            }
            if (aTerra) {
                scosta(m, p);
            } else if (insegue(m, p)) {
                colpisce.add(m);
            }
        }
        if (lista.isEmpty()) {
            // Removes the entry only if it still maps to this same list.
            addosso.remove(id, lista);
            lasciati.remove(id);
        }
        // Danno da contatto dei mob senza attacco proprio.
        for (Mob m : colpisce) {
            if (m.isValid() && p.isOnline() && !p.isDead()) {
                p.damage(1.0, m);
            }
        }
    }

    /** Punta il giocatore; true se un mob senza attacco proprio è a contatto. */
    private static boolean insegue(Mob m, Player p) {
        if (m.getAttribute(Attribute.ATTACK_DAMAGE) == null) {
            // Nessun attacco proprio: lo insegue e il danno lo dà il giro.
            if (!m.getPathfinder().hasPath()) {
                m.getPathfinder().moveTo(p, 1.4);
            }
            // 2.25 is 1.5 squared, so contact means within 1.5 blocks.
            return m.getLocation().distanceSquared(p.getLocation()) <= 2.25;
        }
        if (m instanceof Wolf w && !w.isAngry()) {
            w.setAngry(true);   // arrabbiato subito
        }
        if (m instanceof Bee b) {
            // The stung flag is cleared every round and anger kept high, so the bee keeps
            // attacking.
            if (b.hasStung()) {
                b.setHasStung(false);
            }
            if (b.getAnger() < 200) {
                b.setAnger(1200);
            }
        }
        if (!p.equals(m.getTarget())) {
            m.setTarget(p);
        }
        return false;
    }

    /** Toglie il bersaglio e allontana il mob dal giocatore. */
    private static void scosta(Mob m, Player p) {
        if (m.getTarget() != null) {
            m.setTarget(null);
        }
        Location l = m.getLocation();
        // Only mobs within 12 blocks are pushed away.
        if (l.distanceSquared(p.getLocation()) > 12 * 12) {
            return;
        }
        Vector via = l.toVector().subtract(p.getLocation().toVector()).setY(0);
        // A mob standing on the player gives a near-zero vector; a fixed direction avoids
        // normalizing zero.
        if (via.lengthSquared() < 0.01) {
            via = new Vector(1, 0, 0);
        }
        // The destination is 10 blocks further out horizontally, away from the player.
        m.getPathfinder().moveTo(l.add(via.normalize().multiply(10)), 1.2);
    }

    void finita(Missioni.Attiva a) {
        if (addosso.isEmpty()) {
            return;
        }
        for (UUID id : a.progresso.keySet()) {
            lasciati.remove(id);
            List<Mob> lista = addosso.remove(id);
            if (lista == null) {
                continue;
            }
            for (Mob m : lista) {
                padrone.remove(m.getUniqueId());
                m.remove();
            }
            lista.clear();
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMira(EntityTargetEvent e) {
        if (padrone.isEmpty()) {
            return;
        }
        UUID id = padrone.get(e.getEntity().getUniqueId());
        if (id == null || lasciati.contains(id)) {
            return; // non è un mob vincolato a un giocatore
        }
        Player p = Bukkit.getPlayer(id);
        if (p == null || p.isDead() || Favori.aTerra(p)) {
            return; // a terra non si picchia nessuno
        }
        // Solo il proprio giocatore può essere bersaglio, e non lo si perde.
        if (e.getTarget() == null || !e.getTarget().getUniqueId().equals(id)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMorto(EntityDeathEvent e) {
        if (padrone.isEmpty()) {
            return;
        }
        // Only wave mobs lose drops and experience; the dead mob stays in its list until giro
        // finds it invalid.
        if (padrone.remove(e.getEntity().getUniqueId()) != null) {
            e.getDrops().clear();   // niente drop né esperienza
            e.setDroppedExp(0);
        }
    }
}
