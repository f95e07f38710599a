package c.u.support.center.agent.ws;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.web.socket.WebSocketSession;

/**
 * Agent WebSocket 连接描述。
 */
@Data
@Builder
@AllArgsConstructor
public class AgentConnection {

    /** WebSocket 会话。 */
    private WebSocketSession session;

    /** Agent 类型标识。 */
    private String agentType;

    /** Agent 优先级。 */
    private int agentPriority;

    /** 远端地址。 */
    private String remoteHost;

    /** 连接建立时间。 */
    private LocalDateTime connectedAt;
    /** 最近一次心跳时间。 */
    private LocalDateTime lastHeartbeat;
    /** 连续未响应心跳次数。 */
    private int missedHeartbeats;
    /** 是否已完成握手。 */
    private boolean handshaked;

}
