/*
 * Runs OpenStreetMapGeoUtils.requestOpenStreetMap against a local JDK HttpServer, with server.url
 * pointed at it before each test and cleared after. Each lookup sets the status and body the
 * /reverse handler will send, starts a request and polls until a callback has written its result,
 * so replies are read one at a time in order. The handler also records the User-Agent header for
 * the ASCII check.
 */
package com.sellevik.social.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the geocoder's reply is read: city, else town, else village, else municipality; anything else fails. */
@RunWith(RobolectricTestRunner.class)
public class OpenStreetMapGeoUtilsTest {
  private HttpServer http;
  /**
   * volatile because the server's handler thread reads status and body and writes agent, while the
   * test thread sets and reads them.
   */
  private volatile int status;
  private volatile String body;
  private volatile String agent;

  @Before
  public void start() throws IOException {
    // Port 0 lets the system choose a free port, read back through getAddress when setting
    // server.url.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/reverse", ex -> {
      agent = ex.getRequestHeaders().getFirst("User-Agent");
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      // The length is the byte count of the UTF-8 body, not its character count; each Chinese
      // character takes three bytes.
      ex.sendResponseHeaders(status, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    http.start();
    System.setProperty("server.url", "http://127.0.0.1:" + http.getAddress().getPort());
  }

  @After
  public void stop() {
    System.clearProperty("server.url");
    http.stop(0);
  }

  private String lookup(int status, String body) throws InterruptedException {
    this.status = status;
    this.body = body;
    String[] result = new String[1];
    // The coordinates are fixed; what comes back depends only on the status and body set above.
    OpenStreetMapGeoUtils.requestOpenStreetMap(30.27, 120.15, new OpenStreetMapGeoUtils.GeoCallback() {
      @Override
      public void onCitySuccess(String city) {
        result[0] = "ok:" + city;
      }

      @Override
      public void onFailed(String errorMsg) {
        result[0] = "fail:" + errorMsg;
      }
    });
    // Up to 500 rounds of 20 ms, about ten seconds; the main looper is idled each round so
    // callbacks posted to it can run. A null return means neither callback came.
    for (int i = 0; i < 500 && result[0] == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result[0];
  }

  @Test
  public void cityThenTownThenVillageThenMunicipality() throws InterruptedException {
    // Each reply lists a lower level before a higher one, so key order in the JSON does not decide
    // which name wins.
    assertEquals("ok:杭州市", lookup(200, "{\"address\":{\"town\":\"某镇\",\"city\":\"杭州市\"}}"));
    assertEquals("ok:某镇", lookup(200, "{\"address\":{\"village\":\"某村\",\"town\":\"某镇\"}}"));
    assertEquals("ok:某村", lookup(200, "{\"address\":{\"municipality\":\"某区\",\"village\":\"某村\"}}"));
    assertEquals("ok:某区", lookup(200, "{\"address\":{\"municipality\":\"某区\",\"country\":\"中国\"}}"));
    // agent holds the header from the last lookup.
    assertTrue(agent, agent.matches("\\p{ASCII}+")); // Android refuses other header values
  }

  @Test
  public void repliesWithoutACityFail() throws InterruptedException {
    assertEquals("fail:未解析到城市名称", lookup(200, "{\"address\":{\"country\":\"中国\"}}"));
    // A body without an address object fails as a parse error rather than as a missing city.
    assertTrue(lookup(200, "{\"error\":\"Unable to geocode\"}").startsWith("fail:JSON解析失败"));
    // A 500 reply fails with the status code in the message.
    assertEquals("fail:请求失败，错误码：500", lookup(500, "{}"));
  }
}
