package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;

/**
 * Regole di gioco senza Bukkit: solo logica e dati. Ogni regola qui e' pura: dato lo stato in
 * ingresso, restituisce l'esito in uscita, senza leggere configurazione ne' scrivere nulla.
 */
public final class Regole {

    /**
     * Static rules only; never instantiated.
     */
    private Regole() {}

    // ---------------- Cartelli ----------------

    /** Esito di un cartello su un pezzo di terra. */
    public enum EsitoCartello {
        /** Il luogo viene riscattato per la prima volta. */
        RISCATTO,
        /** Il culto viene rifondato su un luogo rimasto senza altare. */
        RIFONDAZIONE,
        /** Inserito in attesa. */
        ATTESA,
        /** Il luogo appartiene a un altro culto. */
        RIFIUTATO_ALTRO_CULTO,
        /** Il culto e' bandito da quel luogo. */
        RIFIUTATO_BANDITO,
        /** Grado insufficiente e senza consenso. */
        RIFIUTATO_GRADO,
        /** C'e' gia' un'attesa: uno per volta. */
        RIFIUTATO_ATTESA_PRESENTE
    }

    /**
     * Decide l'esito di un cartello senza toccare nient'altro.
     *
     * @param stato stato del luogo letto nelle scritte
     * @param gradoAutore grado di chi scrive
     * @param altroCulto il luogo e' del culto di un altro giocatore
     * @param bandito il culto di chi scrive e' bandito qui
     * @param consenso chi scrive e' autorizzato anche senza il grado richiesto
     * @param attesaPresente c'e' gia' un'attesa in questo luogo
     */
    public static EsitoCartello valutaCartello(Modello.Stato stato, Modello.Grado gradoAutore,
            boolean altroCulto, boolean bandito, boolean consenso, boolean attesaPresente) {
        // stato must not be null. The order of the checks decides which refusal is reported.
        switch (stato) {
            case MAI_RISCATTATO:
                // An unclaimed place needs neither grade nor consent. Ownership by another cult is
                // reported ahead of a ban.
                if (altroCulto) {
                    return EsitoCartello.RIFIUTATO_ALTRO_CULTO;
                }
                if (bandito) {
                    return EsitoCartello.RIFIUTATO_BANDITO;
                }
                return EsitoCartello.RISCATTO;
            case SENZA_ALTARE:
                // A place without an altar ignores waits, ownership and bans. Only grade or
                // consent count.
                if (!consenso && !almeno(gradoAutore, Modello.Grado.SACERDOTE)) {
                    return EsitoCartello.RIFIUTATO_GRADO;
                }
                return EsitoCartello.RIFONDAZIONE;
            default:
                // An existing wait is reported before the grade check, even to authors who could
                // not create one.
                if (attesaPresente) {
                    return EsitoCartello.RIFIUTATO_ATTESA_PRESENTE;
                }
                if (!consenso && !almeno(gradoAutore, Modello.Grado.SACERDOTE)) {
                    return EsitoCartello.RIFIUTATO_GRADO;
                }
                return EsitoCartello.ATTESA;
        }
    }

    /** Vero se il grado raggiunge almeno la soglia indicata. */
    public static boolean almeno(Modello.Grado attuale, Modello.Grado soglia) {
        // Compares enum order, so Grado constants must run from lowest to highest. A null grade
        // never reaches any threshold; soglia must not be null.
        return attuale != null && attuale.ordinal() >= soglia.ordinal();
    }

    // ---------------- Gradi e gerarchia ----------------

    public static boolean puoPromuovere(Modello.Grado autore, boolean permessoPicco,
            Modello.Grado bersaglio) {
        Modello.Grado prossimo = bersaglio.successivo();
        if (prossimo == null) {
            return false;
        }
        // Il bersaglio deve stare sotto l'autore, salvo permesso speciale.
        if (bersaglio.ordinal() >= autore.ordinal() && !permessoPicco) {
            return false;
        }
        // Promotion into FEDELE or CHIERICHETTO needs at least SACERDOTE. Promotion into SACERDOTE
        // needs CARDINALE or the special permission. Promotion into any higher grade is never
        // allowed here.
        switch (prossimo) {
            case FEDELE:
            case CHIERICHETTO:
                return almeno(autore, Modello.Grado.SACERDOTE);
            case SACERDOTE:
                return permessoPicco || almeno(autore, Modello.Grado.CARDINALE);
            default:
                return false;
        }
    }

    public static boolean puoDegradare(Modello.Grado autore, boolean permessoPicco,
            Modello.Grado bersaglio) {
        Modello.Grado precedente = bersaglio.precedente();
        if (precedente == null) {
            return false;
        }
        // Si retrocede come si promuoveva: servono i poteri per quel grado.
        boolean sotto = bersaglio.ordinal() < autore.ordinal()
                || (permessoPicco && bersaglio.ordinal() == autore.ordinal());
        // Demoting a target requires the power to promote into the target's own grade: promoting
        // precedente by one step lands on bersaglio's grade. With the special permission, an equal
        // grade may also be demoted.
        return sotto && puoPromuovere(autore, permessoPicco, precedente);
    }

    public static boolean puoScomunicare(Modello.Grado autore, boolean permessoPicco,
            Modello.Grado bersaglio) {
        if (!almeno(autore, Modello.Grado.SACERDOTE)) {
            return false;
        }
        // Only strictly lower targets, or an equal grade with the special permission.
        return bersaglio.ordinal() < autore.ordinal()
                || (permessoPicco && bersaglio.ordinal() == autore.ordinal());
    }

    // ---------------- Geometria ----------------

    /** Cache dei punti per distanza; le voci sono immutabili, svuotarla fa solo ricalcolare. */
    private static final Map<Integer, List<int[]>> ANELLI = new ConcurrentHashMap<>();

    /** Quante distanze distinte memorizzare prima di ricominciare da capo. */
    private static final int ANELLI_MAX = 64;

    /** I punti a una data distanza dal centro, come offset, memorizzati per distanza. */
    public static List<int[]> anello(int distanza) {
        // Checked before inserting, so the cache can hold up to ANELLI_MAX + 1 distances. A
        // cleared entry is simply recomputed with the same points.
        if (ANELLI.size() > ANELLI_MAX) {
            ANELLI.clear();
        }
        return ANELLI.computeIfAbsent(distanza, Regole::calcolaAnello);
    }

    /** I punti a una data distanza dal centro, calcolati una volta sola. */
    private static List<int[]> calcolaAnello(int distanza) {
        List<int[]> punti = new ArrayList<>();
        for (int dx = -distanza; dx <= distanza; dx++) {
            for (int dz = -distanza; dz <= distanza; dz++) {
                // A point belongs to the ring when its rounded Euclidean distance equals distanza.
                // Example, distance 2: (2,1) at 2.24 is in, while (2,2) at 2.83 rounds to 3 and is
                // out. Distance 0 gives only (0,0), and a negative distance gives an empty list.
                if ((int) Math.round(Math.hypot(dx, dz)) == distanza) {
                    punti.add(new int[]{dx, dz});
                }
            }
        }
        // The list is unmodifiable, but its int[] elements are shared with every caller through
        // the cache, so they must not be written to.
        return List.copyOf(punti);
    }

    /** Profondita' massima del confine. */
    public static final int CONFINE_PROFONDITA_MAX = 64;

    /**
     * La quota del confine a una certa profondita'.
     *
     * @param profondita profondita' di partenza
     * @param diretto scelta della quota quando il limite e' 0
     * @param confineProfonditaMax profondita' del confine, tenuta tra 0 e il massimo
     */
    public static int quotaConfine(int profondita, boolean diretto, int confineProfonditaMax) {
        // Clamped to 0..64. Example: depth 70 with limit 5 gives 66. Limit 1 leaves the depth
        // unchanged. Limit 0 picks the depth or depth + 1, by diretto.
        int limite = Math.max(0, Math.min(CONFINE_PROFONDITA_MAX, confineProfonditaMax));
        if (limite == 0) {
            return diretto ? profondita : profondita + 1;
        }
        return profondita - (limite - 1);
    }

    /** Descrive a parole di quanto e' sprofondato qualcosa (vuoto se per niente). */
    public static String descriviProfondita(int profondita) {
        if (profondita <= 0) {
            return "";
        }
        return Lang.t(null, profondita == 1 ? "rules.sunk-one" : "rules.sunk-many",
                "n", profondita);
    }

    /**
     * Il punto appena fuori dal bordo di un cerchio, nella direzione del punto indicato. Se
     * il punto coincide col centro si usa la direzione x positiva.
     */
    public static int[] fuoriDalBordo(int centroX, int centroZ, int raggio,
            int guardaX, int guardaZ, int margine) {
        double dx = guardaX - centroX;
        double dz = guardaZ - centroZ;
        double lunghezza = Math.hypot(dx, dz);
        // A look point on the centre has no direction; positive x is used, so the division below
        // never sees zero.
        if (lunghezza < 0.001) {
            dx = 1;
            dz = 0;
            lunghezza = 1;
        }
        // The margin is at least 1, to land past the edge. Example: centre (0,0), radius 10, look
        // point (3,4), margin 0: length 5, step 11 / 5 = 2.2, result (7, 9).
        double passo = (raggio + Math.max(1, margine)) / lunghezza;
        return new int[]{centroX + (int) Math.round(dx * passo),
                centroZ + (int) Math.round(dz * passo)};
    }

    /** Vero se due cerchi, contando il margine, si pestano i piedi. */
    public static boolean troppoVicino(int x1, int z1, int raggio1, int x2, int z2, int raggio2,
            int margineExtra) {
        // Computed in double, so coordinate differences cannot overflow int. Circles exactly
        // touching, at a distance equal to the sum, are not too close.
        return Math.hypot((double) x1 - x2, (double) z1 - z2) < (double) raggio1 + raggio2 + margineExtra;
    }

    /**
     * Se un punto e' protetto da WorldGuard: la flag, quando c'e', decide (ALLOW lo lascia
     * libero); se no, basta una regione.
     */
    public static boolean protettaWg(Boolean consentita, int regioni) {
        return consentita != null ? !consentita : regioni > 0;
    }

    /** Il giorno del mondo a cui appartiene un tick. */
    public static long giornoDiMondo(long momentoEpoch) {
        // floorDiv keeps negative ticks on negative days: tick -1 is day -1, not day 0.
        return Math.floorDiv(momentoEpoch, GIORNO);
    }

    // ---------------- Libro sacro e leggio ----------------

    /**
     * Sostituisce i segnaposto nel testo di un libro. Le chiavi piu' lunghe vengono applicate
     * per prime, cosi' che sostituire una chiave corta non sporchi quella che la contiene.
     */
    public static String sostituisci(String testo, Map<String, String> valori) {
        String risultato = testo;
        List<String> chiavi = new ArrayList<>(valori.keySet());
        // Longest keys first: with keys "nome" and "nomeDio", "$nomeDio" is replaced whole before
        // "$nome" could take its prefix. Keys of equal length keep the map's order. Values must
        // not be null.
        chiavi.sort(Comparator.comparingInt(String::length).reversed());
        for (String chiave : chiavi) {
            risultato = risultato.replace("$" + chiave, valori.get(chiave));
        }
        return risultato;
    }

    /** Mette il testo in pagine di un libro, un paragrafo per riga. */
    public static List<String> impagina(List<String> righe, int limitePerPagina) {
        List<String> pagine = new ArrayList<>();
        StringBuilder pagina = new StringBuilder();
        for (String riga : righe) {
            // Blank and whitespace-only lines are dropped. Every other line becomes its own
            // paragraph, separated from the previous one by a blank line.
            String pulita = riga.trim();
            if (pulita.isEmpty()) {
                continue;
            }
            // Righe vuote tra paragrafi: cambia pagina se tanto non ci stanno.
            int lz = pagina.length();
            boolean nuovaRiga = lz == 0 ? false : true;
            // A paragraph that fits on a page but not in what is left of this one starts a new
            // page. One longer than a whole page stays and is split word by word. The 2 counts the
            // blank-line separator. Example, limit 10: "ab cd" then "efghij" needs 5 + 2 + 6 = 13,
            // so "efghij" opens page two.
            if (pagina.length() > 0 && pagina.length() + (nuovaRiga ? 2 : 0) + pulita.length() > limitePerPagina
                    && pulita.length() <= limitePerPagina) {
                pagine.add(pagina.toString());
                pagina = new StringBuilder();
                nuovaRiga = false;
            }
            if (nuovaRiga) {
                pagina.append("\n\n");
            }
            for (String parola : pulita.split(" +")) {
                int sz = pagina.length();
                // No space right after a paragraph break.
                boolean dopoSpazio = sz == 0 ? false : pagina.charAt(sz - 1) != '\n';
                // A word longer than the limit still goes on a page of its own, over the limit.
                if (pagina.length() > 0 && pagina.length() + (dopoSpazio ? 1 : 0) + parola.length() > limitePerPagina) {
                    pagine.add(pagina.toString());
                    pagina = new StringBuilder();
                    dopoSpazio = false;
                }
                if (dopoSpazio) {
                    pagina.append(' ');
                }
                pagina.append(parola);
            }
        }
        // Empty input, or only blank lines, gives an empty list of pages.
        if (pagina.length() > 0) {
            pagine.add(pagina.toString());
        }
        return pagine;
    }

    /**
     * Sceglie il nuovo fondatore: ha piu' preghiere, a parita' il grado piu' alto, poi la fede,
     * poi chi e' nel culto da piu' tempo.
     */
    public static Modello.Membro nuovoFondatore(Collection<Modello.Membro> membri) {
        List<Modello.Membro> ordinati = classifica(membri);
        // No members means no founder: null.
        return ordinati.isEmpty() ? null : ordinati.get(0);
    }

    /** Preghiere, poi grado, poi fede, poi anzianita'. */
    public static List<Modello.Membro> classifica(Collection<Modello.Membro> membri) {
        List<Modello.Membro> ordinati = new ArrayList<>(membri);
        // Negated keys sort descending. entrato sorts ascending, so the earliest to join wins the
        // last tie. Every member needs a non-null grado.
        ordinati.sort(Comparator
                .comparingInt((Modello.Membro m) -> -m.preghiere)
                .thenComparingInt(m -> -m.grado.ordinal())
                .thenComparingInt(m -> -m.fede)
                .thenComparingLong(m -> m.entrato));
        return ordinati;
    }

    /** Quanto tempo fa, in parole: minuti, ore o giorni. */
    public static String tempoFa(long ora, long tempo) {
        // A non-positive time means it never happened.
        if (tempo <= 0) {
            return Lang.t(null, "rules.ago-never");
        }
        // Units truncate: 119 minutes reads as 1 hour, and 47 hours as 1 day. A time in the future
        // counts as now.
        long minuti = (ora - tempo) / 60000L;
        if (minuti < 1) {
            return Lang.t(null, "rules.ago-now");
        }
        if (minuti < 60) return Lang.t(null, minuti == 1 ? "rules.ago-minute" : "rules.ago-minutes", "n", minuti);
        long ore = minuti / 60;
        if (ore < 24) return Lang.t(null, ore == 1 ? "rules.ago-hour" : "rules.ago-hours", "n", ore);
        long giorni = ore / 24;
        return Lang.t(null, giorni == 1 ? "rules.ago-day" : "rules.ago-days", "n", giorni);
    }

    /**
     * Raccoglie gruppi di righe in pagine senza spezzarli. Ogni pagina resta sotto il limite a
     * meno che un singolo gruppo non lo superi da solo (e allora ci va lui, da solo).
     */
    public static <T> List<List<T>> aPagine(List<T> iniziale, List<List<T>> gruppi, int max) {
        List<List<T>> pagine = new ArrayList<>();
        List<T> corrente = new ArrayList<>(iniziale);
        for (List<T> gruppo : gruppi) {
            // A page is closed only if it already holds something, so a group larger than max
            // still gets a page of its own. iniziale counts toward the first page. Example, max 5
            // with groups of 3, 3 and 1: pages of 3 and 4.
            if (!corrente.isEmpty() && corrente.size() + gruppo.size() > max) {
                pagine.add(corrente);
                corrente = new ArrayList<>();
            }
            corrente.addAll(gruppo);
        }
        // Always at least one page, possibly empty.
        if (!corrente.isEmpty() || pagine.isEmpty()) {
            pagine.add(corrente);
        }
        return pagine;
    }

    /** Spezza un testo in righe di larghezza fissa, andando a capo tra le parole. */
    public static String aCapo(String testo, int larghezza) {
        StringBuilder out = new StringBuilder();
        int col = 0;
        for (String parola : testo.split(" +")) {
            // A word longer than the width is never broken; it sits alone on its line.
            if (col > 0 && col + 1 + parola.length() > larghezza) {
                out.append('\n');
                col = 0;
            } else if (col > 0) {
                out.append(' ');
                col++;
            }
            out.append(parola);
            col += parola.length();
        }
        return out.toString();
    }

    /**
     * Riduce una riga a una forma confrontabile: toglie i codici colore di Minecraft e gli
     * spazi, e porta tutto in maiuscolo.
     */
    public static String normalizzaRiga(String riga) {
        if (riga == null) {
            return "";
        }
        // Drops each section sign with the one character after it, then every space: "§aDio Re"
        // becomes "DIORE". Locale.ROOT keeps upper-casing independent of the server language.
        return riga.replaceAll("§.", "").replace(" ", "").trim().toUpperCase(Locale.ROOT);
    }

    // ---------------- Nomi e sigle dei culti ----------------

    /** Nomi ammessi nel gioco: gli stessi degli account giocatore. */
    public static boolean nomeValido(String nome) {
        // matches() covers the whole string: 1 to 15 letters, digits or underscores.
        return nome != null && nome.matches("[A-Za-z0-9_]{1,15}");
    }

    /**
     * Propone una sigla libera partendo dal nome; se e' gia' presa prova a cambiare l'ultima
     * lettera con una cifra da 2 a 9.
     */
    public static String siglaPredefinita(String nome, java.util.Collection<String> esistenti,
            int lunghezza) {
        // Example: "Dio Sole" with length 3 gives "DIO". If that is taken, "DI2" to "DI9" are
        // tried in order. A name with no letters or digits falls back to "DIO".
        String base = nome == null ? "" : nome.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (base.isEmpty()) {
            base = "DIO";
        }
        String proposta = base.substring(0, Math.min(base.length(), lunghezza));
        if (!esistenti.contains(proposta)) {
            return proposta;
        }
        String pref = proposta.substring(0, Math.min(proposta.length(), lunghezza - 1));
        for (char c = '2'; c <= '9'; c++) {
            if (!esistenti.contains(pref + c)) {
                return pref + c;
            }
        }
        return proposta; // tutto esaurito: si riprova e si vedra' il rifiuto preciso
    }

    /** Una sigla accettabile: breve, solo lettere e cifre. */
    public static boolean siglaValida(String sigla, int lunghezza) {
        return sigla != null && sigla.length() <= lunghezza && sigla.matches("[A-Za-z0-9]+");
    }

    /** Traduce gli alias brevi nel sottocomando canonico, con gli argomenti dopo. */
    public static String[] argomenti(String cmd, String[] args) {
        // Some aliases drop the arguments entirely; the others put the subcommand in front of
        // them. An unknown alias returns the same args array.
        if (cmd.equalsIgnoreCase("dch")) return new String[]{"help"};
        if (cmd.equalsIgnoreCase("dca")) return new String[]{"amore"};
        if (cmd.equalsIgnoreCase("dcp")) return new String[]{"pigri"};
        if (cmd.equalsIgnoreCase("dcv")) return prefissa("voto", args);
        if (cmd.equalsIgnoreCase("dcm")) return prefissa("missione", args);
        if (cmd.equalsIgnoreCase("dcg")) return prefissa("grazia", args);
        if (cmd.equalsIgnoreCase("dcs")) return prefissa("sacrificio", args);
        if (cmd.equalsIgnoreCase("dcr")) return prefissa("rinuncia", args);
        if (cmd.equalsIgnoreCase("dct")) return new String[]{"tabella"};
        if (cmd.equalsIgnoreCase("dpo")) return prefissa("parlaop", args);
        if (cmd.equalsIgnoreCase("dao")) return prefissa("azioneop", args);
        if (cmd.equalsIgnoreCase("dfo")) return prefissa("fedeop", args);
        if (cmd.equalsIgnoreCase("dmi")) return new String[]{"miracolo"};
        if (cmd.equalsIgnoreCase("dcl")) return new String[]{"implora"};
        if (cmd.equalsIgnoreCase("dci")) return prefissa("info", args);
        if (cmd.equalsIgnoreCase("dcb")) return prefissa("bibbia", args);
        if (cmd.equalsIgnoreCase("dcc")) return prefissa("c", args);
        return args;
    }

    // ---------------- Nozze ----------------

    /** Esito della proposta di matrimonio. */
    public enum EsitoNozze {
        OK, STESSO_GIOCATORE, ALTRO_CULTO, GRADO, GIA_SPOSATO, ATTESA_DIVORZIO
    }

    /**
     * Decide se due giocatori possono sposarsi. Serve almeno il grado di fedele per entrambi,
     * nessun matrimonio in corso, e l'attesa dopo un eventuale divorzio recente deve essere finita.
     *
     * @param attesaGiorni giorni di attesa dopo un divorzio (0 = nessuna attesa)
     */
    public static EsitoNozze puoSposare(Modello.Membro proponente, Modello.Membro bersaglio,
            long giornoOggi, int attesaGiorni) {
        // A missing target is reported as ALTRO_CULTO. Checks run in this order, and the first
        // failure is the one reported.
        if (bersaglio == null) {
            return EsitoNozze.ALTRO_CULTO;
        }
        if (proponente.id != null && proponente.id.equals(bersaglio.id)) {
            return EsitoNozze.STESSO_GIOCATORE;
        }
        if (!almeno(proponente.grado, Modello.Grado.FEDELE)
                || !almeno(bersaglio.grado, Modello.Grado.FEDELE)) {
            return EsitoNozze.GRADO;
        }
        if (proponente.coniuge != null || bersaglio.coniuge != null) {
            return EsitoNozze.GIA_SPOSATO;
        }
        for (Modello.Membro m : new Modello.Membro[]{proponente, bersaglio}) {
            // A negative divorce day means no divorce, and a divorce day later than today does not
            // block. Example: a divorce on day 10 with 3 days to wait blocks days 10 to 12; day 13
            // is OK.
            if (m.giornoDivorzio >= 0 && giornoOggi >= m.giornoDivorzio
                    && (giornoOggi - m.giornoDivorzio) < attesaGiorni) {
                return EsitoNozze.ATTESA_DIVORZIO;
            }
        }
        return EsitoNozze.OK;
    }

    /**
     * Somma la fede propria e il prodotto degli altri due valori, e la divide in centinaia.
     *
     * @return {resto sotto cento, centinaia intere}
     */
    public static int[] fedeCondivisa(int residuo, int punti, int percentuale) {
        // Negative inputs count as 0. Example: 30 + 2 * 85 = 200 gives {0, 2}, and 30 + 1 * 85 =
        // 115 gives {15, 1}.
        int parziale = Math.max(0, residuo) + Math.max(0, punti) * Math.max(0, percentuale);
        return new int[]{parziale % 100, parziale / 100};
    }

    /** Gli alias brevi del comando della serratura. */
    public static String[] argomentiSerratura(String cmd, String[] args) {
        if (cmd.equalsIgnoreCase("si")) return new String[]{"info"};
        if (cmd.equalsIgnoreCase("sf")) return prefissa("fidati", args);
        return args;
    }

    /**
     * Returns a new array with testa first and args copied after it; args itself is not changed.
     */
    private static String[] prefissa(String testa, String[] args) {
        String[] out = new String[args.length + 1];
        out[0] = testa;
        System.arraycopy(args, 0, out, 1, args.length);
        return out;
    }

    // ---------------- Accesso e permessi ----------------

    /** Voci grezze nella forma g:uuid:nome o culto:SIGLA o grado:SIGLA:GRADO. */
    public static String vocePerGiocatore(UUID id, String nome) {
        // The name is only for display; matching uses the UUID.
        return "g:" + id + ":" + nome;
    }

    public static String vocePerCulto(String sigla) {
        return "culto:" + sigla;
    }

    /** I membri di un culto da un certo grado in su. */
    public static String vocePerGrado(String sigla, Modello.Grado grado) {
        return "grado:" + sigla + ":" + grado.name();
    }

    public static boolean fidato(Collection<String> lista, UUID id, String siglaMio, Modello.Grado grado) {
        // Without a faction, "fazione" entries never match.
        return fidato(lista, id, siglaMio, grado, null);
    }

    public static boolean fidato(Collection<String> lista, UUID id, String siglaMio,
            Modello.Grado grado, String fazioneMio) {
        for (String voce : lista) {
            // Limit 3 keeps any colons after the second one inside the last field.
            String[] p = voce.split(":", 3);
            switch (p[0]) {
                case "g":
                    // Player entries match by UUID alone; the stored name plays no part.
                    if (p.length == 3 && p[1].equals(String.valueOf(id))) return true;
                    break;
                case "culto":
                    if (p.length == 2 && siglaMio != null && p[1].equalsIgnoreCase(siglaMio)) return true;
                    break;
                case "fazione":
                    if (p.length == 2 && fazioneMio != null && p[1].equalsIgnoreCase(fazioneMio)) return true;
                    break;
                case "grado":
                    if (p.length == 3 && siglaMio != null && p[1].equalsIgnoreCase(siglaMio)) {
                        // A grade entry grants access from that grade upwards within the named
                        // cult. An unknown grade name or a null grado never matches.
                        Modello.Grado minimo = Modello.Grado.da(p[2]);
                        if (minimo != null && almeno(grado, minimo)) return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /** Una voce della lista, in parole per chi la vede. */
    public static String descriviVoce(String voce) {
        String[] p = voce.split(":", 3);
        // Player entries show the stored name. An unknown grade name is shown as written, and
        // anything unrecognised comes back raw.
        if (p[0].equals("g") && p.length == 3) return p[2];
        if (p[0].equals("culto") && p.length == 2) return Lang.t(null, "rules.trust-cult", "cult", p[1]);
        if (p[0].equals("fazione") && p.length == 2) return Lang.t(null, "rules.trust-faction", "faction", p[1]);
        if (p[0].equals("grado") && p.length == 3) {
            Modello.Grado g = Modello.Grado.da(p[2]);
            return Lang.t(null, "rules.trust-rank", "cult", p[1], "rank", g == null ? p[2] : g.testo(null));
        }
        return voce;
    }

    /** Vero se due voci indicano la stessa cosa, anche se nei dati il nome del giocatore si è aggiornato. */
    public static boolean stessaVoce(String a, String b) {
        String[] pa = a.split(":", 3), pb = b.split(":", 3);
        // Different kinds or field counts never match.
        if (!pa[0].equals(pb[0]) || pa.length != pb.length) return false;
        // Player entries compare only the UUID, so a renamed player still matches. Other kinds
        // compare the whole text, ignoring case.
        if (pa[0].equals("g")) return pa.length == 3 && pa[1].equals(pb[1]);
        return a.equalsIgnoreCase(b);
    }

    /** Aggiunge o toglie una voce; vero se la lista e' cambiata nel senso richiesto. */
    public static boolean cambiaFiducia(List<String> lista, String voce, boolean attiva) {
        // Every matching entry is removed before re-adding. A player entry is thus refreshed with
        // the current name and moved to the end, and duplicates collapse to one.
        boolean rimossa = lista.removeIf(v -> stessaVoce(v, voce));
        if (attiva) {
            lista.add(voce);
        }
        // Adding an entry that was already there still rewrites it but returns false. Removing
        // returns true only if something matched.
        return attiva ? !rimossa : rimossa;
    }

    /** Come chiamare un tipo di blocco, per parlare chiaro invece di riportarlo grezzo. */
    public static String nomeBlocco(String materiale) {
        // The words returned for recognised blocks are the keys of TIPI, which nomeTipo
        // translates, so both must change together. Other materials come back lower-cased with
        // spaces, and nomeTipo returns those as given.
        String m = materiale.toUpperCase(Locale.ROOT);
        if (m.equals("TRAPPED_CHEST")) return "cassa trappola";
        if (m.equals("CHEST")) return "cassa";
        if (m.endsWith("SHULKER_BOX")) return "shulker";
        if (m.endsWith("_TRAPDOOR")) return "botola";
        if (m.endsWith("_DOOR")) return "porta";
        if (m.endsWith("_FENCE_GATE")) return "cancello";
        switch (m) {
            case "BARREL":           return "barile";
            case "FURNACE":          return "fornace";
            case "BLAST_FURNACE":    return "altoforno";
            case "SMOKER":           return "affumicatore";
            case "BREWING_STAND":    return "alambicco";
            case "HOPPER":           return "tramoggia";
            case "DISPENSER":        return "distributore";
            case "DROPPER":          return "erogatore";
            default:
                return m.toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    // ---------------- Nomi dei blocchi ----------------

    /** Chiavi di traduzione dei tipi di blocco riconosciuti. */
    private static final Map<String, String> TIPI = Map.ofEntries(
            Map.entry("cassa trappola", "trapped-chest"),
            Map.entry("cassa", "chest"),
            Map.entry("shulker", "shulker"),
            Map.entry("botola", "trapdoor"),
            Map.entry("porta", "door"),
            Map.entry("cancello", "fence-gate"),
            Map.entry("barile", "barrel"),
            Map.entry("fornace", "furnace"),
            Map.entry("altoforno", "blast-furnace"),
            Map.entry("affumicatore", "smoker"),
            Map.entry("alambicco", "brewing-stand"),
            Map.entry("tramoggia", "hopper"),
            Map.entry("distributore", "dispenser"),
            Map.entry("erogatore", "dropper"),
            Map.entry("serratura", "lock"));

    /** Come si legge un tipo di blocco riconosciuto, tradotto. */
    public static String nomeTipo(CommandSender s, String tipoRiconosciuto) {
        String chiave = tipoRiconosciuto == null ? null : TIPI.get(tipoRiconosciuto);
        // Types not in TIPI, null included, are returned as text rather than translated.
        return chiave == null ? String.valueOf(tipoRiconosciuto) : Lang.t(s, "rules.block." + chiave);
    }

    // ---------------- Tempo e umore ----------------

    /** Un giorno in tick di Minecraft. */
    public static final long GIORNO = 24000L;

    /** Un'ora in millisecondi veri. */
    public static final long ORA = 3_600_000L;

    /** Un giorno in millisecondi veri. */
    public static final long GIORNO_REALE = 86_400_000L;

    /** Tetto della scala dei livelli: sopra non si sale piu'. */
    public static final int LIVELLO_MASSIMO = 10;

    /** Tiene l'umore dentro i suoi limiti. */
    public static int limitaUmore(int umore) {
        return Math.max(-100, Math.min(100, umore));
    }

    /**
     * Quanto cala in una volta: almeno il minimo, scalato, e moltiplicato per il fattore
     * ridotto quando richiesto.
     */
    public static int calo(int volte, double scala, boolean ridotto,
            int perVolta, int minimo, double fattoreRidotto) {
        // Example: 3 times at 2 each, minimum 5, gives 6. Scale 1.5 gives 9, and a reduction of
        // 0.5 gives 4.5, rounded to 5. Negative results become 0.
        return (int) Math.max(0L,
                Math.round(Math.max(minimo, perVolta * volte) * scala
                        * (ridotto ? fattoreRidotto : 1.0)));
    }

    /** Quanto cala l'umore per trascuratezza, senza scendere sotto la soglia del furore. */
    public static int caloTrascurato(int massimo, int umore, long tickTrascurati,
            int liberiDiGiorni) {
        // Nothing within the free days. The product is taken in long.
        if (tickTrascurati < liberiDiGiorni * GIORNO) return 0;
        // Never takes mood below SOGLIA_FURIOSO. At -50 with a maximum of 40, the drop is 30,
        // landing on -80. At or below -80, it is 0.
        return Math.max(0, Math.min(massimo, umore - SOGLIA_FURIOSO));
    }

    /** Sposta in avanti un istante positivo, senza traboccare. */
    public static long sposta(long salvato, long dal) {
        // Non-positive values are returned unchanged, and so is any sum that would pass
        // Long.MAX_VALUE.
        return salvato <= 0 || dal <= 0 || salvato > Long.MAX_VALUE - dal
                ? salvato : salvato + dal;
    }

    /** Quanti tick sono passati, tra zero e un giorno. */
    public static long tickPassati(long istante, long adesso) {
        // A clock going backwards gives 0. More than a day is capped at 24000.
        return Math.max(0, Math.min(GIORNO, adesso - istante));
    }

    /** Un raggio ridotto di una percentuale, ma non sotto il minimo. */
    public static int raggioStretto(int raggioApertura, int scalino, int minimo) {
        // Example: radius 100 cut by 20 percent with minimum 30 gives 80. The floor is the smaller
        // of minimo and the starting radius, so a radius already below minimo is not raised.
        return Math.max(Math.min(minimo, raggioApertura),
                raggioApertura * (100 - scalino) / 100);
    }

    /** Estrae cinque comandamenti: due dalla prima lista, uno dalla seconda, due dalla terza. */
    public static List<String> estraiComandamenti(Collection<String> prima, Collection<String> seconda,
            Collection<String> terza, Random generatore) {
        // Duplicates are removed in first-seen order, so the two picks from the first list, and
        // those from the third, always differ.
        List<String> primaLibera = new ArrayList<>(new LinkedHashSet<>(prima));
        List<String> secondaLibera = new ArrayList<>(new LinkedHashSet<>(seconda));
        List<String> terzaLibera = new ArrayList<>(new LinkedHashSet<>(terza));
        // Too few distinct entries: null.
        if (primaLibera.size() < 2 || secondaLibera.isEmpty() || terzaLibera.size() < 2) return null;
        // With a seeded Random, the order of the shuffle and nextInt calls fixes the result;
        // reordering them changes what a seed gives.
        Collections.shuffle(primaLibera, generatore);
        Collections.shuffle(terzaLibera, generatore);
        return List.of(primaLibera.get(0), primaLibera.get(1),
                secondaLibera.get(generatore.nextInt(secondaLibera.size())),
                terzaLibera.get(0), terzaLibera.get(1));
    }

    /** Il comandamento toccato da un bersaglio, se c'e'. */
    public static String comandamentoToccato(Map<String, String> comandamenti,
            String bersaglio, boolean daMangiare) {
        // Keys are tried in this order, and the first match wins.
        for (String chiave : daMangiare ? List.of("cibo-sacro", "cibo-proibito")
                : List.of("mob-odiato", "mob-sacro-pacifico", "mob-sacro-ostile")) {
            if (bersaglio.equalsIgnoreCase(comandamenti.getOrDefault(chiave, ""))) return chiave;
        }
        return null;
    }

    public static String testoSegno(String sogg, boolean grazia) {
        return Lang.t(null, grazia ? "rules.sign-favor" : "rules.sign-disfavor", "god", sogg);
    }

    // ---------------- Comandamenti del leggio ----------------

    /** Vero per i comandamenti che si rispettano toccandone il bersaglio. */
    public static boolean rispettato(String chiave) {
        return chiave.equals("cibo-sacro") || chiave.equals("mob-odiato");
    }

    /** Chiama un comandamento con il suo nome. */
    public static String etichettaComandamento(String chiave) {
        return switch (chiave) {
            case "cibo-sacro" -> Lang.t(null, "rules.label-sacred-food");
            case "cibo-proibito" -> Lang.t(null, "rules.label-forbidden-food");
            case "mob-odiato" -> Lang.t(null, "rules.label-hated-mob");
            default -> Lang.t(null, "rules.label-sacred-mob");
        };
    }

    public static String nomeCosa(String materiale) {
        String chiave = materiale.toUpperCase(Locale.ROOT);
        String tradotto = Lang.t(null, "common.thing." + chiave);
        // A lookup that returns its own key is taken as missing, and the material name in lower
        // case is used instead.
        return tradotto.equals("common.thing." + chiave)
                ? chiave.toLowerCase(Locale.ROOT).replace('_', ' ') : tradotto; // materiale senza voce
    }

    /** Livello del sollecito a chi non prega: 2 dopo il secondo termine, 1 dopo il primo, 0 prima. */
    public static int sollecito(long tickSenzaPregare, int primoGiorni, int secondoGiorni) {
        // The second stage is tested first, so a longer silence reports 2. A stage with zero or
        // negative days is off. Products are taken in long.
        if (secondoGiorni > 0 && tickSenzaPregare >= secondoGiorni * GIORNO) {
            return 2;
        }
        return primoGiorni > 0 && tickSenzaPregare >= primoGiorni * GIORNO ? 1 : 0;
    }

    /** I membri sotto chierichetto che pregano meno, al massimo quanti richiesti. */
    public static List<Modello.Membro> pigri(Collection<Modello.Membro> membri, int quanti) {
        List<Modello.Membro> lista = new ArrayList<>();
        for (Modello.Membro m : membri) {
            // Members with a null grade count as below CHIERICHETTO.
            if (!almeno(m.grado, Modello.Grado.CHIERICHETTO)) {
                lista.add(m);
            }
        }
        // Most whole days without praying first, then fewest prayers. Ticks within the same day do
        // not separate members.
        lista.sort(Comparator.comparingLong((Modello.Membro m) -> -(m.tickSenzaPregare / GIORNO))
                .thenComparingInt(m -> m.preghiere));
        return lista.size() > quanti ? new ArrayList<>(lista.subList(0, quanti)) : lista;
    }

    /** I punti del giorno secondo l'umore. */
    public static int puntiGiorno(Modello.Umore umore) {
        return switch (umore) {
            case FURIOSO -> -2;
            case SCONTENTO -> -1;
            case NEUTRALE -> 1;
            default -> 2;
        };
    }

    /** Quanto serve accumulare per arrivare a un livello. */
    public static int sogliaLivello(int livello, int passo) {
        // Example with passo 10: level 2 needs 20, level 3 needs 60, and level 4 needs 120. Level
        // 1 needs 0.
        return passo * livello * (livello - 1);
    }

    // ---------------- Preghiere e gradi ----------------

    /** Il livello gia' raggiunto, fino al massimo. */
    public static int livello(int preghiere, int passo) {
        // Starts at 1 and stops at LIVELLO_MASSIMO: 65 prayers at passo 10 give level 3. With
        // passo 0 every threshold is 0, so the result is the maximum.
        int raggiunto = 1;
        while (raggiunto < LIVELLO_MASSIMO && preghiere >= sogliaLivello(raggiunto + 1, passo)) raggiunto++;
        return raggiunto;
    }

    /** La somma della fede dei membri, dimezzata per ogni emivita passata dall'ultima preghiera. */
    public static int potere(Collection<Modello.Membro> membri, long ora,
            double emivitaOre) {
        double somma = 0;
        for (Modello.Membro m : membri) {
            // Members who never prayed, or have no positive faith, add nothing.
            if (m.ultimaPreghiera <= 0 || m.fede <= 0) continue;
            // A prayer time in the future counts as zero hours ago. Example: faith 100, 48 hours
            // ago, half-life 24 hours gives 100 * 0.25 = 25.
            double oreFa = Math.max(0, ora - m.ultimaPreghiera) / 3_600_000.0;
            somma += m.fede * Math.pow(0.5, oreFa / emivitaOre);
        }
        return (int) Math.round(somma);
    }

    /** Quanta fede serve per essere promossi al grado indicato (-1 = non si sale con la fede). */
    public static int sogliaPromozione(Modello.Grado grado, int perSacerdote, int perVescovo,
            int perCardinale, double moltiplicatore) {
        int base = switch (grado) {
            case SACERDOTE -> perSacerdote;
            case VESCOVO -> perVescovo;
            case CARDINALE -> perCardinale;
            default -> -1;
        };
        // Example: base 500 with multiplier 1.5 gives 750. Grades without a base stay at -1.
        return base < 0 ? -1 : (int) Math.round(base * moltiplicatore);
    }

    /**
     * Chi puo' diventare papa: con la deroga cardinali e vescovi, altrimenti solo cardinali
     * con fede, tempo online e missioni richiesti. Ordinati per fede decrescente.
     */
    public static List<Modello.Membro> candidatiPapa(Collection<Modello.Membro> membri,
            boolean vescoviAmmessi, int reqBase, long secondiOnlineMin, long ora) {
        return candidatiPapa(membri, vescoviAmmessi, reqBase, secondiOnlineMin, 0, ora);
    }

    public static List<Modello.Membro> candidatiPapa(Collection<Modello.Membro> membri,
            boolean vescoviAmmessi, int reqBase, long secondiOnlineMin, int missioniMin, long ora) {
        List<Modello.Membro> eleggibili = new ArrayList<>();
        for (Modello.Membro m : membri) {
            // A member barred until a later time is skipped, whatever the grade.
            if (m.noPapaFino > ora) continue;
            // With the exception allowed, faith, online time and missions are not checked at all.
            boolean idoneo = vescoviAmmessi
                    ? (m.grado == Modello.Grado.CARDINALE || m.grado == Modello.Grado.VESCOVO)
                    : (m.grado == Modello.Grado.CARDINALE && m.fede >= reqBase
                        && m.secondiOnline >= secondiOnlineMin && m.missioni >= missioniMin);
            if (idoneo) {
                eleggibili.add(m);
            }
        }
        // List.sort is stable, so equal faith keeps the input order.
        eleggibili.sort(Comparator.comparingInt(m -> -m.fede));
        return eleggibili;
    }

    /**
     * Vero se un vescovo o superiore non esente e' inattivo da troppi giorni. Conta il piu'
     * recente tra ultima preghiera, entrata e ultima decadenza.
     */
    public static boolean decade(Modello.Membro m, boolean esentato, long ora, int giorni) {
        if (giorni <= 0 || esentato || !almeno(m.grado, Modello.Grado.VESCOVO)) return false;
        // The latest of prayer, joining and last decay resets the clock. giorni * GIORNO_REALE is
        // computed in long.
        long riferimento = Math.max(m.ultimaPreghiera, Math.max(m.entrato, m.decaduto));
        return ora - riferimento >= giorni * GIORNO_REALE;
    }

    /** I votanti: i membri del grado piu' alto presente tra cardinale, vescovo e sacerdote. */
    public static List<Modello.Membro> votanti(Collection<Modello.Membro> membri) {
        // Only these three grades ever vote. The first of them with any member is the electorate;
        // if none has members, the list is empty.
        for (Modello.Grado g : new Modello.Grado[]{Modello.Grado.CARDINALE, Modello.Grado.VESCOVO, Modello.Grado.SACERDOTE}) {
            List<Modello.Membro> gruppo = new ArrayList<>();
            for (Modello.Membro m : membri) {
                if (m.grado == g) {
                    gruppo.add(m);
                }
            }
            if (!gruppo.isEmpty()) {
                return gruppo;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Quanti devono votare: tutti fino a due, due fino a quattro, poi tre quinti arrotondati
     * per eccesso.
     */
    public static int quorum(int votanti) {
        if (votanti <= 2) return Math.max(0, votanti);
        if (votanti <= 4) return 2;
        // Three fifths, rounded up: 5 voters need 3, 6 need 4 (3.6), and 10 need 6.
        return (votanti * 3 + 4) / 5;
    }

    /** Vero se una votazione passa (il quorum su chi vota, la maggioranza sui voti). */
    public static boolean votoPassa(int censo, int votanti, int voti) {
        // Turnout is measured against the quorum of the electorate, and approval as a strict
        // majority of those who voted. With 5 eligible, 3 voting and 2 in favour, the vote passes.
        // With 4 voting and 2 in favour, it does not.
        return censo > 0 && votanti >= quorum(censo) && voti * 2 > votanti;
    }

    /** Vero se e' rimasto assente almeno i giorni indicati. */
    public static boolean assente(boolean esentato, long ultimoRientro, long ora, int giorniMax) {
        return !esentato && ora - ultimoRientro >= giorniMax * GIORNO_REALE;
    }

    /** Una percentuale della fede: la parte intera sempre, la frazione con probabilita' pari. */
    public static int esperienzaExtra(int fede, int percentuale, double tiro) {
        if (fede <= 0 || percentuale <= 0) return 0;
        double atteso = fede * percentuale / 100.0;
        int intero = (int) atteso;
        // Example: faith 7 at 15 percent expects 1.05, which always gives 1, plus 1 more when tiro
        // is below 0.05. tiro is expected in [0, 1).
        return intero + (tiro < atteso - intero ? 1 : 0);
    }

    /** Lingotti necessari per fabbricare ciascun tipo di arnese o armatura. */
    public static final Map<String, Integer> LINGOTTI = Map.of(
            "HELMET", 5, "CHESTPLATE", 8, "LEGGINGS", 7, "BOOTS", 4,
            "SWORD", 2, "PICKAXE", 3, "AXE", 3, "SHOVEL", 1, "HOE", 2);

    /** Il prezzo di un materiale; per arnesi e armature senza prezzo, quello dei lingotti usati. */
    public static double valoreBase(String materiale, Map<String, Double> prezzi) {
        if (materiale == null) {
            return 0;
        }
        String m = materiale.toUpperCase(Locale.ROOT);
        // An explicit price wins; a negative price reads as 0.
        Double cella = prezzi.get(m);
        if (cella != null) {
            return Math.max(0, cella);
        }
        int sbarra = m.indexOf('_');
        // Otherwise the name splits at its first underscore into material and kind:
        // DIAMOND_PICKAXE is worth 3 diamonds. Unpriced names without a known kind are worth 0.
        Integer lingotti = sbarra < 0 ? null : LINGOTTI.get(m.substring(sbarra + 1));
        if (lingotti == null) {
            return 0;
        }
        return switch (m.substring(0, sbarra)) {
            case "COPPER" -> prezzi.getOrDefault("COPPER_INGOT", 0.0) * lingotti;
            case "IRON" -> prezzi.getOrDefault("IRON_INGOT", 0.0) * lingotti;
            case "GOLDEN" -> prezzi.getOrDefault("GOLD_INGOT", 0.0) * lingotti;
            case "DIAMOND" -> prezzi.getOrDefault("DIAMOND", 0.0) * lingotti;
            // Netherite gear is the diamond piece plus one netherite ingot.
            case "NETHERITE" -> prezzi.getOrDefault("DIAMOND", 0.0) * lingotti
                    + prezzi.getOrDefault("NETHERITE_INGOT", 0.0);
            // Materials not listed here, such as LEATHER or STONE, are worth 0.
            default -> 0;
        };
    }

    /**
     * Valore di un pezzo usato: il base, gonfiato per ogni livello di incanto e spento a
     * zero quando la durabilita' residua e' sotto la quota minima.
     */
    public static double valoreUsato(double base, int durMax, int danni, int incanti,
            double portataMinima, double premioPerLivello) {
        if (base <= 0) {
            return 0;
        }
        // Example: 250 max durability with 200 damage and a minimum share of 0.25 leaves 50, below
        // 62.5, so the value is 0. Otherwise, base 10 with 2 enchantment levels at 0.1 each gives
        // 12. A durMax of 0 or less skips the wear test.
        if (durMax > 0 && durMax - Math.max(0, danni) < portataMinima * durMax) {
            return 0;
        }
        return base * (1 + Math.max(0, incanti) * Math.max(0, premioPerLivello));
    }

    public static double moltiplicatoreDesiderio(int ferocia) {
        // Ferocity clamped to 0..10 maps to 1.0..2.0; ferocity 4 gives 1.4.
        return 1 + Math.max(0, Math.min(10, ferocia)) / 10.0;
    }

    /** Traduce punti in fede intera e punti di resto, senza superare la fede massima. */
    public static double[] fedeDaPunti(double punti, double puntiResidui, double puntiPerFede,
            int fedeIniziale, int fedeMassima) {
        double totale = Math.max(0, punti) + Math.max(0, puntiResidui);
        // A floor of 0.01 keeps the rate from being zero or negative.
        double perFede = Math.max(0.01, puntiPerFede);
        // The tiny epsilon absorbs binary rounding: 0.3 points at 0.1 per faith divide to
        // 2.9999999999999996, which must floor to 3, not 2.
        int fede = (int) Math.floor(totale / perFede + 1.0E-9);
        double resto = Math.max(0, totale - fede * perFede);
        int spazio = Math.max(0, fedeMassima - Math.max(0, fedeIniziale));
        // At the cap, the remainder survives only if the points could not have bought one more
        // faith anyway. Example: 10 points per faith with 2 faith of room. 35 points give 2 faith
        // and remainder 0. 25 points give 2 faith and keep 5.
        if (fede >= spazio) {
            fede = spazio;
            if (spazio == 0 || totale >= (spazio + 1) * perFede) resto = 0;
        }
        return new double[]{fede, resto};
    }

    /** La domanda che resta dopo averne soddisfatta una parte. */
    public static int domandaDopo(int domanda, int soddisfatta) {
        return Math.max(0, domanda - Math.max(0, soddisfatta));
    }

    /**
     * Quanto pretendere come pegno: una percentuale del valore dentro l'intervallo, cresciuta
     * di una volta e mezza per ogni ricaduta fino a quattro volte.
     */
    public static int quantitaPegno(int valore, int ricadute, int percentuale, int minimo, int massimo) {
        // A percentage below 1 counts as 1. Example: value 1000 at 10 percent, between 50 and 500,
        // gives 100. With 2 relapses it grows by 2.25, to 225. From 4 relapses on, growth is
        // capped at 4.
        int base = Math.max(minimo, Math.min(massimo,
                valore * Math.max(1, percentuale) / 100));
        double crescita = Math.min(4.0, Math.pow(1.5, Math.max(0, ricadute)));
        // Never below 1 nor above four times massimo, with massimo * 4 taken in long.
        return (int) Math.max(1L, Math.min(massimo * 4L, Math.round(base * crescita)));
    }

    /** Se una missione e' durata abbastanza da buttarla (0 = mai). */
    public static boolean abbandona(long vivaTick, int diGiorni) {
        return diGiorni > 0 && vivaTick >= diGiorni * GIORNO;
    }

    // ---------------- Missioni ----------------

    /** I tipi di missione con il loro peso: piu' alto vuol dire piu' spesso. */
    public enum Missione {
        /**
         * Constant order matters. sfida treats GARA and every later constant as a challenge, and
         * tipoMissione walks values() in this order when mapping a roll to a type.
         */
        PORTA(30),
        CUOCI(15),
        UCCIDI(20),
        RAGGIUNGI(15),
        PELLEGRINAGGIO(10),
        CACCIA(10),
        TRASPORTO(8),
        SACRIFICIO(8),
        SOSPESO(8),
        COSTRUZIONE(12),
        EPURAZIONE(8),
        DIFESA(10),
        IDRA(8),
        GARA(8),
        RACCOLTA(8),
        MATTANZA(8),
        ARENA(8),
        CAMPIONE(8),
        COOPERATIVA(10);

        /**
         * Stored weight per type. tipoMissione reads weights only from the map it is given.
         */
        public final int peso;
        Missione(int peso) { this.peso = peso; }
    }

    /** Estrae il tipo di missione a sorte, secondo i pesi. */
    public static Missione tipoMissione(Map<Missione, Integer> pesi, double tiro) {
        return tipoMissione(pesi, tiro, Integer.MAX_VALUE);
    }

    /** Come sopra, ma solo tra i tipi che bastano quei partecipanti a giocare. */
    public static Missione tipoMissione(Map<Missione, Integer> pesi, double tiro, int partecipanti) {
        int totale = 0;
        for (Missione t : Missione.values()) {
            // Types needing more participants, and types with zero or negative weight, never
            // count. With nothing left the result is null.
            if (partecipanti >= minimoPartecipanti(t)) {
                totale += Math.max(0, pesi.getOrDefault(t, 0));
            }
        }
        if (totale <= 0) {
            return null;
        }
        // The roll maps into 0..totale-1. A roll of 1.0 or above picks the last eligible type, and
        // a negative roll counts as 0. Example: weights 30 and 15 with roll 0.7 give 31, past 30,
        // so the second type.
        int arrivo = (int) Math.min(totale - 1L, Math.max(0.0, tiro) * totale);
        int soglia = 0;
        // Must apply the same filter as the summing loop above, or soglia would never reach
        // totale.
        for (Missione t : Missione.values()) {
            if (partecipanti >= minimoPartecipanti(t)) {
                soglia += Math.max(0, pesi.getOrDefault(t, 0));
                if (arrivo < soglia) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Vero per le sfide tra piu' giocatori (da GARA in poi). */
    public static boolean sfida(Missione tipo) {
        // Relies on constant order: GARA and every constant declared after it count.
        return tipo != null && tipo.ordinal() >= Missione.GARA.ordinal();
    }

    /** Vero per le sfide in cui si vince battendo gli altri. */
    public static boolean competitiva(Missione tipo) {
        return tipo == Missione.GARA || tipo == Missione.RACCOLTA || tipo == Missione.MATTANZA
                || tipo == Missione.ARENA;
    }

    /** Quanti partecipanti servono almeno per un tipo di missione. */
    public static int minimoPartecipanti(Missione tipo) {
        // CAMPIONE needs 3, other challenges 2, and everything else 1.
        return tipo == Missione.CAMPIONE ? 3 : (sfida(tipo) ? 2 : 1);
    }

    /** L'azione che fa avanzare una missione, per i tipi che ne riusano un'altra. */
    public static Missione azione(Missione tipo, Missione richiesta) {
        return switch (tipo) {
            case SOSPESO, GARA -> Missione.RAGGIUNGI;
            case RACCOLTA -> Missione.PORTA;
            case MATTANZA -> Missione.UCCIDI;
            // A cooperative mission follows its requested action, or PORTA when none is set.
            case COOPERATIVA -> richiesta == null ? Missione.PORTA : richiesta;
            default -> tipo;
        };
    }

    /** Blocchi di terreno naturale, per capire dove si sta con i piedi. */
    private static final Set<String> TERRENO = Set.of(
            "DIRT", "COARSE_DIRT", "ROOTED_DIRT", "GRASS_BLOCK", "PODZOL", "MYCELIUM", "MUD",
            "MUDDY_MANGROVE_ROOTS", "MOSS_BLOCK", "PALE_MOSS_BLOCK", "DIRT_PATH", "FARMLAND",
            "STONE", "GRANITE", "DIORITE", "ANDESITE", "TUFF", "DEEPSLATE", "NETHERRACK", "BASALT",
            "BLACKSTONE", "COBBLESTONE", "MOSSY_COBBLESTONE", "COBBLED_DEEPSLATE", "GRAVEL", "SAND",
            "RED_SAND", "CLAY", "SNOW_BLOCK", "SANDSTONE", "RED_SANDSTONE", "END_STONE", "SOUL_SAND",
            "SOUL_SOIL", "CRIMSON_NYLIUM", "WARPED_NYLIUM", "MAGMA_BLOCK", "NETHER_QUARTZ_ORE",
            "NETHER_GOLD_ORE", "BONE_BLOCK", "GILDED_BLACKSTONE", "ANCIENT_DEBRIS", "SMOOTH_BASALT",
            "CALCITE", "DRIPSTONE_BLOCK", "POWDER_SNOW", "COAL_ORE", "IRON_ORE", "COPPER_ORE",
            "GOLD_ORE", "REDSTONE_ORE", "LAPIS_ORE", "EMERALD_ORE", "DIAMOND_ORE",
            "DEEPSLATE_COAL_ORE", "DEEPSLATE_IRON_ORE", "DEEPSLATE_COPPER_ORE", "DEEPSLATE_GOLD_ORE",
            "DEEPSLATE_REDSTONE_ORE", "DEEPSLATE_LAPIS_ORE", "DEEPSLATE_EMERALD_ORE",
            "DEEPSLATE_DIAMOND_ORE", "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL");

    /** Umore sotto cui il dio e' scontento. */
    public static final int SOGLIA_SCONTENTO = -30;

    /** Umore sotto cui il dio e' furioso. */
    public static final int SOGLIA_FURIOSO = -80;

    /** Vero se il blocco e' terreno (anche terracotta non smaltata). */
    public static boolean terreno(String materiale) {
        if (materiale == null) {
            return false;
        }
        // && binds before ||, so any TERRACOTTA except glazed counts. Names are matched as given,
        // without upper-casing.
        return TERRENO.contains(materiale)
                || materiale.endsWith("TERRACOTTA") && !materiale.contains("GLAZED");
    }

    /** Le prove che possono accompagnare una missione. */
    public enum Prova {
        FAME("hunger"),
        CROLLO("crumble"),
        PHANTOM("phantoms"),
        ARCO("bow"),
        SGUARDO("gaze"),
        CARTELLO("sign");

        public final String inglese;

        Prova(String inglese) {
            this.inglese = inglese;
        }

        /** La prova per nome inglese o italiano, senza badare alle maiuscole. */
        public static Prova di(String nome) {
            for (Prova prova : values()) {
                // A null name never matches, so the result is null.
                if (prova.inglese.equalsIgnoreCase(nome) || prova.name().equalsIgnoreCase(nome)) {
                    return prova;
                }
            }
            return null;
        }
    }

    /** Vero se due prove diverse si possono dare insieme. */
    public static boolean compatibili(Prova a, Prova b) {
        // A trial never pairs with itself. The rule is symmetric: ARCO goes only with FAME or
        // PHANTOM, CROLLO and SGUARDO exclude each other, and every other pair is fine.
        if (a == b) {
            return false;
        }
        if (a != Prova.ARCO && b != Prova.ARCO) {
            return !(a == Prova.CROLLO && b == Prova.SGUARDO)
                    && !(a == Prova.SGUARDO && b == Prova.CROLLO);
        }
        Prova altra = a == Prova.ARCO ? b : a;
        return altra == Prova.FAME || altra == Prova.PHANTOM;
    }

    /** Quante prove dare secondo il valore raggiunto: 1, 2 o 3. */
    public static int quanteProve(long valore, long sogliaDue, long sogliaTre) {
        // sogliaTre is tested first, so with the thresholds out of order the higher count wins.
        return valore >= sogliaTre ? 3 : valore >= sogliaDue ? 2 : 1;
    }

    public static List<Prova> tiraProve(int quante, Collection<Prova> precedenti, DoubleSupplier tiro) {
        return tiraProve(quante, precedenti, List.of(Prova.values()), tiro);
    }

    /**
     * Estrae prove compatibili tra loro. Riprova fino a trenta volte per non ripetere lo
     * stesso gruppo di prove gia' dato.
     */
    public static List<Prova> tiraProve(int quante, Collection<Prova> precedenti,
            Collection<Prova> ammesse, DoubleSupplier tiro) {
        List<Prova> scelte = new ArrayList<>();
        for (int tentativo = 0; tentativo < 30; tentativo++) {
            // Each draw removes its candidate, accepted or not. A round therefore ends once the
            // pool is used up and may return fewer than quante.
            List<Prova> libere = new ArrayList<>(ammesse);
            scelte = new ArrayList<>();
            while (scelte.size() < quante && !libere.isEmpty()) {
                // The min keeps a roll of 1.0 inside the list.
                Prova prova = libere.remove(Math.min(libere.size() - 1,
                        (int) (tiro.getAsDouble() * libere.size())));
                boolean ok = true;
                for (Prova gia : scelte) {
                    ok &= compatibili(prova, gia);
                }
                if (ok) {
                    scelte.add(prova);
                }
            }
            // Sets ignore order: drawing the same trials in another order still counts as a
            // repeat.
            if (!new HashSet<>(scelte).equals(new HashSet<>(precedenti))) {
                return scelte;
            }
        }
        // After 30 repeats, the last draw is returned even if it matches precedenti.
        return scelte;
    }

    /**
     * Scende lungo la colonna di blocchi: {passo, 1} se arriva al limite senza incontrare
     * aria, terreno o liquidi, altrimenti {passo, 0} dove si e' fermata.
     */
    public static int[] crollo(List<String> colonna, int limite) {
        int passo;
        for (passo = 0; passo < colonna.size(); passo++) {
            String blocco = colonna.get(passo);
            // Each step's block is tested before the limit, so a stopping block exactly at the
            // limit gives {limite, 0}.
            if (blocco.isEmpty() || "#".equals(blocco) || terreno(blocco) || liquido(blocco)) {
                return new int[]{passo, 0};
            }
            if (passo == limite) {
                return new int[]{passo, 1};
            }
        }
        // A column shorter than the limit ends with {size, 0}. A negative limit is never reached.
        return new int[]{passo, 0};
    }

    public static boolean liquido(String materiale) {
        return "WATER".equals(materiale) || "LAVA".equals(materiale) || "BUBBLE_COLUMN".equals(materiale);
    }

    /** Vero se entro i primi blocchi sotto c'e' terreno o un liquido. */
    public static boolean bassoSulTerreno(List<String> colonna, int altezza) {
        // At least one block is checked, even for a height of 0 or below, if the column has one.
        for (int passo = 0; passo < Math.min(Math.max(1, altezza), colonna.size()); passo++) {
            String blocco = colonna.get(passo);
            if (terreno(blocco) || liquido(blocco)) {
                return true;
            }
        }
        return false;
    }

    /** Punti a passo regolare lungo il segmento, lasciando un margine ai due capi. */
    public static List<int[]> rovine(int x1, int z1, int x2, int z2, int passo, int margine) {
        List<int[]> punti = new ArrayList<>();
        double dx = x2 - x1;
        double dz = z2 - z1;
        double lunghezza = Math.hypot(dx, dz);
        // Nothing when the step is not positive, or the segment is no longer than both margins
        // together. Example: (0,0) to (10,0) with step 3 and margin 2 gives x = 2, 5, 8.
        if (passo > 0 && !(lunghezza <= 2.0 * margine)) {
            for (double t = margine; t <= lunghezza - margine; t += passo) {
                punti.add(new int[]{(int) Math.floor(x1 + dx * t / lunghezza),
                        (int) Math.floor(z1 + dz * t / lunghezza)});
            }
            return punti;
        }
        return punti;
    }

    /** Vero se, da un punto e con quella direzione di sguardo, il bersaglio e' entro l'angolo. */
    public static boolean guarda(double ox, double oy, double oz, double vx, double vy, double vz,
            double bx, double by, double bz, double angolo) {
        double dx = bx - ox;
        double dy = by - oy;
        double dz = bz - oz;
        double distanza = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double lunghezzaVista = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // The target must lie within angolo degrees of the view axis, so 90 accepts the whole
        // front half. A target at the eye, or a zero view vector, is never seen.
        if (!(distanza < 1e-06) && !(lunghezzaVista < 1e-06)) {
            return (dx * vx + dy * vy + dz * vz) / (distanza * lunghezzaVista)
                    >= Math.cos(Math.toRadians(angolo));
        }
        return false;
    }

    public static boolean ostacolata(Missione tipo) {
        return tipo == Missione.RAGGIUNGI || tipo == Missione.GARA || tipo == Missione.PELLEGRINAGGIO
                || tipo == Missione.TRASPORTO || tipo == Missione.PORTA || tipo == Missione.RACCOLTA;
    }

    public static boolean nelMondo(Missione tipo, boolean forzata) {
        return forzata || tipo != Missione.EPURAZIONE && tipo != Missione.COSTRUZIONE;
    }

    public static boolean nelMondo(Missione tipo, boolean forzata, Set<Missione> ammesse) {
        // Forcing skips the allowed set too. A null or empty set allows every type that
        // nelMondo(tipo, false) allows.
        return forzata || nelMondo(tipo, false)
                && (ammesse == null || ammesse.isEmpty() || ammesse.contains(tipo));
    }

    public static boolean sacrificioPossibile(String modo, boolean vietatoAnnegare) {
        return !vietatoAnnegare || !"ANNEGA".equalsIgnoreCase(modo);
    }

    public static boolean scena(Missione tipo) {
        return tipo == Missione.EPURAZIONE || tipo == Missione.DIFESA || tipo == Missione.IDRA;
    }

    public static boolean senzaAli(Missione tipo) {
        return tipo == Missione.RAGGIUNGI || tipo == Missione.GARA || tipo == Missione.SOSPESO
                || tipo == Missione.PELLEGRINAGGIO || tipo == Missione.TRASPORTO;
    }

    /** La preda che conta per una missione di uccisione o di sacrificio. */
    public static String predaDi(Missione tipo, Missione richiesta, String destinazione) {
        if (destinazione == null || destinazione.isEmpty()) return null;
        if (richiesta == Missione.UCCIDI) return destinazione;
        // For a sacrifice, the prey is the part after the first colon.
        return tipo == Missione.SACRIFICIO && destinazione.indexOf(':') >= 0
                ? destinazione.substring(destinazione.indexOf(':') + 1) : null;
    }

    /** Conta le cadute nella finestra e decide se intervenire; poi aggiunge quella attuale. */
    public static boolean terzaCaduta(java.util.Deque<Long> cadute, long ora, long finestraMs,
            int dopoQuante) {
        // Falls older than the window are dropped; one exactly at the window's edge is kept.
        cadute.removeIf(t -> ora - t > finestraMs);
        // The current fall is added after counting, so with dopoQuante 2 the third fall inside the
        // window triggers. 0 or less never triggers. The deque is changed in place.
        boolean chiama = dopoQuante > 0 && cadute.size() >= dopoQuante;
        cadute.add(ora);
        return chiama;
    }

    /** Quali missioni radunano i partecipanti. */
    public static boolean conRaduno(Missione tipo) {
        return tipo == Missione.RAGGIUNGI || tipo == Missione.GARA || tipo == Missione.SOSPESO
                || tipo == Missione.PELLEGRINAGGIO || tipo == Missione.TRASPORTO
                || tipo == Missione.COSTRUZIONE || tipo == Missione.ARENA || tipo == Missione.DIFESA
                || tipo == Missione.IDRA;
    }

    /** Vero se il testo sembra una richiesta di teletrasporto tra giocatori. */
    public static boolean comandoTpa(String riga) {
        return comandoVietato(riga, List.of("tpa", "etpa", "call", "ecall", "tpask", "etpask"));
    }

    /** Vero se il testo sembra un richiamo personale al luogo salvato. */
    public static boolean comandoBack(String riga) {
        return comandoVietato(riga, List.of("back", "eback", "return", "ereturn"));
    }

    /** Chi ha piu' punti; a pari merito non vince nessuno. */
    public static UUID vincitoreArena(Map<UUID, Integer> meriti) {
        UUID capo = null;
        int migliore = 0;
        boolean pari = false;
        for (Map.Entry<UUID, Integer> voce : meriti.entrySet()) {
            int m = voce.getValue() == null ? 0 : voce.getValue();
            // A new leader clears the tie flag, and a tie at 0 does not count. Example: 5 and 5
            // give no winner; 5, 5 and 7 give the 7. Empty or all zero gives null.
            if (m > migliore) {
                migliore = m;
                capo = voce.getKey();
                pari = false;
            } else if (m == migliore && m > 0) {
                pari = true;
            }
        }
        if (pari) {
            return null;
        }
        return capo;
    }

    // ---------------- Ricompense delle missioni ----------------

    /** Quanto chiedere: un valore tra base e salita, moltiplicato per il giro (1-4) e diviso per due. */
    public static int quantitaMissione(int giro, int base, int salita, double tiro) {
        // Example: base 4, rise to 10, roll 0.5 give 7. Round 3 then gives 21 / 2 = 10. Rolls are
        // clamped to 0..1, rounds to 1..4, and the result is at least 1.
        int n = base + (int) (Math.max(0, Math.min(1, tiro)) * Math.max(0, salita - base));
        int giri = Math.max(1, Math.min(4, giro));
        return Math.max(1, n * giri / 2);
    }

    /** Il tier del premio: 3 o 2 se si raggiungono le soglie, 1 da un terzo della seconda. */
    public static int tierRicompensa(int valore, int tier2, int tier3) {
        if (tier3 > 0 && valore >= tier3) return 3;
        if (tier2 > 0 && valore >= tier2) return 2;
        // Example: tier2 30 gives tier1 10. With tier2 0 or less, tier1 is 1. Any value below
        // tier1 gives 0.
        int tier1 = Math.max(1, tier2 / 3);
        return valore >= tier1 ? 1 : 0;
    }

    /** Quanti favori concede il grado. */
    public static int favoriPerGrado(Modello.Grado grado) {
        if (grado == null) {
            return 0;
        }
        return switch (grado) {
            case FEDELE, NOVIZIO -> 0;
            case CHIERICHETTO, SACERDOTE -> 1;
            case VESCOVO, CARDINALE -> 2;
            // Every other grade gets 3.
            default -> 3;
        };
    }

    /** La gravita' della punizione: 3 o 2 alle soglie, nessuna la prima volta, 1 altrimenti. */
    public static int punizione(int volte, int sogliaMedia, int sogliaAlta) {
        if (volte <= 0) {
            return 0;
        }
        if (sogliaAlta > 0 && volte >= sogliaAlta) return 3;
        if (sogliaMedia > 0 && volte >= sogliaMedia) return 2;
        // A first offence goes unpunished unless a threshold of 1 is set: sogliaAlta 1 gives 3 at
        // once.
        if (volte == 1) return 0;
        return 1;
    }

    /** La fatica: -1 prima del margine, poi cresce fino a 2 al limite. */
    public static int fatica(int permanenza, int margineOre, int letaleOre) {
        if (margineOre <= 0 || permanenza < margineOre) return -1; // -1 = ancora tranquillo
        // A lethal limit not above the margin jumps straight to 2.
        if (letaleOre <= margineOre || permanenza >= letaleOre) return 2;
        // Example: margin 2, lethal 6, stay 4 gives 2 * 2 / 4 = 1. Stay 3 gives 0.5, rounded up to
        // 1.
        return Math.min(2, Math.round(2.0f * (permanenza - margineOre)
                / (letaleOre - margineOre)));
    }

    // ---------------- Oggetti ----------------

    /** Il tier del materiale di un oggetto, da 0 (nessuno) a 5 (netherite). */
    public static int tierOggetto(String materiale) {
        if (materiale == null) {
            return 0;
        }
        String chiave = materiale.toUpperCase(Locale.ROOT);
        // Prefix only, so any material starting with these names counts, not just tools and
        // armour: STONE_BRICKS gives 2.
        if (chiave.startsWith("NETHERITE_")) {
            return 5;
        }
        if (chiave.startsWith("DIAMOND_")) {
            return 4;
        }
        if (chiave.startsWith("IRON_") || chiave.startsWith("CHAINMAIL_")) {
            return 3;
        }
        if (chiave.startsWith("GOLDEN_") || chiave.startsWith("STONE_")) {
            return 2;
        }
        if (chiave.startsWith("LEATHER_") || chiave.startsWith("WOODEN_")) {
            return 1;
        }
        return 0;
    }

    /** Il tier di un pezzo d'armatura; 0 se non e' armatura. */
    public static int tierArmatura(String materiale) {
        if (materiale == null) {
            return 0;
        }
        String chiave = materiale.toUpperCase(Locale.ROOT);
        // Only these four suffixes count. TURTLE_HELMET passes the suffix test but has no tier
        // prefix, so it gives 0.
        if (!chiave.endsWith("_HELMET") && !chiave.endsWith("_CHESTPLATE")
                && !chiave.endsWith("_LEGGINGS") && !chiave.endsWith("_BOOTS")) {
            return 0;
        }
        return tierOggetto(chiave);
    }

    /** Vero se il vantaggio supera il margine concesso. */
    public static boolean furbo(int preda, int mioPunteggio, int margineOpportunismo) {
        // Strictly more than the margin; a negative margin counts as 0.
        return preda - mioPunteggio > Math.max(0, margineOpportunismo);
    }

    // ---------------- Sicurezza e schermo ----------------

    /**
     * Vero se la riga e' un comando (con lo slash) tra quelli vietati. Maiuscole e prefisso
     * namespace non contano.
     */
    public static boolean comandoVietato(String riga, Collection<String> vietati) {
        // The slash must be the first character.
        if (riga == null || !riga.startsWith("/")) {
            return false;
        }
        String[] parti = riga.substring(1).trim().split("\\s+");
        if (parti.length == 0 || parti[0].isEmpty()) {
            return false;
        }
        String cmd = parti[0].toLowerCase(Locale.ROOT);
        // A namespace up to the first colon is dropped: "/plugin:tpa" checks "tpa".
        int duePunti = cmd.indexOf(':');
        if (duePunti >= 0) {
            cmd = cmd.substring(duePunti + 1);
        }
        for (String vietato : vietati) {
            if (cmd.equalsIgnoreCase(vietato.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Un punto nella corona tra i due raggi, dati angolo e distanza come frazioni tra 0 e 1. */
    public static int[] puntoNellAnello(int raggioA, int raggioB, double tiroAngolo, double tiroDistanza) {
        // Example: radii 10 and 20, angle roll 0.25 (90 degrees), distance roll 0.5 give distance
        // 15 and point (0, 15). Radii may come in either order, and a negative inner radius
        // becomes 0.
        double angolo = Math.max(0.0, Math.min(1.0, tiroAngolo)) * Math.PI * 2.0;
        int minimo = Math.max(0, Math.min(raggioA, raggioB));
        int massimo = Math.max(minimo, Math.max(raggioA, raggioB));
        double distanza = minimo + Math.max(0.0, Math.min(1.0, tiroDistanza)) * (massimo - minimo);
        return new int[]{(int) Math.round(Math.cos(angolo) * distanza),
                (int) Math.round(Math.sin(angolo) * distanza)};
    }

    /** Una distanza in blocchi, o in chilometri da mille in su. */
    public static String distanza(double blocchi) {
        long arrotondata = Math.round(blocchi);
        if (arrotondata < 1000L) {
            return Lang.t(null, "rules.distance-blocks", "n", arrotondata);
        }
        // From 1000 blocks, kilometres with one decimal in the language's locale: 1500 gives 1.5,
        // or 1,5 in a comma locale.
        return Lang.t(null, "rules.distance-km", "n",
                String.format(Lang.locale(), "%.1f", arrotondata / 1000.0));
    }

    /** Una durata in minuti e secondi, a parole. */
    public static String durata(long millis) {
        // Example: 125000 ms gives 2 minutes and 5 seconds. Whole minutes drop the seconds part,
        // and a negative time counts as 0.
        long secondiTotali = Math.max(0L, millis) / 1000L;
        long minuti = secondiTotali / 60L;
        long secondi = secondiTotali % 60L;
        String testoSecondi = Lang.t(null, secondi == 1L ? "rules.duration-second" : "rules.duration-seconds",
                "n", secondi);
        if (minuti <= 0L) {
            return testoSecondi;
        }
        String testoMinuti = Lang.t(null, minuti == 1L ? "rules.duration-minute" : "rules.duration-minutes",
                "n", minuti);
        return secondi == 0L ? testoMinuti
                : Lang.t(null, "rules.duration-and", "minutes", testoMinuti, "seconds", testoSecondi);
    }

    /** Vero se dall'inizio sono passati meno dei giorni indicati. */
    public static boolean esonerato(long inizio, long oggi, int giorni) {
        // A negative inizio means unset, and a day before inizio is not exempt. Example: start 10
        // with 3 days is exempt on days 10, 11 and 12.
        return giorni > 0 && inizio >= 0L && oggi >= inizio && oggi - inizio < giorni;
    }

    /** Quanta legna consumare per restare sotto il tetto di tempo, al massimo quella disponibile. */
    public static int legnaDaConsumare(long rimasti, long tetto, long valorePezzo, int disponibile) {
        if (disponibile > 0 && valorePezzo > 0L) {
            // Only whole intervals count; leftover time is not consumed here. A negative rimasti
            // counts from 0, bounded by disponibile.
            return (int) Math.max(0L, Math.min(disponibile, (tetto - Math.max(0L, rimasti)) / valorePezzo));
        }
        return 0;
    }

    /** Il livello del secchio dopo il tempo passato, riempito di capienza al minuto. */
    public static double secchio(double livello, long millisPassati, long capienza) {
        // Fills capienza units per minute: 30000 ms at capacity 8 adds 4. Computed in double.
        return Math.min(capienza, Math.max(0.0, livello)
                + (double) Math.max(0L, millisPassati) * capienza / 60000.0);
    }

    public static boolean vicinoAlBordo(double distanza, int raggio, int margine) {
        return distanza <= raggio + margine;
    }

    public static boolean sulBordo(double distanza, int raggio, int margine) {
        return Math.abs(distanza - raggio) <= margine;
    }

    public static boolean nellAnelloAssedio(double distanza, int raggio, int larghezza) {
        // Open at the inner edge and closed at the outer one, so exactly raggio is outside the
        // ring.
        return distanza > raggio && distanza <= raggio + larghezza;
    }

    /** Vero se i presenti raggiungono la percentuale richiesta del totale. */
    public static boolean presentiBastano(int presenti, int totale, int percentuale) {
        // Long products avoid overflow. Example: 3 of 5 at 60 percent gives 300 >= 300, which is
        // enough.
        return totale > 0 && presenti * 100L >= (long) totale * Math.max(0, Math.min(100, percentuale));
    }

    /** Un tempo breve in ore e minuti, arrotondato al minuto per eccesso. */
    public static String tempoBreve(long millis) {
        // Rounded up: 1 ms shows 1m, and 3600001 ms shows 1h 1m.
        long minuti = (Math.max(0L, millis) + 59999L) / 60000L;
        long ore = minuti / 60L;
        return ore > 0L ? ore + "h " + minuti % 60L + "m" : minuti + "m";
    }

    public static boolean nomeFazioneValido(String nome) {
        return nomeValido(nome);
    }

    public static String vocePerFazione(String nome) {
        return "fazione:" + nome;
    }

    /** Gli alias brevi del comando delle fazioni. */
    public static String[] argomentiFazione(String cmd, String[] args) {
        if (cmd.equalsIgnoreCase("fzc")) return prefissa("c", args);
        if (cmd.equalsIgnoreCase("fzi")) return prefissa("info", args);
        return args;
    }

    /**
     * Legge un sacrificio nella forma "MODO BERSAGLIO" (o "MODO:BERSAGLIO"). Modi: FRECCIA
     * (ARROW) o ANNEGA (DROWN), quest'ultimo solo per ZOMBIE. Null se non valido.
     */
    public static String[] sacrificio(String testo) {
        if (testo == null) {
            return null;
        }
        // Spaces and colons both separate: "arrow:zombie" gives FRECCIA and ZOMBIE.
        String[] parti = testo.trim().toUpperCase(Locale.ROOT).split("[\\s:]+");
        if (parti.length == 2 && parti[0].equals("ARROW")) {
            parti[0] = "FRECCIA";
        }
        if (parti.length == 2 && parti[0].equals("DROWN")) {
            parti[0] = "ANNEGA";
        }
        if (parti.length == 2 && (parti[0].equals("FRECCIA") || parti[0].equals("ANNEGA"))) {
            if (parti[0].equals("ANNEGA") && !parti[1].equals("ZOMBIE")) {
                return null;
            }
            return parti;
        }
        return null;
    }

    /** Millisecondi al prossimo fulmine, tra i due estremi in secondi. */
    public static long intervalloFulmine(int minimoSecondi, int massimoSecondi, double tiro) {
        int minimo = Math.max(1, minimoSecondi);
        int massimo = Math.max(minimo, massimoSecondi);
        // Example: 10 to 30 seconds with roll 0.5 gives 20000 ms. The minimum is at least 1
        // second, and a maximum below it collapses onto it.
        return (long) ((minimo + Math.max(0.0, Math.min(1.0, tiro)) * (massimo - minimo)) * 1000.0);
    }

    public static int livelloIncantesimo(int livello, int massimo) {
        return Math.max(1, Math.min(Math.max(1, massimo), livello));
    }

    /** La scala di mappa piu' piccola (0-4) che contiene raggio e margine. */
    public static int scalaMappa(int diametro, int margine) {
        double serve = Math.max(0, diametro) / 2.0 + Math.max(0, margine);
        for (int scala = 0; scala < 4; scala++) {
            // Scale s reaches 64 * 2^s blocks from the centre. Example: diameter 200 with margin
            // 20 needs 120, so scale 1 (128).
            if (64 * (1 << scala) >= serve) {
                return scala;
            }
        }
        return 4;
    }

    /** La posizione del cursore sulla mappa, nei limiti di un byte. */
    public static int cursoreMappa(int offset, int scala) {
        // Units are half blocks at scale 0 and double with each scale step: offset 30 at scale 1
        // gives 30. Clamped to a signed byte.
        return (int) Math.max(-128L, Math.min(127L,
                Math.round(2.0 * offset / (1 << Math.max(0, Math.min(4, scala))))));
    }

    /** 1 se noi arriviamo all'obiettivo, -1 se ci arrivano loro, 0 altrimenti. */
    public static int vittoriaUccisioni(int nostre, int loro, int obiettivo) {
        if (obiettivo <= 0) {
            return 0;
        }
        // Our side is checked first, so if both reach the goal it is a win.
        if (nostre >= obiettivo) {
            return 1;
        }
        return loro >= obiettivo ? -1 : 0;
    }

    public static boolean crociataInAttesa(long inizio, long oggi, int giorni) {
        return esonerato(inizio, oggi, giorni);
    }

    /** Quale avviso dare quando l'umore scende sotto una delle due soglie d'allarme. */
    public static int avvisoPazienza(int prima, int dopo) {
        if (dopo >= prima) {
            return 0;
        }
        // Fires only when a drop lands in the band below -20 down to -30. A drop past the whole
        // band, such as -10 to -40, gives 0. The second band works the same below -70.
        if (prima >= -20 && dopo < -20 && dopo >= -30) {
            return 1;
        }
        if (prima >= -70 && dopo < -70 && dopo >= -80) {
            return 2;
        }
        return 0;
    }

    /** Il danno ammesso, limitato da quanto resta sotto ciascun tetto (0 = nessun tetto). */
    public static int dannoConcesso(int danno, int fatto, int tetto, int fattoTotale, int tettoTotale) {
        int concesso = Math.max(0, danno);
        if (tetto > 0) {
            // Example: damage 10 with cap 20 and 15 done allows 5. A total cap of 100 with 98 done
            // then allows 2.
            concesso = Math.min(concesso, Math.max(0, tetto - fatto));
        }
        if (tettoTotale > 0) {
            concesso = Math.min(concesso, Math.max(0, tettoTotale - fattoTotale));
        }
        return concesso;
    }

    /** Toglie le voci uscite dalla finestra e somma i punti di quelle rimaste. */
    public static int puntiInFinestra(Deque<long[]> finestra, long ora, long durata) {
        // Entries must be oldest first, since only the head is evicted. An entry exactly durata
        // old is dropped.
        while (!finestra.isEmpty() && ora - finestra.peekFirst()[0] >= durata) {
            finestra.pollFirst();
        }
        int totale = 0;
        for (long[] voce : finestra) {
            totale += (int) voce[1];
        }
        return totale;
    }

    /** Vero se i due culti sono i due schieramenti opposti della crociata. */
    public static boolean nemicoInCrociata(String mio, String altro, String primo, String secondo) {
        if (mio != null && altro != null && !mio.equalsIgnoreCase(altro)) {
            return mio.equalsIgnoreCase(primo) && altro.equalsIgnoreCase(secondo)
                    || mio.equalsIgnoreCase(secondo) && altro.equalsIgnoreCase(primo);
        }
        return false;
    }

    public static String testoUmore(String dio, int delta, String motivo) {
        if (delta > 0) {
            return Lang.t(null, "rules.mood-up", "god", dio, "delta", delta, "reason", motivo);
        }
        return Lang.t(null, "rules.mood-down", "god", dio, "delta", delta, "reason", motivo);
    }

    public static String ultimoMotivo(int delta, String motivo) {
        // Negative deltas already carry their minus sign.
        return (delta > 0 ? "+" : "") + delta + " " + motivo;
    }

    // ---------------- Comandamenti ----------------

    public static List<String> comandamentiAttivi(boolean corridaAttiva) {
        // A copy, so removing the hostile-mob commandment leaves Modello.COMANDAMENTI unchanged.
        List<String> attivi = new ArrayList<>(Modello.COMANDAMENTI);
        if (!corridaAttiva) attivi.remove("mob-sacro-ostile");
        return attivi;
    }

    public static String comandamentoToccato(Map<String, String> comandamenti, String bersaglio,
            boolean daMangiare, boolean corridaAttiva) {
        String chiave = comandamentoToccato(comandamenti, bersaglio, daMangiare);
        // While the corrida is off, a match on the hostile sacred mob counts as no match.
        return !corridaAttiva && "mob-sacro-ostile".equals(chiave) ? null : chiave;
    }

    public static String regolaComandamento(String chiave, String cibo, String soggetto) {
        return Lang.t(null, switch (chiave) {
            case "cibo-sacro" -> "rules.rule-sacred-food";
            case "cibo-proibito" -> "rules.rule-forbidden-food";
            case "mob-sacro-pacifico" -> "rules.rule-sacred-passive";
            case "mob-sacro-ostile" -> "rules.rule-sacred-hostile";
            default -> "rules.rule-hated-mob";
        }, "thing", cibo, "god", soggetto);
    }

    /** La fine della rinuncia: a meta' del tempo trascorso, mai oltre il massimo. */
    public static long fineRinuncia(long inizio, long attuale, long massima) {
        // Example: start 100, now 160, maximum 20: half of 60 is 30, capped to 20, ending at 120.
        // A time before the start ends at the start.
        return inizio + Math.max(0, Math.min(massima, (attuale - inizio) / 2));
    }

    /** Vero se le rinunce fatte hanno raggiunto il tetto. */
    public static boolean obbligatoria(int giaFatte, int tetto) {
        return tetto > 0 && giaFatte >= tetto;
    }

    /** Quante rinunce restano. */
    public static int rinunceRimaste(int fatte, int massimo) {
        return Math.max(0, massimo - Math.max(0, fatte));
    }

    // ---------------- Cadenze di gioco ----------------

    /** Cadenze proponibili. */
    public static final List<Integer> CADENZE = List.of(15, 30, 45, 60, 120);

    // ---------------- Caldo-freddo e bussola ----------------

    /** Quanto si e' vicini, a parole: freddo lontano, caldo vicino. */
    public static String caldoFreddo(double distanza) {
        // Bands: over 300, over 150, over 75, over 40, over 15, at least 5, and below 5.
        return distanza > 300
                    ? Lang.t(null, "rules.hot-cold.freezing")
                    : (distanza > 150
                        ? Lang.t(null, "rules.hot-cold.cold")
                        : (distanza > 75
                            ? Lang.t(null, "rules.hot-cold.cool")
                            : (distanza > 40
                                ? Lang.t(null, "rules.hot-cold.warm")
                                : (distanza > 15
                                    ? Lang.t(null, "rules.hot-cold.warmer")
                                    : (distanza >= 5 ? Lang.t(null, "rules.hot-cold.hot") : Lang.t(null, "rules.hot-cold.there"))))));
    }

    /** Le otto frecce, a partire da quella in avanti e girando verso destra. */
    private static final String[] FRECCE = {
        "\u2191", "\u2197", "\u2192", "\u2198",
        "\u2193", "\u2199", "\u2190", "\u2196"};

    /** La freccia che indica la direzione del bersaglio rispetto a dove si guarda. */
    public static String freccia(double dazimut, double deltaX, double deltaZ) {
        // Bearing of the target in degrees. deltaX is negated before atan2, so dazimut must use
        // the same sign convention.
        double dove = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        // Java's % keeps the sign, hence the +540 before the second modulo. Example: a raw
        // difference of -190 gives 350 after +540 and %360, then 170.
        double rispetto = ((dove - dazimut) % 360 + 540) % 360 - 180; // tra -180 e 180
        // Adding 22.5 centres a 45-degree sector on each arrow, and 360 keeps the argument
        // positive. Example: 0 gives floor(382.5 / 45) = 8, index 0, the forward arrow. 90 gives
        // 10 % 8 = 2, the right arrow. -100 gives 6, the left arrow.
        return FRECCE[(int) Math.floor((rispetto + 22.5 + 360) / 45) % 8];
    }

    // ---------------- Offerte ----------------

    /** I tipi di arnese. */
    private static final List<String> ARNESI = List.of("SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE", "SPEAR");

    /**
     * Porta un arnese di legno, pietra, rame o oro al ferro; ogni altro materiale torna
     * invariato (in maiuscolo).
     */
    public static String almenoFerro(String materiale) {
        if (materiale == null) return null;
        String m = materiale.toUpperCase(Locale.ROOT);
        int i = m.indexOf('_');
        if (i < 0) return m;
        String tipo = m.substring(i + 1);
        if (!ARNESI.contains(tipo)) return m;
        String tier = m.substring(0, i);
        // Tools only: STONE_AXE becomes IRON_AXE, while WOODEN_DOOR and DIAMOND_SWORD come back
        // unchanged.
        if (List.of("WOODEN", "STONE", "COPPER", "GOLDEN").contains(tier)) return "IRON_" + tipo;
        return m;
    }

    /** I prodotti legati a un animale sacro: l'animale stesso e cio' che se ne ricava. */
    public static Set<String> prodottiSacri(String preda) {
        if (preda == null || preda.isEmpty()) return Set.of();
        String p = preda.toUpperCase(Locale.ROOT);
        return switch (p) {
            case "COW" -> Set.of("COW", "BEEF", "COOKED_BEEF", "LEATHER", "MILK_BUCKET", "CAKE");
            case "PIG" -> Set.of("PIG", "PORKCHOP", "COOKED_PORKCHOP");
            case "SHEEP" -> Set.of("SHEEP", "MUTTON", "COOKED_MUTTON", "WHITE_WOOL");
            case "CHICKEN" -> Set.of("CHICKEN", "COOKED_CHICKEN", "FEATHER", "EGG", "CAKE", "PUMPKIN_PIE");
            case "RABBIT" -> Set.of("RABBIT", "COOKED_RABBIT", "RABBIT_HIDE", "RABBIT_FOOT");
            case "HORSE" -> Set.of("HORSE", "LEATHER");
            // An unknown animal gives a set holding only its upper-cased name.
            default -> Set.of(p);
        };
    }

    // ---------------- Indicatori luminosi ----------------

    public static double riscala(double v, double daMin, double daMax, double aMin, double aMax) {
        // Example: 5 in 0..10 mapped to 100..200 gives 150. Out-of-range values clamp to the ends,
        // and an empty or reversed source range gives aMin.
        double t = daMax > daMin ? (v - daMin) / (daMax - daMin) : 0;
        return aMin + Math.max(0, Math.min(1, t)) * (aMax - aMin);
    }

    // ---------------- Configurazione ----------------

    /** Scrive una chiave dentro una sezione di una config YAML, toccando solo quella riga. */
    public static List<String> scriviChiave(List<String> righe, String sezione, String chiave,
            String valore) {
        List<String> out = new ArrayList<>(righe);
        int testa = -1;
        for (int i = 0; i < out.size(); i++) {
            // The section header must start at column 0 and may carry a trailing comment. The
            // first match wins.
            if (out.get(i).matches(Pattern.quote(sezione) + ":\\s*(#.*)?")) {
                testa = i;
                break;
            }
        }
        // A missing section is appended at the end, with a two-space indent.
        if (testa < 0) {
            out.add(sezione + ":");
            out.add("  " + chiave + ": " + valore);
            return out;
        }
        int ultima = testa;
        String rientro = "  ";
        boolean imparato = false;
        for (int i = testa + 1; i < out.size(); i++) {
            String r = out.get(i);
            // Blank lines are skipped without moving ultima. A new key therefore lands after the
            // last content or comment line, ahead of any trailing blank lines.
            if (r.isBlank()) {
                continue;
            }
            if (!Character.isWhitespace(r.charAt(0))) {
                break; // fine della sezione
            }
            String detto = r.stripLeading();
            if (!detto.startsWith("#")) {
                // Indentation is learned from the first non-comment line of the section. Only keys
                // at exactly that depth match, so deeper nested keys of the same name are left
                // alone.
                if (!imparato) {
                    rientro = r.substring(0, r.length() - detto.length());
                    imparato = true;
                }
                // The colon is part of the match, so key "x" does not hit "xy:". The value is
                // written verbatim, without quoting.
                if (r.startsWith(rientro + chiave + ":")) {
                    out.set(i, rientro + chiave + ": " + valore);
                    return out;
                }
            }
            ultima = i;
        }
        // Key absent: it is inserted right after the section's last line. Example: with "a:", then
        // "  x: 1", then "b:", adding y puts "  y: value" between "  x: 1" and "b:".
        out.add(ultima + 1, rientro + chiave + ": " + valore);
        return out;
    }

    // ---------------- Opere (per il miracolo) ----------------

    /**
     * Un'opera e' una sagoma: strati dal basso verso l'alto. Un carattere per blocco,
     * '.' significa aria.
     */
    public record Opera(String nome, int difficolta, List<String[]> strati) {
        public String testo(CommandSender s) {
            return nomeOpera(s, nome);
        }

        public int larghezza() {
            // Read from the first layer only: every layer must have the same rows and row length,
            // and an empty list of layers fails here.
            return strati.get(0)[0].length();
        }

        public int profondita() {
            return strati.get(0).length;
        }
    }

    /** Come viene letta una sagoma alle coordinate del mondo. */
    public interface Mondo {
        String materiale(int x, int y, int z);
    }

    /** Le opere costruibili, con la loro difficolta'. */
    public static final List<Opera> OPERE = List.of(
        new Opera("Cerchio sacro", 0, List.<String[]>of(
            new String[]{
                ".CCC.",
                "C...C",
                "C.F.C",
                "C...C",
                ".CCC." })),
        new Opera("Idolo", 0, List.of(
            new String[]{ "CCC", "CCC", "CCC" },
            new String[]{ "...", ".L.", "..." },
            new String[]{ "...", ".L.", "..." },
            new String[]{ "...", ".Z.", "..." })),
        new Opera("Altare di pietra", 1, List.of(
            new String[]{ "BBB", "BBB", "BBB" },
            new String[]{ "B.B", ".N.", "B.B" })),
        new Opera("Obelisco", 1, List.of(
            new String[]{ "BBB", "BBB", "BBB" },
            new String[]{ "...", ".B.", "..." },
            new String[]{ "...", ".B.", "..." },
            new String[]{ "...", ".B.", "..." },
            new String[]{ "...", ".B.", "..." },
            new String[]{ "...", ".N.", "..." })),
        new Opera("Piccolo tempio", 2, List.of(
            new String[]{ "BBBBB", "BBBBB", "BBBBB", "BBBBB", "BBBBB" },
            new String[]{ "L...L", ".....", "..N..", ".....", "L...L" },
            new String[]{ "L...L", ".....", ".....", ".....", "L...L" },
            new String[]{ "L...L", ".....", ".....", ".....", "L...L" },
            new String[]{ "PPPPP", "PPPPP", "PPPPP", "PPPPP", "PPPPP" })),
        new Opera("Fontana", 2, List.of(
            new String[]{ "BBBBB", "BBBBB", "BBBBB", "BBBBB", "BBBBB" },
            new String[]{ "BBBBB", "BWBWB", "BBBBB", "BWBWB", "BBBBB" },
            new String[]{ ".....", ".....", "..B..", ".....", "....." },
            new String[]{ ".....", ".....", "..N..", ".....", "....." })));

    private static final Map<String, String> OPERE_CHIAVI = Map.of(
            "Cerchio sacro", "sacred-circle",
            "Idolo", "idol",
            "Altare di pietra", "stone-altar",
            "Obelisco", "obelisk",
            "Piccolo tempio", "small-temple",
            "Fontana", "fountain");

    /** Il nome leggibile di un'opera. */
    public static String nomeOpera(CommandSender s, String nome) {
        String chiave = nome == null ? null : OPERE_CHIAVI.get(nome);
        return chiave == null ? String.valueOf(nome) : Lang.t(s, "rules.work." + chiave);
    }

    /** Le opere di un tier (1-3, corrispondente alla difficolta' 0-2). */
    public static List<Opera> opereDelTier(int tier) {
        // Tier clamped: 1 or less is difficulty 0, and 3 or more is difficulty 2.
        int t = Math.max(0, Math.min(2, tier - 1));
        List<Opera> out = new ArrayList<>();
        for (Opera o : OPERE) {
            if (o.difficolta() == t) {
                out.add(o);
            }
        }
        return out;
    }

    /** Vero se il materiale va bene per la lettera della sagoma ('.' accetta tutto). */
    public static boolean bloccoOpera(char letterina, String materiale) {
        String m = materiale == null ? "" : materiale.toUpperCase(Locale.ROOT);
        return switch (letterina) {
            case '.' -> true;
            case 'B' -> m.equals("STONE_BRICKS") || m.equals("MOSSY_STONE_BRICKS")
                    || m.equals("CRACKED_STONE_BRICKS") || m.equals("CHISELED_STONE_BRICKS");
            case 'C' -> m.equals("COBBLESTONE") || m.equals("MOSSY_COBBLESTONE")
                    || m.equals("COBBLED_DEEPSLATE");
            case 'P' -> m.endsWith("_PLANKS");
            // Pumpkin and melon stems also end in _STEM, so they are excluded.
            case 'L' -> (m.endsWith("_LOG") || m.endsWith("_WOOD") || m.endsWith("_STEM")
                    || m.endsWith("_HYPHAE")) && !m.contains("PUMPKIN") && !m.contains("MELON");
            // Any name ending in COPPER_LANTERN counts.
            case 'N' -> m.equals("LANTERN") || m.equals("SOUL_LANTERN")
                    || m.endsWith("COPPER_LANTERN");
            case 'Z' -> m.equals("CARVED_PUMPKIN") || m.equals("JACK_O_LANTERN");
            case 'F' -> m.equals("CAMPFIRE") || m.equals("SOUL_CAMPFIRE");
            case 'W' -> m.equals("WATER");
            default -> false;
        };
    }

    /** Il nome di una lettera della sagoma. */
    public static String nomeSegno(char letterina) {
        return switch (letterina) {
            case 'B' -> Lang.t(null, "rules.mark.stone-bricks");
            case 'C' -> Lang.t(null, "rules.mark.cobblestone");
            case 'P' -> Lang.t(null, "rules.mark.planks");
            case 'L' -> Lang.t(null, "rules.mark.logs");
            case 'N' -> Lang.t(null, "rules.mark.lantern");
            case 'Z' -> Lang.t(null, "rules.mark.carved-pumpkin");
            case 'F' -> Lang.t(null, "rules.mark.campfire");
            case 'W' -> Lang.t(null, "rules.mark.water");
            default -> "?";
        };
    }

    /** Il codice colore con cui mostrare una lettera della sagoma. */
    public static String coloreSegno(char letterina) {
        return switch (letterina) {
            case 'B' -> "&0";
            case 'C' -> "&8";
            case 'P' -> "&6";
            case 'L' -> "&4";
            case 'N' -> "&5";
            case 'Z' -> "&2";
            case 'F' -> "&c";
            case 'W' -> "&9";
            default -> "&7";
        };
    }

    /** Quanti blocchi vuole la sagoma, per lettera. */
    public static Map<Character, Integer> materialiOpera(Opera opera) {
        // Insertion order follows the first appearance of each letter, bottom layer first.
        Map<Character, Integer> out = new LinkedHashMap<>();
        for (String[] strato : opera.strati()) {
            for (int z = 0, dz = strato.length; z < dz; z++) {
                for (char c : strato[z].toCharArray()) {
                    if (c != '.') {
                        out.merge(c, 1, Integer::sum);
                    }
                }
            }
        }
        return out;
    }

    /** Ruota un offset di un numero di quarti di giro sul piano x-z. */
    public static int[] ruota(int x, int z, int rotazioni) {
        // Normalised first, so -1 turns like 3, and 5 like 1.
        return switch (((rotazioni % 4) + 4) % 4) {
            case 1 -> new int[]{ -z, x }; // un quarto di giro
            case 2 -> new int[]{ -x, -z }; // mezzo giro
            case 3 -> new int[]{ z, -x }; // tre quarti
            default -> new int[]{ x, z };
        };
    }

    /** L'esito della scansione di un'opera. */
    public record Verifica(
        int giusti,
        int totale,
        List<int[]> posizioni,
        List<int[]> sbagliati,
        Map<Character, Integer> mancanti) {
        public boolean completa() {
            // A shape with no blocks is never complete.
            return totale > 0 && giusti == totale;
        }
    }

    public static Verifica verificaOpera(Opera opera,
            int cx, int cy, int cz, int raggio,
            int sotto, int sopra, Mondo mondo) {
        return verificaOpera(opera, cx, cy, cz, raggio, sotto, sopra,
                mondo, posizione -> false);
    }

    /**
     * Prova ogni rotazione e posizione entro il raggio e tiene quella con piu' blocchi
     * giusti; a parita', quella con piu' blocchi gia' dedicati. Si ferma se trova l'opera
     * completa.
     */
    public static Verifica verificaOpera(Opera opera,
            int cx, int cy, int cz, int raggio,
            int sotto, int sopra, Mondo mondo,
            Predicate<int[]> giaDedicato) {
        int totale = 0;
        for (int n : materialiOpera(opera).values()) {
            totale += n;
        }
        // Starts below any real score, so the first scanned placement is always kept. punta stays
        // null only when no placement is scanned at all, for example with a negative radius or an
        // empty height span.
        long migliore = -1L;
        // Punteggio = giusti * (totale + 1) + dedicati: prima contano i giusti, poi i dedicati.
        long fattore = totale + 1L;
        // Highest reachable score: every block right and every right block already dedicated,
        // since dedicated blocks are counted only among correct ones. Example with 9 blocks:
        // factor 10, cap 99. 5 right with 3 dedicated scores 53 and still loses to 6 right with
        // none, at 60. Scanning stops early only on this cap, so a fully built but undedicated
        // shape keeps the search going.
        long completa = totale * fattore + totale;
        int[] punta = null;
        for (int q = 0; q < 4 && migliore < completa; q++) {
            for (int x = cx - raggio; x <= cx + raggio && migliore < completa; x++) {
                for (int z = cz - raggio; z <= cz + raggio && migliore < completa; z++) {
                    if ((x - cx) * (x - cx) + (z - cz) * (z - cz)
                            > raggio * raggio) {
                        continue; // fuori dalla pianta
                    }
                    for (int y = cy - sotto; y <= cy + sopra && migliore < completa; y++) {
                        int[] conteggio = new int[2];
                        contaOpera(opera, x, y, z, q, mondo,
                                giaDedicato, conteggio, null, null, null);
                        long voto = conteggio[0] * fattore + conteggio[1];
                        if (voto > migliore) {
                            migliore = voto;
                            punta = new int[]{x, y, z, q};
                        }
                    }
                }
            }
        }
        List<int[]> posizioni = new ArrayList<>();
        List<int[]> sbagliati = new ArrayList<>();
        Map<Character, Integer> mancanti = new LinkedHashMap<>();
        int[] conteggioFinale = new int[2];
        // The winning placement is counted again, this time collecting every block position, the
        // wrong ones and the missing count per letter. Without a winner the result has 0 right
        // blocks and empty lists.
        if (punta != null) {
            contaOpera(opera, punta[0], punta[1], punta[2], punta[3], mondo,
                    giaDedicato, conteggioFinale, posizioni, sbagliati, mancanti);
        }
        return new Verifica(conteggioFinale[0], totale, posizioni, sbagliati, mancanti);
    }

    /** Conta i blocchi giusti e quelli gia' dedicati dell'opera in una posizione e rotazione. */
    private static void contaOpera(Opera opera, int cx, int cy, int cz, int q,
            Mondo mondo, Predicate<int[]> giaDedicato, int[] out,
            List<int[]> posizioni, List<int[]> sbagliati,
            Map<Character, Integer> mancanti) {
        int giusti = 0;
        int dedicati = 0;
        // Width and depth come from the first row of the first layer. Every layer and row must
        // share them, or charAt fails.
        int larghezza = opera.larghezza();
        int profondita = opera.profondita();
        for (int y = 0; y < opera.strati().size(); y++) {
            String[] riga = opera.strati().get(y);
            for (int z = 0; z < profondita; z++) {
                for (int x = 0; x < larghezza; x++) {
                    char letterina = riga[z].charAt(x);
                    if (letterina == '.') {
                        continue;
                    }
                    // Offsets are taken from the shape's centre, so a rotation turns the shape in
                    // place around (cx, cz): a width of 5 maps columns 0..4 to -2..2. The layer
                    // index is added to cy, so the bottom layer sits at cy.
                    int[] sp = ruota(x - larghezza / 2,
                            z - profondita / 2, q);
                    int[] dove = {cx + sp[0], cy + y, cz + sp[1]};
                    boolean ok = bloccoOpera(letterina, mondo.materiale(dove[0], dove[1], dove[2]));
                    if (ok) {
                        giusti++;
                        // Dedicated blocks are counted only among correct ones, which keeps out[1]
                        // no larger than out[0].
                        if (giaDedicato.test(dove)) {
                            dedicati++;
                        }
                    }
                    if (posizioni != null) {
                        posizioni.add(dove);
                    }
                    if (sbagliati != null && !ok) {
                        sbagliati.add(dove);
                        mancanti.merge(letterina, 1, Integer::sum);
                    }
                }
            }
        }
        out[0] = giusti;
        out[1] = dedicati;
    }

    /** Vero se il blocco e' terreno naturale. */
    public static boolean terrenoNaturale(String materiale) {
        // Upper-cased before lookup, unlike terreno. null reads as no block.
        return TERRENI.contains(materiale == null ? "" : materiale.toUpperCase(Locale.ROOT));
    }

    private static final Set<String> TERRENI = Set.of(
            "GRASS_BLOCK", "DIRT", "COARSE_DIRT", "PODZOL", "ROOTED_DIRT", "MOSS_BLOCK",
            "STONE", "ANDESITE", "DIORITE", "GRANITE", "TUFF", "CALCITE", "DEEPSLATE",
            "SAND", "RED_SAND", "SANDSTONE", "RED_SANDSTONE", "SNOW", "SNOW_BLOCK",
            "GRAVEL", "CLAY", "SHORT_GRASS", "TALL_GRASS", "FERN", "LARGE_FERN");

    /** Parti di nome che rivelano un blocco lavorato. */
    private static final List<String> PAROLE_LAVORATE = List.of(
            "PLANKS", "BRICK", "GLASS", "WOOL", "CONCRETE", "FENCE", "DOOR", "SLAB",
            "STAIRS", "_WALL", "TORCH", "LANTERN", "CHEST", "_BED", "SIGN", "CARPET",
            "RAIL", "LADDER", "BARREL", "BOOKSHELF", "POLISHED_", "SMOOTH_", "CUT_",
            "CHISELED_", "BUTTON", "PRESSURE_PLATE", "SHULKER", "BANNER", "CANDLE",
            "FURNACE", "GLAZED_TERRACOTTA", "COBBLESTONE", "COBBLED_", "STRIPPED_",
            "ANVIL", "CUSHION", "_SHELF");

    /** Esattamente artificiali, ma non riconoscibili dal loro nome. */
    private static final Set<String> ESATTI_LAVORATI = Set.of(
            "CRAFTING_TABLE", "SMOKER", "HOPPER", "LEVER", "REDSTONE_WIRE", "REDSTONE_LAMP",
            "REPEATER", "COMPARATOR", "IRON_BARS", "CHAIN", "IRON_CHAIN", "BELL",
            "FLOWER_POT", "CAMPFIRE", "SOUL_CAMPFIRE", "HAY_BLOCK", "COMPOSTER", "LECTERN",
            "CAULDRON", "BREWING_STAND", "ENCHANTING_TABLE", "JUKEBOX", "NOTE_BLOCK",
            "LOOM", "STONECUTTER", "GRINDSTONE", "SMITHING_TABLE", "FLETCHING_TABLE",
            "CARTOGRAPHY_TABLE", "BEEHIVE", "SCAFFOLDING", "TARGET", "DISPENSER",
            "DROPPER", "OBSERVER", "PISTON", "STICKY_PISTON", "TNT", "IRON_BLOCK",
            "GOLD_BLOCK", "DIAMOND_BLOCK", "EMERALD_BLOCK", "LAPIS_BLOCK", "COPPER_BLOCK",
            "REDSTONE_BLOCK", "COAL_BLOCK", "QUARTZ_BLOCK", "FARMLAND", "DIRT_PATH",
            "CARVED_PUMPKIN", "JACK_O_LANTERN");

    /** Tra due zone, la piu' restrittiva: estraneo, poi membro, poi il resto. */
    public static String peggioreZona(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Equal rank keeps a.
        return rangoZona(b) > rangoZona(a) ? b : a;
    }

    private static int rangoZona(String chiave) {
        return chiave.startsWith("estraneo:") ? 2 : chiave.startsWith("membro:")
                ? 1 : 0;
    }

    // ---------------- Miracoli ----------------

    /** Una voce dei cambi: materiale, pregio, fede (0 = calcolata). */
    public record VoceMiracolo(String materiale, int pregio, int fede) {}

    /** Cosa esce, cosa si paga e quanta fede costa il cambio. */
    public record Miracolo(int esce, int entra, int fede) {
        static final Miracolo NIENTE = new Miracolo(0, 0, 0);
    }

    /** I sedici colori di Minecraft. */
    private static final List<String> COLORI = List.of("WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE",
            "YELLOW", "LIME", "PINK", "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN",
            "GREEN", "RED", "BLACK");

    /** Tetto della fede impostabile dai comandi. */
    static final int FEDE_MASSIMA_OP = 1_000_000;

    /** Espande {color} nei sedici colori; senza segnaposto torna la voce da sola. */
    public static List<String> colori(String voce) {
        if (voce == null || !voce.contains("{color}")) {
            return voce == null ? List.of() : List.of(voce);
        }
        List<String> out = new ArrayList<>();
        // One entry per colour: "{color}_WOOL" gives 16 entries, from WHITE_WOOL to BLACK_WOOL.
        for (String colore : COLORI) out.add(voce.replace("{color}", colore));
        return out;
    }

    /** Legge una riga "MATERIALE pregio [fede]"; null se non valida. */
    public static VoceMiracolo voceMiracolo(String riga) {
        if (riga == null) return null;
        String[] p = riga.trim().toUpperCase(Locale.ROOT).split("\\s+");
        if (p.length < 2 || p.length > 3) return null;
        try {
            int pregio = Integer.parseInt(p[1]);
            int fede = p.length == 3 ? Integer.parseInt(p[2]) : 0; // 0 = calcolata
            // "diamond 5" gives DIAMOND with pregio 5 and fede 0. A pregio below 1 or a negative
            // fede is rejected.
            return pregio >= 1 && fede >= 0 ? new VoceMiracolo(p[0], pregio, fede) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** La fede che costa un miracolo, scontata della percentuale, per eccesso e mai sotto 1. */
    public static int fedeMiracolo(int unitaEsce, int unitaEntra, int pregio,
            int alternativo, int sconto) {
        if (unitaEsce <= 0) return 0;
        // Cost per unit: pregio times alternativo when pregio is set, otherwise unitaEntra.
        long base = pregio > 0 ? (long) pregio * Math.max(1, alternativo) : unitaEntra;
        // The discount is clamped to 0..100. Example: 10 units, pregio 3, alternativo 1, sconto 20
        // gives 10 * 3 * 80 = 2400, over 100 and rounded up to 24. With pregio 0, unitaEntra 4,
        // alternativo 2 it is 3200 over 200 = 16.
        long numeratore = unitaEsce * base * (100L - Math.max(0, Math.min(100, sconto)));
        long denominatore = Math.max(1, alternativo) * 100L;
        // Ceiling division. The floor of 1 holds even with a full discount.
        return (int) Math.max(1L, (numeratore + denominatore - 1) / denominatore);
    }

    /** Quante unita' si possono prendere al massimo in un miracolo. */
    public static int tettoMiracolo(boolean pieno, int prezzo, int fedeFissa,
            int pregio, int capienza, int moltiplicatore, int tetto) {
        // A fixed faith cost allows either exactly one unit or the full tetto, at least 1.
        if (fedeFissa > 0) return pieno ? Math.max(1, tetto) : 1;
        // Bounded by moltiplicatore times pregio and by how many prezzo-sized lots fit in
        // capienza. Example: 4 * 8 = 32 and 64 / 2 = 32 give 32 when pieno, and at most pregio = 8
        // when not.
        int massimo = Math.max(1, Math.min(moltiplicatore * pregio, capienza / Math.max(1, prezzo)));
        return pieno ? massimo : Math.min(massimo, Math.max(1, pregio));
    }

    /**
     * Il cambio proposto: quante unita' escono, quante ne entrano e quanta fede costa. Le
     * uscite si riducono finche' la fede non supera il massimo e si arrotondano al passo
     * intero del cambio.
     */
    public static Miracolo miracolo(int unitaEsce, int disponibili,
            int unitaEntra, int pregio, int tetto, int capienza,
            int alternativo, int sconto, int fedeMassima) {
        if (unitaEsce < 1 || unitaEntra < 1 || disponibili < 1) return Miracolo.NIENTE;
        // Upper bound: tetto, capienza, and what the stock can pay for at unitaEsce out per
        // unitaEntra in, computed in long. Example: 3 out per 2 in with 5 available gives 15 / 2 =
        // 7.
        long tanti = Math.min(Math.min(tetto, capienza), (long) disponibili * unitaEsce / unitaEntra);
        // Shrinks one unit at a time until the faith cost fits fedeMassima. If even one unit costs
        // too much, the count reaches 0 and NIENTE is returned.
        while (tanti > 0
                && fedeMiracolo((int) tanti, unitaEntra, pregio, alternativo, sconto) > fedeMassima) {
            tanti--;
        }
        // Smallest output that costs a whole number of input units. At 3 out per 2 in the step is
        // 3, so 7 becomes 6 and costs 4. A count below one step is left as it is, and its price is
        // rounded up below.
        long passo = unitaEsce / mcd(unitaEsce, unitaEntra);
        if (tanti >= passo) tanti -= tanti % passo;
        if (tanti <= 0) return Miracolo.NIENTE;
        // Input units are rounded up, so the payment never falls below the exact rate.
        long costo = (tanti * unitaEntra + unitaEsce - 1) / unitaEsce;
        return new Miracolo((int) tanti, (int) costo,
                fedeMiracolo((int) tanti, unitaEntra, pregio, alternativo, sconto));
    }

    /**
     * Euclid's algorithm. miracolo calls it only with both arguments at least 1.
     */
    private static long mcd(long a, long b) {
        return b == 0 ? a : mcd(b, a % b);
    }

    /**
     * La fede che diventa dopo il comando: assoluta se si scrive il numero, relativa se
     * preceduto da "+" o "-". Il risultato sta sempre in [0, 1.000.000]; -1 se il testo non
     * e' valido.
     */
    public static int fedeOp(int attuale, String testo) {
        if (testo == null || testo.isEmpty()) return -1;
        // A leading sign makes the change relative. The rest must parse as a non-negative number,
        // so "+-5" and a bare "+" are both rejected.
        boolean relativa = testo.charAt(0) == '+' || testo.charAt(0) == '-';
        try {
            // Parsed as long, so values beyond int range still parse and are then clamped. Text
            // beyond long range fails to parse and returns -1.
            long numero = Long.parseLong(relativa ? testo.substring(1) : testo);
            if (numero < 0) return -1; // numero negativo: come testo non numerico, non entra
            // Example: faith 10 with "-30" gives -20, clamped to 0. "2000000" gives 1,000,000.
            long risultato = relativa ? (testo.charAt(0) == '+' ? attuale + numero : attuale - numero) : numero;
            return (int) Math.max(0L, Math.min(FEDE_MASSIMA_OP, risultato));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Vero se il blocco e' stato lavorato da mani, non dalla natura. */
    public static boolean lavorato(String materiale) {
        if (materiale == null) {
            return false;
        }
        String m = materiale.toUpperCase(Locale.ROOT);
        // Ores are never worked, whatever else the name contains.
        if (m.endsWith("_ORE")) {
            return false;
        }
        if (ESATTI_LAVORATI.contains(m)) {
            return true;
        }
        // Moss carpets are natural, even though their names contain CARPET.
        if (m.equals("MOSS_CARPET") || m.equals("PALE_MOSS_CARPET")) {
            return false;
        }
        for (String parola : PAROLE_LAVORATE) {
            // Substring match: any name containing one of these words counts, for example
            // POLISHED_ANDESITE or OAK_STAIRS.
            if (m.contains(parola)) {
                return true;
            }
        }
        return false;
    }

}
