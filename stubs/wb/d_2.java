// Stand-in for the trial service SDK's result callback (a client library served by no registry).
package wb;

/**
 * What the trial service answers: the status (1 just started, 2 running, 3 just ended, 4 over,
 * 5 not yet started, 9 resolved by the remaining time), the remaining time in seconds and the sku.
 */
public interface d_2 {
    void a(int status, long timeRemaining, String sku);
}
