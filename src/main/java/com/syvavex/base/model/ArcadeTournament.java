package com.syvavex.base.model;

import java.util.HashMap;

/**
 * A tournament of arcade games, known by the id that the server gives it.
 */
public class ArcadeTournament {
	private static final HashMap<String, ArcadeTournament> currentTournaments = new HashMap<String, ArcadeTournament>();

	private long tournamentId;

	public long getTournamentId() {
		return tournamentId;
	}

	public void setTournamentId(long tournamentId) {
		this.tournamentId = tournamentId;
	}

	/**
	 * Records the user's running game: set when a game is joined, null when it ends.
	 * @param index the game's number in the tournament
	 */
	public static synchronized void setCurrentArcadeTournament(String user, ArcadeTournament tournament, int index) {
		currentTournaments.put(user, tournament);
	}

	public static synchronized ArcadeTournament getCurrentArcadeTournament(String user) {
		return currentTournaments.get(user);
	}
}
