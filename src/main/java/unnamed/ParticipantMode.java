package unnamed;

/**
 * How an invited participant takes part in a conference, as the invite screen passes it around:
 * listening and talking, listening only, or talking only.
 */
public final class ParticipantMode {

    private ParticipantMode() {
    }

    public static int listenAndTalk() {
        return 0;
    }

    public static int listenOnly() {
        return 1;
    }

    public static int talkOnly() {
        return 2;
    }
}
