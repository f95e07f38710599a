/*
 * Keeps the live agent WebSocket connections keyed by session id and evicts those whose heartbeats
 * stop. registerConnection adds an entry that has not yet handshaked. markHandshaked and
 * recordHeartbeat then update that same object in place. A daemon thread, started in the
 * constructor, scans every 5 seconds and closes and removes any connection whose last heartbeat is
 * more than 10 seconds old. Both explicit removal and the scan go through removeConnection. That
 * method also asks AgentMessageService to drop the session's task assignments, but only once the
 * service has been set.
 */
package c.u.support.center.agent.ws;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

@Slf4j
@Component
public class AgentConnectionManager {

    /**
     * A concurrent map is needed because the checker thread iterates and removes entries while
     * other threads register and remove them. Its weakly consistent iterators mean removing during
     * the scan raises no ConcurrentModificationException.
     */
    private final Map<String, AgentConnection> connections = new ConcurrentHashMap<>();
    /**
     * There is a single daemon thread, so scans never overlap and the checker does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService heartbeatChecker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("HeartbeatChecker");
        t.setDaemon(true);
        return t;
    });
    /**
     * This is supplied through the setter rather than the constructor. Until the setter is called
     * it is null, and removals then skip the assignment cleanup.
     */
    private AgentMessageService agentMessageService;

    /** 心跳检测间隔（秒）。 */
    private static final long HEARTBEAT_CHECK_INTERVAL_SECONDS = 5;
    /** 心跳超时时间（秒）。 */
    private static final long HEARTBEAT_TIMEOUT_SECONDS = 10;

    public AgentConnectionManager() {
        // Scheduling begins as soon as the object is built, and the first scan runs 5 seconds
        // later.
        startHeartbeatChecker();
    }

    /**
     * 注入 AgentMessageService。
     */
    public void setAgentMessageService(AgentMessageService agentMessageService) {
        this.agentMessageService = agentMessageService;
    }

    /**
     * 注册新连接。
     */
    public void registerConnection(WebSocketSession session, String agentType, int agentPriority) {
        // The remote address can be null, in which case the literal "unknown" is stored.
        String remoteHost = Optional.ofNullable(session.getRemoteAddress())
                .map(Object::toString)
                .orElse("unknown");
        
        // lastHeartbeat starts at now, so a new connection gets the full 10-second grace period
        // before a scan can evict it.
        AgentConnection conn = AgentConnection.builder()
                .session(session)
                .agentType(agentType)
                .agentPriority(agentPriority)
                .remoteHost(remoteHost)
                .connectedAt(LocalDateTime.now())
                .lastHeartbeat(LocalDateTime.now())
                .missedHeartbeats(0)
                .handshaked(false)
                .build();
        
        // A second registration with the same session id replaces the earlier entry.
        connections.put(session.getId(), conn);
        log.info("Agent 连接已注册: sessionId={}, agentType={}, agentPriority={}, remoteHost={}",
                session.getId(), agentType, agentPriority, remoteHost);
    }

    /**
     * 移除连接。
     */
    public void removeConnection(String sessionId) {
        // remove returns null for an id already gone. If both the scan and another caller remove
        // the same session, only the first logs and triggers the assignment cleanup.
        AgentConnection conn = connections.remove(sessionId);
        if (conn != null) {
            log.info("Agent 连接已移除: sessionId={}, agentType={}", sessionId, conn.getAgentType());
            // 清理该 Agent 的所有任务分配
            if (agentMessageService != null) {
                agentMessageService.removeAgentAssignmentsBySessionId(sessionId);
            }
        }
    }

    /**
     * 获取连接。
     */
    public Optional<AgentConnection> getConnection(String sessionId) {
        return Optional.ofNullable(connections.get(sessionId));
    }

    /**
     * 获取已握手的连接。
     */
    public Optional<AgentConnection> getHandshakedConnection(String sessionId) {
        // This is empty both for an unknown session and for one whose handshake has not completed.
        return getConnection(sessionId).filter(AgentConnection::isHandshaked);
    }

    /**
     * 标记连接已完成握手。
     */
    public void markHandshaked(String sessionId) {
        getConnection(sessionId).ifPresent(conn -> {
            conn.setHandshaked(true);
            log.debug("Agent 握手完成: sessionId={}, agentType={}", sessionId, conn.getAgentType());
        });
    }

    /**
     * 更新心跳时间戳
     */
    public void recordHeartbeat(String sessionId) {
        getConnection(sessionId).ifPresent(conn -> {
            conn.setLastHeartbeat(LocalDateTime.now());
            // A heartbeat also resets the missed counter to zero.
            conn.setMissedHeartbeats(0);
        });
    }

    /**
     * 增加丢失心跳计数
     */
    public int incrementMissedHeartbeats(String sessionId) {
        // This returns the new count, which is 1 or more, or 0 when the session is unknown.
        Optional<AgentConnection> conn = getConnection(sessionId);
        if (conn.isPresent()) {
            int missed = conn.get().getMissedHeartbeats() + 1;
            conn.get().setMissedHeartbeats(missed);
            return missed;
        }
        return 0;
    }

    /**
     * 获取所有连接
     */
    public Map<String, AgentConnection> getAllConnections() {
        // Only the map is copied; the AgentConnection objects are the same references, so changes
        // made to them through the copy are still visible here.
        return new ConcurrentHashMap<>(connections);
    }

    /**
     * 获取已握手的连接数
     */
    public int getHandshakedCount() {
        return (int) connections.values().stream().filter(AgentConnection::isHandshaked).count();
    }

    /**
     * 启动心跳检测器
     */
    private void startHeartbeatChecker() {
        // This runs at a fixed rate of every 5 seconds, starting after a 5-second delay.
        heartbeatChecker.scheduleAtFixedRate(
                this::checkHeartbeats,
                HEARTBEAT_CHECK_INTERVAL_SECONDS,
                HEARTBEAT_CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    /**
     * 检测超时的心跳并移除异常连接
     */
    private void checkHeartbeats() {
        LocalDateTime now = LocalDateTime.now();
        connections.values().forEach(conn -> {
            // Whole seconds are counted, so a heartbeat 10.9 s old gives 10 and survives. With
            // 5-second scans, a silent connection is dropped between 11 and 16 seconds after its
            // last heartbeat.
            long secondsSinceLastHeartbeat = ChronoUnit.SECONDS.between(conn.getLastHeartbeat(), now);
            
            if (secondsSinceLastHeartbeat > HEARTBEAT_TIMEOUT_SECONDS) {
                log.warn("检测到心跳超时的 Agent 连接，准备移除: sessionId={}, agentType={}, lastHeartbeat={}s 前",
                        conn.getSession().getId(), conn.getAgentType(), secondsSinceLastHeartbeat);
                
                // 关闭 WebSocket 连接
                try {
                    // A failure to close is only logged, so the entry is still removed.
                    conn.getSession().close();
                } catch (Exception e) {
                    log.debug("关闭 WebSocket 会话失败: {}", e.getMessage());
                }
                
                // 移除连接
                removeConnection(conn.getSession().getId());
            }
        });
    }

    /**
     * 关闭服务
     */
    public void shutdown() {
        // shutdownNow interrupts any running scan and cancels future ones. The checker is not
        // restarted afterwards.
        heartbeatChecker.shutdownNow();
    }
}
