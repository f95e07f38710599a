/*
 * Serves the WebSocket endpoint agents connect to and bridges it to AgentConnectionManager and
 * AgentMessageProcessor. On connect it reads the agent type and priority from handshake headers
 * and registers the session, which makes it a candidate when AgentMessageService selects an agent
 * from the manager's connections. Every incoming frame is recorded as a heartbeat; text frames are
 * parsed as JSON AgentMessage and passed to the processor with the session id. On close the
 * session is removed from the manager by id. Outgoing messages go through sendMessage, which looks
 * the session up by id and writes the message as JSON text.
 */
package c.u.support.center.agent.ws;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * Agent WebSocket 连接处理器。
 *
 * 职责：
 * - 管理与 Agent 客户端的 WebSocket 连接生命周期
 * - 处理消息接收和转发
 * - 集成消息处理器处理各类协议消息
 * - 维护连接注册表
 */
@Component
public class AgentWebSocketHandler extends AbstractWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(AgentWebSocketHandler.class);

    private final AgentConnectionManager connectionManager;
    private final AgentMessageProcessor messageProcessor;
    private final ObjectMapper objectMapper;

    public AgentWebSocketHandler(AgentConnectionManager connectionManager,
                                 AgentMessageProcessor messageProcessor,
                                 ObjectMapper objectMapper) {
        this.connectionManager = connectionManager;
        this.messageProcessor = messageProcessor;
        this.objectMapper = objectMapper;
    }

    /**
     * 连接建立时调用。
     *
     * 流程：
     * 1. 记录连接信息
     * 2. 提取 Agent 元数据（类型、优先级）
     * 3. 注册到连接管理器
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        log.info("WebSocket 连接已建立: sessionId={}, remoteAddress={}",
                session.getId(), session.getRemoteAddress());

        // 从请求头中提取 Agent 类型
        String agentType = session.getHandshakeHeaders().getFirst("X-Agent-Type");
        // A missing or blank header becomes "unknown"; the type is used to break priority ties
        // when an agent is selected.
        if (agentType == null || agentType.isBlank()) {
            agentType = "unknown";
        }

        // 从请求头读取 Agent 优先级
        int agentPriority = 0;
        // The priority stays 0 when the header is absent or unparsable; for example "high" or
        // "5.5" is logged and ignored.
        String priorityHeader = session.getHandshakeHeaders().getFirst("X-Agent-Priority");
        if (priorityHeader != null && !priorityHeader.isBlank()) {
            try {
                agentPriority = Integer.parseInt(priorityHeader);
                log.info("读取 Agent 优先级: sessionId={}, priority={}", session.getId(), agentPriority);
            } catch (NumberFormatException e) {
                log.warn("Agent 优先级解析失败: {}, 使用默认值 0", priorityHeader);
            }
        }

        // 注册连接
        connectionManager.registerConnection(session, agentType, agentPriority);

        // 记录初始心跳
        connectionManager.recordHeartbeat(session.getId());
    }

    /**
     * 处理文本消息（来自 Agent）。
     *
     * 流程：
     * 1. 解析 JSON 格式的 AgentMessage
     * 2. 验证消息格式
     * 3. 提交消息处理器处理
     */
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        String payload = message.getPayload();

        // Both a JSON error and any exception thrown by the processor land in the catch and send a
        // PARSE_ERROR reply on the same session.
        try {
            AgentMessage msg = objectMapper.readValue(payload, AgentMessage.class);

            // 记录消息接收（heartbeat 消息不打印日志，避免日志过多）
            if (!AgentEventType.HEARTBEAT.equals(msg.getType())) {
                log.debug("收到 Agent 消息: sessionId={}, type={}", session.getId(), msg.getType());
            }

            // 记录心跳
            connectionManager.recordHeartbeat(session.getId());

            // 处理消息
            messageProcessor.processMessage(session.getId(), msg);

        } catch (Exception e) {
            log.error("消息解析失败: sessionId={}, error={}", session.getId(), e.getMessage(), e);
            sendError(session, "消息格式错误");
        }
    }

    /**
     * 处理所有收到的消息：记录心跳，文本消息交给 handleTextMessage。
     */
    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message)
            throws Exception {
        // 记录心跳
        connectionManager.recordHeartbeat(session.getId());

        // Overriding handleMessage replaces the superclass dispatch: text frames go to
        // handleTextMessage, which records the heartbeat a second time, while binary, pong and
        // other frames only get the heartbeat recorded above.
        if (message instanceof TextMessage) {
            handleTextMessage(session, (TextMessage) message);
        }
    }

    /**
     * 处理二进制消息。
     */
    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        // 记录心跳
        connectionManager.recordHeartbeat(session.getId());
    }

    /**
     * 处理传输错误，仅记录日志。
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        // Only logs; the connection stays registered until afterConnectionClosed removes it.
        log.error("WebSocket 传输错误: sessionId={}, error={}",
                session.getId(), exception.getMessage(), exception);
    }

    /**
     * 连接关闭时调用。
     *
     * 流程：
     * 1. 记录关闭事件
     * 2. 从连接管理器移除连接
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        log.info("WebSocket 连接已关闭: sessionId={}, closeStatus={}",
                session.getId(), closeStatus);

        // 清理连接
        connectionManager.removeConnection(session.getId());
    }

    /**
     * 发送消息到指定 Agent 连接。
     */
    public void sendMessage(String sessionId, AgentMessage message) {
        // An unknown session id only logs a warning, and serialization or send errors are logged
        // and not rethrown, so the caller gets no sign of failure.
        connectionManager.getConnection(sessionId).ifPresentOrElse(
                conn -> {
                    try {
                        String json = objectMapper.writeValueAsString(message);
                        conn.getSession().sendMessage(new TextMessage(json));
                        log.debug("已发送消息给 Agent: sessionId={}, type={}, id={}",
                                sessionId, message.getType(), message.getId());
                    } catch (Exception e) {
                        log.error("发送消息失败: sessionId={}, error={}",
                                sessionId, e.getMessage(), e);
                    }
                },
                () -> log.warn("连接不存在: sessionId={}", sessionId)
        );
    }

    /**
     * 发送错误消息。
     */
    private void sendError(WebSocketSession session, String errorMsg) {
        // The reply has no chat id and carries code PARSE_ERROR with the given text; if sending it
        // fails, only the exception message is logged.
        try {
            AgentMessage error = new AgentMessage(AgentEventType.ERROR);
            error.setPayload(Map.of("code", "PARSE_ERROR", "message", errorMsg));
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(error)));
        } catch (Exception e) {
            log.error("发送错误消息失败: error={}", e.getMessage());
        }
    }
}
