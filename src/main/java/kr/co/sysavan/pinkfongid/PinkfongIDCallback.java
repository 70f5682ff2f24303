package kr.co.sysavan.pinkfongid;

/**
 * Receives the result of one PinkfongID job.
 */
public interface PinkfongIDCallback {
    void execute(PinkfongIDCallbackResult result);
}
