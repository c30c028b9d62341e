package casa.dodwan.util;

/**
 * A task scheduled on the shared Timer.
 */
public abstract class TimerTask extends java.util.TimerTask {
}
