/*
 * Validates a typed or scanned server address, accepting only http or https hosts that are private
 * IPv4 or unique-local IPv6 literals or names ending in .local or .lan. It keeps the normalized
 * origin, host and optional pair token, from which the connect and home URLs are built.
 * verifyLocalResolution checks DNS separately, and static helpers check a six-digit code and
 * whether two URLs share scheme, host and port.
 */
package app.garrilor.lan;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

public final class ServerAddress {
  public final String origin;
  public final String host;
  public final String pairToken;

  private ServerAddress(String origin, String host, String pairToken) {
    this.origin = origin;
    this.host = host;
    this.pairToken = pairToken;
  }

  public static ServerAddress parse(String input, boolean scanned) {
    String value = input == null ? "" : input.trim();
    if (!value.contains("://") && !scanned) value = "http://" + value;
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      String host = uri.getHost();
      boolean webScheme = scheme.equals("http") || scheme.equals("https");
      // An absent port reads as -1 and passes; port 0 and ports above 65535 fail.
      if (!webScheme || host == null || uri.getRawUserInfo() != null ||
          uri.getPort() == 0 || uri.getPort() > 65535) {
        throw new IllegalArgumentException();
      }
      String normalized = host.toLowerCase(Locale.ROOT);
      // IPv6 hosts come back in brackets, which must be stripped before the literal is checked.
      if (normalized.startsWith("[")) {
        normalized = normalized.substring(1, normalized.length() - 1);
      }
      boolean namedLan = normalized.endsWith(".local") || normalized.endsWith(".lan");
      if (!namedLan && !isPrivateLiteral(normalized)) {
        throw new IllegalArgumentException();
      }
      String path = uri.getRawPath();
      if (path != null && !path.isEmpty() && !"/".equals(path) && !"/connect".equals(path)) {
        throw new IllegalArgumentException();
      }
      String fragment = uri.getRawFragment();
      String token = "";
      if (fragment != null && !fragment.isEmpty()) {
        // The fragment must be pair= plus 20 to 256 URL-safe characters; substring(5) drops the
        // pair= prefix.
        if (!fragment.matches("pair=[A-Za-z0-9_-]{20,256}")) {
          throw new IllegalArgumentException();
        }
        token = fragment.substring(5);
      }
      if (scanned && (!"/connect".equals(path) || token.isEmpty())) {
        throw new IllegalArgumentException();
      }
      String authority = normalized.indexOf(':') >= 0 ? "[" + normalized + "]" : normalized;
      if (uri.getPort() > 0) authority += ":" + uri.getPort();
      return new ServerAddress(scheme + "://" + authority, normalized, token);
    } catch (Exception invalid) {
      // Every failure, including URI syntax errors and the bare throws above, becomes one user
      // message chosen by mode.
      throw new IllegalArgumentException(scanned
          ? "请扫描服务端“连接设备”中生成的配对二维码。"
          : "请输入局域网地址，如 http://192.168.1.100:8080，或服务端生成的连接链接。");
    }
  }

  public String connectUrl(boolean tv) {
    // The token goes in the fragment after the query, e.g. origin/connect?view=tv#pair=token.
    return origin + "/connect?view=" + (tv ? "tv" : "mobile") +
        (pairToken.isEmpty() ? "" : "#pair=" + pairToken);
  }

  public static String pairingCode(String input) {
    String code = input == null ? "" : input.trim();
    // Empty input is returned as empty; anything else must be exactly six digits.
    if (!code.isEmpty() && !code.matches("[0-9]{6}")) {
      throw new IllegalArgumentException("请输入服务端生成的 6 位数字连接码。");
    }
    return code;
  }

  public String homeUrl(boolean tv) {
    return origin + "/?view=" + (tv ? "tv" : "mobile");
  }

  public void verifyLocalResolution() throws Exception {
    // Every resolved address must be private; a name that does not resolve throws from
    // getAllByName.
    for (InetAddress address : InetAddress.getAllByName(host)) {
      if (!isPrivate(address.getAddress())) {
        throw new IllegalArgumentException("该地址没有解析到局域网，请填写服务端显示的局域网 IP。");
      }
    }
  }

  public static boolean sameOrigin(String source, String candidate) {
    try {
      URI expected = new URI(source);
      URI actual = new URI(candidate);
      return actual.getRawUserInfo() == null &&
          expected.getScheme().equalsIgnoreCase(actual.getScheme()) &&
          expected.getHost().equalsIgnoreCase(actual.getHost()) &&
          port(expected) == port(actual);
    } catch (Exception invalid) {
      // A missing scheme or host throws during comparison, which counts as a mismatch.
      return false;
    }
  }

  private static int port(URI uri) {
    return uri.getPort() < 0 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
  }

  private static boolean isPrivateLiteral(String host) throws Exception {
    if (host.indexOf(':') >= 0) {
      // Only hex digits and colons pass, so zone suffixes and dotted IPv4 tails are refused.
      return host.matches("[0-9a-fA-F:]+") &&
          isPrivate(InetAddress.getByName(host).getAddress());
    }
    if (!host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) return false;
    String[] part = host.split("\\.");
    byte[] value = new byte[4];
    for (int i = 0; i < 4; i++) {
      int octet = Integer.parseInt(part[i]);
      // Octets over 255 and leading zeros such as 010 fail; an octet too long for int throws,
      // which parse reports as invalid.
      if (octet > 255 || part[i].length() > 1 && part[i].startsWith("0")) return false;
      value[i] = (byte) octet;
    }
    return isPrivate(value);
  }

  private static boolean isPrivate(byte[] value) {
    // Sixteen bytes means IPv6, checked against fc00::/7; otherwise IPv4 against 10/8, 172.16/12
    // and 192.168/16.
    if (value.length == 16) return (value[0] & 0xfe) == 0xfc;
    int first = value[0] & 0xff;
    int second = value[1] & 0xff;
    return first == 10 || first == 172 && second >= 16 && second <= 31 ||
        first == 192 && second == 168;
  }
}
