package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Desideri degli dei, offerte agli altari, pegni da consegnare, maledizioni e disgrazie.
 */
public final class Sacrifici implements Listener {

    /**
     * Perché si chiede il pegno: uscita, rientro, o un nuovo altare di rifondazione.
     */
    enum Motivo { USCITA, RIENTRO, RIFONDAZIONE }

    static final class Pegno {
        String dio;
        java.util.UUID chi;
        Motivo motivo;
        final Map<String, Integer> richiesta = new LinkedHashMap<>();
        // in millisecondi, non in tick
        long scadenza;
        org.bukkit.inventory.Inventory cassa;
        boolean finito;
    }

    private final Dio plugin;
    private final Random random = new Random();
    /** I pegni in corso, per giocatore. */
    private final Map<java.util.UUID, Pegno> aperti = new HashMap<>();
    /** Chi ha già pagato, a quale dio e fino a quando ("dio:millis"). */
    private final Map<java.util.UUID, String> pagati = new HashMap<>();

    /**
     * Una maledizione in corso: {@code disgrazia} distingue quella più grave; {@code alFulmine}
     * conta alla rovescia fino al prossimo fulmine.
     */
    private static final class Maledizione {
        final String dio;
        long rimasti;
        long alFulmine = 120_000;
        final boolean disgrazia;

        Maledizione(String dio, long millis, boolean disgrazia) {
            this.dio = dio;
            this.rimasti = millis;
            this.disgrazia = disgrazia;
        }
    }

    /** Chi è sotto maledizione o in disgrazia. */
    private final Map<java.util.UUID, Maledizione> maledetti = new HashMap<>();
    private int giri;

    Sacrifici(Dio plugin) {
        this.plugin = plugin;
    }

    // ------------------------- desideri del dio --------------------------

    /**
     * Porta i desideri del dio al numero configurato, pescando dalla metrica del culto e poi dalla
     * riserva.
     */
    void completaDesideri(Modello.Divinita d) {
        // Nothing is drawn for a cult with no members or for a god whose wishes are already at or
        // above the configured count, and nothing is saved.
        if (d.membri.isEmpty() || d.desideri.size() >= plugin.desideriQuanti) return;
        Map<String, Integer> metrica = plugin.metrica.delCulto(d);
        List<String> attuali = new ArrayList<>();
        for (Modello.Desiderio de : d.desideri) attuali.add(de.materiale);
        boolean novita = false;
        // Each pick is first drawn from the cult's metric, then from the reserve. The loop ends
        // early once both return null, so a god can be left with fewer wishes than configured.
        while (d.desideri.size() < plugin.desideriQuanti) {
            String m = plugin.metrica.scegli(metrica, attuali, random);
            if (m == null) m = dallaRiserva(attuali);
            if (m == null) break;
            attuali.add(m);
            d.desideri.add(new Modello.Desiderio(m, domanda()));
            novita = true;
        }
        if (novita) plugin.segna(d);
    }

    /** Un materiale di riserva non ancora usato e con valore: usato quando la metrica del culto non offre più pescate. */
    private String dallaRiserva(List<String> usati) {
        // A reserve material qualifies only if it is not already in use and has a base value above
        // zero, so a wish can never ask for something worth nothing.
        List<String> liberi = new ArrayList<>();
        for (String m : plugin.desideriRiserva)
            if (!usati.contains(m) && Regole.valoreBase(m, plugin.offerteValori) > 0) liberi.add(m);
        return liberi.isEmpty() ? null : liberi.get(random.nextInt(liberi.size()));
    }

    /** Una domanda a caso nell'intervallo configurato. */
    private int domanda() {
        // The minimum is raised to at least 1 and the maximum to at least the minimum. A
        // configured 0..0 always gives 1, and 3..2 always gives 3.
        int min = Math.max(1, plugin.domandaMinima);
        int max = Math.max(min, plugin.domandaMassima);
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Il desiderio è stato saziato: ne pesca uno nuovo al suo posto, dalla metrica del culto con
     * riserva nel catalogo. Se non trova nulla, si toglie; la capienza la colma il passaggio successivo.
     */
    private void rinnova(Modello.Divinita d, Modello.Desiderio sazio) {
        List<String> usati = new ArrayList<>();
        for (Modello.Desiderio de : d.desideri) usati.add(de.materiale);
        String m = plugin.metrica.scegli(plugin.metrica.delCulto(d), usati, random);
        if (m == null) m = dallaRiserva(usati);
        // With no replacement the wish is dropped, and the list shrinks until completaDesideri
        // fills it up again.
        if (m == null) {
            d.desideri.remove(sazio);
            return;
        }
        // The same object is reused in place, so the wish keeps its slot in the list and stays the
        // one held in the caller's list of satisfied wishes.
        sazio.materiale = m;
        sazio.domanda = domanda();
    }

    Modello.Desiderio desiderio(Modello.Divinita d, String materiale) {
        // Names match without regard to case, and the first match wins.
        for (Modello.Desiderio de : d.desideri) if (de.materiale.equalsIgnoreCase(materiale)) return de;
        return null;
    }

    /** Risultato di un'offerta. */
    record Esito(int fede, int umore, double punti, boolean offensiva, boolean inutile, boolean tetto) {}

    /** Valore di una pila: valore di base corretto per usura e incantesimi, per la quantità. */
    double valore(ItemStack oggetto) {
        double base = Regole.valoreBase(oggetto.getType().name(), plugin.offerteValori);
        // Materials with no base value count as zero whatever the stack size, and the caller
        // treats them as worthless.
        if (base <= 0) return 0;
        int danno = oggetto.hasItemMeta() && oggetto.getItemMeta() instanceof Damageable d ? d.getDamage() : 0;
        int incantesimi = 0;
        // Enchantment levels are added together: Sharpness 3 plus Unbreaking 2 counts as 5.
        for (int l : oggetto.getEnchantments().values()) incantesimi += l;
        return Regole.valoreUsato(base, oggetto.getType().getMaxDurability(), danno,
                incantesimi, plugin.integritaMinima, plugin.bonusIncantesimo) * oggetto.getAmount();
    }

    /**
     * Valuta un'offerta: accumulo di punti, conversione in fede e umore entro i tetti giornalieri.
     */
    Esito offerta(Modello.Divinita d, Modello.Membro m, ItemStack[] contenuto) {
        return offerta(d, m, contenuto, Set.of());
    }

    /**
     * Come sopra, ma gli oggetti senza valore in {@code nonInutili} non rendono l'offerta inutile.
     */
    Esito offerta(Modello.Divinita d, Modello.Membro m, ItemStack[] contenuto, Set<String> nonInutili) {
        double punti = 0;
        boolean offensiva = false, inutile = false;
        List<Modello.Desiderio> soddisfatti = new ArrayList<>();
        for (ItemStack oggetto : contenuto) {
            if (oggetto == null || oggetto.getType().isAir()) continue;
            // Offensive items are checked before value, so they never add points even if they have
            // a base value.
            if (plugin.offerteOffensive.contains(oggetto.getType().name())) {
                offensiva = true;
                continue;
            }
            double v = valore(oggetto);
            if (v <= 0) {
                // A single worthless stack is enough to mark the whole offering as useless, unless
                // its material is listed in nonInutili.
                if (!nonInutili.contains(oggetto.getType().name())) inutile = true;
                continue;
            }
            Modello.Desiderio desiderio = desiderio(d, oggetto.getType().name());
            if (desiderio != null) {
                // il desiderio moltiplica il valore dell'intera pila
                v *= Regole.moltiplicatoreDesiderio(desiderio.domanda);
                // Several stacks of the same wished material still count that wish once, so its
                // demand drops by 1 per offering.
                if (!soddisfatti.contains(desiderio)) soddisfatti.add(desiderio);
            }
            punti += v;
        }

        // l'offensiva è respinta intera: nessuna fede, neanche per gli altri oggetti
        if (offensiva || m == null) {
            // With no member, the points are still returned but no demand, carry or daily counter
            // changes. An offensive offering reports zero points.
            return new Esito(0, 0, offensiva ? 0 : punti, offensiva, inutile, false);
        }

        // ogni desiderio appagato cala di domanda; esaurito, viene rinnovato
        for (Modello.Desiderio desiderio : soddisfatti) {
            // Each wish met by this offering loses one unit of demand. At zero or below it is
            // replaced or removed.
            desiderio.domanda = Regole.domandaDopo(desiderio.domanda, 1);
            if (desiderio.domanda <= 0) {
                rinnova(d, desiderio);
                if (d.desideri.contains(desiderio))
                    plugin.diceAlCulto(d, "desiderio-nuovo", Dio.v("oggetto", Regole.nomeCosa(desiderio.materiale)));
            }
        }
        // la fede che si sarebbe ottenuta senza tetto, per segnalare se il tetto ha tagliato
        double equo = Math.floor((Math.max(0, m.puntiOfferta) + punti) / plugin.valorePerFede + 1e-9);
        // Element 0 is the faith granted within today's cap, and element 1 is the leftover points
        // carried into the next offering.
        double[] fede = Regole.fedeDaPunti(m.puntiOfferta, punti, plugin.valorePerFede,
                m.fedeOfferteOggi, plugin.tettoFedeOfferte);
        m.puntiOfferta = fede[1];
        m.fedeOfferteOggi += (int) fede[0];
        // Mood uses its own carry, rate and daily cap, independent of faith.
        double[] umore = Regole.fedeDaPunti(m.puntiUmore, punti, plugin.valorePerUmore,
                m.umoreOfferteOggi, plugin.tettoUmoreOfferte);
        m.puntiUmore = umore[1];
        m.umoreOfferteOggi += (int) umore[0];
        plugin.segna(d);
        // The cap is reported as having cut only when there were points and the granted faith fell
        // below the uncapped amount.
        return new Esito((int) fede[0], (int) umore[0], punti, false, inutile, punti > 0 && fede[0] < equo);
    }

    // -------------------------- esiti negativi ---------------------------

    /**
     * Offerta offensiva: titolo, fulmine a pochi blocchi dal giocatore, nausea e lentezza,
     * messaggio e maledizione. Con {@code conUmore} cala anche l'umore del dio.
     */
    void offesa(Modello.Divinita d, Player p, boolean conUmore) {
        // Seconds become ticks at 20 per second: 10 s is 200 ticks of nausea. Slowness lasts half
        // as long at amplifier 3.
        int durata = plugin.offesaSecondi * 20;
        p.showTitle(net.kyori.adventure.title.Title.title(
                Component.text(Lang.t(p, "sacrifice.insult-title"), NamedTextColor.DARK_RED),
                Component.text(Lang.t(p, "sacrifice.insult-subtitle", "god", d.nome), NamedTextColor.GOLD)));
        p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.6f);
        // This is a visual strike only, placed 3 blocks away along each axis in a random diagonal.
        p.getWorld().strikeLightningEffect(p.getLocation().add(random.nextBoolean() ? 3 : -3,
                0, random.nextBoolean() ? 3 : -3));
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, durata, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durata / 2, 3));
        plugin.dice(d, p, "offerta-offensiva", Dio.v("giocatore", p.getName()));
        if (conUmore) plugin.umore.cambia(d, -plugin.offesaUmore, Lang.t(null, "sacrifice.reason-insult"), p);
        maledici(d, p);
    }

    /**
     * Maledice il giocatore, salvo che le maledizioni siano disattivate o che sia già in disgrazia.
     */
    private void maledici(Modello.Divinita d, Player p) {
        // A duration of zero or less turns curses off. A disgrace is never downgraded to a curse,
        // but an existing curse is replaced and its timer restarts.
        if (plugin.maledizioneMillis <= 0 || inDisgrazia(p.getUniqueId())) return;
        maledetti.put(p.getUniqueId(), new Maledizione(d.nome, plugin.maledizioneMillis, false));
        effettiMaledizione(p, false);
        plugin.msg(p, Lang.t(p, "sacrifice.cursed",
                "time", Regole.durata(plugin.maledizioneMillis), "points", plugin.maledizionePerdono));
    }

    /** Se il giocatore è in disgrazia. */
    boolean inDisgrazia(java.util.UUID id) {
        Maledizione m = maledetti.get(id);
        return m != null && m.disgrazia;
    }

    /**
     * Disgrazia: come una maledizione, ma il giocatore brilla per tutta la durata.
     */
    void disgrazia(Modello.Divinita d, Player p) {
        // A disgrace always replaces whatever was there, including an earlier disgrace, and
        // restarts the full duration.
        maledetti.put(p.getUniqueId(), new Maledizione(d.nome, plugin.disgraziaMillis, true));
        effettiMaledizione(p, true);
        plugin.msg(p, Lang.t(p, "sacrifice.disgraced",
                "time", Regole.durata(plugin.disgraziaMillis), "points", plugin.maledizionePerdono));
    }

    /** Calo prestazioni della maledizione; la disgrazia aggiunge il bagliore. */
    private static void effettiMaledizione(Player p, boolean disgrazia) {
        for (PotionEffectType e : new PotionEffectType[] {PotionEffectType.SLOWNESS,
                PotionEffectType.WEAKNESS, PotionEffectType.MINING_FATIGUE}) {
            // 100 ticks is 5 seconds. tick() reapplies these every second, so they last while the
            // curse does and fade about 5 s after it ends.
            p.addPotionEffect(new PotionEffect(e, 100, 0, true, false, true));
        }
        if (disgrazia) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, true, false, true));
        }
    }

    /**
     * Con punti sufficienti toglie la maledizione o la disgrazia del giocatore.
     */
    void perdona(Player p, double punti) {
        // Below the threshold nothing is looked up or removed.
        if (punti < plugin.maledizionePerdono) return;
        Maledizione m = maledetti.remove(p.getUniqueId());
        if (m == null) return;
        plugin.titolo(p, true, Lang.t(p, "sacrifice.forgives", "god", m.dio.toUpperCase(Locale.ROOT)),
                Lang.t(p, m.disgrazia ? "sacrifice.disgrace-lifted" : "sacrifice.curse-lifted"));
    }

    /**
     * Offerta senza valore: nausea, messaggio e titolo; con {@code conUmore} cala anche l'umore del dio.
     */
    void sgradita(Modello.Divinita d, Player p, boolean conUmore) {
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.6f);
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, plugin.inutileSecondi * 20, 0));
        plugin.dice(d, p, "offerta-sgradita", Dio.v("giocatore", p.getName()));
        plugin.titolo(p, false, Lang.t(p, "sacrifice.worthless-title", "god", Dio.grande(d)),
                Lang.t(p, "sacrifice.worthless-subtitle"));
        if (conUmore) plugin.umore.cambia(d, -plugin.inutileUmore, Lang.t(null, "sacrifice.reason-worthless"), p);
    }

    /** Descrive il desiderio del dio e quanto lo brama. */
    static String descriviDesiderio(Modello.Desiderio desiderio) {
        // Demand 8 or more, 5 to 7, 3 to 4, and below 3 map to the four wording levels.
        String modo = Lang.t(null, desiderio.domanda >= 8 ? "sacrifice.wish-very-much"
                : desiderio.domanda >= 5 ? "sacrifice.wish-much"
                : desiderio.domanda >= 3 ? "sacrifice.wish-enough" : "sacrifice.wish-little");
        return Lang.t(null, "sacrifice.wish", "item", Regole.nomeCosa(desiderio.materiale), "how", modo);
    }

    // -------------------- rientro agli altari (pegno) --------------------

    /**
     * Se il giocatore ha un debito verso il dio e non l'ha ancora pagato.
     */
    boolean deve(Modello.Divinita d, java.util.UUID chi) {
        // Any entry in pegni counts as a debt, even with a counter of 0.
        return d.pegni.containsKey(chi) && !haPagato(d, chi);
    }

    /** Se ha pagato di recente questo dio; le iscrizioni scadute o illeggibili si tolgono. */
    boolean haPagato(Modello.Divinita d, java.util.UUID chi) {
        String iscrizione = pagati.get(chi);
        if (iscrizione == null) return false;
        // The entry has the form "god:millis". Without a colon, parti[1] throws and is caught
        // below like a bad number, and the entry is dropped.
        String[] parti = iscrizione.split(":", 2);
        long fino;
        try {
            fino = Long.parseLong(parti[1]);
        } catch (RuntimeException e) {
            pagati.remove(chi);
            return false;
        }
        if (fino < System.currentTimeMillis()) {
            pagati.remove(chi);
            return false;
        }
        // An entry for a different god stays in place but does not count for this one.
        return parti[0].equalsIgnoreCase(d.nome);
    }

    /**
     * Se l'iscrizione ("nome:millis") è scaduta o illeggibile.
     */
    private static boolean scaduto(String iscrizione, long ora) {
        // This follows the same format as haPagato. An entry without a colon counts as expired, so
        // pruning removes it.
        int sep = iscrizione.indexOf(':');
        try {
            return sep < 0 || Long.parseLong(iscrizione.substring(sep + 1)) < ora;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Il pagamento è stato usato: chiude il debito.
     */
    void consumaPagamento(Modello.Divinita d, java.util.UUID chi) {
        pagati.remove(chi);
        d.pegni.remove(chi);
        plugin.segna(d);
    }

    /**
     * Annota il debito verso il dio, se non c'è già.
     */
    void segnaDebito(Modello.Divinita d, java.util.UUID chi) {
        // An existing counter is kept, so repeated calls never reset past failures.
        d.pegni.putIfAbsent(chi, 0);
    }

    /**
     * Apre un pegno: sceglie gli oggetti richiesti, apre il libro e prepara la cassa dove
     * depositarli. Se non c'è nulla da chiedere, il pagamento è immediato.
     */
    void chiedi(Modello.Divinita d, Player p, Motivo motivo) {
        // già aperto: si riapre la stessa cassa, senza ricominciare da capo
        if (aperti.containsKey(p.getUniqueId())) {
            riapri(p);
            return;
        }
        // The number of earlier failed pledges, 0 if none, feeds into the requested quantities.
        int debito = d.pegni.getOrDefault(p.getUniqueId(), 0);
        Map<String, Integer> scorte = plugin.metrica.di(p.getUniqueId());
        Pegno pegno = new Pegno();
        pegno.dio = d.nome;
        pegno.chi = p.getUniqueId();
        pegno.motivo = motivo;
        List<String> scelti = new ArrayList<>();
        // gli oggetti richiesti vengono dalla metrica del giocatore, poi dalla riserva
        for (int i = 0, max = Math.max(1, plugin.sacrificioTipi); i < max; i++) {
            String m = plugin.metrica.scegli(scorte, scelti, random);
            if (m == null) m = dallaRiserva(scelti);
            if (m == null) break;
            scelti.add(m);
            int q = Regole.quantitaPegno(scorte.getOrDefault(m, 0), debito, plugin.sacrificioPercento,
                    plugin.sacrificioMinimo, plugin.sacrificioMassimo);
            pegno.richiesta.put(m, q);
        }
        // Nothing could be chosen: the pledge counts as paid at once, with no chest and no entry
        // in aperti.
        if (pegno.richiesta.isEmpty()) {
            plugin.dice(d, p, "pegno-nulla", Dio.v("giocatore", p.getName()));
            paga(d, p, motivo, false);
            return;
        }
        pegno.scadenza = System.currentTimeMillis() + plugin.sacrificioMillis;
        // la cassa dove il giocatore deposita gli oggetti richiesti
        pegno.cassa = org.bukkit.Bukkit.createInventory(null, 27,
                Component.text(Lang.t(p, "sacrifice.chest-title", "god", d.nome)));
        // The pledge is registered before the book opens, so a reopen or a close event finds it.
        aperti.put(p.getUniqueId(), pegno);
        p.openBook(Libro.pegno(d, pegno.richiesta, motivo,
                (int) (plugin.sacrificioMillis / 60_000L)));
        plugin.dice(d, p, "pegno", Dio.v("giocatore", p.getName(),
                "oggetto", elenco(pegno.richiesta)));
        plugin.titolo(p, false, Lang.t(p, "sacrifice.pledge-title", "god", Dio.grande(d)),
                Lang.t(p, "sacrifice.pledge-subtitle", "items", elenco(pegno.richiesta)));
        istruzioni(p, pegno);
    }

    /** Riepilogo in chat, con due bottoni: pagare e rileggere il libro. */
    private void istruzioni(Player p, Pegno pegno) {
        plugin.msg(p, Lang.t(p, "sacrifice.pledge-info", "god", pegno.dio,
                "items", elenco(pegno.richiesta),
                "time", Regole.durata(pegno.scadenza - System.currentTimeMillis())));
        p.sendMessage(Component.text(Lang.t(p, "sacrifice.button-prefix"), NamedTextColor.GOLD)
                .append(Component.text(Lang.t(p, "sacrifice.button-pay"), NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/dio sacrificio"))
                        .hoverEvent(HoverEvent.showText(Component.text(Lang.t(p, "sacrifice.button-pay-hover")))))
                .append(Component.text("  "))
                .append(Component.text(Lang.t(p, "sacrifice.button-book"), NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/dio sacrificio libro"))
                        .hoverEvent(HoverEvent.showText(Component.text(Lang.t(p, "sacrifice.button-book-hover"))))));
    }

    /**
     * {@code /dio sacrificio}: riapre la cassa del pegno in corso; senza pegno, dice verso quale dio
     * resta un debito e dove si trova il suo altare.
     */
    void riapri(Player p) {
        Pegno pegno = aperti.get(p.getUniqueId());
        if (pegno == null) {
            // Only the first god found with an unpaid debt is reported.
            for (Modello.Divinita d : plugin.dei.values()) {
                if (deve(d, p.getUniqueId())) {
                    plugin.msg(p, Lang.t(p, "sacrifice.owe", "god", d.nome,
                            "where", d.altare == null ? "" : Lang.t(p, "sacrifice.owe-where",
                            "x", d.altare.cx, "y", d.altare.cy, "z", d.altare.cz)));
                    return;
                }
            }
            plugin.errore(p, Lang.t(p, "sacrifice.no-pledge"));
            return;
        }
        plugin.msg(p, Lang.t(p, "sacrifice.pledge-reopen",
                "items", elenco(pegno.richiesta),
                "time", Regole.durata(pegno.scadenza - System.currentTimeMillis())));
        // The same inventory object is reopened, so deposits made so far are still in it.
        p.openInventory(pegno.cassa);
    }

    /**
     * {@code /dio sacrificio libro}: riapre il libro con la richiesta, senza toccare la cassa.
     */
    void rileggi(Player p) {
        Pegno pegno = aperti.get(p.getUniqueId());
        Modello.Divinita d = pegno == null ? null : plugin.dio(pegno.dio);
        if (d == null) {
            plugin.errore(p, Lang.t(p, "sacrifice.no-pledge"));
            return;
        }
        p.openBook(Libro.pegno(d, pegno.richiesta, pegno.motivo,
                (int) Math.max(1, (pegno.scadenza - System.currentTimeMillis() + 59_999) / 60_000)));
    }

    /** Il pegno che il player ha aperto e non ancora chiuso. */
    Pegno aperto(java.util.UUID chi) {
        Pegno p = aperti.get(chi);
        return p == null || p.finito ? null : p;
    }

    /** Quanto manca a completare l'offerta richiesta. */
    static Map<String, Integer> mancanti(Pegno pegno) {
        Map<String, Integer> contati = new LinkedHashMap<>();
        // Stacks of one material are summed. If 10 are requested and the chest holds 6 and 3, one
        // is missing. A surplus is ignored.
        for (ItemStack oggetto : pegno.cassa.getContents()) {
            if (oggetto == null || oggetto.getType().isAir()) continue;
            contati.merge(oggetto.getType().name(), oggetto.getAmount(), Integer::sum);
        }
        Map<String, Integer> mancanti = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> richiesto : pegno.richiesta.entrySet()) {
            int manca = richiesto.getValue() - contati.getOrDefault(richiesto.getKey(), 0);
            if (manca > 0) mancanti.put(richiesto.getKey(), manca);
        }
        return mancanti;
    }

    static String elenco(Map<String, Integer> richiesta) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : richiesta.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(" ").append(Regole.nomeCosa(e.getKey()));
        }
        return sb.toString();
    }

    /**
     * Cassa chiusa: se è completa o il tempo è scaduto si giudica subito, altrimenti il pegno resta
     * aperto con un promemoria.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiusura(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        Pegno pegno = aperti.get(p.getUniqueId());
        // Only this player's own unfinished pledge chest is handled. Other inventories and
        // finished pledges pass through.
        if (pegno == null || pegno.finito || !event.getInventory().equals(pegno.cassa)) return;
        Map<String, Integer> mancanti = mancanti(pegno);
        // The deadline is inclusive: at exactly scadenza the pledge is still open.
        if (!mancanti.isEmpty() && pegno.scadenza >= System.currentTimeMillis()) {
            // pegno incompleto: si tiene una copia di quanto depositato finora
            List<ItemStack> resti = new ArrayList<>();
            for (ItemStack c : pegno.cassa.getContents()) {
                if (c != null && !c.getType().isAir()) resti.add(c.clone());
            }
            plugin.pegniSospesi.put(pegno.chi, resti);
            plugin.preso(p);
            plugin.msg(p, Lang.t(p, "sacrifice.still-missing",
                    "items", elenco(mancanti),
                    "time", Regole.durata(pegno.scadenza - System.currentTimeMillis())));
            return;
        }
        giudica(p, pegno);
    }

    /** Chiude tutti i pegni e rende gli oggetti: in inventario a chi è online, da parte per gli altri. */
    void chiudiTutti() {
        // finito is set before anything else, so later close events and ticks ignore the pledge.
        // The chest is emptied after copying so no item is returned twice.
        for (Pegno pegno : new ArrayList<>(aperti.values())) {
            pegno.finito = true;
            List<ItemStack> oggetti = new ArrayList<>();
            for (ItemStack c : pegno.cassa.getContents()) {
                if (c != null && !c.getType().isAir()) oggetti.add(c.clone());
            }
            pegno.cassa.clear();
            plugin.pegniSospesi.remove(pegno.chi);
            Player p = org.bukkit.Bukkit.getPlayer(pegno.chi);
            if (p == null) {
                // offline: gli oggetti si mettono da parte per lui
                plugin.aggiungiResi(pegno.chi, oggetti);
                continue;
            }
            for (ItemStack it : oggetti) {
                // Whatever addItem cannot fit is dropped at the player's feet.
                for (ItemStack resto : p.getInventory().addItem(it).values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), resto);
                }
            }
        }
        // Debts are left as they were; no pledge is judged here.
        aperti.clear();
    }

    /**
     * Chi è stato espulso per un riavvio del server.
     */
    private final Set<java.util.UUID> riavvio = new HashSet<>();

    /** Finestra oltre la quale il pagamento non assolve più il debito. */
    private static final long CREDITO = 10 * 60_000L;

    /**
     * With ignoreCancelled, only kicks that actually go through mark the player for onUscita.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRiavvio(PlayerKickEvent event) {
        if (event.getCause() == PlayerKickEvent.Cause.RESTART_COMMAND) {
            riavvio.add(event.getPlayer().getUniqueId());
        }
    }

    /** Uscita col pegno aperto: per un riavvio gli si rendono gli oggetti, altrimenti si giudica. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent event) {
        Pegno pegno = aperti.get(event.getPlayer().getUniqueId());
        if (pegno == null || pegno.finito) return;
        // remove consumes the mark, so it applies to this one quit only.
        if (riavvio.remove(event.getPlayer().getUniqueId())) {
            // riavvio: il pegno si annulla senza giudizio e la cassa torna in inventario
            org.bukkit.entity.Player q = event.getPlayer();
            pegno.finito = true;
            aperti.remove(pegno.chi);
            plugin.pegniSospesi.remove(pegno.chi);
            for (ItemStack a : pegno.cassa.getContents()) {
                if (a == null || a.getType().isAir()) continue;
                for (ItemStack resto : q.getInventory().addItem(a.clone()).values()) {
                    q.getWorld().dropItemNaturally(q.getLocation(), resto);
                }
            }
            pegno.cassa.clear();
            plugin.consegnato(q);
            return;
        }
        // Any other quit judges at once: an incomplete chest makes the debt grow.
        giudica(event.getPlayer(), pegno);
    }

    /** Ogni secondo: assoluzioni scadute, maledizioni e pegni scaduti. */
    void tick() {
        long ora = System.currentTimeMillis();
        // ogni 60 giri si potano le assoluzioni scadute
        if (++giri % 60 == 0) {
            pagati.values().removeIf(i -> scaduto(i, ora));
        }

        // maledizioni: effetti e fulmine periodico; il conto si ferma per chi è offline, morto o in pausa
        for (java.util.UUID id : new ArrayList<>(maledetti.keySet())) {
            Maledizione m = maledetti.get(id);
            Player p = org.bukkit.Bukkit.getPlayer(id);
            // Offline, dead or paused players do not lose time and get no lightning.
            if (p == null || p.isDead() || plugin.inPausa(id)) continue;

            // This assumes one call per second, taking 1000 ms from both counters.
            m.rimasti -= 1000;
            m.alFulmine -= 1000;
            // A plain curse ends silently; only a disgrace announces its end.
            if (m.rimasti <= 0) {
                maledetti.remove(id);
                if (m.disgrazia) {
                    plugin.titolo(p, true, Lang.t(p, "sacrifice.readmits", "god", m.dio.toUpperCase(Locale.ROOT)),
                            Lang.t(p, "sacrifice.disgrace-over"));
                }
                continue;
            }
            effettiMaledizione(p, m.disgrazia);
            // A lightning strike and title come every 120,000 ms of counted time, the first one 2
            // minutes after the curse starts.
            if (m.alFulmine > 0) continue;
            m.alFulmine = 120_000;
            p.getWorld().strikeLightningEffect(p.getLocation()
                    .add(random.nextBoolean() ? 3 : -3, 0, random.nextBoolean() ? 3 : -3));
            plugin.titolo(p, false, Lang.t(p, "sacrifice.not-forget", "god", m.dio.toUpperCase(Locale.ROOT)),
                    Lang.t(p, "sacrifice.not-forget-subtitle"));
        }

        // The keys are copied because giudica removes entries from aperti.
        for (java.util.UUID uuid : new ArrayList<>(aperti.keySet())) {
            Pegno pegno = aperti.get(uuid);
            if (pegno == null || pegno.finito || pegno.scadenza >= ora) continue;
            Player p = org.bukkit.Bukkit.getPlayer(uuid);
            // Closing the chest fires onChiusura, which judges an expired pledge and sets finito.
            // The check below then keeps it from being judged twice.
            if (p != null && pegno.cassa != null && p.getOpenInventory().getTopInventory() == pegno.cassa) p.closeInventory();
            // p is null for offline players, and giudica handles that.
            if (!pegno.finito) giudica(p, pegno);
        }
    }

    // ----------------------- esecuzione del pegno ------------------------

    /**
     * Giudica il pegno: se è completo il dio prende quanto chiesto e il resto torna al giocatore;
     * se no torna tutto e il debito cresce.
     */
    private void giudica(Player p, Pegno pegno) {
        // The pledge is marked finished and unregistered first, so the close events and ticks that
        // follow skip it.
        pegno.finito = true;
        aperti.remove(pegno.chi);
        plugin.pegniSospesi.remove(pegno.chi);
        Modello.Divinita d = plugin.dio(pegno.dio);

        Map<String, Integer> contenuto = new LinkedHashMap<>();
        for (ItemStack a : pegno.cassa.getContents()) {
            if (a != null && !a.getType().isAir()) contenuto.merge(a.getType().name(), a.getAmount(), Integer::sum);
        }
        // If the god no longer exists the pledge counts as incomplete: everything is returned and
        // no debt changes.
        boolean completo = d != null;
        if (d != null) {
            for (Map.Entry<String, Integer> r : pegno.richiesta.entrySet()) {
                if (contenuto.getOrDefault(r.getKey(), 0) < r.getValue()) completo = false;
            }
        }

        // si prelevano dalla cassa le quantità richieste e si restituisce il resto
        Map<String, Integer> richiesta = completo ? new LinkedHashMap<>(pegno.richiesta) : new LinkedHashMap<>();
        List<ItemStack> resi = new ArrayList<>();
        for (ItemStack a : pegno.cassa.getContents()) {
            if (a == null || a.getType().isAir()) continue;
            // Items are taken in slot order. For a request of 10 with stacks of 6 and 7, it takes
            // 6, then 4, and returns 3.
            int presi = Math.min(a.getAmount(), richiesta.getOrDefault(a.getType().name(), 0));
            if (presi > 0) {
                richiesta.merge(a.getType().name(), -presi, Integer::sum);
                a.setAmount(a.getAmount() - presi);
            }
            if (a.getAmount() > 0) resi.add(a.clone());
        }
        // The chest is cleared only after the returns are built, so each item exists in exactly
        // one place.
        pegno.cassa.clear();

        restituisci(p, pegno.chi, resi);
        Player chi = p != null ? p : org.bukkit.Bukkit.getPlayer(pegno.chi);
        // The player file and general data are written at once, so a crash cannot restore taken
        // items or duplicate returned ones.
        if (chi != null) chi.saveData();
        plugin.scriviGeneraleSubito();
        if (d == null) return;

        if (completo) {
            d.pegni.remove(pegno.chi);
            if (p != null) {
                p.getWorld().strikeLightningEffect(p.getLocation());
                p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1f);
                plugin.dice(d, p, "pegno-accettato", Dio.v("giocatore", p.getName()));
                plugin.titolo(p, true, Lang.t(p, "sacrifice.accepted"),
                        Lang.t(p, "sacrifice.accepted-subtitle", "god", d.nome));
            }
            // mai is true so that paga skips saving, since segna runs below anyway. With p null,
            // nothing is granted.
            paga(d, p, pegno.motivo, true);
        } else {
            // pegno mancato: il debito cresce
            d.pegni.merge(pegno.chi, 1, Integer::sum);
            if (p != null) {
                plugin.dice(d, p, "pegno-rifiutato", Dio.v("giocatore", p.getName()));
                // During a quit, p is the leaving player, so the title is shown only if still
                // online.
                if (p.isOnline()) {
                    plugin.titolo(p, false, Lang.t(p, "sacrifice.refused"),
                            Lang.t(p, "sacrifice.refused-subtitle", "god", d.nome));
                }
            }
        }
        plugin.segna(d);
    }

    /**
     * Rende gli oggetti al giocatore (a terra quel che non entra); se è offline, li mette da parte.
     */
    private void restituisci(Player p, java.util.UUID chi, List<ItemStack> resti) {
        // No items means no log and nothing set aside.
        if (resti.isEmpty()) return;
        Player destinatario = p != null ? p : org.bukkit.Bukkit.getPlayer(chi);
        // Offline: the loss is logged and the items are stored for later return.
        if (destinatario == null) {
            plugin.getLogger().warning(Lang.t(null, "sacrifice.log-interrupted", "player", chi));
            plugin.aggiungiResi(chi, resti);
            return;
        }
        for (ItemStack a : resti) {
            for (ItemStack resto : destinatario.getInventory().addItem(a).values()) {
                destinatario.getWorld().dropItemNaturally(destinatario.getLocation(), resto);
            }
        }
    }

    private void paga(Modello.Divinita d, Player p, Motivo motivo, boolean mai) {
        d.pegni.remove(p == null ? null : p.getUniqueId());
        if (p == null) return;
        switch (motivo) {
            case USCITA:
                plugin.esci(p, d);
                break;
            case RIENTRO:
                // The pass lasts CREDITO, 10 minutes: paid at T, it is valid until T + 600,000 ms.
                // It overwrites any pass held for another god.
                pagati.put(p.getUniqueId(), d.nome + ":" + (System.currentTimeMillis() + CREDITO));
                // If entry to the altar does not go ahead, the player is at least told the debt is
                // paid.
                if (!plugin.altari.entra(d, p)) {
                    plugin.msg(p, Lang.t(p, "sacrifice.paid-return", "god", d.nome));
                }
                break;
            default:
                pagati.put(p.getUniqueId(), d.nome + ":" + (System.currentTimeMillis() + CREDITO));
                plugin.msg(p, Lang.t(p, "sacrifice.paid-new-altar", "god", d.nome));
                break;
        }
        // When mai is true, the caller saves the god itself.
        if (!mai) plugin.segna(d);
    }

    /** Il dio abbandona il culto: ogni membro gli resta in debito e l'altare si perde. */
    void abbandona(Modello.Divinita d) {
        d.abbandonato = true;
        // The fury tick counter goes back to zero.
        d.tickFuria = 0;
        for (Modello.Membro m : d.membri.values()) {
            // Members already in debt keep their counter; the others start at 0.
            d.pegni.putIfAbsent(m.id, 0);
        }
        plugin.diceAlCulto(d, "abbandono", Dio.v());
        plugin.aTutti(Lang.t(null, "sacrifice.abandoned", "god", d.nome));
        plugin.altari.perdiAltare(d, true);
        plugin.segna(d);
    }

}
