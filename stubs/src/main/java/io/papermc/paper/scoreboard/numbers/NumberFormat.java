// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.scoreboard.numbers;

/** How a score's number is shown. */
public interface NumberFormat {
	/** No number at all. */
	static NumberFormat blank() {
		return Vuoto.BLANK;
	}
}

/** The blank format. */
enum Vuoto implements NumberFormat {
	BLANK
}
