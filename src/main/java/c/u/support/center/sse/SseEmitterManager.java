/*
 * Keeps two registries of open server-sent-event connections: sets of emitters per chat id, and
 * sets of notification emitters per email. A chat emitter made by createChatEmitter must then be
 * added with registerChatEmitter, while createNotificationEmitter both creates and registers. A
 * broadcast sends one named event to every emitter in a set. A single daemon thread pings every
 * registered emitter every 15 seconds. A failed send, completion, timeout or error removes that
 * emitter, and a key whose set becomes empty is dropped from its map.
 */
package c.u.support.center.sse;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 连接池管理器
 */
@Component
public class SseEmitterManager {

    private static final Logger log = LoggerFactory.getLogger(SseEmitterManager.class);
    /**
     * Used as both the initial delay and the period, so the first ping goes out 15 seconds after
     * startup.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 15;

    // chatId -> Set<SseEmitter>
    private final Map<Long, Set<SseEmitter>> chatEmitters = new ConcurrentHashMap<>();

    // email -> Set<SseEmitter> (全局通知)
    private final Map<String, Set<SseEmitter>> notificationEmitters = new ConcurrentHashMap<>();

    /**
     * All pings run on this one daemon thread, so sweeps never overlap and the thread does not
     * keep the JVM alive.
     */
    private final ScheduledExecutorService heartbeatExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "sse-heartbeat");
                thread.setDaemon(true);
                return thread;
            });

    @PostConstruct
    public void startHeartbeat() {
        // scheduleAtFixedRate stops all later runs once a task throws. Going through
        // sendHeartbeatSafely keeps the schedule alive.
        heartbeatExecutor.scheduleAtFixedRate(
                this::sendHeartbeatSafely,
                HEARTBEAT_INTERVAL_SECONDS,
                HEARTBEAT_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdownHeartbeat() {
        // Interrupts any sweep in progress and cancels the schedule. Open emitters are not
        // completed here.
        heartbeatExecutor.shutdownNow();
    }

    /**
     * 创建聊天会话级 SSE 连接
     */
    public SseEmitter createChatEmitter(Long chatId) {
        // A timeout of 0 means no server-side timeout, so the connection stays open until the
        // client leaves, an error occurs or it is completed. The periodic ping is what finds dead
        // clients.
        SseEmitter emitter = new SseEmitter(0L);
        // Each lifecycle callback drops the emitter from its chat set. Until registerChatEmitter
        // runs, the emitter is in no set, and this removal does nothing.
        emitter.onCompletion(() -> removeChatEmitter(chatId, emitter));
        emitter.onTimeout(() -> removeChatEmitter(chatId, emitter));
        emitter.onError(e -> removeChatEmitter(chatId, emitter));
        return emitter;
    }

    /**
     * 注册聊天会话的 SSE 连接
     */
    public void registerChatEmitter(Long chatId, SseEmitter emitter) {
        // compute is atomic for the key, so the add cannot land in a set that a concurrent removal
        // is unmapping at the same moment.
        Set<SseEmitter> emitters = chatEmitters.compute(chatId, (k, set) -> {
            Set<SseEmitter> target = set != null ? set : new CopyOnWriteArraySet<>();
            target.add(emitter);
            return target;
        });
        log.info("SSE 连接加入会话 {}, 当前连接数: {}", chatId, emitters.size());
    }

    /**
     * 移除聊天会话的 SSE 连接
     */
    public void removeChatEmitter(Long chatId, SseEmitter emitter) {
        Set<SseEmitter> emitters = chatEmitters.get(chatId);
        if (emitters != null) {
            emitters.remove(emitter);
            log.info("SSE 连接移除: chatId={}, 剩余连接数={}", chatId, emitters.size());
            // The remove above runs outside any map lock. Only computeIfPresent unmaps the set,
            // and it checks emptiness again, so an emitter registered in between keeps its set.
            // Returning null deletes the key.
            if (emitters.isEmpty()) {
                chatEmitters.computeIfPresent(chatId, (k, set) -> set.isEmpty() ? null : set);
            }
        }
    }

    /**
     * 向聊天会话的所有连接广播事件
     */
    public void broadcastToChat(Long chatId, String eventName, String jsonData) {
        Set<SseEmitter> emitters = chatEmitters.get(chatId);
        if (emitters == null) {
            return;
        }

        SseEmitter.SseEventBuilder event = SseEmitter.event().name(eventName).data(jsonData);
        // CopyOnWriteArraySet iterates over a snapshot, so removing a failed emitter inside the
        // loop is allowed. Emitters added during the loop miss this event.
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(event);
            } catch (IOException | IllegalStateException e) {
                log.error("发送 SSE 消息失败, chatId={}", chatId, e);
                // A failed send, from a gone client or an already completed emitter, removes only
                // that emitter. The rest of the set still gets the event.
                removeChatEmitter(chatId, emitter);
            }
        }
    }

    // ==================== 全局通知 SSE ====================

    /**
     * 创建全局通知 SSE 连接
     */
    public SseEmitter createNotificationEmitter(String email) {
        SseEmitter emitter = new SseEmitter(0L);
        // One email can hold several emitters, and each one receives every notification. The same
        // atomic compute as in registerChatEmitter keeps the add consistent with removals.
        notificationEmitters.compute(email, (k, set) -> {
            Set<SseEmitter> target = set != null ? set : new CopyOnWriteArraySet<>();
            target.add(emitter);
            return target;
        });
        log.info("全局通知 SSE 连接: {}", email);

        emitter.onCompletion(() -> removeNotificationEmitter(email, emitter));
        emitter.onTimeout(() -> removeNotificationEmitter(email, emitter));
        emitter.onError(e -> removeNotificationEmitter(email, emitter));

        return emitter;
    }

    /**
     * 移除全局通知连接
     */
    public void removeNotificationEmitter(String email, SseEmitter emitter) {
        Set<SseEmitter> emitters = notificationEmitters.get(email);
        if (emitters != null) {
            emitters.remove(emitter);
            log.info("通知 SSE 连接移除: email={}, 剩余连接数={}", email, emitters.size());
            if (emitters.isEmpty()) {
                // Same re-check as for chats: the email is unmapped only if its set is still empty
                // at that moment.
                notificationEmitters.computeIfPresent(email, (k, set) -> set.isEmpty() ? null : set);
            }
        }
    }

    /**
     * 向特定邮箱发送全局通知
     */
    public void sendNotification(String email, String eventName, String jsonData) {
        Set<SseEmitter> emitters = notificationEmitters.get(email);
        if (emitters == null) {
            return;
        }

        SseEmitter.SseEventBuilder event = SseEmitter.event().name(eventName).data(jsonData);
        for (SseEmitter emitter : emitters) {
            try {
                emitter.send(event);
            } catch (IOException | IllegalStateException e) {
                log.error("发送通知失败, email={}", email, e);
                // Only the failing emitter is removed, and the loop continues for the others.
                removeNotificationEmitter(email, emitter);
            }
        }
    }

    // ==================== Heartbeat ====================

    private void sendHeartbeatSafely() {
        // Catches anything that escapes a sweep and logs it, so one bad run does not cancel the
        // schedule.
        try {
            sendHeartbeat();
        } catch (Exception e) {
            log.warn("发送 SSE 心跳失败", e);
        }
    }

    private void sendHeartbeat() {
        // The map's forEach is weakly consistent, so entries added or removed during the sweep may
        // or may not be visited. Removing entries from inside it is allowed.
        chatEmitters.forEach(
                (chatId, emitters) -> {
                    // A fresh ping event per chat. A failing write marks the connection dead,
                    // which removes clients that vanished without a clean close.
                    SseEmitter.SseEventBuilder event =
                            SseEmitter.event().name("ping").data("keepalive");
                    for (SseEmitter emitter : emitters) {
                        try {
                            emitter.send(event);
                        } catch (IOException | IllegalStateException e) {
                            log.info("检测到失效聊天 SSE 连接: chatId={}", chatId);
                            removeChatEmitter(chatId, emitter);
                        }
                    }
                });

        // Sweeps the notification connections the same way, after all chat connections.
        notificationEmitters.forEach(
                (email, emitters) -> {
                    SseEmitter.SseEventBuilder event =
                            SseEmitter.event().name("ping").data("keepalive");
                    for (SseEmitter emitter : emitters) {
                        try {
                            emitter.send(event);
                        } catch (IOException | IllegalStateException e) {
                            log.info("检测到失效通知 SSE 连接: email={}", email);
                            removeNotificationEmitter(email, emitter);
                        }
                    }
                });
    }
}
