/*
 * Holds the timestamp layouts that the tools share for printing and parsing. DateTimeFormatter
 * instances are immutable and thread-safe, so one static copy serves every caller.
 */
package no.dalraro.ecp.utils;

import java.time.format.DateTimeFormatter;

import no.dalraro.ecp.Utils;

/**
 * Timestamp layouts shared by the tools. The names without NotISO are ISO layouts.
 */
public class Const {
    public static final DateTimeFormatter localTmsSec = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Taken from Utils rather than built here, so its layout follows that class.
     */
    public static final DateTimeFormatter localTmsSecNotISO = Utils.fullTimestampNoMS;
    public static final DateTimeFormatter localTmsMillisec = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    // 2024-04-26T13:48:34.031Z, only for UTC times
    public static final DateTimeFormatter utcTmsMillisec = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Digits only, so text order matches time order, e.g. 2024-04-26T13:48:34.031 gives
     * 20240426134834031.
     */
    public static final DateTimeFormatter tmsNumberMillisec = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * Cut to the minute and the hour: the same time gives 202404261348 and 2024042613.
     */
    public static final DateTimeFormatter tmsNumberMinute = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    public static final DateTimeFormatter tmsNumberHour = DateTimeFormatter.ofPattern("yyyyMMddHH");
}
