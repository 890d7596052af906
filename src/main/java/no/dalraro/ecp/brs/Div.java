package no.dalraro.ecp.brs;

import no.dalraro.ecp.brs.state.QueueInfo;

public class Div {

  /** The protocol of the console: the config's, else https */
  public static String prot(Config config, QueueInfo qi) {
    return config.get("protocol") == null ? "https" : config.get("protocol");
  }
}
