/*
 * Load client that runs on a thread, takes queue depths and exposes its counter.
 */
package no.dalraro.ecp.pf;

public interface ArtemisClient extends Runnable {
	public void setQueueSize(int queueSize);
	public Counter getCounter();

}
