/*
 * Builds clickable cult and faction tags for chat and the player list, and routes private cult and
 * faction chat. aggiornaOra collects online players, runs giroSigle and then giroFazioni into one
 * map of tags per player, and reuses components across rounds through key records. It rewrites
 * list names only for players whose tag changed, or for every player when the plugin's tab setting
 * flips. onChat either puts the cached tag in front of the rendered message, or, for players in
 * cult or faction mode, cancels the event and hands the plain text to a main-thread task.
 */
package it.f66.dio;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import it.f66.dio.Modello.Divinita;
import it.f66.dio.Modello.Fazione;
import it.f66.dio.Modello.Grado;
import it.f66.dio.Modello.Membro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class Chat implements Listener {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Record equality makes these keys: members with equal cult, grade, founder flag and spouse
     * name share one cached component.
     */
    record ChiaveSigla(String culto, String sigla, Grado grado, boolean fondatore, String coniuge) {}

    record ChiaveFazione(String fazione, String sigla, String leader, boolean eLeader) {}

    static ChiaveSigla chiaveSigla(Divinita d, Membro m) {
        // The spouse name is resolved only if the spouse is a member of the same divinity d;
        // otherwise it stays null and the hover drops the spouse part.
        var co = m.coniuge == null ? null : d.membro(m.coniuge);
        return new ChiaveSigla(d.nome, d.sigla, m.grado, d.eFondatore(m.id), co == null ? null : co.nome);
    }

    static ChiaveFazione chiaveFazione(Fazione f, UUID id) {
        // eLeader is true only when f.leader equals this id; a null leader yields false.
        return new ChiaveFazione(f.nome, f.sigla, f.nomeDi(f.leader), id.equals(f.leader));
    }

    static Component sigla(Divinita d, Membro m) {
        return sigla(chiaveSigla(d, m));
    }

    static Component sigla(ChiaveSigla k) {
        String hover = Lang.t(null, "chat.tag-hover",
            "cult", k.culto(), "grade", k.grado().testo(null),
            "founder", k.fondatore() ? Lang.t(null, "chat.tag-founder") : "",
            "spouse", k.coniuge() == null ? "" : Lang.t(null, "chat.tag-spouse", "spouse", k.coniuge()));
        // Gold bracketed tag; clicking it runs the top command for this cult's name.
        return LEGACY.deserialize("&6[" + k.sigla() + "]")
            .hoverEvent(HoverEvent.showText(LEGACY.deserialize(hover)))
            .clickEvent(ClickEvent.runCommand("/dio top " + k.culto()));
    }

    static Component siglaFazione(ChiaveFazione k) {
        String hover = Lang.t(null, "chat.faction-tag-hover",
            "faction", k.fazione(), "leader", k.leader(),
            "is-leader", k.eLeader() ? Lang.t(null, "chat.faction-tag-is-leader") : "");
        // Aqua bracketed tag; clicking it runs the faction info command for this faction's name.
        return LEGACY.deserialize("&b[" + k.sigla() + "]")
            .hoverEvent(HoverEvent.showText(LEGACY.deserialize(hover)))
            .clickEvent(ClickEvent.runCommand("/fazione info " + k.fazione()));
    }

    // Reuses the component from this round or the previous one before building a new one.
    static <K> Component memo(Map<K, Component> locale, Map<K, Component> precedente,
                              K chiave, java.util.function.Function<K, Component> calcolo) {
        Component c = locale.get(chiave);
        if (c != null) return c;
        // Entries taken from the previous round are copied into locale, so keys nobody uses this
        // round drop out when locale becomes the next round's precedente.
        c = precedente.get(chiave);
        if (c == null) c = calcolo.apply(chiave);
        locale.put(chiave, c);
        return c;
    }

    private final Dio plugin;
    /**
     * Read by onChat on the async chat thread, so it is volatile and only ever replaced with an
     * immutable snapshot, never mutated in place.
     */
    private volatile Map<UUID, Component> sigle = Map.of();
    /**
     * Value of plugin.sigleTab at the last applied update, used to detect a toggle.
     */
    private boolean tabPrima;
    private Map<ChiaveSigla, Component> memoSigle = Map.of();
    private Map<ChiaveFazione, Component> memoFazioni = Map.of();
    /**
     * Players whose list name this class has set; only these get their name reset to null, and it
     * is touched only from main-thread handlers.
     */
    private final Set<UUID> tabScritti = new HashSet<>();
    /**
     * Concurrent sets because onChat reads them off the main thread while commands change them.
     */
    private final Set<UUID> modoCulto = ConcurrentHashMap.newKeySet();
    private final Set<UUID> modoFazione = ConcurrentHashMap.newKeySet();

    Chat(Dio plugin) {
        this.plugin = plugin;
    }

    void aggiorna() {
        // Work is queued on plugin.budget under the "chat" key instead of running here.
        plugin.budget.accoda("chat", this::aggiornaOra);
    }

    static Map<ChiaveSigla, Component> giroSigle(Iterable<UUID> online,
            Function<UUID, Divinita> divinitaDi, Map<UUID, Component> risultato,
            Map<ChiaveSigla, Component> precedente, Function<ChiaveSigla, Component> creatore) {
        Map<ChiaveSigla, Component> locale = new HashMap<>();
        for (UUID id : online) {
            var d = divinitaDi.apply(id);
            var m = d == null ? null : d.membro(id);
            // Players without a cult, or not found among its members, get no cult tag.
            if (m == null) continue;
            risultato.put(id, memo(locale, precedente, chiaveSigla(d, m), creatore));
        }
        return locale;
    }

    static Map<ChiaveFazione, Component> giroFazioni(Iterable<UUID> online,
            Function<UUID, Fazione> fazioneDi, Map<UUID, Component> risultato,
            Map<ChiaveFazione, Component> precedente, Function<ChiaveFazione, Component> creatore) {
        Map<ChiaveFazione, Component> locale = new HashMap<>();
        for (UUID id : online) {
            var f = fazioneDi.apply(id);
            // A faction returned for the player still counts only if its member map holds that id.
            if (f == null || !f.membri.containsKey(id)) continue;
            // The faction tag goes after any cult tag already present.
            risultato.merge(id, memo(locale, precedente, chiaveFazione(f, id), creatore),
                (vecchio, nuovo) -> Component.empty().append(vecchio).append(nuovo));
        }
        return locale;
    }

    void aggiornaOra() {
        var online = new ArrayList<UUID>(Bukkit.getOnlinePlayers().size());
        for (Player p : Bukkit.getOnlinePlayers()) online.add(p.getUniqueId());
        var nuova = new HashMap<UUID, Component>();
        // Cults must run first so the faction pass can append after the cult tag.
        memoSigle = giroSigle(online, plugin::cultoDi, nuova, memoSigle, Chat::sigla);
        memoFazioni = giroFazioni(online, plugin.fazioni::di, nuova, memoFazioni, Chat::siglaFazione);
        boolean tabCambiato = plugin.sigleTab != tabPrima;
        var vecchia = sigle;
        // The memo maps are already swapped even when nothing visible changed and the method
        // returns here.
        if (!tabCambiato && nuova.equals(vecchia)) return;
        sigle = Map.copyOf(nuova);
        tabPrima = plugin.sigleTab;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // After a toggle every player is rewritten; otherwise only players whose tag differs,
            // including one whose tag vanished (new null, old present).
            if (!tabCambiato && Objects.equals(nuova.get(p.getUniqueId()), vecchia.get(p.getUniqueId()))) continue;
            tab(p);
        }
    }

    private void tab(Player p) {
        // s is null when list tags are disabled or the player has no tag.
        Component s = plugin.sigleTab ? sigle.get(p.getUniqueId()) : null;
        if (s != null) {
            p.playerListName(Component.empty().append(s).append(Component.space()).append(Component.text(p.getName())));
            tabScritti.add(p.getUniqueId());
        } else if (tabScritti.remove(p.getUniqueId())) {
            p.playerListName(null);
        }
    }

    @EventHandler
    public void onIngresso(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Runs the update at once rather than through the budget, so the joining player's tag
        // exists before tab writes it.
        aggiornaOra();
        tab(p);
        if (!modoCulto.contains(p.getUniqueId()) && !modoFazione.contains(p.getUniqueId())) return;
        // A reminder about an active chat mode is sent 60 ticks later, skipped if the player has
        // left by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            if (modoCulto.contains(p.getUniqueId())) plugin.msg(p, Lang.t(p, "chat.cult-still-on"));
            if (modoFazione.contains(p.getUniqueId())) plugin.msg(p, Lang.t(p, "chat.faction-still-on"));
        }, 60L);
    }

    @EventHandler
    public void onUscita(PlayerQuitEvent e) {
        tabScritti.remove(e.getPlayer().getUniqueId());
    }

    /**
     * HIGH priority with ignoreCancelled means the handler is skipped for messages already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        if (modoCulto.contains(p.getUniqueId())) {
            e.setCancelled(true);
            // The message is flattened to plain text here, and the delivery runs on the main
            // thread through runTask.
            String testo = PlainTextComponentSerializer.plainText().serialize(e.message());
            // Cult mode is checked first, though alterna and alternaFazione keep the two modes
            // exclusive.
            Bukkit.getScheduler().runTask(plugin, () -> dalModoCulto(p, testo));
            return;
        }
        if (modoFazione.contains(p.getUniqueId())) {
            e.setCancelled(true);
            String testo = PlainTextComponentSerializer.plainText().serialize(e.message());
            Bukkit.getScheduler().runTask(plugin, () -> dalModoFazione(p, testo));
            return;
        }
        Component s = plugin.sigleChat ? sigle.get(p.getUniqueId()) : null;
        if (s == null) return;
        ChatRenderer originale = e.renderer();
        // A viewer-unaware renderer is wrapped so it stays viewer-unaware; any other renderer is
        // wrapped per viewer, keeping the original's output after the tag and a space.
        if (originale instanceof ChatRenderer.ViewerUnaware vu) {
            e.renderer(ChatRenderer.viewerUnaware((mittente, nome, messaggio) ->
                Component.empty().append(s).append(Component.space()).append(vu.render(mittente, nome, messaggio))));
            return;
        }
        e.renderer((mittente, nome, messaggio, spettatore) ->
            Component.empty().append(s).append(Component.space())
                .append(originale.render(mittente, nome, messaggio, spettatore)));
    }

    private void dalModoCulto(Player p, String testo) {
        // The player may have quit between the async chat event and this task.
        if (!p.isOnline()) return;
        Divinita d = plugin.cultoDi(p.getUniqueId());
        // Leaving the cult turns cult mode off and tells the player.
        if (d == null) { modoCulto.remove(p.getUniqueId());
            plugin.errore(p, Lang.t(p, "chat.cult-left")); return; }
        invia(p, d, testo);
    }

    void alterna(Player p, Divinita d) {
        // Called while already in cult mode, it only switches the mode off and ignores d.
        if (modoCulto.remove(p.getUniqueId())) {
            plugin.msg(p, Lang.t(p, "chat.cult-off"));
            return;
        }
        if (d == null) {
            plugin.errore(p, Lang.t(p, "chat.no-cult"));
            return;
        }
        modoCulto.add(p.getUniqueId());
        // Entering cult mode ends faction mode for the player.
        modoFazione.remove(p.getUniqueId());
        plugin.msg(p, Lang.t(p, "chat.cult-on", "god", d.nome));
    }

    void invia(Player p, Divinita d, String testo) {
        // Only the header goes through Dio.colore; the typed text is appended after it as it is.
        String riga = Dio.colore(Lang.t(null, "chat.cult-line", "player", p.getName())) + testo;
        // altri counts recipients other than the sender; when it stays 0 the sender is told nobody
        // heard.
        int altri = 0;
        for (Player m : Bukkit.getOnlinePlayers()) {
            // Recipients are online players who are in the cult's member map, the sender included.
            if (!d.membri.containsKey(m.getUniqueId())) continue;
            m.sendMessage(riga);
            if (!m.getUniqueId().equals(p.getUniqueId())) altri++;
        }
        // Every cult line is also copied to the console.
        Bukkit.getConsoleSender().sendMessage(riga);
        if (altri == 0) plugin.msg(p, Lang.t(p, "chat.cult-nobody", "god", d.nome));
    }

    private void dalModoFazione(Player p, String testo) {
        if (!p.isOnline()) return;
        Fazione f = plugin.fazioni.di(p.getUniqueId());
        if (f == null) { modoFazione.remove(p.getUniqueId());
            plugin.errore(p, Lang.t(p, "chat.faction-left")); return; }
        inviaFazione(p, f, testo);
    }

    void alternaFazione(Player p, Fazione f) {
        if (modoFazione.remove(p.getUniqueId())) {
            plugin.msg(p, Lang.t(p, "chat.faction-off"));
            return;
        }
        if (f == null) {
            plugin.errore(p, Lang.t(p, "chat.no-faction"));
            return;
        }
        modoFazione.add(p.getUniqueId());
        // Entering faction mode ends cult mode for the player.
        modoCulto.remove(p.getUniqueId());
        plugin.msg(p, Lang.t(p, "chat.faction-on", "faction", f.nome));
    }

    void inviaFazione(Player p, Fazione f, String testo) {
        String riga = Dio.colore(Lang.t(null, "chat.faction-line", "player", p.getName())) + testo;
        int altri = 0;
        // Walks the faction's members and skips those Bukkit.getPlayer cannot find online.
        for (UUID uuid : f.membri.keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m == null) continue;
            m.sendMessage(riga);
            // Compared by Player equality here, unlike the UUID comparison in invia.
            if (!m.equals(p)) altri++;
        }
        Bukkit.getConsoleSender().sendMessage(riga);
        if (altri == 0) plugin.msg(p, Lang.t(p, "chat.faction-nobody", "faction", f.nome));
    }
}
