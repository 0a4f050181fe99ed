package app.charge;

/**
 * Whether the user voted on a page since the plugin last asked (PluginRely.hasVoteAction and
 * resetVoteAction).
 */
public class VoteState {
    public static boolean voted;
}
