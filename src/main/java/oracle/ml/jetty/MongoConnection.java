/*
 * Serves the MongoDB wire protocol over a Jetty endpoint: it frames incoming bytes into
 * length-prefixed messages, decodes each into an operation, runs it through a per-tenant
 * MongoContext and writes the reply back, with itself as the write callback. After a TLS
 * handshake, handshakeSucceeded looks up the tenant by SNI host name and initTenant binds it and
 * applies the tenant's connection count and rate limits. Data flows onFillable → processBuffer →
 * process → writeOp, and succeeded or failed releases the output buffer. The active count and any
 * held input buffer decide when a stopping server may finish the connection, and closeReason is
 * reported to the access log in onClose.
 */
package oracle.ml.jetty;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.ml.MongoAccessLog.CloseReason;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOp;
import oracle.ml.MongoOpFactory;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoStats;
import oracle.ml.RateMonitor;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ProxyConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;

/**
 * Represents the MongoDB connection
 */
public class MongoConnection extends AbstractConnection 
  implements Callback, Connection.UpgradeTo, SslHandshakeListener {
  
  /**
   * Idle timeout in milliseconds for rate-limited connections, so they drop soon after their
   * refusal reply; overridable by system property, default 5000.
   */
  protected final static long PARTIAL_CLOSE_IDLE_TIMEOUT = Long.getLong("oracle.ml.jetty.PARTIAL_CLOSE_IDLE_TIMEOUT", 5000);
  
  protected final static Logger LOG = Logger.getLogger(MongoConnection.class.getName());
  /**
   * At FINE, logCommand writes each request, any error and the reply to this logger as an XML
   * fragment.
   */
  protected final static Logger WIRE_LOG = Logger.getLogger("oracle.ml.wire");
  
  private final static XMLOutputFactory WIRE_LOG_FACTORY = XMLOutputFactory.newFactory();
  
  /**
   * One decoder per thread, so connections decoded on different Jetty threads never share an
   * instance.
   */
  private static ThreadLocal<MongoOpFactory> OP_FACTORY = new ThreadLocal<MongoOpFactory>() {
    protected MongoOpFactory initialValue() {
      return new MongoOpFactory();
    }
  };
  
  private final ByteBufferPool bufferPool;

  private final MongoConnectionFactory factory;
  
  private final MongoStats stats;
  
  private MongoSharedServices tenant;
  
  private MongoContext mctx;
  
  /**
   * Reply being written; set by writeOp and returned to the pool by succeeded or failed.
   */
  private ByteBuffer outputBuffer;
  
  /**
   * Bytes received but not yet consumed, kept in flush mode (data between position and limit).
   * Null when nothing is held, which isActive counts as idle.
   */
  private volatile ByteBuffer inputBuffer;
  
  /**
   * Total length of the message being assembled, read from its first four bytes; -1 until that
   * header has been read.
   */
  private int messageLength;

  /**
   * Only the first reason is normally kept (see setCloseReason); it decides refusal replies in
   * process and is logged on close.
   */
  private volatile CloseReason closeReason;
  
  private volatile String closeMsg;

  /**
   * Operations executing or replies being written; raised in process and lowered on a null reply
   * or write completion.
   */
  private volatile long active;
  
  /**
   * Constructor for the class
   */
  public MongoConnection(Connector con, EndPoint endp, Executor executor, MongoConnectionFactory factory) {
    super(endp, executor);
    bufferPool = con.getByteBufferPool();
    messageLength = -1;
    closeReason = null;
    closeMsg = null;
    active = 0;
    outputBuffer = null;
    inputBuffer = null;
    this.factory = factory;
    stats = new MongoStats(getCreatedTimeStamp());
  }
  
  /**
   * Binding happens once per connection. A null services (unknown host) closes at once with
   * HOST_NOT_FOUND and the host as message. An exceeded limit does not close here: it records the
   * reason and shortens the idle timeout, so the first request is answered with a refusal in
   * process.
   */
  public void initTenant(MongoSharedServices services, String host, int loadBalancerPort) {
    if (tenant != null)
      throw new IllegalStateException("Can not initialize tenant twice");
    tenant = services;
    if (services == null) {
      setCloseReason(CloseReason.HOST_NOT_FOUND);
      closeMsg = host;
      close();
    } else {
      RateMonitor rateMonitor = services.getRateMonitor();
      MongoConnectionManager manager = services.getConnectionManager();
      InetSocketAddress addr = getEndPoint().getRemoteAddress(); 
      mctx = new MongoContext(services, stats);
      mctx.setClientInfo(addr.getHostString(), addr.getPort(), loadBalancerPort);
      // connect() registers this connection and returns the current rate, compared below with the
      // configured maximum.
      long rate = rateMonitor.connect();
      long connections = rateMonitor.getConnections();
      if (LOG.isLoggable(Level.FINEST))
        LOG.finest("New connection: rate is " + rate + " with total connections " + connections);
      // The total is checked before the rate, so when both are exceeded TOTAL_EXCEEDED is
      // recorded; e.g. maximum 100 and 101 connections gives TOTAL_EXCEEDED whatever the rate.
      if (connections > manager.getMaxTCPConnections()) {
        setRateLimited(CloseReason.TOTAL_EXCEEDED);  
      } else if (rate > manager.getMaxTCPConnectionRate()) {
        setRateLimited(CloseReason.RATE_EXCEEDED);        
      }
      factory.getAccessLog().open(host, loadBalancerPort,
          getRemoteAddress(getEndPoint()), getRemotePort(getEndPoint()),
          (String)MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()));
    }
  }
  
  private void setRateLimited(CloseReason reason) {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Rate limiting connection " + reason);
    }
    setCloseReason(reason);
    getEndPoint().setIdleTimeout(PARTIAL_CLOSE_IDLE_TIMEOUT);
  }
  
  /**
   * First reason wins: e.g. IDLE arriving after RATE_EXCEEDED leaves RATE_EXCEEDED in place.
   */
  private void setCloseReason(CloseReason reason) {
    if (closeReason == null) {
      closeReason = reason;
    }
  }
  
  @Override
  public void handshakeSucceeded(Event event) {
    String host = getSniName(event.getSSLEngine());
    MongoSharedServices services = null;
    if (LOG.isLoggable(Level.FINEST))
      LOG.finest("Using SNI host " + host + " for connection " + getRemoteAddress(getEndPoint()));
    services = factory.getTenants().getMongoTenant(host);
    EndPoint endPoint = getEndPoint();
    // The decrypted endpoint is unwrapped to the network endpoint; only when that came through the
    // proxy protocol is its local port passed as the load balancer port, otherwise -1.
    if (endPoint instanceof SslConnection.DecryptedEndPoint)
      endPoint = ((SslConnection.DecryptedEndPoint)endPoint).getSslConnection().getEndPoint();
    int port = -1;
    if (endPoint instanceof ProxyConnectionFactory.ProxyEndPoint) {
      port = endPoint.getLocalAddress().getPort();
    }
    initTenant(services, host, port);
  }
  
  /**
   * Returns the first host_name entry, decoded as ASCII, or null when the session is not extended,
   * no names were requested or none is of host_name type.
   */
  static public String getSniName(SSLEngine engine) {
    SSLSession session = engine.getSession();
    if (!(session instanceof ExtendedSSLSession)) {
      return null;
    }
    ExtendedSSLSession extendedSession = (ExtendedSSLSession) session;
    List<SNIServerName> names = extendedSession.getRequestedServerNames();
    if (names == null || names.size() == 0) {
      return null;
    }
    SNIServerName result = null;
    for (SNIServerName n : names) {
      if (n.getType() == 0x00 /* StandardConstants.SNI_HOST_NAME */) {
        result = n;
        break;
      }
    }
    return result == null ? null : new String(result.getEncoded(), StandardCharsets.US_ASCII);
  }
  
  @Override
  public void handshakeFailed(Event event, Throwable failure) {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("TLS handshake failed ");
      LOG.fine(MongoServer.renderException(failure));
    }
    closeReason = CloseReason.FAILURE;
    closeMsg = "TLS handshake failed : " + failure.getMessage();
  }
  
  @Override
  public void onOpen() {
    super.onOpen();
    fillInterested();
  }
  
  @Override
  public void onClose(final Throwable cause) {
    if (mctx != null) {
      mctx.close();      
    }
    String host = null;
    if (tenant != null) {
      tenant.getRateMonitor().disconnect();
      host = tenant.getConnectionManager().getHost();
    }
    if (cause != null && closeReason == null) {
      closeReason = CloseReason.FAILURE;
      closeMsg = cause.getMessage(); 
    }
    factory.getAccessLog().close(host,
        getRemoteAddress(getEndPoint()), getRemotePort(getEndPoint()),
        (String)MongoConnectionFactory.ConnectionAttribute.AUTHORITY2.get(getEndPoint()), closeReason, closeMsg);
    super.onClose(cause);
  }

  /**
   * A held input buffer means a message is partly received, so the connection counts as active
   * even when no operation runs.
   */
  public synchronized boolean isActive() {
    return inputBuffer != null || active > 0;
  }
  
  public synchronized void setActive() {
    active++;
  }
  
  public synchronized void setInactive() {
    active--;
  }
  
  @Override
  protected boolean onReadTimeout(Throwable timeout) {
    setCloseReason(CloseReason.READ_TIMEOUT);
    return true;
  }
  
  @Override
  public boolean onIdleExpired() {
    setCloseReason(CloseReason.IDLE);
    return true;
  }
  
  @Override
  public void onUpgradeTo(ByteBuffer buffer) {
    if (LOG.isLoggable(Level.FINEST))
      LOG.finest("Upgrading to MongoConnection" + buffer);
    inputBuffer = newBuffer(Math.max(getInputBufferSize(), buffer.remaining()));
    BufferUtil.append(inputBuffer, buffer);
  }
  
  /**
   * Reads until no data is available, end of stream or the endpoint closes, processing after each
   * fill.
   */
  @Override
  public void onFillable() {
    EndPoint endPoint = getEndPoint();
    while (endPoint.isOpen()) {
      if (inputBuffer == null) {
        inputBuffer = newBuffer(getInputBufferSize());        
      }
      int n;
      try {
        n = endPoint.fill(inputBuffer);
        // End of stream: the peer shut its output, so the buffer is freed and this side's output
        // is shut too.
        if (n < 0) {
          releaseInputBuffer();
          getEndPoint().shutdownOutput();
          setCloseReason(CloseReason.INPUT_SHUTDOWN);
          return;
        }
        stats.bytesReceived(n);
        processBuffer();
      } catch (Throwable e) {
        closeMsg = exceptionToCloseMessage(e);
        setCloseReason(CloseReason.FAILURE);
        if (LOG.isLoggable(Level.FINE))
          LOG.fine("Read failure: " + endPoint + "\n" + MongoServer.renderException(e));
        close();
        return;
      }
      // Nothing more to read: an empty buffer goes back to the pool so idle connections hold none,
      // and read interest is registered again.
      if (n == 0) {
        if (inputBuffer != null && inputBuffer.remaining() == 0)
          releaseInputBuffer();
        fillInterested();
        break;
      }
    }
  }
  
  private String exceptionToCloseMessage(Throwable e) {
    return e.getClass().getName() + " : " + e.getMessage();
  }
  
  private void processBuffer() throws IOException {
    while (inputBuffer != null) {
      // The length is read only once more than four bytes are held; it is a little-endian int at
      // offset 0 that counts itself, so below 4 is invalid, and above a positive op limit is
      // rejected.
      if (messageLength == -1) {
        if (inputBuffer.limit() <= 4)
          break;
        messageLength = inputBuffer.getInt(0);
        if (messageLength < 4) {
          throw new IOException(
              "Message size of " + messageLength + " is invalid.");
        }
        final long opLimit = factory.getConfiguration().getOpLimit();
        if (opLimit > 0 && messageLength > opLimit) {
          throw new IOException(
              "Message size of " + messageLength + " exceeds maximum length.");
        }
      }
      // The message will not fit: copy the held bytes into a buffer of at least messageLength,
      // then restore flush mode with limit equal to the bytes copied, since put consumed oldBuffer
      // up to its limit.
      if (messageLength > inputBuffer.capacity()) {
        ByteBuffer oldBuffer = inputBuffer;
        inputBuffer = newBuffer(messageLength);
        inputBuffer.limit(messageLength);
        inputBuffer.position(0);
        BufferUtil.put(oldBuffer, inputBuffer);
        inputBuffer.position(0);
        inputBuffer.limit(oldBuffer.position());
        releaseBuffer(oldBuffer);
      }
      // Wait for more data until the whole message is held.
      if (messageLength > inputBuffer.limit())
        break;
      // The limit is narrowed to the message end and position skips the length field, so the
      // decoder sees only this message. E.g. with 100 bytes held and a 60-byte message it reads
      // bytes 4..59; the limit goes back to 100 and compact moves the other 40 bytes to the front.
      final int size = inputBuffer.limit();
      inputBuffer.limit(messageLength);
      inputBuffer.position(4);
      final MongoOp op;
      try {
        op = OP_FACTORY.get().readOperation(inputBuffer);
      } catch (RuntimeException e) {
        // The context decides whether to log; before a tenant is bound nothing is logged.
        if (mctx != null && mctx.protocolViolation())
          logBadOp(e);
        throw e;
      }
      inputBuffer.limit(size);
      if (inputBuffer.limit() == inputBuffer.position())
        releaseInputBuffer();
      else
        BufferUtil.compact(inputBuffer);
      stats.request(messageLength);
      messageLength = -1;
      // A false result stops handling further messages already buffered.
      if (!process(op))
        break;
    }
  }

  /**
   * Rewinds to the message start and logs the first header int, plus the next three when at least
   * 16 bytes lie within the message.
   */
  private void logBadOp(RuntimeException re) {
    StringBuilder builder = new StringBuilder();
    builder.append("PROTOCOL VIOLATION ");
    builder.append(mctx.getConnectionManager().getHost());
    builder.append(" ");
    builder.append(mctx.getClientAddress());
    inputBuffer.position(0);
    builder.append(" [");
    builder.append(inputBuffer.getInt()).append(" ");
    if (inputBuffer.limit() >= 16) {
      builder.append(inputBuffer.getInt()).append(" ");
      builder.append(inputBuffer.getInt()).append(" ");
      builder.append(inputBuffer.getInt()).append(" ");
    }
    builder.append("]\n");
    builder.append(MongoServer.renderException(re));
    LOG.severe(builder.toString());
  }
  
  /**
   * Indirect pooled buffer, set little-endian because the wire format's integers are
   * little-endian.
   */
  private ByteBuffer newBuffer(int size) {
    ByteBuffer result = bufferPool.acquire(size, false);
    result.order(ByteOrder.LITTLE_ENDIAN);
    return result;
  }
  
  /**
   * Big-endian is restored before release so later pool users get the default byte order.
   */
  private void releaseBuffer(ByteBuffer oldBuffer) {
    if (oldBuffer != null) {
      oldBuffer.order(ByteOrder.BIG_ENDIAN);
      bufferPool.release(oldBuffer);
    }
  }
  
  private void releaseInputBuffer() {
    ByteBuffer buffer = inputBuffer;
    inputBuffer = null;
    if (buffer != null)
      releaseBuffer(buffer);
  }
  
  private void releaseOutputBuffer() {
    ByteBuffer buffer = outputBuffer;
    outputBuffer = null;
    if (buffer != null)
      releaseBuffer(buffer);
  }
  
  /**
   * Returns true to keep decoding buffered messages and false to stop.
   */
  private boolean process(MongoOp op) {
    MongoOp reply = null;
    if (mctx == null) {
      // no tenant was set up for this connection
      setCloseReason(CloseReason.HOST_NOT_FOUND);
      close();
      return false;
    }
    // Any recorded reason means no more work: the rate-limit reasons send their refusal reply, and
    // output is then shut in every case.
    if (closeReason != null) {
      if (closeReason == CloseReason.TOTAL_EXCEEDED) {
        writeOp(mctx.getConnectTotalExceeded(op.getRequestID()));
      } else if (closeReason == CloseReason.RATE_EXCEEDED){
        writeOp(mctx.getConnectRateExceeded(op.getRequestID()));
      }
      getEndPoint().shutdownOutput();
      return true;
    }
    // Read before executing so the context and the later shutdown check see the same state.
    boolean stopping = isStopping();
    try {
      setActive();
      reply = mctx.execute(op, stopping);
    } catch (Throwable e) {
      LOG.severe(MongoServer.renderException(e));
      closeMsg = exceptionToCloseMessage(e);
      setCloseReason(CloseReason.FAILURE);
      close();
      return false;
    } finally {
      if (WIRE_LOG.isLoggable(Level.FINE))
        logCommand(op, reply);
      // Reset runs after logging so the wire log still sees the request.
      op.reset();
    }
    // No reply means nothing will be written, so the active count drops here instead of in
    // succeeded.
    if (reply == null) {
      setInactive();
      if (stopping)
        factory.getShutdown().check();
      return false;
    } else {
      final int size = reply.size();
      stats.response(size);
      try {
        writeOp(reply);
      } finally {
        reply.reset();
      }
      // A database-changed error closes the connection after its error reply has been queued.
      MongoSodaException e = mctx.getLastError();
      if (e != null && e.getMongoErrorCode() == MongoMessage.RR_DATABASE_CHANGED.getKey()) {
        // the error reply has been written; close the connection
        setCloseReason(CloseReason.DATABASE_CHANGED);
        getEndPoint().shutdownOutput();      
      }
      
    }
    return true;
  }
  
  /**
   * The record holds the request, the last error if any, and the response, each on its own lines
   * inside one cmd element.
   */
  private void logCommand(MongoOp op, MongoOp reply) {
    StringWriter writer = new StringWriter();
    try {
      XMLStreamWriter gen = WIRE_LOG_FACTORY.createXMLStreamWriter(writer);
      gen.writeStartElement("cmd");
      gen.writeCharacters("\n");
      gen.writeStartElement("request");
      gen.writeCharacters("\n");
      gen.writeCharacters(opToString(op));
      gen.writeEndElement();
      if (mctx.getLastError() != null) {
        gen.writeCharacters("\n");
        gen.writeStartElement("exception");
        gen.writeCharacters("\n");
        gen.writeCharacters(MongoServer.renderException(mctx.getLastError()));
        gen.writeEndElement();
      }
      gen.writeCharacters("\n");
      gen.writeStartElement("response");
      gen.writeCharacters("\n");
      gen.writeCharacters(opToString(reply));
      gen.writeEndElement();
      gen.writeCharacters("\n");
      gen.writeEndElement();
      gen.close();

    } catch (XMLStreamException e) {
      WIRE_LOG.severe(MongoServer.renderException(e));
    }
    WIRE_LOG.fine(writer.toString());
  }

  /**
   * A failing toString is logged as text so it cannot break the wire log.
   */
  private String opToString(MongoOp op) {
    try {
      return op.toString();
    } catch (Exception e) {
      return "BAD OP: " + e.getMessage();
    }
  }

  /**
   * The buffer holds exactly the serialized reply. The write is asynchronous, with this connection
   * as callback, and outputBuffer stays held until succeeded or failed.
   */
  private void writeOp(MongoOp op) {
    outputBuffer = newBuffer(op.size());
    outputBuffer.position(0);
    outputBuffer.limit(op.size());
    op.serialize(outputBuffer);
    outputBuffer.position(0);
    getEndPoint().write(this, outputBuffer);
  }

  private boolean isStopping() {
    return !factory.getShutdown().running();
  }
  
  public MongoContext getMongoContext() {
    return mctx;
  }
  
  public InetAddress getServerAddress() {
    return getEndPoint().getLocalAddress().getAddress();
  }
  
  @Override
  public InvocationType getInvocationType() {
    return InvocationType.BLOCKING;
  }
  
  @Override
  public void failed(Throwable x) {
    releaseOutputBuffer();
    setCloseReason(CloseReason.FAILURE);
    closeMsg = x.getClass().getName() + " " + x.getMessage();
    LOG.severe(MongoServer.renderException(x));
    setInactive();
    if (isStopping()) {
      factory.getShutdown().check();      
    }
    close();
  }
  
  @Override
  public void succeeded() {
    releaseOutputBuffer();
    setInactive();
    if (isStopping() && !isActive()) {
      factory.getShutdown().check();
      getEndPoint().shutdownOutput();
    }
    Callback.super.succeeded();
  }
  
  /**
   * Null-safe for logging: returns null when there is no endpoint or address.
   */
  public static String getRemoteAddress(EndPoint endPoint) {
    if (endPoint == null)
      return null;
    InetSocketAddress iAddr = endPoint.getRemoteAddress();
    if (iAddr == null)
      return null;
    return iAddr.getHostString();
  }
  
  public static String getRemotePort(EndPoint endPoint) {
    if (endPoint == null)
      return null;
    InetSocketAddress iAddr = endPoint.getRemoteAddress();
    if (iAddr == null)
      return null;
    return Integer.toString(iAddr.getPort());
  }

  public MongoStats getStats() {
    return stats;
  }
  
  /**
   * Follows SslConnection layers to the decrypted endpoint's connection, returning null when the
   * chain holds no MongoConnection.
   */
  public static MongoConnection unwrapConnection(EndPoint endPoint) {
    Connection con = endPoint.getConnection();
    while (!(con instanceof MongoConnection)) {
      if (con instanceof SslConnection) {
        SslConnection.DecryptedEndPoint ep = 
          ((SslConnection)con).getDecryptedEndPoint();
        con = ep.getConnection();
      } else {
        return null;
      }
    }
    return (MongoConnection)con;
  }
  
}
