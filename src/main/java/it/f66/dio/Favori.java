package it.f66.dio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * I <b>favori</b> della divinità verso i suoi fedeli: ricompense, reliquie,
 * aiuti, scudi, soccorsi, rialzi, grazie e le intercessioni dei sacerdoti,
 * che possono benedire un fratello di culto o maledire un estraneo.
 */
public final class Favori implements Listener {

    private final Dio plugin;
    private final java.util.Random random = new java.util.Random();
    /** Riconosce le reliquie tra gli oggetti in mano senza leggere il nome (che cambia in base alla divinità). */
    private final NamespacedKey chiaveUsi, chiaveDio;
    /** L'offerta recente di ogni fedele: l'intercessione, per essere ascoltata, dev'essere accompagnata da una. */
    private final java.util.Map<java.util.UUID, int[]> offerte = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Long> quandoOfferte = new java.util.HashMap<>();
    /**
     * Quando ciascun sacerdote e ciascun culto hanno interceduto l'ultima volta:
     * il limite del culto impedisce che ogni sacerdote in più permetta al credo
     * di intercedere di nuovo.
     */
    private final java.util.Map<java.util.UUID, Long> ultimaIntercessione = new java.util.HashMap<>();
    private final java.util.Map<String, Long> ultimaIntercessioneCulto = new java.util.HashMap<>();
    /** Quando ciascun culto ha ottenuto l'ultima missione con una grazia. */
    private final java.util.Map<String, Long> ultimaGrazieMissione = new java.util.HashMap<>();
    /** Chi è sotto protezione e fino a quando: i lampi, non i fulmini (vedi {@link #onAttaccato}). */
    private final java.util.Map<java.util.UUID, Long> protetti = new java.util.HashMap<>();
    /** L'ultimo lampo scatenato per ciascun protetto: al massimo uno ogni tre secondi. */
    private final java.util.Map<java.util.UUID, Long> ultimoFulmine = new java.util.HashMap<>();

    Favori(Dio plugin) {
        this.plugin = plugin;
        // These key strings are what existing relics carry in their data. Renaming them leaves
        // every relic already given without uses or a deity.
        this.chiaveUsi = new NamespacedKey(plugin, "reliquia-usi");
        this.chiaveDio = new NamespacedKey(plugin, "reliquia-dio");
    }

    /** Almeno neutrale: una divinità arrabbiata non dona. */
    private static boolean umoreBuono(Modello.Divinita d) {
        // This relies on the declaration order of Modello.Umore: NEUTRALE and everything after it
        // count as good.
        return Modello.Umore.da(d.umore).ordinal() >= Modello.Umore.NEUTRALE.ordinal();
    }

    /** Premia un obiettivo concluso una volta sola. */
    String premia(Modello.Divinita d, Player p, Modello.Membro membro) {
        return premia(d, p, membro, 1);
    }

    /**
     * Premia un obiettivo concluso: fede, oggetti potenziati, esperienza,
     * protezione temporanea e forse una reliquia.
     */
    String premia(Modello.Divinita d, Player p, Modello.Membro membro, int volte) {
        if (membro == null) return "";
        // Values of volte below 1 count as one completion. n multiplies faith, experience and
        // items.
        int n = Math.max(1, volte);
        int tier = Regole.tierRicompensa(Regole.potere(d.membri.values(), System.currentTimeMillis(),
                plugin.potereOre), plugin.poterePerFerro, plugin.poterePerDiamante);
        // The item count scales with the repetitions: base 2, grade favours 1 and volte 3 give (2
        // + 1) × 3 = 9 items.
        int oggetti = (plugin.oggettiBase + Regole.favoriPerGrado(membro.grado)) * n;

        plugin.nozze.aggiungiFede(d, membro, plugin.missioneFede * n);
        if (plugin.missioneEsperienza > 0) p.giveExp(plugin.missioneEsperienza * n);
        // The tier is clamped to the configured pools, so a tier above the last one uses the last
        // pool.
        List<ItemStack> pool = plugin.ricompense.get(Math.max(0,
                Math.min(plugin.ricompense.size() - 1, tier)));
        List<String> quali = new ArrayList<>();
        int favori = Regole.favoriPerGrado(membro.grado);
        // An empty pool gives no items, and then no reward message is sent.
        for (int i = 0; i < oggetti && !pool.isEmpty(); i++) {
            // The pool entry is cloned so that upgrading and enchanting never alter the configured
            // reward stack.
            ItemStack dono = migliora(pool.get(random.nextInt(pool.size())).clone(), membro);
            dai(p, dono);
            quali.add(Lang.t(p, dono.getEnchantments().isEmpty()
                    ? "favor.reward-item" : "favor.reward-item-enchanted",
                    "n", dono.getAmount(), "item", Regole.nomeCosa(dono.getType().name())));
        }
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));
        if (!quali.isEmpty()) {
            plugin.msg(p, Lang.t(p, "favor.reward", "god", d.nome,
                    "items", String.join(", ", quali)));
        }
        // La protezione dura in proporzione ai favori del grado.
        if (favori > 0 && plugin.protezioneMinuti > 0) {
            long ora = System.currentTimeMillis();
            // favori × minutes × 60 000 ms: 2 favours and 5 minutes give 600 000 ms, which is 10
            // minutes.
            long fine = ora + favori * plugin.protezioneMinuti * 60_000L;
            // Expired protections are dropped here, and also lazily in onAttaccato.
            protetti.values().removeIf(f -> f < ora);
            // merge with max never shortens a longer protection the player already has.
            protetti.merge(p.getUniqueId(), fine, Math::max);
            plugin.msg(p, Lang.t(p, "favor.protection",
                    "minutes", favori * plugin.protezioneMinuti));
        }
        forseReliquia(d, p, membro);
        // The short summary lists faith, the first item, and a "more" suffix when there are
        // several items.
        return Lang.t(p, "favor.short-faith", "faith", plugin.missioneFede * n)
                + (quali.isEmpty() ? "" : ", " + quali.get(0))
                + (quali.size() > 1 ? Lang.t(p, "favor.short-more") : "");
    }

    /** Porta l'oggetto almeno al ferro e, con una certa probabilità, lo incanta. */
    ItemStack migliora(ItemStack dono, Modello.Membro m) {
        if (dono == null) return null;
        String decente = Regole.almenoFerro(dono.getType().name());
        Material migliore = decente == null ? null : Material.matchMaterial(decente);
        if (migliore != null && migliore != dono.getType() && migliore.isItem()) {
            // withType returns a new stack, so the result has to be reassigned.
            dono = dono.withType(migliore);
        }
        // This is a percentage: 0 never enchants, and 100 or more always tries.
        if (random.nextInt(100) < plugin.incantesimoProbabilita) {
            // The level is at least 1, even for a null member or a grade with no favours.
            incanta(dono, Math.max(1, m == null ? 0 : Regole.favoriPerGrado(m.grado)));
        }
        return dono;
    }

    private boolean incanta(ItemStack dono, int livello) {
        List<Enchantment> adatti = new ArrayList<>();
        for (Enchantment e : Registry.ENCHANTMENT) {
            // Cursed enchantments, those that do not fit the item, and those it already has are
            // excluded. If none are left, the item stays plain.
            if (e.isCursed() || !e.canEnchantItem(dono) || dono.containsEnchantment(e)) continue;
            adatti.add(e);
        }
        if (adatti.isEmpty()) return false;
        Enchantment e = adatti.get(random.nextInt(adatti.size()));
        dono.addEnchantment(e, Regole.livelloIncantesimo(livello, e.getMaxLevel()));
        return true;
    }

    /**
     * Il mostro che attacca un protetto viene colpito da un lampo e, se
     * configurato, ferito.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onAttaccato(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        // This returns straight away when nobody is protected, which is the usual case on every
        // damage event.
        if (protetti.isEmpty() || !(e.getEntity() instanceof Player p)) return;
        Long fine = protetti.get(p.getUniqueId());
        long ora = System.currentTimeMillis();
        // An expired protection is removed only when that player is hit again.
        if (fine == null || fine < ora) {
            if (fine != null) protetti.remove(p.getUniqueId());
            return;
        }
        // Per i proiettili conta chi li ha scagliati.
        org.bukkit.entity.LivingEntity attaccante = null;
        if (e.getDamager() instanceof org.bukkit.entity.Projectile pr
                && pr.getShooter() instanceof org.bukkit.entity.LivingEntity s) attaccante = s;
        else if (e.getDamager() instanceof org.bukkit.entity.LivingEntity l) attaccante = l;
        // Only Monster attackers trigger the flash. Players and other creatures do not.
        if (!(attaccante instanceof org.bukkit.entity.Monster c)) return;
        // Al massimo un lampo ogni tre secondi per protetto.
        java.util.UUID chi = p.getUniqueId();
        Long ultimo = ultimoFulmine.get(chi);
        if (ultimo != null && ora - ultimo < 3_000L) {
            return;
        }
        // Entries older than three seconds are pruned before the new one is stored, so the map
        // holds only recent strikes.
        ultimoFulmine.values().removeIf(t -> ora - t >= 3_000L);
        ultimoFulmine.put(chi, ora);
        // Solo l'effetto del fulmine: il danno, se c'è, lo infligge il plugin.
        c.getWorld().strikeLightningEffect(c.getLocation());
        if (plugin.protezioneDanni <= 0) return;
        // The player is credited as killer only for mobs that missioni.diScena accepts; otherwise
        // the killer is cleared. This must happen before the damage is dealt.
        c.setKiller(plugin.missioni.diScena(c) ? p : null);
        c.damage(plugin.protezioneDanni);
    }

    static void dai(Player p, ItemStack dono) {
        // addItem returns what did not fit, and that is dropped at the player's feet so nothing is
        // lost when the inventory is full.
        for (ItemStack avanzo : p.getInventory().addItem(dono).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), avanzo);
        }
    }

    /**
     * A chi ha abbastanza fede la divinità di buon umore può lasciare, di rado,
     * una <b>reliquia</b>: una per volta, con un'attesa sia per la divinità sia
     * per il fedele.
     */
    private void forseReliquia(Modello.Divinita d, Player p, Modello.Membro m) {
        long ora = System.currentTimeMillis();
        // A relic faith threshold of zero or less disables relics altogether.
        if (plugin.reliquiaFede <= 0 || m.fede < plugin.reliquiaFede) return;
        if (!umoreBuono(d)) return;
        if (random.nextInt(100) >= plugin.reliquiaProbabilita) return;
        // L'attesa vale sia per la divinità sia per il fedele.
        if (ora - d.ultimaReliquia < plugin.reliquiaAttesa) return;
        if (ora - m.ultimaReliquia < plugin.reliquiaAttesa) return;
        // Only one relic at a time. Any item with stored uses counts, including a relic from
        // another deity.
        if (haReliquia(p)) return;

        // Both cooldowns restart before the item is given.
        d.ultimaReliquia = ora;
        m.ultimaReliquia = ora;
        dai(p, creaReliquia(d, p));
        plugin.aTutti(Lang.t(null, "favor.relic-given", "god", d.nome, "player", p.getName()));
        plugin.dice(d, p, "reliquia", Dio.v("giocatore", p.getName()));
        // The title appears 80 ticks (4 s) later and is skipped if the player has left.
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            plugin.titolo(p, true, Lang.t(p, "favor.relic-title", "god", Dio.grande(d)),
                    Lang.t(p, "favor.relic-subtitle", "uses", plugin.reliquiaUsi));
        }, 80L);
        p.getWorld().strikeLightningEffect(p.getLocation());
        plugin.segna(d);
    }

    private ItemStack creaReliquia(Modello.Divinita d, Player p) {
        ItemStack it = new ItemStack(plugin.reliquiaOggetto);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(net.kyori.adventure.text.Component
                .text(Lang.t(p, "favor.relic-name", "god", d.nome), NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(java.util.List.of(
                net.kyori.adventure.text.Component.text(Lang.t(p, "favor.gift-of", "god", d.nome, "player", p.getName()),
                        NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false),
                net.kyori.adventure.text.Component.text(Lang.t(p, "favor.relic-uses", "uses", plugin.reliquiaUsi),
                        NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false),
                net.kyori.adventure.text.Component.text(Lang.t(p, "favor.relic-click"),
                        NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(chiaveUsi, PersistentDataType.INTEGER, plugin.reliquiaUsi);
        meta.getPersistentDataContainer().set(chiaveDio, PersistentDataType.STRING, d.nome);
        // Unbreaking 10, oltre il livello consentito.
        meta.addEnchant(Enchantment.UNBREAKING, 10, true);
        it.setItemMeta(meta);
        return it;
    }

    private boolean haReliquia(Player p) {
        for (ItemStack s : p.getInventory().getContents()) {
            if (usi(s) > 0) return true;
        }
        return false;
    }

    private int usi(ItemStack s) {
        // Air, null or a stack without meta has no uses.
        if (s == null || s.getType().isAir() || !s.hasItemMeta()) return 0;
        Integer u = s.getPersistentDataContainer().get(chiaveUsi, PersistentDataType.INTEGER);
        return u == null ? 0 : u;
    }

    /** Brandendo una reliquia si chiede aiuto alla divinità che l'ha donata. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onReliquia(PlayerInteractEvent e) {
        // Se l'uso dell'oggetto è già stato negato, la reliquia non risponde.
        if (e.useItemInHand() == Event.Result.DENY) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event fires once per hand. Keeping only the main hand also makes setItemInMainHand
        // below hit the relic.
        if (e.getHand() != EquipmentSlot.HAND) return; // l'evento scatta anche per la mano secondaria
        ItemStack it = e.getItem();
        int u = usi(it);
        if (u <= 0) return;
        // The event is cancelled before the deity checks, so even an orphaned or foreign relic
        // does not perform the item's normal use.
        e.setCancelled(true);

        Player p = e.getPlayer();
        String nome = it.getItemMeta().getPersistentDataContainer().get(chiaveDio, PersistentDataType.STRING);
        Modello.Divinita d = plugin.dio(nome);
        Modello.Divinita tuo = plugin.cultoDi(p.getUniqueId());
        if (d == null) { plugin.errore(p, Lang.t(p, "favor.relic-orphan")); return; }
        // This compares references: the relic answers only the holder's current cult, as returned
        // by plugin.cultoDi.
        if (tuo != d) {
            plugin.errore(p, Lang.t(p, "favor.relic-not-yours", "god", d.nome));
            return;
        }

        int s = plugin.reliquiaSecondi;
        // Seconds are converted to ticks: 30 s gives 600 ticks.
        p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, s * 20, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, s * 20, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, s * 20, 0));
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.2f);

        u--;
        if (u <= 0) {
            // On the last use the relic is removed from the main hand, which the hand check above
            // guarantees is where it is.
            p.getInventory().setItemInMainHand(null);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
            plugin.msg(p, Lang.t(p, "favor.relic-used-up"));
            return;
        }
        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(chiaveUsi, PersistentDataType.INTEGER, u);
        java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>(
                meta.lore() == null ? List.of() : meta.lore());
        // Line 1 of the lore is the uses line written by creaReliquia. If the lore is shorter,
        // only the stored count changes.
        if (lore.size() >= 2) {
            lore.set(1, net.kyori.adventure.text.Component
                    .text(Lang.t(p, "favor.relic-uses", "uses", u), NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        it.setItemMeta(meta);
        plugin.msg(p, Lang.t(p, "favor.relic-answers", "uses", u));
    }

    /**
     * La divinità che <b>provvede</b> a chi ha pregato nelle ultime 24 ore e
     * manca di piccone, spada o cibo: gliene dona uno, con un'attesa tra un
     * aiuto e l'altro.
     */
    void provvede(Modello.Divinita d, Player p, Modello.Membro m) {
        long ora = System.currentTimeMillis();
        if (!plugin.provvede || ora - m.ultimoAiuto < plugin.provvedeAttesa) return;
        if (aTerra(p)) return;
        if (!umoreBuono(d)) return;
        // Solo per chi ha pregato nelle ultime 24 ore.
        if (m.ultimaPreghiera <= 0 || ora - m.ultimaPreghiera > Regole.GIORNO_REALE) return;
        boolean piccone = false, spada = false, cibo = false;
        for (ItemStack s : p.getInventory().getContents()) {
            if (s == null) continue;
            org.bukkit.Material mm = s.getType();
            String n = mm.name();
            piccone |= n.endsWith("_PICKAXE");
            spada |= n.endsWith("_SWORD");
            cibo |= mm.isEdible();
        }
        // Only one item is given per call, in priority order: pickaxe, then sword, then food.
        Material aiuto = !piccone ? Material.IRON_PICKAXE
                : !spada ? Material.IRON_SWORD
                : !cibo ? Material.BREAD : null;
        if (aiuto == null) return; // ben equipaggiato: non serve nulla

        m.ultimoAiuto = ora;
        // Bread comes as six loaves; the tools come singly.
        ItemStack dono = migliora(new ItemStack(aiuto, aiuto == Material.BREAD ? 6 : 1), m);
        dai(p, dono);
        String cosa = Lang.t(p, dono.getEnchantments().isEmpty()
                ? "favor.provide-item" : "favor.provide-item-enchanted",
                "item", Regole.nomeCosa(aiuto.name()));
        plugin.dice(d, p, "provvede", Dio.v("giocatore", p.getName(), "oggetto", cosa));
        plugin.titolo(p, true, Lang.t(p, "favor.provide-title", "god", Dio.grande(d)),
                Lang.t(p, "favor.provide-subtitle", "item", cosa));
        plugin.segna(d);
    }

    /**
     * Il tag {@code assedio:a-terra} posto da un altro plugin su chi è a terra:
     * senza di esso nessuno risulta a terra.
     */
    private static final NamespacedKey A_TERRA =
            NamespacedKey.fromString("assedio:a-terra");

    /**
     * NamespacedKey.fromString may return null. In that case nobody is ever down.
     */
    static boolean aTerra(Player p) {
        return A_TERRA != null && p.getPersistentDataContainer()
                .has(A_TERRA, PersistentDataType.BYTE);
    }

    /**
     * Il tag {@code assedio:limbo-armato} di un altro plugin. Vale lo stesso di
     * {@link #aTerra(Player)}: senza di esso il risultato è falso.
     */
    private static final NamespacedKey ARMATO =
            NamespacedKey.fromString("assedio:limbo-armato");

    static boolean armatoLimbo(Player p) {
        return ARMATO != null && p.getPersistentDataContainer()
                .has(ARMATO, PersistentDataType.STRING);
    }

    /**
     * Il credente <b>non resta disarmato davanti a un mostro</b>: se non ha uno
     * scudo e la divinità è di buon umore, dopo l'attesa configurata gliene
     * porge uno con il suo stemma. Se la mano secondaria è libera lo imbraccia
     * lui, sennò lo trova nello zaino.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpitoDaMostro(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
        if (!plugin.scudo || !(e.getEntity() instanceof Player p)) return;
        // Per i proiettili conta chi li ha scagliati.
        Entity m = e.getDamager() instanceof org.bukkit.entity.Projectile pr
                && pr.getShooter() instanceof Entity s ? s : e.getDamager();
        // This uses Enemy rather than Monster, so it reacts to a wider set of attackers than
        // onAttaccato.
        if (!(m instanceof org.bukkit.entity.Enemy)) return;

        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro membro = d == null ? null : d.membro(p.getUniqueId());
        if (membro == null || !umoreBuono(d) || aTerra(p)) return;
        long ora = System.currentTimeMillis();
        if (ora - membro.ultimoScudo < plugin.scudoAttesa) return;
        // Chi ha già uno scudo non ne riceve un altro.
        if (ha(p, "SHIELD")) return;

        // The cooldown starts before the gift, so repeated hits in the same moment give one
        // shield.
        membro.ultimoScudo = ora;
        ItemStack regalo = migliora(scudo(d, p), membro);
        if (p.getInventory().getItemInOffHand().getType().isAir()) {
            p.getInventory().setItemInOffHand(regalo);
        } else {
            dai(p, regalo);
        }
        // 160 ticks is 8 s, and amplifier 2 is Regeneration III.
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 160, 2));
        p.getWorld().playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        plugin.titolo(p, true, Lang.t(p, "favor.shield-title", "god", Dio.grande(d)),
                Lang.t(p, "favor.shield-subtitle"));
        scintille(p);
        plugin.dice(d, p, "scudo", Dio.v("giocatore", p.getName()));
        plugin.segna(d);
    }

    /** Crea uno scudo di prova con stemma per preparare in anticipo ciò che serve al primo dono. */
    void scalda() {
        try {
            ItemStack prova = new ItemStack(Material.SHIELD);
            ItemMeta m = prova.getItemMeta();
            if (m instanceof org.bukkit.inventory.meta.ShieldMeta sm) {
                sm.setBaseColor(org.bukkit.DyeColor.RED);
                sm.addPattern(new org.bukkit.block.banner.Pattern(
                        org.bukkit.DyeColor.WHITE, org.bukkit.block.banner.PatternType.CROSS));
                sm.addPattern(new org.bukkit.block.banner.Pattern(
                        org.bukkit.DyeColor.WHITE, org.bukkit.block.banner.PatternType.BORDER));
            }
            m.addEnchant(Enchantment.UNBREAKING, 3, true);
            prova.setItemMeta(m);
        } catch (RuntimeException | LinkageError ignorato) {
            // ignorato: è solo una prova
        }
    }

    /** Uno scudo con uno stemma vero: colori e schema deterministici dal nome della divinità. */
    private ItemStack scudo(Modello.Divinita d, Player chi) {
        ItemStack it = new ItemStack(Material.SHIELD);
        ItemMeta meta = it.getItemMeta();
        if (meta instanceof org.bukkit.inventory.meta.ShieldMeta sm) {
            // Stesso nome, stesso stemma: è l'identità della divinità sullo scudo.
            java.util.Random r = new java.util.Random(d.nome.toLowerCase(Locale.ROOT).hashCode());
            org.bukkit.DyeColor[] tinte = org.bukkit.DyeColor.values();
            org.bukkit.DyeColor fondo = tinte[r.nextInt(tinte.length)];
            org.bukkit.DyeColor figura = tinte[r.nextInt(tinte.length)];
            // Clashing colours are shifted by seven places. With the sixteen dye colours the
            // result always differs: background ordinal 10 gives (10 + 7) % 16 = 1.
            if (figura == fondo) figura = tinte[(fondo.ordinal() + 7) % tinte.length];
            // The order and length of this array are part of the deterministic emblem. Reordering
            // or adding entries changes which pattern every deity gets.
            org.bukkit.block.banner.PatternType[] disegni = {
                    org.bukkit.block.banner.PatternType.CROSS,
                    org.bukkit.block.banner.PatternType.STRAIGHT_CROSS,
                    org.bukkit.block.banner.PatternType.RHOMBUS,
                    org.bukkit.block.banner.PatternType.CIRCLE,
                    org.bukkit.block.banner.PatternType.FLOWER,
                    org.bukkit.block.banner.PatternType.TRIANGLE_TOP,
                    org.bukkit.block.banner.PatternType.STRIPE_CENTER,
                    org.bukkit.block.banner.PatternType.HALF_HORIZONTAL,
                    org.bukkit.block.banner.PatternType.GLOBE,
                    org.bukkit.block.banner.PatternType.CURLY_BORDER};
            sm.setBaseColor(fondo);
            sm.addPattern(new org.bukkit.block.banner.Pattern(
                    figura, disegni[r.nextInt(disegni.length)]));
            sm.addPattern(new org.bukkit.block.banner.Pattern(
                    figura, org.bukkit.block.banner.PatternType.BORDER));
        }
        meta.displayName(net.kyori.adventure.text.Component
                .text(Lang.t(chi, "favor.shield-name", "god", d.nome), NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(net.kyori.adventure.text.Component
                .text(Lang.t(chi, "favor.gift-of", "god", d.nome, "player", chi.getName()),
                        NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false)));
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        it.setItemMeta(meta);
        return it;
    }

    /** Scintille dorate intorno al giocatore per circa due secondi. */
    private void scintille(Player p) {
        int[] colpi = {0};
        // The task starts at once and repeats every 2 ticks. It runs 20 bursts and cancels itself
        // on the 21st run, about 40 ticks or 2 s. The counter lives in an array so the lambda can
        // change it.
        org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, t -> {
            if (!p.isOnline() || colpi[0]++ >= 20) { t.cancel(); return; }
            Location c = p.getLocation().add(0, 1, 0);
            p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, c, 12, 0.5, 0.8, 0.5, 0.15);
            p.getWorld().spawnParticle(Particle.DUST, c, 8, 0.6, 0.9, 0.6, 0,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(255, 200, 40), 1.3f));
        }, 0L, 2L);
    }

    /** L'ultimo soccorso dato a ciascun fedele ferito gravemente. */
    private final java.util.Map<java.util.UUID, Long> soccorsi = new java.util.HashMap<>();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFerito(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Health after this hit: 6 is three hearts. At three hearts or more there is no rescue.
        if (p.getHealth() - e.getFinalDamage() >= 6) return; // 3 cuori o più: non è un soccorso
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        // A rescue needs COMPIACIUTO or better, which is stricter than umoreBuono.
        if (d == null || Modello.Umore.da(d.umore).ordinal() < Modello.Umore.COMPIACIUTO.ordinal()) return;
        Long ultimo = soccorsi.get(p.getUniqueId());
        if (ultimo != null && System.currentTimeMillis() - ultimo < plugin.soccorsoMillis) return;

        // At MONITOR the damage has not been applied yet. Health is checked again one tick later,
        // and 0 means the player died meanwhile.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline() || p.isDead() || aTerra(p)) return;
            // A player back at three hearts or already dead is not rescued.
            if (p.getHealth() >= 6 || p.getHealth() <= 0) return;
            // Ricontrollo dopo il tick: nel frattempo può essere già arrivato un soccorso.
            Long attuale = soccorsi.get(p.getUniqueId());
            long ora = System.currentTimeMillis();
            if (attuale != null && ora - attuale < plugin.soccorsoMillis) return;
            soccorsi.values().removeIf(t -> ora - t >= plugin.soccorsoMillis);
            soccorsi.put(p.getUniqueId(), ora);
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
            plugin.titolo(p, true, Lang.t(p, "favor.rescue-title", "god", Dio.grande(d)),
                    Lang.t(p, "favor.rescue-subtitle"));
            plugin.dice(d, p, "soccorso", Dio.v("giocatore", p.getName()));
        });
    }

    /** Le cadute recenti di ciascun giocatore, contate nella finestra configurata. */
    private final java.util.Map<java.util.UUID, java.util.ArrayDeque<Long>> cadute = new java.util.HashMap<>();
    /** Chi è già stato visto a terra: si reagisce una volta sola per caduta. */
    private final java.util.Set<java.util.UUID> aTerraOra = new java.util.HashSet<>();
    /** Fino a quando chi è appena stato rialzato non può esserlo di nuovo. */
    private final java.util.Map<java.util.UUID, Long> attesaRialzo = new java.util.HashMap<>();
    private static final long FINESTRA = 600_000L;

    /** Dimentica chi non è più online o non è più a terra. */
    void tick() {
        if (aTerraOra.isEmpty()) return;
        aTerraOra.removeIf(u -> {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            return p == null || !aTerra(p);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    @Ascolto.SenzaCronometro
    public void onATerra(EntityDamageEvent e) {
        // This reacts only to damage events that were cancelled. It runs at MONITOR without
        // ignoreCancelled so it can see them at all.
        if (!e.isCancelled() || !(e.getEntity() instanceof Player p)) return;
        java.util.UUID uuid = p.getUniqueId();
        // Una volta sola per ogni caduta.
        if (aTerra(p) && aTerraOra.add(uuid)) {
            // This runs on every fall, before any of the checks below, even when raising is
            // disabled.
            plugin.missioni.spogliato(p);
            if (plugin.rialzoProbabilita <= 0) return;
            Modello.Divinita d = plugin.cultoDi(uuid);
            if (d == null || d.stato != Modello.Stato.ATTIVO || !umoreBuono(d)) return;
            if (plugin.inPausa(uuid)) return;
            // Niente rialzo se l'ha abbattuto un giocatore o un castigo.
            Entity causa = e.getDamageSource().getCausingEntity();
            // There is no raise when a player or a punishment caused the fall, or while a
            // punishment is in progress.
            if (causa instanceof Player || plugin.missioni.diCastigo(causa)
                    || plugin.missioni.castigando(uuid)) return;
            if (e.getCause() == EntityDamageEvent.DamageCause.WITHER) return;
            long ora = System.currentTimeMillis();
            Long attesa = attesaRialzo.get(uuid);
            if (attesa != null && ora < attesa) return;
            attesaRialzo.values().removeIf(t -> ora >= t);
            // Queues that are empty, or whose latest fall is outside the window, are discarded.
            cadute.values().removeIf(coda -> coda.isEmpty()
                    || ora - coda.peekLast() > plugin.rialzoFinestraMillis);
            if (!Regole.terzaCaduta(cadute.computeIfAbsent(uuid, k -> new java.util.ArrayDeque<>()),
                    ora, plugin.rialzoFinestraMillis, plugin.rialzoCadute)) return;
            if (random.nextInt(100) >= plugin.rialzoProbabilita) return;

            // 60 ticks later the player must still be online, alive and down.
            org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline() || p.isDead() || !aTerra(p)) return;
                // If rialza fails, neither the wait nor the fall count is reset, so a later fall
                // can try again.
                if (!plugin.rialza(p)) return;
                // Attesa prima del prossimo rialzo.
                attesaRialzo.put(uuid, System.currentTimeMillis() + plugin.rialzoAttesaMillis);
                cadute.remove(uuid);
                int durata = plugin.rialzoSecondi * 20;
                p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, durata, 1));
                // Amplifier 4 is Resistance V. The duration is in ticks, so 10 s gives 200.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durata, 4));
                plugin.titolo(p, true, Lang.t(p, "favor.raise-title", "god", Dio.grande(d)),
                        Lang.t(p, "favor.raise-subtitle", "seconds", plugin.rialzoSecondi));
                scintille(p);
            }, 60L); // tre secondi
        }
    }

    private static boolean ha(Player p, String suffisso) {
        for (ItemStack s : p.getInventory().getContents()) {
            if (s != null && s.getType().name().endsWith(suffisso)) return true;
        }
        return false;
    }

    private static boolean haCibo(Player p) {
        for (ItemStack s : p.getInventory().getContents()) {
            if (s != null && s.getType().isEdible()) return true;
        }
        return false;
    }


    // -------------------------------------------------------------- grazie

    /** Chiede una grazia alla divinità pagandola con la fede; senza tipo mostra i prezzi.
     *
     * @param tipo "cura", "cibo", "missione" o "benedizione" (senza, spiega)
     */
    void grazia(Player p, String tipo) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        if (m == null) { plugin.errore(p, Lang.t(p, "favor.no-cult")); return; }
        if (tipo == null || tipo.isEmpty()) {
            plugin.msg(p, Lang.t(p, "favor.graces",
                    "heal", plugin.graziaCura, "food", plugin.graziaCibo,
                    "blessing", plugin.graziaBenedizione, "mission", plugin.graziaMissione,
                    "faith", m.fede,
                    "left", Math.max(0, plugin.grazieAlGiorno - grazieOggi(m)),
                    "every", Regole.durata(plugin.grazieAttesaMillis)));
            return;
        }
        // The switch below matches only the Italian keys, so the type passes through Parole.it
        // first.
        tipo = Parole.it(tipo);
        if (!umoreBuono(d)) { // di cattivo umore la divinità rifiuta
            plugin.dice(d, p, "grazia-rifiuto", Dio.v("giocatore", p.getName()));
            return;
        }
        // With no earlier grace this value is negative, so there is no wait.
        long mancaAttesa = m.ultimaGrazia + plugin.grazieAttesaMillis - System.currentTimeMillis();
        if (mancaAttesa > 0) {
            plugin.errore(p, Lang.t(p, "favor.grace-wait", "time", Regole.durata(mancaAttesa)));
            return;
        }
        if (grazieOggi(m) >= plugin.grazieAlGiorno) {
            plugin.errore(p, Lang.t(p, "favor.grace-daily", "n", plugin.grazieAlGiorno));
            return;
        }
        // Il prezzo in fede di ciascuna grazia.
        int costo = switch (tipo.toLowerCase(Locale.ROOT)) {
            case "cura" -> plugin.graziaCura;
            case "cibo" -> plugin.graziaCibo;
            case "benedizione" -> plugin.graziaBenedizione;
            case "missione" -> plugin.graziaMissione;
            default -> -1;
        };
        if (costo < 0) {
            plugin.errore(p, Lang.t(p, "favor.grace-types"));
            return;
        }
        if (m.fede < costo) {
            plugin.errore(p, Lang.t(p, "favor.need-faith", "need", costo, "have", m.fede));
            return;
        }
        // The grace is granted before the faith is charged. When concedi refuses (not hurt, not
        // hungry, a mission is blocked) nothing is spent and the daily count stays unchanged.
        if (!concedi(d, p, m, tipo.toLowerCase(Locale.ROOT))) return;

        m.fede -= costo;
        m.ultimaGrazia = System.currentTimeMillis();
        // grazieOggi counts only while m.giorno is today. The day is updated here before the
        // counter is incremented.
        Altari.nuovoGiorno(m, plugin.oggi());
        m.grazieOggi++;
        plugin.segna(d);
    }

    private int grazieOggi(Modello.Membro m) {
        return m.giorno == plugin.oggi() ? m.grazieOggi : 0; // il contatore vale solo per oggi
    }

    /**
     * La supplica di chi è nel <b>limbo dell'assedio</b>: si implora una volta
     * sola, costa fede e conta come una grazia del giorno. La divinità assegna
     * una penitenza estratta a caso secondo i pesi configurati.
     */
    void implora(Player p) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        if (m == null) { plugin.erroreComunque(p, Lang.t(p, "favor.no-cult")); return; }
        if (!plugin.assedioInLimbo(p)) {
            plugin.erroreComunque(p, Lang.t(p, "favor.implore-not-here")); return;
        }
        // Si implora una volta sola.
        if (plugin.assedioImplorato(p)) {
            plugin.erroreComunque(p, Lang.t(p, "favor.implore-once")); return;
        }
        if (!plugin.assedioImploraPronto(p)) return;
        if (!umoreBuono(d)) {
            plugin.diceComunque(d, p, "limbo-implora-no-umore", Dio.v("giocatore", p.getName()));
            return;
        }
        if (grazieOggi(m) >= plugin.grazieAlGiorno) {
            plugin.erroreComunque(p, Lang.t(p, "favor.grace-daily", "n", plugin.grazieAlGiorno)); return;
        }
        if (m.fede < plugin.imploraFede) {
            plugin.diceComunque(d, p, "limbo-implora-no-fede",
                    Dio.v("giocatore", p.getName(), "numero", String.valueOf(plugin.imploraFede))); return;
        }
        // Estrae una penitenza secondo i pesi; quelle che non si possono
        // applicare si scartano e si estrae di nuovo tra le rimaste.
        Map<String, Integer> pesi = new LinkedHashMap<>(plugin.penitenzePesi);
        String penitenza=null;
        int quantita=0;
        while(!pesi.isEmpty()) {
            String chiave = pescaPenitenza(pesi, random);
            // A null result means no positive weight is left, so the draw stops.
            if (chiave == null) break;
            int amt = plugin.penitenze.getOrDefault(chiave, 0);
            // A penance counts only if its amount is positive and assedioPenitenza accepts it.
            // Otherwise it is removed and the draw is repeated among the rest.
            if (amt > 0 && plugin.assedioPenitenza(p,chiave,amt)) {
                penitenza = chiave;
                quantita = amt;
                break;
            }
            pesi.remove(chiave);
        }
        if (penitenza == null) {
            plugin.erroreComunque(p, Lang.t(p, "favor.implore-failed")); return;
        }
        // Faith and the daily grace are charged only after a penance was actually applied. Unlike
        // grazia, this does not set ultimaGrazia.
        m.fede -= plugin.imploraFede;
        Altari.nuovoGiorno(m, plugin.oggi());
        m.grazieOggi++;
        plugin.segna(d);
        plugin.diceComunque(d, p, "limbo-implora-si", Dio.v("giocatore", p.getName()));
        plugin.diceComunque(d, p, "limbo-penitenza-"+penitenza,
                Dio.v("giocatore", p.getName(), "numero", String.valueOf(quantita)));
    }

    /**
     * Negative weights count as zero. With {a:3, b:0, c:2} the total is 5: a draw of 0–2 picks a
     * and 3–4 picks c, while b is never chosen.
     */
    static String pescaPenitenza(Map<String, Integer> pesi, Random random) {
        int totale = 0;
        for (int p : pesi.values()) totale += Math.max(0, p);
        if (totale <= 0) return null;

        int scelta = random.nextInt(totale);
        for (Map.Entry<String, Integer> voce : pesi.entrySet()) {
            int peso = Math.max(0, voce.getValue());
            if (peso == 0) continue;
            if (scelta < peso) return voce.getKey();
            scelta -= peso;
        }
        return null;
    }

    private boolean concedi(Modello.Divinita d, Player p, Modello.Membro m, String tipo) {
        switch (tipo) {
            case "cura" -> {
                double max = p.getAttribute(Attribute.MAX_HEALTH).getValue();
                // This applies only at or below half of maximum health.
                if (p.getHealth() > max / 2) {
                    plugin.errore(p, Lang.t(p, "favor.heal-not-hurt")); return false;
                }
                // Half of maximum health is added, capped at the maximum: max 20 and health 7 give
                // 17.
                p.setHealth(Math.min(max, p.getHealth() + max / 2));
                p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 1));
            }
            case "cibo" -> {
                if (p.getFoodLevel() >= 6) { // 3 cosce o più: non è fame
                    plugin.errore(p, Lang.t(p, "favor.food-not-hungry")); return false;
                }
                // Eight food points are added, capped at 20, and saturation is set to 5.
                p.setFoodLevel(Math.min(20, p.getFoodLevel() + 8));
                p.setSaturation(5);
            }
            case "benedizione" -> { // un minuto di forza e velocità
                p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 1_200, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 1_200, 0));
            }
            // This handles "missione", because grazia passes only the four known keys.
            default -> { // "missione"
                if (plugin.crociate.inCrociata(d)) {
                    plugin.errore(p, Lang.t(p, "favor.no-mission-crusade")); return false;
                }
                long ora = System.currentTimeMillis();
                Long ultima = ultimaGrazieMissione.get(d.nome.toLowerCase(Locale.ROOT));
                // The cooldown is two hours per cult, keyed by the lower-cased deity name.
                if (ultima != null && ora - ultima < 2 * Regole.ORA) {
                    plugin.errore(p, Lang.t(p, "favor.mission-cooldown")); return false;
                }
                // The cooldown is recorded only after the mission has actually been started.
                if (!plugin.missioni.comandoOp(d, false)) {
                    plugin.errore(p, Lang.t(p, "favor.mission-running")); return false;
                }
                ultimaGrazieMissione.values().removeIf(t -> ora - t >= 2 * Regole.ORA);
                ultimaGrazieMissione.put(d.nome.toLowerCase(Locale.ROOT), ora);
            }
        }
        plugin.dice(d, p, "grazia", Dio.v("giocatore", p.getName(), "oggetto", Parole.mostra(p, tipo)));
        plugin.titolo(p, true, Lang.t(p, "favor.grants", "god", Dio.grande(d)),
                Lang.t(p, switch (tipo) {
                    case "cura" -> "favor.grant-heal";
                    case "cibo" -> "favor.grant-food";
                    case "benedizione" -> "favor.grant-blessing";
                    default -> "favor.grant-mission";
                }));
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.5f);
        return true;
    }

    // ----------------------------------------------------- intercessioni

    /** Accumula i punti offerti dal giocatore negli ultimi dieci minuti. */
    void offerta(Player p, int punti) {
        // Le offerte più vecchie di dieci minuti scadono.
        long ora = System.currentTimeMillis();
        // Expired offerings are removed from both maps together, so they stay aligned.
        quandoOfferte.entrySet().removeIf(e -> {
            if (ora - e.getValue() <= 600_000L) return false;
            offerte.remove(e.getKey());
            return true;
        });
        Long quando = quandoOfferte.get(p.getUniqueId());
        // Earlier points count only if they are still within the ten minutes. Otherwise the sum
        // restarts from the new points.
        int[] o = quando != null && ora - quando <= 600_000L
                ? offerte.get(p.getUniqueId()) : null;
        offerte.put(p.getUniqueId(), new int[] { (o == null ? 0 : o[0]) + punti });
        quandoOfferte.put(p.getUniqueId(), ora);
    }

    /** I punti offerti contano per dieci minuti. */
    private boolean haOfferto(Player p) {
        Long quando = quandoOfferte.get(p.getUniqueId());
        int[] o = offerte.get(p.getUniqueId());
        return quando != null && o != null
                && System.currentTimeMillis() - quando <= 600_000L
                && o[0] >= plugin.intercessioneOfferta;
    }

    /**
     * Il sacerdote <b>intercede</b>: spende la propria fede e un'offerta recente
     * per far benedire dalla divinità un fratello di culto o maledire un
     * estraneo, purché online.
     *
     * @param nomeBersaglio nome del giocatore da benedire o maledire
     * @param benedici      true per una benedizione, false per una maledizione
     */
    void intercede(Player p, String nomeBersaglio, boolean benedici) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        if (m == null || !Regole.almeno(m.grado, Modello.Grado.SACERDOTE)) {
            plugin.errore(p, Lang.t(p, "favor.priest-only"));
            return;
        }
        // The target is looked up by exact name among online players.
        Player b = Bukkit.getPlayerExact(nomeBersaglio);
        if (b == null) {
            plugin.errore(p, Lang.t(p, "favor.offline", "player", nomeBersaglio));
            return;
        }
        // Membership is checked against the priest's own cult: blessings go only to fellow
        // members, and curses only to outsiders.
        boolean fedele = d.membri.containsKey(b.getUniqueId());
        if (!benedici && fedele) {
            plugin.errore(p, Lang.t(p, "favor.no-curse-brother"));
            return;
        }
        if (benedici && !fedele) {
            plugin.errore(p, Lang.t(p, "favor.bless-own", "player", b.getName()));
            return;
        }
        if (m.fede < plugin.intercessioneFede) {
            plugin.errore(p, Lang.t(p, "favor.need-faith",
                    "need", plugin.intercessioneFede, "have", m.fede));
            return;
        }
        if (!haOfferto(p)) {
            plugin.errore(p, Lang.t(p, "favor.need-offering",
                    "points", plugin.intercessioneOfferta));
            return;
        }
        long ora = System.currentTimeMillis();
        Long ultima = ultimaIntercessione.get(p.getUniqueId());
        Long ultimaCulto = ultimaIntercessioneCulto.get(d.nome.toLowerCase(Locale.ROOT));
        if (ultima != null && ora - ultima < plugin.intercessioneAttesa) {
            plugin.errore(p, Lang.t(p, "favor.intercede-wait",
                    "time", Regole.durata(plugin.intercessioneAttesa - (ora - ultima))));
            return;
        }
        if (ultimaCulto != null && ora - ultimaCulto < plugin.intercessioneAttesaCulto) {
            plugin.errore(p, Lang.t(p, "favor.cult-interceded")); return;
        }
        // Mood is checked last, so a refusal still costs no faith, no offering and no cooldown.
        if (!umoreBuono(d)) { // di cattivo umore la divinità rifiuta
            plugin.dice(d, p, "grazia-rifiuto", Dio.v("giocatore", p.getName()));
            return;
        }
        m.fede -= plugin.intercessioneFede;
        // Only the points are removed. With no points stored, haOfferto returns false until a new
        // offering is made.
        offerte.remove(p.getUniqueId()); // l'offerta è consumata
        ultimaIntercessione.values().removeIf(t -> ora - t >= plugin.intercessioneAttesa);
        ultimaIntercessione.put(p.getUniqueId(), ora);
        ultimaIntercessioneCulto.values().removeIf(t -> ora - t >= plugin.intercessioneAttesaCulto);
        ultimaIntercessioneCulto.put(d.nome.toLowerCase(Locale.ROOT), ora);

        // Minutes are converted to ticks: 5 minutes gives 6000.
        int ticks = plugin.intercessioneMinuti * 1_200;
        if (benedici) {
            b.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, ticks, 0));
            b.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, ticks, 0));
            // This regeneration always lasts 10 s, whatever the configured minutes.
            b.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 1));
            plugin.diceAlCulto(d, "benedizione", Dio.v("giocatore", b.getName()));
            plugin.dice(d, b, "benedizione", Dio.v("giocatore", b.getName()));
            plugin.titolo(b, true, Lang.t(b, "favor.bless-title", "god", Dio.grande(d)),
                    Lang.t(b, "favor.bless-subtitle", "minutes", plugin.intercessioneMinuti));
        } else {
            b.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, 0));
            b.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 0));
            b.addPotionEffect(new PotionEffect(PotionEffectType.UNLUCK, ticks, 0));
            // Solo l'effetto del fulmine, senza danno.
            b.getWorld().strikeLightningEffect(b.getLocation());
            plugin.aTutti(Lang.t(null, "favor.cursed-all", "god", d.nome,
                    "target", b.getName(), "player", p.getName()));
            plugin.dice(d, b, "maledizione", Dio.v("giocatore", b.getName()));
            plugin.titolo(b, false, Lang.t(b, "favor.curse-title", "god", Dio.grande(d)),
                    Lang.t(b, "favor.curse-subtitle", "minutes", plugin.intercessioneMinuti));
        }
        plugin.segna(d);
    }
}
