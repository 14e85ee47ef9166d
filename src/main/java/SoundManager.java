/*
 * Runs one background thread that loads, starts and stops J2ME media players for the game's music
 * and sound tracks. Callers post work through the synchronized request methods, which set a static
 * request field and call notify. run wakes up, handles one pending request and waits again.
 * loadTrack fills the shared players array from packed archives, play picks a slot and starts it,
 * and stop returns the current player to the realized state. playerUpdate calls stop when a track
 * that is not looping ends or fails.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager extends Thread implements PlayerListener {
	/**
	 * Each request field holds -1 when nothing is pending, and run sets it back to -1 after acting
	 * on it.
	 */
	static int loadRequest = -1;
	static int playRequest = -1;
	static int stopRequest = -1;
	static Player currentPlayer;
	static Player[] players;
	/**
	 * play sets this for tracks 0 and 1 so that playerUpdate leaves an endlessly looping player
	 * running; stop clears it.
	 */
	static boolean looping = false;
	public static boolean running = true;

	public final void playerUpdate(Player p, String event, Object eventData) {
		try {
			synchronized (this) {
				if (p == currentPlayer && (event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) && !looping) {
					stop();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The thread holds the monitor except inside wait, so a request method blocks until the worker
	 * is idle. When several requests are pending, load wins over stop and stop wins over play, and
	 * each wake handles only one of them.
	 */
	public final synchronized void run() {
		while (running) {
			if (loadRequest != -1) {
				loadTrack(loadRequest);
				loadRequest = -1;
			} else if (stopRequest != -1) {
				stop();
				stopRequest = -1;
			} else if (playRequest != -1) {
				play(playRequest);
				playRequest = -1;
			}
			try {
				wait();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Puts the track in playRequest and wakes the worker, which then plays it from the players
	 * already loaded.
	 */
	final synchronized void requestLoad(int trackId) {
		playRequest = trackId;
		notify();
	}

	final synchronized void requestStop() {
		stopRequest = 0;
		notify();
	}

	private static boolean isWaveTrack(int trackId) {
		boolean found = false;
		for (int j = 0; j < GameState.waveIds.length; j++) {
			if (trackId == GameState.waveIds[j]) {
				found = true;
				break;
			}
		}
		return found;
	}

	public final void loadTrack(int trackId) {
		ByteArrayInputStream stream = null;
		try {
			String path;
			int start;
			int end;
			int offset;
			// tracks 0 and 2 come from the music archive, the rest from the effects archive
			if (trackId == 0 || trackId == 2) {
				path = "/s_m.bin";
				start = trackId;
				// Track 0 loads music entries 0 and 1 into slots 0 and 1; track 2 loads only entry
				// 2 into slot 2.
				end = (trackId == 0) ? trackId + 2 : trackId + 1;
				offset = 0;
			} else {
				path = "/s_g.bin";
				start = trackId;
				// For effects, slots run from trackId to trackId + 11 and read entry i - 3. For
				// example, track 4 fills slots 4 to 15 from entries 1 to 12, and track 3 fills
				// only slot 3 from entry 0.
				end = trackId + 13 - 1;
				offset = 3;
				if (trackId == 3) {
					end = trackId + 1;
				}
			}
			if (players == null) {
				players = new Player[16];
			} else {
				stop();
				for (int i = 0; i < 16; i++) {
					// Slot 3 is kept open across reloads unless it is about to be loaded again;
					// every other slot is closed before new players are made.
					if (players[i] != null && (i != 3 || (i >= start && i < end))) {
						players[i].close();
						players[i] = null;
					}
				}
			}
			// Clearing the current track stops the next play call from skipping this track as a
			// repeat of the one just loaded over.
			GameState.currentTrack = -1;
			for (int i = start; i < end; i++) {
				byte[] data = GameState.readEntry(GameState.readArchive(path), (i - offset));
				// A slot becomes WAV or MIDI only by whether it appears in GameState.waveIds. Each
				// player is realized at once and given one yield if it has not reached REALIZED.
				if (isWaveTrack(i)) {
					stream = new ByteArrayInputStream(data);
					players[i] = Manager.createPlayer(stream, "audio/x-wav");
					stream.close();
					players[i].realize();
					if (players[i].getState() != Player.REALIZED) {
						Thread.yield();
					}
				} else {
					stream = new ByteArrayInputStream(data);
					players[i] = Manager.createPlayer(stream, "audio/midi");
					stream.close();
					players[i].realize();
					if (players[i].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
			}
		} catch (Exception ex) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex2) {
			}
		}
		GameState.releaseMemory();
	}

	private static Player getPlayer(int index) {
		Player player = null;
		try {
			// An index outside the array, or an array not yet allocated, lands in the catch and
			// returns null, which play treats as nothing to start.
			player = players[index];
		} catch (Exception ex) {
			currentPlayer = null;
		}
		GameState.releaseMemory();
		return player;
	}

	public final void play(int track) {
		// Playing requires soundFlags[1] to be nonzero, and a request for the track already
		// current is ignored.
		if (GameState.soundFlags[1] != 0 && track != GameState.currentTrack) {
			try {
				stop();
				currentPlayer = getPlayer(track);
				if (currentPlayer != null) {
					currentPlayer.addPlayerListener(this);
					GameState.currentTrack = track;
					// Tracks 0 and 1 loop forever, and looping tells playerUpdate not to stop them
					// at end of media.
					if (track == 1 || track == 0) {
						currentPlayer.setLoopCount(-1);
						looping = true;
					}
					currentPlayer.start();
					GameState.currentTrack = track;
				}
			} catch (Exception ex) {
				stop();
			}
		}
	}

	public final void stop() {
		int track = GameState.currentTrack;
		if (looping) {
			looping = false;
		}
		// The player is stepped down from STARTED to PREFETCHED and then deallocated to REALIZED,
		// not closed, so play can start the same slot again later.
		if (track >= 0 && players[track] != null && players != null) {
			try {
				currentPlayer.removePlayerListener(this);
				try {
					if (currentPlayer.getState() == Player.STARTED) {
						currentPlayer.stop();
						if (currentPlayer.getState() != Player.PREFETCHED) {
							Thread.yield();
						}
					}
					if (currentPlayer.getState() == Player.PREFETCHED) {
						currentPlayer.deallocate();
						if (currentPlayer.getState() != Player.REALIZED) {
							Thread.yield();
						}
					}
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
				GameState.currentTrack = -1;
			} catch (Exception ex) {
			}
		}
	}
}
