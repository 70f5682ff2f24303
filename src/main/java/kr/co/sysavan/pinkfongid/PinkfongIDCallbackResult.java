package kr.co.sysavan.pinkfongid;

/**
 * Success or failure of one job, with the error text of a failure and the job's data.
 */
public class PinkfongIDCallbackResult {
    private final boolean mSuccess;
    private final String mError;
    private final String mData;

    private PinkfongIDCallbackResult(boolean success, String error, String data) {
        mSuccess = success;
        mError = error;
        mData = data;
    }

    public static PinkfongIDCallbackResult success(String data) {
        return new PinkfongIDCallbackResult(true, null, data);
    }

    public static PinkfongIDCallbackResult failure(String error) {
        return new PinkfongIDCallbackResult(false, error, null);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getError() {
        return mError;
    }

    public String getData() {
        return mData;
    }
}
