package app.fee;

/**
 * Result of a fee query for the reading page: its own notice (status 1: show firstText and
 * secondText) and, in feeInfo, the notice of the fee info that takes precedence when it is shown.
 */
public class FeeResult {
    public int status;
    public String firstText;
    public String secondText;
    public FeeData.Item feeInfo;
}
