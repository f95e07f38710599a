package c.u.support.center.agent.ws;

/**
 * Broker 与 Agent 之间的事件类型常量。
 */
public class AgentEventType {
    
    /** Agent 已连接事件。 */
    public static final String CONNECTED = "connected";
    
    /** Broker 下发的处理请求。 */
    public static final String REQUEST = "request";
    
    /** 确认事件类型。 */
    public static final String ACK = "ack";
    
    /** Agent 返回的增量响应分片。 */
    public static final String PARTIAL_RESPONSE = "partial_response";
    
    /** 错误事件类型。 */
    public static final String ERROR = "error";
    
    /** 心跳事件类型。 */
    public static final String HEARTBEAT = "heartbeat";
}
