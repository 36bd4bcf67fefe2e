/*
 * Runs the wedding rite between members of one cult. A player proposes with proponi, and the
 * target answers with accetta or rifiuta. Acceptance opens a ceremony that completes only when
 * both partners pray through preghiera, after which sposa links them as spouses. Pending proposals
 * are keyed by the target's UUID, so each target holds at most one, and open ceremonies sit in a
 * list that inCerimonia scans so that no player enters two at once. Eligibility is checked at
 * proposal, again at acceptance and again at celebration, because altar, cult or marital state can
 * change in between; tick drops whatever has expired.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Matrimoni tra devoti. Sposarsi è un piccolo rito di culto: una proposta,
 * poi i due pregano all'altare.
 * Le regole ("chi può sposarsi con chi", la fede condivisa)
 * stanno in {@link Regole}: qui solo il rito.
 */
public final class Nozze {

    /**
     * Turns translated strings that carry ampersand colour codes into Adventure components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Cooldown of 60 seconds between two love gestures from the same sender; it is also the age
     * after which ultimoAmore entries are pruned.
     */
    private static final long AMORE_MILLIS = 60_000;
    /**
     * Distance in blocks; amore compares its square, 256, against distanceSquared so no square
     * root is needed.
     */
    private static final double AMORE_DISTANZA = 16.0;

    /**
     * Stored under the target's UUID: who proposed, the god's name, and an absolute expiry in
     * epoch milliseconds.
     */
    private record Proposta(UUID da, String dio, long scadenza) {}

    /** Una cerimonia in corso: finché i due non pregano, solo un'idea. */
    private static final class Cerimonia {
        /**
         * a is always the proposer and b the player who accepted; pregatoA and pregatoB record
         * which of them has already prayed.
         */
        UUID a;
        UUID b;
        String dio;
        boolean pregatoA;
        boolean pregatoB;
        /**
         * Absolute expiry in epoch milliseconds, fixed at acceptance; after it passes, tick drops
         * the ceremony.
         */
        long scadenza;
    }

    private final Dio plugin;
    /**
     * Keyed by target, so a newer proposal to the same player replaces the older one.
     */
    private final Map<UUID, Proposta> proposte = new HashMap<>();
    private final List<Cerimonia> cerimonie = new ArrayList<>();
    /**
     * Time of each sender's last love gesture, used for the cooldown.
     */
    private final Map<UUID, Long> ultimoAmore = new HashMap<>();
    /** Giorno delle ultime nozze di ciascuno: l'umore sale una volta sola al giorno per sposo. */
    private final Map<UUID, Long> nozzeDelGiorno = new HashMap<>();

    Nozze(Dio plugin) {
        this.plugin = plugin;
    }

    /**
     * Turns a rejection outcome into the message for s; OK and any unlisted outcome give an empty
     * string. An attesa of exactly 1 picks the singular wording.
     */
    private static String motivo(CommandSender s, Regole.EsitoNozze esito,
            String altroNome, String divinita, int attesa) {
        return switch (esito) {
            case STESSO_GIOCATORE -> Lang.t(s, "wedding.self");
            case ALTRO_CULTO -> Lang.t(s, "wedding.other-cult", "player", altroNome, "god", divinita);
            case GRADO -> Lang.t(s, "wedding.grade");
            case GIA_SPOSATO -> Lang.t(s, "wedding.already-married");
            case ATTESA_DIVORZIO -> Lang.t(s,
                    attesa == 1 ? "wedding.divorce-wait-one" : "wedding.divorce-wait",
                    "days", attesa);
            default -> "";
        };
    }

    /** È già nel mezzo di una cerimonia in corso? */
    private boolean inCerimonia(UUID id) {
        // Linear scan, so the cost grows with the number of open ceremonies.
        for (Cerimonia c : cerimonie) {
            if (c.a.equals(id) || c.b.equals(id)) return true;
        }
        return false;
    }

    /** Il perché del no, oppure {@code null} se le nozze si possono fare. */
    private String controlla(CommandSender s, Modello.Divinita d,
            UUID a, UUID b, String altroNome) {
        // The god needs an altar and the ATTIVO state before anything else is checked.
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) {
            return Lang.t(s, "wedding.no-altar", "god", d.nome);
        }
        if (inCerimonia(a) || inCerimonia(b)) {
            return Lang.t(s, "wedding.ceremony-running");
        }
        // Both membri come from d, so a player outside this cult reaches Regole as null.
        Regole.EsitoNozze esito = Regole.puoSposare(d.membro(a), d.membro(b),
                plugin.oggi(), plugin.attesaDivorzioGiorni);
        return esito == Regole.EsitoNozze.OK
                ? null
                : motivo(s, esito, altroNome, d.nome, plugin.attesaDivorzioGiorni);
    }

    /** Propone le nozze a un giocatore online. */
    void proponi(Player proponente, String nomeBersaglio) {
        // The proposer's cult is the one used for every check, including the target's membership.
        Modello.Divinita d = plugin.cultoDi(proponente.getUniqueId());
        if (d == null) {
            plugin.errore(proponente, Lang.t(proponente, "wedding.no-cult"));
            return;
        }
        // An exact name match among online players only.
        Player bersaglio = Bukkit.getPlayerExact(nomeBersaglio);
        if (bersaglio == null) {
            plugin.errore(proponente, Lang.t(proponente, "wedding.offline", "player", nomeBersaglio));
            return;
        }
        String motivo = controlla(proponente, d, proponente.getUniqueId(),
                bersaglio.getUniqueId(), bersaglio.getName());
        if (motivo != null) {
            plugin.errore(proponente, motivo);
            return;
        }
        Proposta pendente = proposte.get(bersaglio.getUniqueId());
        // A live proposal from someone else blocks this one; the same proposer may propose again,
        // which refreshes the expiry, and an expired proposal is simply overwritten.
        if (pendente != null && pendente.scadenza() >= System.currentTimeMillis()
                && !pendente.da().equals(proponente.getUniqueId())) {
            plugin.errore(proponente, Lang.t(proponente, "wedding.proposal-pending",
                    "player", bersaglio.getName()));
            return;
        }
        proposte.put(bersaglio.getUniqueId(),
                new Proposta(proponente.getUniqueId(), d.nome, System.currentTimeMillis() + plugin.propostaMillis));
        // Two clickable buttons that send /dio si and /dio no and show a tooltip on hover.
        Component si = LEGACY.deserialize(Lang.t(bersaglio, "wedding.accept"))
                .clickEvent(ClickEvent.runCommand("/dio si"))
                .hoverEvent(HoverEvent.showText(Component.text(
                        Lang.t(bersaglio, "wedding.accept-hover", "player", proponente.getName()))));
        Component no = LEGACY.deserialize(Lang.t(bersaglio, "wedding.refuse"))
                .clickEvent(ClickEvent.runCommand("/dio no"))
                .hoverEvent(HoverEvent.showText(Component.text(
                        Lang.t(bersaglio, "wedding.refuse-hover"))));
        bersaglio.sendMessage(LEGACY.deserialize(Lang.t(bersaglio, "common.prefix")
                        + Lang.t(bersaglio, "wedding.proposal", "player", proponente.getName(), "god", d.nome))
                .append(si).append(Component.space()).append(no));
        // With propostaMillis at 30000, for example, the message shows 30 seconds.
        plugin.msg(proponente,
                Lang.t(proponente, "wedding.proposal-sent",
                        "player", bersaglio.getName(), "seconds", plugin.propostaMillis / 1000));
    }

    /** {@code /dio si}: il proposto accetta e si apre la cerimonia. */
    void accetta(Player bersaglio) {
        // Removed before any check, so a proposal is used up even when the acceptance fails and
        // cannot be retried.
        Proposta p = proposte.remove(bersaglio.getUniqueId());
        if (p == null || p.scadenza() < System.currentTimeMillis()) {
            plugin.errore(bersaglio, Lang.t(bersaglio, "wedding.no-proposal"));
            return;
        }
        Player proponente = Bukkit.getPlayer(p.da());
        if (proponente == null) {
            plugin.errore(bersaglio, Lang.t(bersaglio, "wedding.proposer-offline"));
            return;
        }
        Modello.Divinita d = plugin.cultoDi(bersaglio.getUniqueId());
        // Identity comparison: both players must resolve to the very same Divinita object.
        if (d == null || plugin.cultoDi(p.da()) != d) {
            // Il culto è cambiato nel frattempo: la proposta non regge più.
            plugin.errore(bersaglio, Lang.t(bersaglio, "wedding.not-same-cult"));
            return;
        }
        // Controllo di nuovo: nel frattempo qualcosa può essere cambiato.
        String motivo = controlla(bersaglio, d, p.da(), bersaglio.getUniqueId(), bersaglio.getName());
        if (motivo != null) {
            plugin.errore(bersaglio, motivo);
            plugin.errore(proponente, motivo);
            return;
        }
        Cerimonia c = new Cerimonia();
        c.a = p.da();
        c.b = bersaglio.getUniqueId();
        c.dio = d.nome;
        // With cerimoniaMillis at 300000 the announcement says 5 minutes; integer division
        // truncates, so 90000 would show 1.
        c.scadenza = System.currentTimeMillis() + plugin.cerimoniaMillis;
        cerimonie.add(c);
        plugin.alCulto(d, Lang.t(null, "wedding.ceremony-start",
                "a", proponente.getName(), "b", bersaglio.getName(), "god", d.nome,
                "minutes", plugin.cerimoniaMillis / 60_000));
    }

    /** {@code /dio no}: il proposto rifiuta. */
    void rifiuta(Player bersaglio) {
        // Expiry is not checked here, so a proposal that has lapsed but that tick has not yet
        // removed can still be refused.
        Proposta p = proposte.remove(bersaglio.getUniqueId());
        if (p == null) {
            plugin.errore(bersaglio, Lang.t(bersaglio, "wedding.no-proposal"));
            return;
        }
        plugin.msg(bersaglio, Lang.t(bersaglio, "wedding.refused"));
        Player proponente = Bukkit.getPlayer(p.da());
        if (proponente != null) {
            plugin.msg(proponente, Lang.t(proponente, "wedding.refused-by", "player", bersaglio.getName()));
        }
    }

    /** Dalla preghiera: il voto dei due sposi. {@code true} se era una Cerimonia. */
    boolean preghiera(Modello.Divinita d, Player pregante) {
        // Returns true when the prayer counted toward a ceremony and false when this player has no
        // ceremony for god d.
        UUID id = pregante.getUniqueId();
        for (Cerimonia c : cerimonie) {
            boolean io;
            // io is true when the praying player is the proposer a; the assignment happens inside
            // the condition.
            if (!(io = c.a.equals(id)) && !c.b.equals(id)) continue;
            // The god's name is compared without regard to case, and a ceremony for another god is
            // skipped.
            if (!c.dio.equalsIgnoreCase(d.nome)) continue;
            Modello.Membro altro = d.membro(io ? c.b : c.a);
            String nomeAltro = altro == null ? Lang.t(pregante, "wedding.other-spouse") : altro.nome;
            // A second prayer from the same partner only repeats a message and changes nothing.
            if (io ? c.pregatoA : c.pregatoB) {
                plugin.msg(pregante, Lang.t(pregante, "wedding.already-prayed", "player", nomeAltro));
                return true;
            }
            if (io) c.pregatoA = true; else c.pregatoB = true;
            if (c.pregatoA && c.pregatoB) {
                // Hanno pregato entrambi: il matrimonio è celebrato.
                cerimonie.remove(c);
                sposa(d, c);
            } else {
                plugin.msg(pregante, Lang.t(pregante, "wedding.prayed", "player", nomeAltro));
            }
            return true;
        }
        return false;
    }

    private void sposa(Modello.Divinita d, Cerimonia c) {
        Modello.Membro a = d.membro(c.a);
        Modello.Membro b = d.membro(c.b);
        // Either spouse has left the cult: the ceremony ends without a message.
        if (a == null || b == null) return;
        // Nel frattempo può essere cambiato qualcosa.
        Regole.EsitoNozze esito = Regole.puoSposare(a, b, plugin.oggi(), plugin.attesaDivorzioGiorni);
        if (esito != Regole.EsitoNozze.OK) {
            // The reason names b as the other player for both recipients.
            for (UUID id : new UUID[] {c.a, c.b}) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    plugin.errore(p, Lang.t(p, "wedding.cannot-celebrate",
                            "reason", motivo(p, esito, b.nome, d.nome, plugin.attesaDivorzioGiorni)));
                }
            }
            return;
        }
        // Both sides are linked, and their shared-faith accumulators start again from zero.
        a.coniuge = b.id;
        b.coniuge = a.id;
        a.fedeCondivisa = 0;
        b.fedeCondivisa = 0;
        plugin.segna(d);
        plugin.aTutti(Lang.t(null, "wedding.married",
                "a", a.nome, "b", b.nome, "god", d.nome));
        Long oggi = plugin.oggi();
        // The mood bonus is skipped if either spouse already married today; for example, if A
        // marries B and then, on the same day, divorces and marries C, the second wedding does not
        // raise the mood.
        boolean giaSposatiOggi = oggi.equals(nozzeDelGiorno.get(a.id))
                || oggi.equals(nozzeDelGiorno.get(b.id));
        if (!giaSposatiOggi) {
            plugin.umore.cambia(d, plugin.umoreNozze, Lang.t(null, "wedding.reason"), null);
        }
        // Le nozze dei giorni passati non contano più.
        nozzeDelGiorno.values().removeIf(g -> !oggi.equals(g));
        nozzeDelGiorno.put(a.id, oggi);
        nozzeDelGiorno.put(b.id, oggi);
        for (UUID id : new UUID[] {c.a, c.b}) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                cuori(p);
                // Bell sound at volume 1 and pitch 1.2, played at each spouse who is online.
                p.getWorld().playSound(p.getLocation(), Sound.BLOCK_BELL_USE, 1f, 1.2f);
            }
        }
    }

    /** Cuori sulla testa del giocatore. */
    private static void cuori(Player p) {
        // Eight hearts, 2.2 blocks above the feet, spread 0.4, 0.3 and 0.4 blocks on the three
        // axes.
        p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 2.2, 0), 8, 0.4, 0.3, 0.4);
    }

    /**
     * {@code /dio amore}: un piccolo gesto tra sposi, con un cooldown.
     * Se non si è vicini, arriva solo un pensiero.
     */
    void amore(Player mandante) {
        Modello.Divinita d = plugin.cultoDi(mandante.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(mandante.getUniqueId());
        if (m == null || m.coniuge == null) {
            plugin.errore(mandante, Lang.t(mandante, "wedding.not-married"));
            return;
        }
        Modello.Membro coniuge = d.membro(m.coniuge);
        if (coniuge == null) {
            // Lo sposo non è più nel culto: il legame si scioglie.
            divorzia(d, m, false);
            plugin.errore(mandante, Lang.t(mandante, "wedding.not-married"));
            return;
        }
        Player coniugeOnline = Bukkit.getPlayer(m.coniuge);
        // An offline spouse uses up no cooldown, because the timestamp is only written further
        // down.
        if (coniugeOnline == null) {
            plugin.msg(mandante, Lang.t(mandante, "wedding.offline", "player", coniuge.nome));
            return;
        }
        long ora = System.currentTimeMillis();
        Long ultimo = ultimoAmore.get(mandante.getUniqueId());
        if (ultimo != null && ora - ultimo < AMORE_MILLIS) {
            plugin.errore(mandante, Lang.t(mandante, "wedding.love-wait",
                    "seconds", (AMORE_MILLIS - (ora - ultimo) + 999) / 1000));
            return;
        }
        // La mappa non diventa una discarica di chi ha provato l'amore una volta sola.
        ultimoAmore.values().removeIf(t -> ora - t >= AMORE_MILLIS);
        ultimoAmore.put(mandante.getUniqueId(), ora);
        // The world check comes first, because Bukkit's distanceSquared throws when the two
        // locations are in different worlds.
        boolean vicini = coniugeOnline.getWorld().equals(mandante.getWorld())
                && coniugeOnline.getLocation().distanceSquared(mandante.getLocation())
                <= AMORE_DISTANZA * AMORE_DISTANZA;
        if (vicini) {
            cuori(mandante);
            cuori(coniugeOnline);
            plugin.msg(coniugeOnline, Lang.t(coniugeOnline, "wedding.love-received", "player", mandante.getName()));
            plugin.msg(mandante, Lang.t(mandante, "wedding.love-sent", "player", coniugeOnline.getName()));
        } else {
            plugin.msg(coniugeOnline, Lang.t(coniugeOnline, "wedding.thought-received", "player", mandante.getName()));
            plugin.msg(mandante, Lang.t(mandante, "wedding.thought-sent", "player", coniugeOnline.getName()));
        }
    }

    /** Scioglie il legame. Chi divorzia volontariamente deve poi aspettare. */
    void divorzia(Modello.Divinita d, Modello.Membro m, boolean volontario) {
        // Runs even for unmarried players, so any proposal or ceremony involving m is dropped.
        annullaPer(m.id);
        if (m.coniuge == null) return;
        Modello.Membro altro = d.membro(m.coniuge);
        long oggi = plugin.oggi();
        m.coniuge = null;
        m.fedeCondivisa = 0;
        // Only a voluntary divorce stamps the divorce day, and it stamps both partners, which
        // feeds the wait that Regole checks through attesaDivorzioGiorni.
        if (volontario) {
            m.giornoDivorzio = oggi;
        }
        if (altro != null) {
            altro.coniuge = null;
            altro.fedeCondivisa = 0;
            if (volontario) {
                altro.giornoDivorzio = oggi;
            }
        }
        if (volontario) {
            // A question mark stands in for the name when the partner is no longer in the cult.
            plugin.alCulto(d, Lang.t(null, "wedding.divorced", "a", m.nome, "b", altro == null ? "?" : altro.nome));
        } else if (altro != null) {
            Player altroOnline = Bukkit.getPlayer(altro.id);
            if (altroOnline != null) {
                plugin.msg(altroOnline, Lang.t(altroOnline, "wedding.dissolved", "player", m.nome));
            }
        }
        plugin.segna(d);
    }

    /** Annulla proposte e cerimonie che coinvolgono il giocatore. */
    void annullaPer(UUID id) {
        // Drops proposals where the player is either the target or the proposer.
        proposte.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().da().equals(id));
        cerimonie.removeIf(c -> {
            if (c.a.equals(id) || c.b.equals(id)) {
                // Only the other partner is told, and only if online; the player whose id was
                // given gets no message.
                Player altro = Bukkit.getPlayer(c.a.equals(id) ? c.b : c.a);
                if (altro != null) plugin.msg(altro, Lang.t(altro, "wedding.ceremony-cancelled"));
                return true;
            }
            return false;
        });
    }

    /**
     * Aggiunge fede; una parte del guadagno va anche al coniuge, secondo
     * {@link Regole#fedeCondivisa}.
     */
    void aggiungiFede(Modello.Divinita d, Modello.Membro chi, int punti) {
        // Points are always added to chi, even when negative; only a positive gain is shared, and
        // only with a spouse who is still in the cult.
        chi.fede += punti;
        if (chi.coniuge == null || punti <= 0) return;
        Modello.Membro altro = d.membro(chi.coniuge);
        if (altro == null) return;
        // Regole returns chi's new accumulator in v[0] and the share for the spouse in v[1]; the
        // spouse's own accumulator is left as it is.
        int[] v = Regole.fedeCondivisa(chi.fedeCondivisa, punti, plugin.fedeCondivisaPercento);
        chi.fedeCondivisa = v[0];
        if (v[1] <= 0) return;
        altro.fede += v[1];
        Player altroOnline = Bukkit.getPlayer(altro.id);
        if (altroOnline != null) {
            plugin.msg(altroOnline, Lang.t(altroOnline, "wedding.shared-faith",
                    "player", chi.nome, "faith", v[1]));
        }
    }

    /** Toglie proposte e cerimonie scadute. */
    void tick() {
        long ora = System.currentTimeMillis();
        // Strictly earlier than now, matching accetta; only the proposer is told that the proposal
        // expired.
        proposte.values().removeIf(p -> {
            if (p.scadenza() < ora) {
                Player da = Bukkit.getPlayer(p.da());
                if (da != null) plugin.msg(da, Lang.t(da, "wedding.proposal-expired"));
                return true;
            }
            return false;
        });
        cerimonie.removeIf(c -> {
            if (c.scadenza < ora) {
                // Both partners of an expired ceremony are told, if they are online.
                for (UUID id : new UUID[] {c.a, c.b}) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) plugin.msg(p, Lang.t(p, "wedding.ceremony-expired"));
                }
                return true;
            }
            return false;
        });
    }
}
