/*
 * Queue-depth trends, which MassProducer turns into steps of its send delay.
 */
package no.dalraro.ecp.pf;

public enum  Change {
    ZERO,
    DOWN_BUT_HIGH,
    DOWN_BUT_MEDIUM,
    DOWN,
    FLAT,
    UP,
    UP_MEDIUM,
    UP_FAST
}
