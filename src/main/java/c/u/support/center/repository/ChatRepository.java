/*
 * Chat persistence. getChat gives callers a lookup that fails with IllegalArgumentException, which
 * the global handler reports as HTTP 400.
 */
package c.u.support.center.repository;

import c.u.support.center.entity.Chat;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatRepository extends JpaRepository<Chat, Long> {

    /**
     * 按 ID 获取会话，不存在时抛出 IllegalArgumentException
     */
    default Chat getChat(Long id) {
        return findById(id).orElseThrow(() -> new IllegalArgumentException("会话不存在: " + id));
    }
}
