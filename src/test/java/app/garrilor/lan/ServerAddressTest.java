/*
 * Plain JUnit tests of ServerAddress: which inputs parse, and to what origin, host and token;
 * which are refused, and with which message; how connect and home URLs carry the view; how pairing
 * codes are checked; and how origins compare. The message constants are shared with the activity
 * tests, which expect the same texts on screen.
 */
package app.garrilor.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerAddressTest {
  /**
   * The message for a refused typed address. SCANNED is the one for a refused scan, chosen by
   * parse's scanned flag.
   */
  static final String TYPED = "请输入局域网地址，如 http://192.168.1.100:8080，或服务端生成的连接链接。";
  static final String SCANNED = "请扫描服务端“连接设备”中生成的配对二维码。";
  /**
   * 32 characters; the refused cases include a shorter token.
   */
  static final String TOKEN = "abcdefghijklmnopqrstuvwxyz012345";

  @Test
  public void acceptsLanHosts() {
    // A missing scheme becomes http, and a non-default port stays in the origin.
    assertEquals("http://192.168.1.100:8080", ServerAddress.parse("192.168.1.100:8080", false).origin);
    // The scheme is lowercased and the trailing slash dropped.
    assertEquals("https://10.0.0.2", ServerAddress.parse("HTTPS://10.0.0.2/", false).origin);
    // The /connect path is accepted but is not part of the origin.
    assertEquals("http://172.31.0.1", ServerAddress.parse("http://172.31.0.1/connect", false).origin);
    // An explicit :80 stays in the origin string, although sameOrigin treats it as the http
    // default.
    assertEquals("http://[fd00::1]:80", ServerAddress.parse("http://[fd00::1]:80", false).origin);
    // Hosts are lowercased.
    assertEquals("nas.local", ServerAddress.parse("http://NAS.local", false).host);
    assertEquals("http://pc.lan", ServerAddress.parse("pc.lan", false).origin);
    ServerAddress scanned = ServerAddress.parse("http://192.168.1.2/connect#pair=" + TOKEN, true);
    assertEquals(TOKEN, scanned.pairToken);
  }

  @Test
  public void refusesOtherHostsAndForms() {
    // Refused: public addresses, 172.32 just past the accepted 172.31, a leading-zero octet, a
    // global IPv6 address, a non-http scheme, user info, a path other than / or /connect, port 0
    // or above 65535, a short token and a fragment key other than pair.
    for (String input : new String[] {"", "203.0.113.5", "172.32.0.1", "192.168.01.1", "[2001:db8::1]",
        "ftp://192.168.1.2", "http://user@192.168.1.2", "http://192.168.1.2/admin",
        "http://192.168.1.2:0", "http://192.168.1.2:70000", "http://192.168.1.2/#pair=short",
        "http://192.168.1.2/#other=" + TOKEN}) {
      assertRefused(input, false, TYPED);
    }
    // A scanned code must be a /connect link that carries a token.
    assertRefused("http://192.168.1.2/connect", true, SCANNED);
    // A scanned link must use the /connect path, even with a token.
    assertRefused("http://192.168.1.2/#pair=" + TOKEN, true, SCANNED);
    // Unlike typed input, a scanned link must carry its scheme.
    assertRefused("192.168.1.2/connect#pair=" + TOKEN, true, SCANNED);
  }

  @Test
  public void buildsConnectAndHomeUrls() {
    ServerAddress plain = ServerAddress.parse("192.168.1.100:8080", false);
    // The view goes in the query; true selects tv.
    assertEquals("http://192.168.1.100:8080/connect?view=tv", plain.connectUrl(true));
    assertEquals("http://192.168.1.100:8080/?view=mobile", plain.homeUrl(false));
    assertEquals("http://192.168.1.100:8080/?view=tv", plain.homeUrl(true));
    ServerAddress paired = ServerAddress.parse("http://192.168.1.100:8080/connect#pair=" + TOKEN, true);
    // The token comes back in the fragment, after the query.
    assertEquals("http://192.168.1.100:8080/connect?view=mobile#pair=" + TOKEN, paired.connectUrl(false));
  }

  @Test
  public void checksPairingCode() {
    // Null counts as no code and gives the empty string.
    assertEquals("", ServerAddress.pairingCode(null));
    assertEquals("123456", ServerAddress.pairingCode(" 123456 "));
    // Five digits, seven digits and a letter all get the same message.
    for (String code : new String[] {"12345", "1234567", "12a456"}) {
      try {
        ServerAddress.pairingCode(code);
        fail(code);
      } catch (IllegalArgumentException expected) {
        assertEquals("请输入服务端生成的 6 位数字连接码。", expected.getMessage());
      }
    }
  }

  @Test
  public void comparesOrigins() {
    // Path, query and fragment are ignored, and port 80 equals http's default.
    assertTrue(ServerAddress.sameOrigin("http://192.168.1.2", "http://192.168.1.2:80/x?y#z"));
    // Scheme and host compare case-insensitively, and 443 equals https's default.
    assertTrue(ServerAddress.sameOrigin("https://nas.lan", "HTTPS://NAS.lan:443/"));
    assertFalse(ServerAddress.sameOrigin("http://192.168.1.2", "http://192.168.1.3/"));
    // A non-default port makes the origins differ.
    assertFalse(ServerAddress.sameOrigin("http://192.168.1.2", "http://192.168.1.2:8080/"));
    assertFalse(ServerAddress.sameOrigin("http://192.168.1.2", "https://192.168.1.2/"));
    // User info makes the origins differ, even on the same host.
    assertFalse(ServerAddress.sameOrigin("http://192.168.1.2", "http://me@192.168.1.2/"));
    assertFalse(ServerAddress.sameOrigin("http://192.168.1.2", "about:blank"));
  }

  private static void assertRefused(String input, boolean scanned, String message) {
    try {
      ServerAddress.parse(input, scanned);
      fail(input);
    } catch (IllegalArgumentException expected) {
      // The input is the assertion's label, so a failure names the case.
      assertEquals(input, message, expected.getMessage());
    }
  }
}
