/*
 * Holds an AdamData identifier in theifID together with an integer metric.
 */
package adam;

public class StealRecord
{
    public AdamData theifID;
    public int metric;
}
