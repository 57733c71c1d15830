/*
 * Keeps everything persisted for four games: each game's current and start GameState, a ten-entry
 * high score table and point, win and play counters, plus global settings. load and save walk the
 * fields in the same order, framed at both ends by the nine characters of "Solitaire" written as
 * chars, and load throws IOException if either marker differs. After a failed load, fields already
 * read stay overwritten. recordGame and addHighScore change the counters between saves.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameSave {
    byte currentGame;

    GameState[] states = new GameState[4];

    GameState[] startStates = new GameState[4];

    int[][] highScores = new int[4][10];

    boolean soundEnabled = true;

    boolean vibrationEnabled = true;

    boolean hintsEnabled = true;

    byte speed = 0;

    boolean animationEnabled = true;

    boolean noMoveLimit = false;

    int[] totalPoints = new int[4];

    int[] sessionPoints = new int[4];

    int[] gamesWon = new int[4];

    int[] gamesPlayed = new int[4];

    /**
     * Every state slot is filled here because load calls readState on the existing objects instead
     * of creating them.
     */
    public GameSave() {
        for (byte index = 0; index < 4; index++) {
            this.states[index] = new GameState();
            this.startStates[index] = new GameState();
        }

    }

    /**
     * Any change to the field order or sizes must be mirrored in save, or saved data will fail the
     * end-marker check.
     */
    public void load(DataInputStream stream) throws IOException {
        char[] startChars = new char["Solitaire".length()];

        for (int index = 0; index < "Solitaire".length(); index++) {
            startChars[index] = stream.readChar();
        }

        String code = String.valueOf(startChars);
        if (!code.equals("Solitaire")) {
            DebugLog.log("bad start code: " + code);
            throw new IOException();
        } else {
            this.currentGame = stream.readByte();

            // Per game the order is current state, start state, ten scores, then total, session,
            // won and played counts.
            for (int game = 0; game < 4; game++) {
                this.states[game].readState(stream);
                this.startStates[game].readState(stream);

                for (int rank = 0; rank < 10; rank++) {
                    this.highScores[game][rank] = stream.readInt();
                }

                this.totalPoints[game] = stream.readInt();
                this.sessionPoints[game] = stream.readInt();
                this.gamesWon[game] = stream.readInt();
                this.gamesPlayed[game] = stream.readInt();
            }

            // Settings follow all four games and come before the closing marker.
            this.soundEnabled = stream.readBoolean();
            this.vibrationEnabled = stream.readBoolean();
            this.hintsEnabled = stream.readBoolean();
            this.speed = stream.readByte();
            this.animationEnabled = stream.readBoolean();
            this.noMoveLimit = stream.readBoolean();
            char[] endChars = new char["Solitaire".length()];

            for (int index = 0; index < "Solitaire".length(); index++) {
                endChars[index] = stream.readChar();
            }

            code = String.valueOf(endChars);
            if (!code.equals("Solitaire")) {
                DebugLog.log("bad end code: " + code);
                throw new IOException();
            }
        }
    }

    public void save(DataOutputStream stream) throws IOException {
        for (int index = 0; index < "Solitaire".length(); index++) {
            stream.writeChar("Solitaire".charAt(index));
        }

        stream.writeByte(this.currentGame);

        for (int game = 0; game < 4; game++) {
            this.states[game].writeState(stream);
            this.startStates[game].writeState(stream);

            for (int rank = 0; rank < 10; rank++) {
                stream.writeInt(this.highScores[game][rank]);
            }

            stream.writeInt(this.totalPoints[game]);
            stream.writeInt(this.sessionPoints[game]);
            stream.writeInt(this.gamesWon[game]);
            stream.writeInt(this.gamesPlayed[game]);
        }

        stream.writeBoolean(this.soundEnabled);
        stream.writeBoolean(this.vibrationEnabled);
        stream.writeBoolean(this.hintsEnabled);
        stream.writeByte(this.speed);
        stream.writeBoolean(this.animationEnabled);
        stream.writeBoolean(this.noMoveLimit);

        for (int index = 0; index < "Solitaire".length(); index++) {
            stream.writeChar("Solitaire".charAt(index));
        }
    }

    /**
     * Points go into both the session and total sums; gamesPlayed always grows, and gamesWon only
     * for a win.
     */
    void recordGame(int game, boolean won, int points) {
        this.sessionPoints[game] += points;
        this.totalPoints[game] += points;
        ++this.gamesPlayed[game];
        if (won) {
            ++this.gamesWon[game];
        }
    }

    // inserts the score into the descending table; returns its rank or -1
    int addHighScore(int game, int score) {
        // Walks up from the last slot, shifting each lower score down one place until the slot
        // above is not smaller. For example, with 50, 40, 30, 20, 10 then zeros and score 35,
        // slots 9 to 3 are shifted down and 35 lands at slot 2. A score equal to the last entry
        // gives -1, and equal scores stay above the new one.
        int rank = 9;

        while (rank >= 0) {
            if (this.highScores[game][rank] >= score) {
                return -1;
            }

            if (rank > 0 && this.highScores[game][rank - 1] < score) {
                this.highScores[game][rank] = this.highScores[game][rank - 1];
                --rank;
            } else {
                this.highScores[game][rank] = score;
                return rank;
            }
        }

        return -1;
    }
}
