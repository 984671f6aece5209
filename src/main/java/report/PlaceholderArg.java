/*
 * Carries no state; LrReportCallback's constructor takes one and ignores it.
 */
package report;

public class PlaceholderArg {
    public PlaceholderArg() {
    }
}
