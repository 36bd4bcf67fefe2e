package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.world.WorldSaveEvent;

/**
 * accende la regola {@code pvp} dei mondi finche' c'e' un'attivita' di combattimento in corso
 * (caccia, sfide, guerre, crociate, attacchi) e filtra danni e pozioni tra giocatori che
 * nessuna di queste ammette come avversari.
 */
public final class Pvp implements Listener {

    private final Dio plugin;
    /** mondi dove il plugin ha acceso la regola pvp. */
    final Set<String> aperti = new LinkedHashSet<>();
    /** ultimo avviso mostrato a chi colpisce: al piu' uno ogni 2 secondi. */
    private final Map<UUID, Long> avvisati = new HashMap<>();

    @org.bukkit.event.EventHandler
    public void onEsceAvvisi(org.bukkit.event.player.PlayerQuitEvent e) {
        // the entry is dropped on quit so the throttle map only holds players who are online.
        avvisati.remove(e.getPlayer().getUniqueId());
    }

    /** salvataggio del generale segnalato e ancora da scrivere al prossimo salvataggio del mondo. */
    private java.util.concurrent.CountDownLatch scritto;

    Pvp(Dio plugin) {
        this.plugin = plugin;
    }

    /** rispegne la regola pvp nei mondi rimasti aperti da prima e svuota l'elenco. */
    void ripristina(Collection<String> rimasti) {
        for (String nome : rimasti) {
            World w = Bukkit.getWorld(nome);
            if (w != null) {
                w.setGameRule(GameRules.PVP, false);
            }
        }
        aperti.clear();
    }

    /** un colpo tra due giocatori vale se almeno un'attivita' (caccia, sfide, guerre, crociate,
     *  attacchi) lo ammette e nessuno dei due e' in un'area protetta. */
    boolean permesso(Player att, Player dif) {
        // attacchi may be null; in that case it simply grants nothing.
        if (!plugin.caccia.pvp(att, dif) && !plugin.sfide.pvp(att, dif)
                && !plugin.guerre.pvp(att, dif) && !plugin.crociate.pvp(att, dif)
                && (plugin.attacchi == null || !plugin.attacchi.pvp(att, dif))) {
            return false;
        }
        return !inAreaProtetta(att, dif);
    }

    /** vero se uno dei due giocatori sta in un'area protetta. */
    private static boolean inAreaProtetta(Player a, Player b) {
        return Dio.protetta(a.getLocation()) || Dio.protetta(b.getLocation());
    }

    private boolean acceso() {
        return plugin.caccia.attiva() || plugin.sfide.attiva() || plugin.guerre.attiva()
                || plugin.crociate.attiva()
                || (plugin.attacchi != null && plugin.attacchi.attivo());
    }

    /** scorre i mondi: apre il pvp finche' c'e' un'attivita' in corso, lo richiude quando non ce ne sono. */
    void tick() {
        // when no activity is running, the worlds are closed and the general is marked once, and
        // only if some world was open.
        if (!acceso()) {
            if (!aperti.isEmpty()) {
                chiudi();
                plugin.segnaGenerale();
            }
            return;
        }
        boolean nuovo = false;
        for (World w : Bukkit.getWorlds()) {
            if (Dio.mondoLimbo(w)) {
                continue;
            }
            Boolean vanilla = w.getGameRuleValue(GameRules.PVP);
            // pvp gia' acceso nel mondo senza il plugin: non si tocca
            if (!Boolean.FALSE.equals(vanilla)) {
                continue;
            }
            // add returns false for a world already open, so the rule is set once and nuovo flags
            // only newly opened worlds.
            if (aperti.add(w.getName())) {
                w.setGameRule(GameRules.PVP, true);
                nuovo = true;
            }
        }
        if (nuovo) {
            // il generale si segna e si scrive al prossimo salvataggio del mondo
            plugin.segnaGenerale();
            if (plugin.archivioGenerale != null) {
                // only whether a latch is present is checked here; the next world save writes the
                // general and clears it.
                scritto = plugin.archivioGenerale.passataSegnalata();
            }
        }
    }

    /** al salvataggio di un mondo scrive subito il generale, se ne era stato segnalato uno. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onSalvataggioMondo(WorldSaveEvent e) {
        if (scritto == null) {
            return;
        }
        plugin.salvaGeneraleOra();
        scritto = null;
    }

    /** rispegne la regola pvp nei mondi aperti e svuota l'elenco. */
    void chiudi() {
        for (String nome : new ArrayList<>(aperti)) {
            World w = Bukkit.getWorld(nome);
            if (w != null) {
                w.setGameRule(GameRules.PVP, false);
            }
        }
        aperti.clear();
    }

    /** il giocatore responsabile del colpo: lui in persona, chi ha tirato il proiettile,
     *  chi ha innescato la TNT o il padrone dell'animale. */
    static Player autore(Entity e) {
        // the order matters: the player directly, then the shooter, the TNT source, and the tamed
        // animal's owner. Anything else gives null.
        if (e instanceof Player p) return p;
        if (e instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        if (e instanceof TNTPrimed t && t.getSource() instanceof Player p) return p;
        if (e instanceof Tameable t && t.getOwner() instanceof Player p) return p;
        return null;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onDanno(EntityDamageByEntityEvent e) {
        // these cheap checks come first, so worlds the plugin didn't open are never filtered.
        if (aperti.isEmpty()) return;
        if (!(e.getEntity() instanceof Player dif)) return;
        if (!aperti.contains(dif.getWorld().getName())) return;
        Player att = autore(e.getDamager());
        // altrimenti l'autore si cerca nella causa del danno
        if (att == null && e.getDamageSource().getCausingEntity() instanceof Player p) att = p;
        // damage a player does to himself is never blocked.
        if (att == null || att.equals(dif)) return;
        if (permesso(att, dif)) return;
        // the hit is cancelled before the throttle check, so the 2-second limit only affects the
        // message. For example, hits at 0, 1500 and 2100 ms show messages at 0 and 2100.
        e.setCancelled(true);
        long ora = System.currentTimeMillis();
        Long ultimoAvviso = avvisati.get(att.getUniqueId());
        if (ultimoAvviso != null && ora - ultimoAvviso < 2000) return;
        avvisati.put(att.getUniqueId(), ora);
        // il motivo: area protetta, quello delle sfide o, in mancanza, non avversari
        String perche = inAreaProtetta(att, dif) ? Lang.t(att, "pvp.protected-area")
                : plugin.sfide.motivoNegato(att, dif);
        // motivoNegato may return null, and then the generic not-opponents message is shown.
        att.sendActionBar(Component.text(perche != null ? perche
                : Lang.t(att, "pvp.not-opponents", "player", dif.getName()),
                NamedTextColor.RED));
    }

    /**
     * nuvole di effetto: se la nuvola ha almeno un effetto dannoso, ne sono esclusi i giocatori
     * che chi l'ha creata non puo' colpire.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onNuvola(AreaEffectCloudApplyEvent e) {
        if (aperti.isEmpty()) return;
        if (!(e.getEntity().getSource() instanceof Player att)) return;
        java.util.List<org.bukkit.potion.PotionEffect> fx = new java.util.ArrayList<>(e.getEntity().getCustomEffects());
        // custom effects and the base type's effects are both checked. A cloud with no harmful
        // effect reaches everyone.
        if (e.getEntity().getBasePotionType() != null) fx.addAll(e.getEntity().getBasePotionType().getPotionEffects());
        boolean dannosa = false;
        for (org.bukkit.potion.PotionEffect x : fx) {
            if (x.getType().getEffectCategory() == org.bukkit.potion.PotionEffectType.Category.HARMFUL) dannosa = true;
        }
        if (!dannosa) return;
        // only other players in open worlds whom the creator can't hit are removed; the creator
        // himself always stays.
        e.getAffectedEntities().removeIf(en ->
                en instanceof Player dif && !dif.equals(att) && aperti.contains(dif.getWorld().getName())
                        && !permesso(att, dif));
    }

    /** pozioni lanciate con effetti dannosi: intensita' zero sui giocatori che chi lancia non puo' colpire. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPozione(org.bukkit.event.entity.PotionSplashEvent e) {
        if (aperti.isEmpty()) return;
        if (!(e.getPotion().getShooter() instanceof Player att)) return;
        boolean dannosa = false;
        for (org.bukkit.potion.PotionEffect x : e.getPotion().getEffects()) {
            if (x.getType().getEffectCategory() == org.bukkit.potion.PotionEffectType.Category.HARMFUL) dannosa = true;
        }
        if (!dannosa) return;
        // the loop runs over a copy while intensities are changed. Intensity 0 only nullifies the
        // potion for that player.
        for (org.bukkit.entity.LivingEntity en : new java.util.ArrayList<>(e.getAffectedEntities())) {
            if (en instanceof Player dif && !dif.equals(att)
                    && aperti.contains(dif.getWorld().getName()) && !permesso(att, dif)) {
                e.setIntensity(en, 0);
            }
        }
    }
}
