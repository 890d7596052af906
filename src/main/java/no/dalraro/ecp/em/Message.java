/*
 * Holds one parsed message as a mutable record: the id and direction are fixed in the constructor,
 * and every other value starts as null or 0 until its setter is called. The direction flag drives
 * the derived views, picking the label and which of sender and receiver counts as local or remote,
 * while the size is exposed only in whole kilobytes.
 */
package no.dalraro.ecp.em;

/**
 * One ECP message as the log parsers see it: a sent (snd) or received message with its timestamps
 * (epoch ms), delay (ms) and the message's header values.
 */
public class Message {
    private final String messageId;
    /**
     * Fixed at construction and read by getDirection, getMeasureEP and getOppositeEP, so a message
     * cannot switch sides after it is created.
     */
    private final boolean snd;
    private long tms;
    private long tmpTms;
    /**
     * setMs stores any value without a check; ECPMsgDelay treats a negative delay as clock skew
     * and keeps it out of the hourly counts.
     */
    private long ms;
    /**
     * ECPMsgDelay matches this against the reported hour written as the number yyyyMMddHH, for
     * example 2021051811, so it must be set in that form for the message to be counted.
     */
    private long tmsHour;
    private long tmsMinute;
    private int quarterHour;
    private String week;
    private String ackStatus;
    private String broker;
    /**
     * Sender and receiver have setters only; they are read through getMeasureEP and getOppositeEP,
     * which return null for a side never set.
     */
    private String sender;
    private String receiver;
    private String messageType;
    private String baMessageId;
    private String senderApplication;
    private long bytes;

    public Message(String messageId, boolean snd) {
        this.messageId = messageId;
        this.snd = snd;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getDirection() {
        return snd ? "SND" : "RCV";
    }

    /** The local endpoint: the sender of a sent message, the receiver of a received one */
    public String getMeasureEP() {
        return snd ? sender : receiver;
    }

    /** The remote endpoint */
    public String getOppositeEP() {
        return snd ? receiver : sender;
    }

    public long getKB() {
        // Integer division truncates, so 1500 bytes gives 1 and anything under 1024 gives 0; bytes
        // has no getter, so every KB average and maximum in ECPMsgDelay is built from this value.
        return bytes / 1024;
    }

    public long getTms() {
        return tms;
    }

    public void setTms(long tms) {
        this.tms = tms;
    }

    public long getTmpTms() {
        return tmpTms;
    }

    public void setTmpTms(long tmpTms) {
        this.tmpTms = tmpTms;
    }

    public long getMs() {
        return ms;
    }

    public void setMs(long ms) {
        this.ms = ms;
    }

    public long getTmsHour() {
        return tmsHour;
    }

    public void setTmsHour(long tmsHour) {
        this.tmsHour = tmsHour;
    }

    public long getTmsMinute() {
        return tmsMinute;
    }

    public void setTmsMinute(long tmsMinute) {
        this.tmsMinute = tmsMinute;
    }

    public int getQuarterHour() {
        return quarterHour;
    }

    public void setQuarterHour(int quarterHour) {
        this.quarterHour = quarterHour;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getAckStatus() {
        return ackStatus;
    }

    public void setAckStatus(String ackStatus) {
        this.ackStatus = ackStatus;
    }

    public String getBroker() {
        return broker;
    }

    public void setBroker(String broker) {
        this.broker = broker;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getBaMessageId() {
        return baMessageId;
    }

    public void setBaMessageId(String baMessageId) {
        this.baMessageId = baMessageId;
    }

    public String getSenderApplication() {
        return senderApplication;
    }

    public void setSenderApplication(String senderApplication) {
        this.senderApplication = senderApplication;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
