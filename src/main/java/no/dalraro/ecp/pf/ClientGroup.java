package no.dalraro.ecp.pf;

import java.util.ArrayList;
import java.util.List;

public class ClientGroup {

	private List<ArtemisClient> clientList = new ArrayList<ArtemisClient>();
	private String type;
	
	public ClientGroup(String type) {
		this.type = type;
	}
	
	public void add(ArtemisClient ac) {
		clientList.add(ac);
	}
	
	/**
	 * Builds a fresh total. Each client's counter is taken and reset in one step, so each call
	 * covers only the period since the previous one and no count recorded meanwhile is lost. An
	 * empty group yields zeros.
	 */
	public Counter sumAndResetCounter() {
		Counter counter = new Counter(type);
		for (ArtemisClient ac : clientList) {
			Counter acCounter = ac.getCounter().reset();
			double throughput = counter.add(acCounter);
			// Records each client's own rate, e.g. 250.4 msg/s becomes " 250 ".
			counter.addDebugInfo(String.format("%4.0f ", throughput));
		}
		return counter;
	}

	public void setQueueSize(int queueSize) {
        for (ArtemisClient ac : clientList ) {
            ac.setQueueSize(queueSize);
        }

    }
	
}
