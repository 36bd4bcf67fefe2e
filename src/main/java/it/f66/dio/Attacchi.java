package it.f66.dio;

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Regole durante un attacco: i membri della fazione attaccata non possono
 * fuggire dal perimetro, e le uccisioni nel perimetro tolgono o aggiungono
 * tempo alla fazione.
 */
final class Attacchi implements Listener {

  /**
   * Every map below is keyed by the lowercased faction name produced by chiave, so lookups and
   * removals must go through the same key.
   */
  private final Dio plugin;
  /** Fazione (minuscolo) -> fine dell'attacco. */
  private final Map<String, Long> fino = new HashMap<>();
  /** Membri della fazione visti online mentre l'attacco e' in corso. */
  private final Map<String, Set<UUID>> presenti = new HashMap<>();
  /** Fazione attaccata -> {millisecondi nel secchio, ultimo aggiornamento}. */
  private final Map<String, double[]> secchi = new HashMap<>();
  /** Vittima -> ultima volta che la sua morte ha tolto tempo. */
  private final Map<UUID, Long> penalita = new HashMap<>();

  /** I comandi di teletrasporto vietati a chi non puo' fuggire. */
  static final Set<String> FUGHE = Set.of(
      "home", "homes", "ehome", "ehomes",
      "warp", "ewarp",
      "spawn", "espawn",
      "back", "eback",
      "return", "ereturn",
      "tpa", "etpa",
      "call", "ecall",
      "tpask", "etpask",
      "tpaccept", "etpaccept",
      "tpyes", "etpyes",
      "tpahere", "etpahere",
      "tpaall", "etpaall",
      "top", "etop",
      "jump", "ejump", "j", "ej",
      "jumpto", "ejumpto",
      "rtp", "wild", "tpr", "tprandom", "etpr", "etprandom");

  Attacchi(Dio plugin) {
    this.plugin = plugin;
  }

  private static String chiave(Modello.Fazione f) {
    return f.nome.toLowerCase(Locale.ROOT);
  }

  boolean inCorso(Modello.Fazione f) {
    return f != null && (aEsplosioni(f) || plugin.guerre.contro(f) != null);
  }

  /** Attacco a esplosioni in corso su questa fazione. */
  boolean aEsplosioni(Modello.Fazione f) {
    // An end time already in the past counts as not in progress, even before tick removes it.
    Long t = fino.get(chiave(f));
    return t != null && t > System.currentTimeMillis();
  }

  /** C'e' almeno un attacco a esplosioni registrato. */
  boolean attivo() {
    // Expired entries still count here until tick clears them, so this is only a cheap early-exit
    // test.
    return !fino.isEmpty();
  }

  /** Qualche membro della fazione era presente durante l'attacco ancora in corso. */
  boolean conPresenti(Modello.Fazione f) {
    Set<UUID> s = presenti.get(chiave(f));
    return s != null && !s.isEmpty() && inCorso(f);
  }

  /**
   * Toglie dal secchio dell'attacco fino a millis e dice quanto ha tolto.
   * Il tetto del secchio dipende da chi della fazione e' online o presente.
   */
  long tolto(Modello.Fazione f, long millis, boolean eApertura) {
    long ora = System.currentTimeMillis();
    String k = chiave(f);
    if (eApertura) {
      /* i presenti si segnano quando l'attacco parte */
      if (!aEsplosioni(f)) segnaPresenti(f);
      // Every opening pushes the end to now plus attaccoMillis, so repeated openings keep
      // extending the attack.
      fino.put(k, ora + plugin.attaccoMillis);
    }
    boolean pieno = qualcunoOnline(f) || conPresenti(f);
    // The cap is chosen again on every call, so one bucket can switch between the online and
    // offline caps.
    long tetto = pieno ? plugin.esplosioneTettoOnline
        : plugin.esplosioneTettoOffline;
    double[] s = secchi.get(k);
    if (s == null) {
      // A new or forgotten bucket starts full at the current cap.
      s = new double[] { tetto, ora };
      secchi.put(k, s);
    }
    s[0] = Regole.secchio(s[0], ora - (long) s[1], tetto);
    s[1] = ora;
    // Negative requests count as zero, and never more than the bucket holds: with 5000 in the
    // bucket, a request of 8000 takes 5000 and leaves 0.
    long quanto = Math.min(Math.max(0, millis), (long) s[0]);
    s[0] -= quanto;
    if (Sospesi.SONDA) plugin.getLogger().info("sonda attacco " + f.nome
        + " attacco " + eApertura + " online " + pieno
        + " via " + quanto / 1000 + " resta " + f.rimasti(ora) / 1000);
    return quanto;
  }

  private static boolean qualcunoOnline(Modello.Fazione f) {
    for (UUID u : f.membri.keySet())
      if (Bukkit.getPlayer(u) != null) return true;
    return false;
  }

  /** Aggiunge ai presenti i membri online adesso. */
  private void segnaPresenti(Modello.Fazione f) {
    Set<UUID> s = presenti.computeIfAbsent(chiave(f), k -> new HashSet<>());
    for (UUID u : f.membri.keySet())
      if (Bukkit.getPlayer(u) != null) s.add(u);
  }

  /** Pulisce gli attacchi finiti, i secchi fermi e le penalita' vecchie, e aggiorna i presenti. */
  void tick() {
    long ora = System.currentTimeMillis();
    // Ended attacks are removed here; until then aEsplosioni already treats them as over.
    fino.values().removeIf(t -> t <= ora);
    /* dopo un minuto di vuoto il secchio riparte da pieno */
    secchi.values().removeIf(s -> ora - (long) s[1] >= 60 * 1000L);
    /* le penalita' scadono dopo dieci minuti */
    penalita.values().removeIf(t -> ora - t >= 600_000L);
    /* scordare chi non ha piu' nulla in corso */
    presenti.entrySet().removeIf(es -> {
      // Keys are lowercased names, and a faction that no longer resolves is forgotten.
      Modello.Fazione f = plugin.fazioni.fazione(es.getKey());
      return f == null || !inCorso(f);
    });
    // With no explosion attack and no war, no faction can be in progress, so the scan is skipped.
    if (fino.isEmpty() && !plugin.guerre.attiva()) return;
    for (Modello.Fazione f : plugin.fazioni.tutte.values())
      if (inCorso(f)) segnaPresenti(f);
  }

  /** Entro attaccoFattore volte il raggio dal focolare della fazione. */
  private boolean vicino(Modello.Fazione f, Location loc) {
    return f.focolare != null
        && Fazioni.distanza(f, loc) <= plugin.attaccoFattore
        * plugin.fazioni.raggioDi(f);
  }

  /** La fazione del giocatore, se e' sotto attacco e lui e' nel suo perimetro. */
  private Modello.Fazione bloccato(Player p, Location loc) {
    // Operators are never held in the perimeter.
    if (plugin.op(p)) return null;
    Modello.Fazione tua = plugin.fazioni.di(p.getUniqueId());
    if (tua == null || !inCorso(tua) || !vicino(tua, loc)) return null;
    return tua;
  }

  /** Chi e' nel perimetro di una fazione sotto attacco, membri esclusi. */
  void vicini(Modello.Fazione f, Set<Player> fuori) {
    if (!inCorso(f)) return;
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (f.membri.containsKey(p.getUniqueId())) continue;
      if (vicino(f, p.getLocation())) fuori.add(p);
    }
  }

  private void avvisa(Player p, Modello.Fazione f) {
    plugin.erroreT(p, "faction.attack-no-escape",
        "faction", f.nome, "blocks",
        (int) Math.round(plugin.attaccoFattore * plugin.fazioni.raggioDi(f)));
  }

  /* Blocca i comandi di fuga, anche con il prefisso del plugin. */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onComando(PlayerCommandPreprocessEvent e) {
    // This runs on every command, so it leaves early unless some attack or war is active.
    if (fino.isEmpty() && !plugin.guerre.attiva()) return;
    String riga = e.getMessage();
    int sp = riga.indexOf(' ');
    // The leading slash is dropped and only the first word is kept: "/Home base" gives "home".
    String cmd = (sp < 0 ? riga.substring(1) : riga.substring(1, sp))
        .toLowerCase(Locale.ROOT);
    int duePunti = cmd.indexOf(':');
    // A namespace prefix is stripped, so "/plugin:home" is matched as "home".
    if (duePunti >= 0) cmd = cmd.substring(duePunti + 1);
    if (!FUGHE.contains(cmd)) return;
    Modello.Fazione f = bloccato(e.getPlayer(), e.getPlayer().getLocation());
    if (f == null) return;
    e.setCancelled(true);
    avvisa(e.getPlayer(), f);
  }

  /* Blocca i teletrasporti da comando e da perla che partono dal perimetro. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onTeletrasporto(PlayerTeleportEvent e) {
    if (fino.isEmpty() && !plugin.guerre.attiva()) return;
    PlayerTeleportEvent.TeleportCause c = e.getCause();
    // Only command and pearl teleports are checked; every other cause passes.
    if (c != PlayerTeleportEvent.TeleportCause.COMMAND
        && c != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
    // The departure point is checked, so a teleport is blocked only when it starts inside the
    // perimeter.
    Modello.Fazione f = bloccato(e.getPlayer(), e.getFrom());
    if (f == null) return;
    e.setCancelled(true);
    avvisa(e.getPlayer(), f);
  }

  /* La perla non si lancia proprio, e non si consuma. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onPerla(PlayerLaunchProjectileEvent e) {
    if (fino.isEmpty() && !plugin.guerre.attiva()) return;
    if (!(e.getProjectile() instanceof EnderPearl)) return;
    Modello.Fazione f = bloccato(e.getPlayer(), e.getPlayer().getLocation());
    if (f == null) return;
    // Marked as not consumed before cancelling, so the player keeps the pearl.
    e.setShouldConsume(false);
    e.setCancelled(true);
    avvisa(e.getPlayer(), f);
  }

  /* Anche il frutto di chorus teletrasporta. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onChorus(PlayerItemConsumeEvent e) {
    if (fino.isEmpty() && !plugin.guerre.attiva()) return;
    if (e.getItem().getType() != Material.CHORUS_FRUIT) return;
    Modello.Fazione f = bloccato(e.getPlayer(), e.getPlayer().getLocation());
    if (f == null) return;
    e.setCancelled(true);
    avvisa(e.getPlayer(), f);
  }

  /** Il PvP e' lecito se uno dei due e' sotto attacco e l'altro lo affronta nel perimetro. */
  boolean pvp(Player a, Player b) {
    // Only explosion attacks allow PvP here; a war alone never does.
    if (fino.isEmpty()) return false;
    // Checked both ways, so it does not matter which player hits first.
    boolean lecito = contro(a, b) != null || contro(b, a) != null;
    if (Sospesi.SONDA) plugin.getLogger().info(
        "sonda attacco pvp " + a.getName() + " " + b.getName() + " " + lecito
        + " fa " + plugin.fazioni.di(a.getUniqueId())
        + " fb " + plugin.fazioni.di(b.getUniqueId()));
    return lecito;
  }

  /**
   * La fazione del primo, se e' sotto attacco a esplosioni, il secondo non
   * ne e' membro ed entrambi sono nel perimetro.
   */
  private Modello.Fazione contro(Player attaccante, Player vittima) {
    Modello.Fazione f = plugin.fazioni.di(attaccante.getUniqueId());
    if (f == null || !aEsplosioni(f)) return null;
    if (f.membri.containsKey(vittima.getUniqueId())) return null;
    if (!vicino(f, attaccante.getLocation())
        || !vicino(f, vittima.getLocation())) return null;
    return f;
  }

  /*
   * Un difensore ucciso nel perimetro toglie tempo alla sua fazione, al piu'
   * una volta ogni dieci minuti; un attaccante ucciso da un difensore ne aggiunge.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onMorte(PlayerDeathEvent e) {
    // At MONITOR priority this only records the outcome and never changes the death.
    if (fino.isEmpty()) return;
    Player morto = e.getEntity();
    Player killer = morto.getKiller();
    // Deaths without a killing player, and self-kills, change no time.
    if (killer == null || killer.equals(morto)) return;
    long ora = System.currentTimeMillis();
    // The victim's faction is under attack, the killer is an outsider, and both stand in the
    // perimeter: a defender has fallen.
    Modello.Fazione da = contro(morto, killer);
    if (da != null) {
      Long l = penalita.get(morto.getUniqueId());
      // The same victim costs time at most once every ten minutes; tick drops the entry after the
      // same window.
      if (l != null && ora - l < 600_000L) return;
      penalita.put(morto.getUniqueId(), ora);
      plugin.fazioni.togli(da, plugin.uccisioneMillis);
      plugin.fazioni.alla(da, Lang.t(null, "war.defender-fallen",
          "player", morto.getName(),
          "time", Regole.durata(plugin.uccisioneMillis)));
      // Returning here keeps a single death from both removing and adding time.
      return;
    }
    // The roles are swapped: the killer defends and the victim is an outsider in the perimeter.
    Modello.Fazione su = contro(killer, morto);
    if (su != null) {
      plugin.fazioni.aggiungi(su, plugin.difesaMillis);
      plugin.fazioni.alla(su, Lang.t(null, "war.repelled",
          "player", killer.getName(), "attacker", morto.getName(),
          "time", Regole.durata(plugin.difesaMillis)));
    }
  }
}
