package no.dalraro.ecp.brs;

import java.util.HashMap;
import java.util.Map;

/**
 * The console settings of ListQueues: the main host's values (host, port, user, password,
 * protocol) and the logins of extra hosts, by host name.
 */
public class Config {
  private final Map<String, String> values;
  private final Map<String, Login> extraLogins;

  public Config(Map<String, String> values, Map<String, Login> extraLogins) {
    this.values = values;
    this.extraLogins = extraLogins;
  }

  public String get(String key) {
    return values.get(key);
  }

  public Map<String, Login> getExtraLogins() {
    return extraLogins;
  }

  /** An extra host; a null user, password or protocol means the main host's */
  public static class Login {
    private final String host;
    private final String user;
    private final String password;
    private final String protocol;

    public Login(String host, String user, String password, String protocol) {
      this.host = host;
      this.user = user;
      this.password = password;
      this.protocol = protocol;
    }

    public String getHost() {
      return host;
    }

    public String getUser() {
      return user;
    }

    public String getPassword() {
      return password;
    }

    public String getProtocol() {
      return protocol;
    }
  }
}
