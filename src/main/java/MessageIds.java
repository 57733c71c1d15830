class MessageIds
{
    public static int SOUND_LOW;
    public static int SOUND_MIDDLE;
    public static int SOUND_HIGH;
    public static int SOUND_DRAW;
    public static int SOUND_MOVE;
    public static int SOUND_LOSE;
    public static int SOUND_AUTO_PLAY;

    /**
     * Must run before playSound, because the ids stay 0 until set here. Each id is also a sound
     * resource index handed to the sound manager.
     */
    public static boolean loadSounds()
    {
        SOUND_LOW = 74;
        SOUND_MIDDLE = 75;
        SOUND_HIGH = 76;
        SOUND_DRAW = 77;
        SOUND_MOVE = 78;
        SOUND_LOSE = 79;
        SOUND_AUTO_PLAY = 80;

        Playable s = Sol4p.getInstance().soundManager;
        s.load(SOUND_LOW);
        s.load(SOUND_MIDDLE);
        s.load(SOUND_HIGH);
        s.load(SOUND_DRAW);
        s.load(SOUND_MOVE);
        s.load(SOUND_LOSE);
        s.load(SOUND_AUTO_PLAY);

        return true;
    }

    public static void playSound(int soundId)
    {
        // Plays the sound once.
        Sol4p.getInstance().soundManager.play(soundId, 1);
    }
}
