package c.u.support.center.agent.ws;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Agent 消息服务
 * 
 * 职责：
 * - 管理 Agent session 与 chat 的映射关系
 * - 选择合适的 Agent 处理请求
 * - 发送消息给 Agent
 * - 维护消息缓冲区用于拼接完整响应
 * 
 * 设计说明：
 * - 单个 Agent 可服务多个 chat
 * - Session 断连时清理该 Agent 的所有 chat 映射
 */
@Service
public class AgentMessageService {

    private static final Logger log = LoggerFactory.getLogger(AgentMessageService.class);

    private final ObjectProvider<AgentConnectionManager> connectionManagerProvider;
    private final AgentMessageProcessor messageProcessor;
    private final AtomicLong messageIdCounter = new AtomicLong(0);

    /**
     * Agent session 与 chat 的映射缓存
     * Key: chatId, Value: sessionId
     */
    private final Map<Long, String> chatAgentMapping = new ConcurrentHashMap<>();
    
    /**
     * 消息 ID 与 chat ID 的映射缓存（用于处理 Agent 响应时查找对应的 chat）
     * Key: messageId, Value: chatId
     */
    private final Map<Long, Long> messageIdToChatMapping = new ConcurrentHashMap<>();

    /**
     * Agent 响应缓冲区（用于拼接完整的流式响应）
     * Key: messageId, Value: accumulated response content
     */
    private final Map<Long, StringBuilder> agentResponseBuffer = new ConcurrentHashMap<>();

    public AgentMessageService(ObjectProvider<AgentConnectionManager> connectionManagerProvider,
                              AgentMessageProcessor messageProcessor) {
        this.connectionManagerProvider = connectionManagerProvider;
        this.messageProcessor = messageProcessor;
    }

    /**
     * 初始化时注册为 AgentConnectionManager 的回调
     */
    @PostConstruct
    public void registerWithConnectionManager() {
        AgentConnectionManager connectionManager = connectionManagerProvider.getIfAvailable();
        if (connectionManager != null) {
            connectionManager.setAgentMessageService(this);
        }
    }

    /**
     * 为请求生成消息 ID
     */
    public long allocateRequestMessageId() {
        return messageIdCounter.incrementAndGet() * 2; // 用偶数
    }

    /**
     * 选择一个可用的 Agent 进行服务
     *
     * 策略：先比较优先级分数，分数相同时比较 Agent 类型
     *
     * @return sessionId，如果没有可用 Agent 则返回 empty
     */
    public Optional<String> selectActiveAgent() {
        AgentConnectionManager connectionManager = connectionManagerProvider.getIfAvailable();
        if (connectionManager == null) {
            return Optional.empty();
        }

        return connectionManager.getAllConnections().values().stream()
            .filter(AgentConnection::isHandshaked)
            .max((c1, c2) -> {
                // 按优先级分数比较
                int priorityCompare = Integer.compare(c2.getAgentPriority(), c1.getAgentPriority());
                if (priorityCompare != 0) {
                    return priorityCompare;
                }
                // 优先级相同时按类型比较
                return c1.getAgentType().compareTo(c2.getAgentType());
            })
            .map(conn -> conn.getSession().getId());
    }

    /**
     * 为 chat 分配 Agent
     */
    public void assignAgentToChat(Long chatId, String sessionId) {
        chatAgentMapping.put(chatId, sessionId);
        log.debug("为 chat 分配 Agent: chatId={}, sessionId={}", chatId, sessionId);
    }

    /**
     * 获取 chat 对应的 Agent session
     */
    public Optional<String> getAssignedAgent(Long chatId) {
        return Optional.ofNullable(chatAgentMapping.get(chatId));
    }

    /**
     * 清理 chat 的 Agent 分配
     */
    public void removeAgentAssignment(Long chatId) {
        chatAgentMapping.remove(chatId);
    }

    /**
     * 记录消息 ID 与 chat 的映射关系（用于处理 Agent 响应）
     */
    public void recordMessageToChat(Long messageId, Long chatId) {
        messageIdToChatMapping.put(messageId, chatId);
        agentResponseBuffer.put(messageId, new StringBuilder());
        log.debug("记录消息映射: messageId={}, chatId={}", messageId, chatId);
    }

    /**
     * 根据消息 ID 获取对应的 chat ID
     */
    public Optional<Long> getChatIdByMessageId(Long messageId) {
        return Optional.ofNullable(messageIdToChatMapping.get(messageId));
    }

    /**
     * 追加 Agent 响应内容到缓冲区（用于拼接流式响应）
     */
    public void appendAgentResponse(Long messageId, String chunk) {
        StringBuilder buf = agentResponseBuffer.get(messageId);
        if (buf == null) {
            // 容错：如果缓冲区不存在，创建新的
            buf = new StringBuilder();
            agentResponseBuffer.put(messageId, buf);
        }
        if (chunk != null) {
            buf.append(chunk);
        }
    }

    /**
     * 获取 Agent 响应缓冲区的内容
     */
    public String getAgentResponseContent(Long messageId) {
        StringBuilder buf = agentResponseBuffer.get(messageId);
        return buf != null ? buf.toString() : "";
    }

    /**
     * 清理指定 session 的所有 chat 分配（用于连接断开时）
     */
    public void removeAgentAssignmentsBySessionId(String sessionId) {
        chatAgentMapping.entrySet().removeIf(entry -> sessionId.equals(entry.getValue()));
        log.info("清理 sessionId 的 chat 分配: sessionId={}", sessionId);
    }

    /**
     * 清理消息的缓冲区和映射
     */
    public void clearMessageCache(Long messageId) {
        messageIdToChatMapping.remove(messageId);
        agentResponseBuffer.remove(messageId);
        log.debug("清理消息缓存: messageId={}", messageId);
    }

    /**
     * 发送请求给 Agent
     * 
     * @param chatId Chat ID
     * @param senderInfo 发送者信息
     * @param content 消息内容
     */
    public void sendRequestToAgent(Long chatId, Map<String, Object> senderInfo, String content) {
        Optional<String> agentSession = getAssignedAgent(chatId)
            .or(() -> selectActiveAgent());

        if (agentSession.isEmpty()) {
            log.warn("没有可用的 Agent，无法处理请求: chatId={}", chatId);
            return;
        }

        String sessionId = agentSession.get();
        long messageId = allocateRequestMessageId();

        // 记录消息映射
        recordMessageToChat(messageId, chatId);

        // 构建请求消息
        AgentMessage request = new AgentMessage(AgentEventType.REQUEST, chatId);
        request.setPayload(Map.of(
            "message_id", messageId,
            "sender", senderInfo,
            "content", content
        ));

        // 通过 MessageProcessor 发送
        messageProcessor.sendRequest(sessionId, request);

        // 标记为已分配
        assignAgentToChat(chatId, sessionId);
    }
}
