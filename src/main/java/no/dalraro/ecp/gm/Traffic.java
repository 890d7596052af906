/*
 * Holds one line of the settings file: the two QH thresholds, plus the message type and local and
 * remote endpoints that log lines must match. GapMonitor builds one for each settings line and
 * reads it through the getters, and toString gives the label printed in the JSON "traffic" field.
 */
package no.dalraro.ecp.gm;

public class Traffic
{
  /**
   * The longest allowed run of consecutive missing QHs; a longer run counts as one missing-in-row
   * event.
   */
  private int maxMissingQHInARow;
  /**
   * The minimum number of QHs with traffic required across the seven-day report window.
   */
  private int minRequiredQHInAWeek;

  private String messageType;
  private String localEP;
  private String remoteEP;

  /**
   * Remote comes before local here, as in the settings file columns, so callers passing arguments
   * by position must keep that order.
   */
  public Traffic(int maxMissingQHInARow, int minRequiredQHInAWeek, String messageType, String remoteEP, String localEP)
  {
    this.maxMissingQHInARow    = maxMissingQHInARow;
    this.minRequiredQHInAWeek  = minRequiredQHInAWeek;
    this.messageType           = messageType;
    this.remoteEP              = remoteEP;
    this.localEP               = localEP;
  }

  public int getMaxMissingQHInARow()
  {
    return maxMissingQHInARow;
  }

  public void setMaxMissingQHInARow(int maxMissingQHInARow)
  {
    this.maxMissingQHInARow = maxMissingQHInARow;
  }

  public int getMinRequiredQHInAWeek()
  {
    return minRequiredQHInAWeek;
  }

  public void setMinRequiredQHInAWeek(int minRequiredQHInAWeek)
  {
    this.minRequiredQHInAWeek = minRequiredQHInAWeek;
  }

  public String getMessageType()
  {
    return messageType;
  }

  public void setMessageType(String messageType)
  {
    this.messageType = messageType;
  }

  public String getLocalEP()
  {
    return localEP;
  }

  public void setLocalEP(String localEP)
  {
    this.localEP = localEP;
  }

  public String getRemoteEP()
  {
    return remoteEP;
  }

  public void setRemoteEP(String remoteEP)
  {
    this.remoteEP = remoteEP;
  }

  @Override
  public String toString()
  {
    // For the usage example line "4 664 NBM-CIM-PTZ12-MTZ35 50V000B 50V000A" this gives
    // "50V000A==>50V000B(NBM-CIM-PTZ12-MTZ35)".
    return localEP+"==>"+remoteEP+"("+messageType+")";
  }
}
