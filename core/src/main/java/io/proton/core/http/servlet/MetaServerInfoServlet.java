/*
 * Answers GET requests under /v1/info with a serialized MetaServerInfo describing the meta
 * servers, built from the Conf that MetaHttpServer stores as the "conf" servlet-context attribute.
 * init captures the context and doGet routes requests and maps errors to status codes. collectInfo
 * derives the address and web URL lists, and sendResponse writes the bytes.
 */
package io.proton.core.http.servlet;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.common.base.Joiner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetaServer information rest servlet.
 */
public class MetaServerInfoServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(MetaServerInfoServlet.class);

  private static final String VERSION = "v1";
  private static final String NAME = "Meta Rest Servlet";
  private static final String PATH = "/" + VERSION + "/info";

  private ServletContext context;

  public static String name() {
    return NAME;
  }

  public static String pathSpec() {
    return PATH;
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Kept so that conf() can read the attribute on each request and pick up the Conf at request
    // time.
    this.context = config.getServletContext();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    // Matches by prefix, so /v1/info/anything also gets the info. Other paths fall through to
    // HttpServlet's default GET handling, which answers with an error status.
    if (!req.getRequestURI().startsWith(PATH)) {
      super.doGet(req, resp);
      return;
    }

    try {
      sendResponse(resp, collectInfo());
    } catch (IllegalArgumentException ex) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      LOG.debug("Bad request.", ex);
    } catch (Exception ex) {
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
      LOG.debug("Internal error.", ex);
    }
  }

  private byte[] collectInfo() throws IOException {
    List<String> address = conf().get(ConfKeys.META_SERVER_ADDRESSES);
    List<Endpoint> metaServerAddresses = address.stream()
        .map(e -> Endpoint.of(e))
        .collect(Collectors.toList());
    String metaAddress = Joiner.on(",").join(
        metaServerAddresses.stream()
            .map(e -> String.format("%s:%s", e.host(), e.port()))
            .collect(Collectors.toList()));
    int httpPort = conf().get(ConfKeys.META_SERVER_HTTP_PORT);
    String webUrl = Joiner.on(",").join(
        metaServerAddresses.stream()
            .map(e -> String.format("http://%s:%s/index.html", e.host(), httpPort))
            .collect(Collectors.toList()));

    // Start time, status, cache ratio and role are fixed values here; only the two address lists
    // come from configuration.
    MetaServerInfo bean = MetaServerInfo.builder()
        .setStartTime(0)
        .setStatus("active")
        .setCacheRatio(0f)
        .setRole("NonHA")
        .setMetaServerAddress(metaAddress)
        .setWebUrl(webUrl)
        .build();
    return bean.serialize();
  }

  private void sendResponse(HttpServletResponse resp, byte[] content) throws IOException {
    // try-with-resources closes the stream after the write, which commits the response body.
    try (OutputStream out = resp.getOutputStream()) {
      out.write(content);
    }
  }

  private Conf conf() {
    return (Conf) this.context.getAttribute("conf");
  }
}
