class MessageIds
{
    public static int MSG_NEW_GAME;
    public static int MSG_UNDO;
    public static int MSG_HINT;
    public static int MSG_SCORE;
    public static int MSG_WIN;
    public static int MSG_LOSE;
    public static int MSG_QUIT;

    /**
     * Must run before showMessage, because the ids stay 0 until set here. Each id is also a sound
     * resource index handed to the sound manager.
     */
    public static boolean registerMessages()
    {
        MSG_NEW_GAME = 74;
        MSG_UNDO = 75;
        MSG_HINT = 76;
        MSG_SCORE = 77;
        MSG_WIN = 78;
        MSG_LOSE = 79;
        MSG_QUIT = 80;

        Playable s = Sol4p.getInstance().soundManager;
        s.load(MSG_NEW_GAME);
        s.load(MSG_UNDO);
        s.load(MSG_HINT);
        s.load(MSG_SCORE);
        s.load(MSG_WIN);
        s.load(MSG_LOSE);
        s.load(MSG_QUIT);

        return true;
    }

    public static void showMessage(int msgId)
    {
        // Plays the sound once.
        Sol4p.getInstance().soundManager.play(msgId, 1);
    }
}
