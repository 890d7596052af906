/*
 * Outcome of classifying one log line; counted per file for debug output.
 */
package no.dalraro.ecp.em;

public enum LogLine {
    SND,
    SND_PAYLOAD,
    SND_ACK,
    RCV,
    RCV_COMP,
    ALREADY_PROCESSED,
    UNINTERESTING,
    SND_LATER_ACK,
    RCV_COMP_FAILED,
    ERROR
}
