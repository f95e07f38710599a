/*
 * Dispatches messages arriving from agents by event type, and sends requests to agents with
 * acknowledgement tracking and retries. sendRequest caches each request and records an AckTracker
 * under its payload message_id, then writes it to the handshaked session. A daemon thread checks
 * every second and resends any request not acknowledged within 5 seconds, up to 3 times. After
 * that it drops the request and calls handleAckRejection. Ack, partial_response and error messages
 * are unpacked from their payload maps and forwarded to AgentRequestHandler or SseEventService.
 */
package c.u.support.center.agent.ws;

import c.u.support.center.sse.SseEventService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;

@Slf4j
@Component
public class AgentMessageProcessor {

    private final AgentConnectionManager connectionManager;
    private final AgentRequestHandler requestHandler;
    private final SseEventService sseEventService;
    /**
     * AgentMessageService is looked up at the moment of use. getIfAvailable may return null, and
     * the "thinking" SSE hint is then skipped.
     */
    private final ObjectProvider<AgentMessageService> agentMessageServiceProvider;
    private final ObjectMapper objectMapper;

    /** 请求发送后的确认超时重试状态 */
    private final Map<Long, AckTracker> ackTrackers = new ConcurrentHashMap<>();
    
    /** 缓存原始 request 消息，用于重试 */
    private final Map<Long, AgentMessage> requestCache = new ConcurrentHashMap<>();
    /**
     * A single daemon thread runs the timeout checks one at a time, without holding the JVM open.
     */
    private final ScheduledExecutorService ackTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("AckTimeoutChecker");
        t.setDaemon(true);
        return t;
    });

    /** 确认超时时间（毫秒）。 */
    private static final long ACK_TIMEOUT_MS = 5000;
    /** 最多重试次数。 */
    private static final int MAX_ACK_RETRIES = 3;

    public AgentMessageProcessor(
            AgentConnectionManager connectionManager,
            AgentRequestHandler requestHandler,
            SseEventService sseEventService,
            ObjectProvider<AgentMessageService> agentMessageServiceProvider,
            ObjectMapper objectMapper) {
        this.connectionManager = connectionManager;
        this.requestHandler = requestHandler;
        this.sseEventService = sseEventService;
        this.agentMessageServiceProvider = agentMessageServiceProvider;
        this.objectMapper = objectMapper;
        // Ack timeout checking starts when the bean is constructed, before any request has been
        // sent.
        startAckTimeoutChecker();
    }

    /**
     * 处理来自 Agent 的消息
     */
    public void processMessage(String sessionId, AgentMessage message) {
        // 心跳包不记录日志
        if (!AgentEventType.HEARTBEAT.equals(message.getType())) {
            log.info("处理 Agent 消息: sessionId={}, type={}, msgId={}", sessionId, message.getType(), message.getId());
        }

        switch (message.getType()) {
            case AgentEventType.CONNECTED:
                handleConnected(sessionId);
                break;

            case AgentEventType.ACK:
                handleAck(sessionId, message);
                break;

            case AgentEventType.PARTIAL_RESPONSE:
                handlePartialResponse(sessionId, message);
                break;

            case AgentEventType.ERROR:
                handleAgentError(sessionId, message);
                break;

            case AgentEventType.HEARTBEAT:
                // 心跳包无需额外处理
                break;

            default:
                log.warn("未知的事件类型: {}", message.getType());
        }
    }

    /**
     * 处理连接建立事件
     */
    private void handleConnected(String sessionId) {
        connectionManager.markHandshaked(sessionId);
        log.info("Agent connected 握手完成: sessionId={}", sessionId);
    }

    /**
     * 处理确认事件
     */
    private void handleAck(String sessionId, AgentMessage message) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) message.getPayload();
            // A missing or non-numeric rel_message_id throws. The exception is caught below and
            // logged, and the ack is then ignored.
            Long relMessageId = ((Number) payload.get("rel_message_id")).longValue();
            Boolean accepted = (Boolean) payload.get("accepted");

            log.info("收到 ack: sessionId={}, relMessageId={}, accepted={}", sessionId, relMessageId, accepted);

            // 停止重试定时器
            AckTracker tracker = ackTrackers.remove(relMessageId);
            // A null tracker means the message is unknown or already settled, for example a
            // duplicate ack or one arriving after retries ran out. Such an ack does nothing, so
            // fallback is never triggered twice for one request.
            if (tracker != null) {
                requestCache.remove(relMessageId);
                if (accepted) {
                    // 接收后立即推送 SSE "思考中" 提示
                    AgentMessageService agentMessageService = agentMessageServiceProvider.getIfAvailable();
                    if (agentMessageService != null) {
                        // The message-to-chat lookup can be empty, in which case no hint is
                        // pushed.
                        Optional<Long> chatIdOpt = agentMessageService.getChatIdByMessageId(relMessageId);
                        if (chatIdOpt.isPresent()) {
                            sseEventService.broadcastAgentChunk(chatIdOpt.get(), "机器人正在思考...");
                        }
                    }
                } else {
                    // 拒绝处理，触发降级
                    requestHandler.handleAckRejection(relMessageId);
                }
            }
        } catch (Exception e) {
            log.error("处理 ack 失败: error={}", e.getMessage(), e);
        }
    }

    /**
     * 处理部分响应事件（流式响应）
     */
    private void handlePartialResponse(String sessionId, AgentMessage message) {
        try {
            // chatId comes from the message envelope, not the payload. Without it the chunk is
            // dropped.
            Long chatId = message.getChatId();
            if (chatId == null) {
                log.warn("partial_response 缺少 chatId");
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) message.getPayload();
            Long messageId = ((Number) payload.get("message_id")).longValue();
            Integer chunkId = ((Number) payload.get("chunk_id")).intValue();
            String content = (String) payload.get("content");
            // When is_final is absent the chunk counts as non-final.
            Boolean isFinal = (Boolean) payload.getOrDefault("is_final", false);

            log.debug("收到 partial_response: chatId={}, messageId={}, chunkId={}, contentLen={}, isFinal={}",
                    chatId, messageId, chunkId, content != null ? content.length() : 0, isFinal);

            // 转发给 requestHandler 处理
            requestHandler.handleAgentChunk(chatId, messageId, chunkId, content, isFinal);
        } catch (Exception e) {
            log.error("处理 partial_response 失败: error={}", e.getMessage(), e);
        }
    }

    /**
     * 处理 Agent 报告的错误
     */
    private void handleAgentError(String sessionId, AgentMessage message) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) message.getPayload();
            String code = (String) payload.get("code");
            String errorMsg = (String) payload.get("message");

            log.error("Agent 报告错误: sessionId={}, code={}, message={}", sessionId, code, errorMsg);

            // 转发给 requestHandler 处理
            requestHandler.handleAgentError(code, errorMsg);
        } catch (Exception e) {
            log.error("处理 error 失败: error={}", e.getMessage(), e);
        }
    }

    /**
     * 向 Agent 发送请求
     */
    public void sendRequest(String sessionId, AgentMessage request) {
        // If the connection is missing or not handshaked, nothing is cached or tracked. Such a
        // request therefore gets no retry and no fallback.
        connectionManager.getHandshakedConnection(sessionId).ifPresentOrElse(
                conn -> {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> payload = (Map<String, Object>) request.getPayload();
                    Long messageId = ((Number) payload.get("message_id")).longValue();

                    // 缓存原始 request 用于重试
                    requestCache.put(messageId, request);
                    
                    // 记录发送时间，启动重试检测
                    ackTrackers.put(messageId, new AckTracker(sessionId, Instant.now(), 0));

                    try {
                        conn.getSession().sendMessage(
                                new TextMessage(objectMapper.writeValueAsString(request)));
                        log.info("已发送 request 给 Agent: sessionId={}, messageId={}", sessionId, messageId);
                    } catch (Exception e) {
                        log.error("发送 request 失败: error={}", e.getMessage());
                        // On a send failure the tracking is undone. The request is then neither
                        // retried nor sent to fallback.
                        ackTrackers.remove(messageId);
                        requestCache.remove(messageId);
                    }
                },
                () -> log.warn("Agent 未握手或不存在: sessionId={}", sessionId)
        );
    }

    /**
     * 启动确认超时检测器
     */
    private void startAckTimeoutChecker() {
        // Checks run every second, after a 1-second initial delay.
        ackTimeoutExecutor.scheduleAtFixedRate(
                this::checkAckTimeouts,
                1,
                1,
                TimeUnit.SECONDS
        );
    }

    /**
     * 检查并重试超时的 request
     */
    private void checkAckTimeouts() {
        long now = System.currentTimeMillis();
        
        for (Map.Entry<Long, AckTracker> entry : ackTrackers.entrySet()) {
            Long messageId = entry.getKey();
            AckTracker tracker = entry.getValue();
            
            // With 1-second checks, a timeout is noticed 5 to 6 seconds after sending. For
            // example, a request sent at t=0 with no ack is resent at about 5, 10 and 15 seconds.
            // At about 20 seconds it times out a fourth time, now with retries equal to 3, and
            // goes to fallback.
            long elapsedMs = now - tracker.sentAt.toEpochMilli();
            
            if (elapsedMs > ACK_TIMEOUT_MS) {
                if (tracker.retries < MAX_ACK_RETRIES) {
                    tracker.retries++;
                    // Resetting sentAt gives each resend a full new 5-second window.
                    tracker.sentAt = Instant.now();
                    
                    log.warn("Ack 超时，进行重试: messageId={}, retryCount={}", messageId, tracker.retries);
                    
                    AgentMessage originalRequest = requestCache.get(messageId);
                    if (originalRequest != null) {
                        String sessionId = tracker.sessionId;
                        // A retry is counted even when the connection is gone. A disconnected
                        // agent therefore still reaches fallback after three timeouts.
                        connectionManager.getHandshakedConnection(sessionId).ifPresentOrElse(
                                conn -> {
                                    try {
                                        conn.getSession().sendMessage(
                                                new TextMessage(objectMapper.writeValueAsString(originalRequest)));
                                        log.info("已重新发送 request: sessionId={}, messageId={}, retryCount={}", 
                                                sessionId, messageId, tracker.retries);
                                    } catch (Exception e) {
                                        log.error("重新发送 request 失败: error={}", e.getMessage());
                                    }
                                },
                                () -> log.warn("Agent 连接已断开，无法重试: sessionId={}", sessionId)
                        );
                    }
                } else {
                    // 超过最大重试次数，触发降级
                    ackTrackers.remove(messageId);
                    requestCache.remove(messageId);
                    log.error("Ack 失败次数过多，触发降级: messageId={}", messageId);
                    requestHandler.handleAckRejection(messageId);
                }
            }
        }
    }

    // 内部类：跟踪 Ack 状态
    static class AckTracker {
        /**
         * These fields are mutable. The timeout checker updates sentAt and retries in place
         * instead of replacing the tracker.
         */
        String sessionId;
        Instant sentAt;
        int retries;

        AckTracker(String sessionId, Instant sentAt, int retries) {
            this.sessionId = sessionId;
            this.sentAt = sentAt;
            this.retries = retries;
        }
    }
}
