package reader.overlay;

/**
 * An activity that reads in immersive mode: applyImmersive hides the system bars again, e.g.
 * after a dialog over it has closed.
 */
public interface ImmersiveActivity {

    void applyImmersive();
}
